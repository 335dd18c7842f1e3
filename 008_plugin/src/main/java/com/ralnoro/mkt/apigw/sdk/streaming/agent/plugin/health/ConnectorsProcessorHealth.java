/*
 * Spring Boot health indicator that reports whatever ConnectorsProcessor.health() returns. The
 * processor is fetched by bean name from the static ApplicationContextProvider on every health()
 * call, not injected, so the lookup happens at request time.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.health;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.ApplicationContextProvider;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.listener.thirdparty.ConnectorsProcessor;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class ConnectorsProcessorHealth implements HealthIndicator {

    @Override
    public Health health() {
        ConnectorsProcessor processor = getConnectorsProcessor();
        return processor.health();
    }

    public ApplicationContext getApplicationContext() { return ApplicationContextProvider.getApplicationContext(); }

    public ConnectorsProcessor getConnectorsProcessor() {
        ApplicationContext ctx = getApplicationContext();
        // The name must match the @Component value on ConnectorsProcessor; a bean of another type
        // under this name fails the cast.
        return (ConnectorsProcessor)ctx.getBean("ConnectorsProcessor");
    }
}
