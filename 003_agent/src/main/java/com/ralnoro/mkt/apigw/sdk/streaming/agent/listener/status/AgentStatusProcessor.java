package com.ralnoro.mkt.apigw.sdk.streaming.agent.listener.status;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.HealthStatusEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.HealthStatusResponse;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.HealthEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.InitializeEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StartEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StopEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.InitializedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StartedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StoppedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.util.GatewayEventFactory;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.helper.Helper;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.listener.BaseEventProcessor;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.listener.ConnectionEventProcessorIf;

import io.micrometer.core.instrument.MeterRegistry;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * Event processor for agent status lifecycle events.
 *
 */
@Component("agentStatusProcessor")
public class AgentStatusProcessor extends BaseEventProcessor {

    private static final Logger logger = LoggerFactory.getLogger(AgentStatusProcessor.class);

    @Autowired
    private MeterRegistry meterRegistry;

    @Autowired
    private Environment env;

    @Autowired
    private ConnectionEventProcessorIf connectionManager;

    @Autowired
    private AgentStatusService agentStatusService;

    /**
     * Handle an initialize event and perform any initialization logic for health status updates.
     *
     * @param event The initialize event instance.
     */
    @Override
    @EventListener
    public void handleInitializeEvent(InitializeEvent event) {
        getLogger().debug("handleInitializeEvent received: " + event);
        // Rebuilding the cache here drops any statuses cached before initialization.
        agentStatusService.initStatusUpdates();
        publishStatusEvent(new InitializedEvent(), getLogger());
    }

    /**
     * Handle a start event.
     *
     * @param event The start event instance.
     */
    @Override
    @EventListener
    public void handleStartEvent(StartEvent event) {
        getLogger().debug("handleStartEvent received: " + event);

        // Reset the health status counters
        final String statusMetricName = "counter.agent.stream.consumer.events.health.status";
        final String statusRespMetricName = "counter.agent.stream.consumer.events.health.status.response";
        // Both counters are cleared on each start, so their counts cover only the current run
        // since the last start event.
        Helper.resetCounter(meterRegistry, statusMetricName);
        Helper.resetCounter(meterRegistry, statusRespMetricName);
        publishStatusEvent(new StartedEvent(), getLogger());
    }

    /**
     * Handle a stop event.
     *
     * @param event The stop event instance.
     */
    @Override
    @EventListener
    public void handleStopEvent(StopEvent event) {
        getLogger().debug("handleStopEvent received: " + event);
        // Stopping shuts down the service's executor; later status events would then have their
        // task submissions rejected.
        agentStatusService.stopStatusUpdates();
        publishStatusEvent(new StoppedEvent(), getLogger());
    }

    /**
     * Handle a HealthEvent.
     *
     * @param event The health event to process.
     */
    @Override
    public void handleHealthEvent(HealthEvent event) {
        getLogger().debug("handleHealthEvent received: " + event);
    }

    /**
     * Handle a HealthStatusEvent from the web socket service.
     *
     * @param event The event to process.
     */
    @Async
    @EventListener
    public void handleHealthStatusEvent(HealthStatusEvent event) {
        // Runs on a separate thread via @Async, so several status queries can overlap and share
        // the same cache and executor in the service.
        getLogger().debug("handleHealthStatusEvent: " + event);
        final String metricName = "counter.agent.stream.consumer.events.health.status";
        Helper.getCounter(meterRegistry, metricName).increment();
        agentStatusService.processStatusEvent(event);
    }

    /**
     * Handle a HealthStatusResponse and send a response message on the web socket.
     *
     * @param response The response to process.
     * @throws JSONException Thrown if an exception occurs.
     */
    @Async
    @EventListener
    public void handleHealthStatusResponse(HealthStatusResponse response) throws JSONException {
        getLogger().debug("handleHealthStatusResponse: " + response);
        final String metricName = "counter.agent.stream.consumer.events.health.status.response";
        Helper.getCounter(meterRegistry, metricName).increment();

        // The property defaults to "true", so responses are sent unless it is set explicitly; any
        // value other than "true" (ignoring case) turns sending off.
        boolean enabled = Boolean.parseBoolean(env.getProperty("agent.health.status.gateway.response.enabled","true"));
        if (enabled) {
            final String message = GatewayEventFactory.toHealthStatusMessage(response);
            // A null message from the factory is dropped without a log line, and the counter above
            // has already been incremented for it.
            if (message !=  null) {
                getLogger().debug("handleHealthStatusResponse - Sending response on the web socket.");
                connectionManager.sendMessage(message);
            }

        } else {
            getLogger().debug("Agent health status response is disabled - not sent to web socket): " + response);
        }

  }

    /**
     * Get the logger instance.
     *
     * @return Returns the logger instance.
     */
    @Override
    public Logger getLogger() {
        return logger;
    }
}
