/*
 * Reports the content-system processor's lifecycle state as a Spring Boot actuator health
 * indicator. On every health check it fetches the processor bean through the static application
 * context provider and returns that bean's own health result.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.health;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.ApplicationContextProvider;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.listener.thirdparty.CMSProcessor;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class CMSProcessorHealth implements HealthIndicator {

    /**
     * calls CMSProcessor.health() and returns a Health object
     */
    @Override
    public Health health() {
        CMSProcessor cmsProcessor = getCMSProcessor();
        return cmsProcessor.health();
    }

    public ApplicationContext getApplicationContext() {
        return ApplicationContextProvider.getApplicationContext();
    }

    public CMSProcessor getCMSProcessor(){
        ApplicationContext applicationContext = getApplicationContext();
        // The cast relies on the bean registered under the exact name "CMSProcessor", which is the
        // component value on the processor class; renaming either side breaks this lookup at
        // health-check time.
        return (CMSProcessor) applicationContext.getBean("CMSProcessor");
    }
}
