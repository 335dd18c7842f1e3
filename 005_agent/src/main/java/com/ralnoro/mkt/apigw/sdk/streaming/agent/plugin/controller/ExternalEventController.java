/*
 * Receives external events over POST /events and forwards them to CI360 through
 * ExternalEventSender when configuration enables the plugin. It also listens for initialize,
 * start, stop and health events. The lifecycle handlers publish a matching status event, then set
 * three flags that health() uses to choose the reported state. Three atomic counters record
 * requests received, forwarded without exception, and failed. A start event resets them, and
 * health() puts their values into the health details. Gateway validity is checked at health time
 * through the bean named "authenticationConnectionManager".
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.controller;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.config.ConfigurationService;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.HealthEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.InitializeEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StartEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StopEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.InitializedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StartedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StoppedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.external.ExternalEventSender;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.listener.BaseEventProcessor;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.listener.ConnectionEventProcessorIf;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Status;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller("ExternalEventController")
public class ExternalEventController extends BaseEventProcessor {

	private static final Logger logger = LoggerFactory.getLogger(ExternalEventController.class);

	/**
	 * Atomic because postEvent can run on several request threads at once. The received count
	 * covers every POST, including ones rejected while the plugin is disabled, so received can
	 * exceed OK plus not-OK.
	 */
	private AtomicInteger numEventsReceived = new AtomicInteger(0);
	private AtomicInteger numEventsSentOK = new AtomicInteger(0);
	private AtomicInteger numEventsSentNotOK = new AtomicInteger(0);

	/**
	 * Only the lifecycle listeners change these flags, and health() reads them.
	 */
	private boolean initialized = false;
	private boolean started = false;
	/**
	 * The agent begins neither started nor stopped, so health reads INITIALIZING until an initialize
	 * event arrives, and STOPPED only after a stop event.
	 */
	private boolean stopped = false;

	@Autowired
	ExternalEventSender externalEventSender;

	@Autowired
	ConfigurationService configurationService;

	@EventListener
	public void handleHealthEvent(HealthEvent event) {
		getLogger().trace("received:" + event);

		// Builds a fresh snapshot and passes it to the base class's console publisher.
		Health health = health();
		getLogger().debug(health.toString());
		publishHealthToConsole(health, getLogger());

	}

	@EventListener
	public void handleInitializeEvent(InitializeEvent event) {
		getLogger().trace("received:" + event);

		// The flag is set only after publishStatusEvent returns.
		publishStatusEvent(new InitializedEvent(), getLogger());

		setInitialized(true);

	}

	@EventListener
	public void handleStartEvent(StartEvent event) {
		getLogger().trace("received:" + event);

		// Counters are reset at every start, so health reports counts for the current run only. A
		// stop leaves them as they were.
		getNumEventsReceived().set(0);

		getNumEventsSentOK().set(0);

		getNumEventsSentNotOK().set(0);

		publishStatusEvent(new StartedEvent(), getLogger());

		// Start clears stopped, so a start after a stop brings health back to UP.
		setStarted(true);
		setStopped(false);

	}

	@EventListener
	public void handleStopEvent(StopEvent event) {
		getLogger().trace("received:" + event);

		publishStatusEvent(new StoppedEvent(), getLogger());

		setStopped(true);
		setStarted(false);

	}

	// entrypoint for external events posted to the agent
	@RequestMapping(method = RequestMethod.POST, value = "/events", consumes = "application/json", produces = "application/json")
	@ResponseBody
	public ResponseEntity<?> postEvent(@RequestBody String event) {

		ResponseEntity<?> response;

		// Counted before the enabled check, so disabled-plugin requests still raise this count.
		getNumEventsReceived().incrementAndGet();
		// send external events to CI360 if enabled, otherwise return an error
		if (getConfigurationService().isExternalEventToCI360PluginEnabled()) {
			try {
				getLogger().trace("Agent received external event: " + event);
				getLogger().trace("Sending the following event to CI360: " + event);

				// forward the event to CI360
				response = sendExternalEvent(event);

				getNumEventsSentOK().incrementAndGet();

			} catch (Exception e) {
				// error sending event to CI360
				getLogger().error("Error occurred sending event to CI360", e);
				Error err = new Error(e.getMessage());
				response = new ResponseEntity<Object>(err, HttpStatus.INTERNAL_SERVER_ERROR);

				getNumEventsSentNotOK().incrementAndGet();

			}
		} else {
			getLogger().warn("External event plugin is not enabled");
			Error err = new Error("External event plugin is not enabled");
			// When the plugin is disabled the request gets 500 and neither send counter changes.
			response = new ResponseEntity<Object>(err, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		return response;
	}

	public ConfigurationService getConfigurationService() {
		return configurationService;
	}

	public ExternalEventSender getExternalEventSender() {
		return externalEventSender;
	}

	// send an external event to CI360
	public ResponseEntity<?> sendExternalEvent(String event) throws Exception {

		ExternalEventSender sender = getExternalEventSender();

		return sender.sendEvent(event);
	}

	public Health health() {

		Map<String, Object> pluginHealth = new LinkedHashMap<String, Object>();

		Health.Builder builder;

		// determine if we are in a good state
		if (isInitialized() && isStarted() && !isStopped()) {
			// Only the UP branch adds a "status" detail.
			pluginHealth.put("status", "UP");
			builder = Health.up();
		} else if (!isInitialized() && !isStarted()) {
			builder = Health.status(new Status("INITIALIZING"));
		} else if (isInitialized() && !isStarted() && !isStopped()) {
			builder = Health.status(new Status("STARTING"));
		} else if (isStopped()) {
			builder = Health.status(new Status("STOPPED"));
		} else {
			builder = Health.down();
		}
		// validate that plugin has all the items it needs to function, update
		// health accordingly
		validateHealth(pluginHealth);

		// This count is stored as an int snapshot, while the next two entries store the
		// AtomicInteger objects themselves.
		pluginHealth.put("externalEventsReceived", getNumEventsReceived().get());

		pluginHealth.put("successfulRequestsToCustomerIntelligence", getNumEventsSentOK());
		pluginHealth.put("failedRequestsToCustomerIntelligence", getNumEventsSentNotOK());

		// LinkedHashMap keeps insertion order, so the details come out as status (if UP), enabled,
		// isValid (if enabled), then the three counters.
		for (Map.Entry<String, Object> entry : pluginHealth.entrySet()) {
			builder.withDetail(entry.getKey(), entry.getValue());
		}

		return builder.build();

	}

	// validate that plugin has all the items it needs to function
	public void validateHealth(Map<String, Object> pluginHealth) {

		ConfigurationService config = getConfigurationService();

		boolean enabled = config.isExternalEventToCI360PluginEnabled();
		// "enabled" is always recorded, but "isValid" is added only when the plugin is enabled.
		pluginHealth.put("enabled", enabled);

		// externalEventToCI360 plugin is enabled so check that the Gateway
		// health check passes
		if (enabled) {

			getLogger().trace("Checking plugin health");

			// The bean is looked up again on every health check.
			ConnectionEventProcessorIf acm = getAuthenticationConnectionManager();
			if (acm.getGatewayHealth()) {
				getLogger().trace("Plugin health is good");
				pluginHealth.put("isValid", "true");
			} else {
				getLogger().warn(
						"Plugin health is bad, the Gateway health check failed, check Gateway health for more details");
				pluginHealth.put("isValid",
						"false (Gateway health check failed, check authenticationConnectionManagerHealth for more details)");
			}

		}

	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	public boolean isStopped() {
		return stopped;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	public AtomicInteger getNumEventsReceived() {
		return numEventsReceived;
	}

	public AtomicInteger getNumEventsSentOK() {
		return numEventsSentOK;
	}

	public AtomicInteger getNumEventsSentNotOK() {
		return numEventsSentNotOK;
	}

	public ConnectionEventProcessorIf getAuthenticationConnectionManager() {
		ApplicationContext ctx = getApplicationContext();
		// Looked up by name through the base class's application context. Spring throws if no bean
		// has that name, and the cast fails if the bean is not a ConnectionEventProcessorIf.
		return (ConnectionEventProcessorIf) ctx.getBean("authenticationConnectionManager");
	}

	@Override
	public Logger getLogger() {
		return logger;
	}
}
