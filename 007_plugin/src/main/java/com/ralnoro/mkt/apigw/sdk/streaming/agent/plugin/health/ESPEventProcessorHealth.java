/*
 * Exposes the event processor's health to Spring Boot's actuator. Each health() call looks up the
 * bean named "ESPEventProcessor" through the static application context provider and returns its
 * Health unchanged. The lookup runs on every call, not at construction, so the context must be set
 * by the time health is first queried.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.health;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.ApplicationContextProvider;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.listener.stream.ESPEventProcessor;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class ESPEventProcessorHealth implements HealthIndicator {
  @Override
  public Health health() {
    ESPEventProcessor processor = getESPEventProcessor();

    return processor.health();
  }

  public ApplicationContext getApplicationContext() {
    return ApplicationContextProvider.getApplicationContext();
  }

  public ESPEventProcessor getESPEventProcessor() {
    ApplicationContext ctx = getApplicationContext();

    return (ESPEventProcessor)ctx.getBean("ESPEventProcessor");
  }

}
