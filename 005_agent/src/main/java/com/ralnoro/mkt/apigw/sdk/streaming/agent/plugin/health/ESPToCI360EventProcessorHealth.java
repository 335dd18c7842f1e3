package com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.health;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.ApplicationContextProvider;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.listener.stream.ESPToCI360EventProcessor;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Represents a class that checks the health of the ESP to CI360 event's processor.
 */
@Component
public class ESPToCI360EventProcessorHealth implements HealthIndicator {
    
    /**
     *  Returns the status and details of the ESP to CI360 event processor.
     */
    @Override
    public Health health() {
        // The processor is looked up from the application context on every health check instead of
        // being injected at construction.
        ESPToCI360EventProcessor espToCI360EventProcessor = getESPToCI360EventProcessor();
        return espToCI360EventProcessor.health();
    }
    
    public ApplicationContext getApplicationContext() {
        return ApplicationContextProvider.getApplicationContext();
    }  

    public ESPToCI360EventProcessor getESPToCI360EventProcessor() {
        ApplicationContext applicationContext = getApplicationContext();
        // Looked up by the bean name "ESPToCI360EventProcessor", so renaming that bean breaks this
        // lookup and the cast requires the bean to be of this type.
        return (ESPToCI360EventProcessor) applicationContext.getBean("ESPToCI360EventProcessor");
    }

}
