/*
 * Reports actuator health for the external event controller by fetching the bean named
 * "ExternalEventController" from the context held by ApplicationContextProvider on every health()
 * call and returning that controller's own Health. Since the lookup repeats per call, the status
 * always reflects whichever bean is currently registered under that name.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.health;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.ApplicationContextProvider;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.controller.ExternalEventController;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Represents a class that checks the health of the external event's controller.
 */
@Component
public class ExternalEventControllerHealth implements HealthIndicator {
    
    /**
     *  Returns the status and details of the external event controller.
     */
    @Override
    public Health health() {
        ExternalEventController externalEventController = getExternalEventController();
        return externalEventController.health();
    }
    
    public ApplicationContext getApplicationContext() {
        return ApplicationContextProvider.getApplicationContext();
    }  

    public ExternalEventController getExternalEventController() {
        ApplicationContext applicationContext = getApplicationContext();
        // Spring's getBean throws if no bean has this name, and the cast throws ClassCastException
        // if the bean is another type; either error escapes health().
        return (ExternalEventController) applicationContext.getBean("ExternalEventController");
    }

}
