/*
 * Serves the actuator health check by looking up the bean named "RTDMEventProcessor" on every call
 * and returning that processor's own Health.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.health;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.ApplicationContextProvider;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.listener.stream.RTDMEventProcessor;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class RTDMEventProcessorHealth implements HealthIndicator {

    @Override
    public Health health() {

        RTDMEventProcessor rtdmEventProcessor = getRTDMEventProcessor();
        return rtdmEventProcessor.health();
    }

    public ApplicationContext getApplicationContext() {
        return ApplicationContextProvider.getApplicationContext();
    }

    public RTDMEventProcessor getRTDMEventProcessor() {
        ApplicationContext ctx = getApplicationContext();
        // The name must match the processor's @Component value; if no bean has that name, Spring's
        // getBean throws rather than returning null.
        return (RTDMEventProcessor) ctx.getBean("RTDMEventProcessor");
    }
}
