/*
 * Base class for the agent's event processors. Subclasses must handle initialize, start, stop and
 * health commands, and may override the no-op configuration handler and the UNKNOWN health
 * default. Its publishing helpers fetch the application context from ApplicationContextProvider on
 * every call and publish events into it. Console messages are published as ConsoleMessageEvents.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.listener;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.ApplicationContextProvider;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.BaseEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.ConfigurationEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.HealthEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.InitializeEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StartEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StopEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.BaseStatusEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.ConsoleMessageEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Status;
import org.springframework.context.ApplicationContext;

public abstract class BaseEventProcessor {

	/**
	 * Used by both sendMessageToConsole overloads even when a subclass overrides getLogger, so
	 * their trace lines appear under this class.
	 */
	private static final Logger	logger	= LoggerFactory.getLogger(BaseEventProcessor.class);

	public abstract void handleInitializeEvent(InitializeEvent event);
	public abstract void handleStartEvent(StartEvent event);
	public abstract void handleStopEvent(StopEvent event);
	public abstract void handleHealthEvent(HealthEvent event);

	public BaseEventProcessor() {
	}

	/**
	 * A configuration change from the gateway; processors that keep configuration override this.
	 */
	public void handleEvent(ConfigurationEvent event) {
	}

	/**
	 * The health of this processor; processors with a state of their own override this.
	 */
	public Health health() {
		// UNKNOWN status with no details. publishHealthToConsole would log this at DEBUG.
		return Health.unknown().build();
	}

	/**
	 * A null logger only skips the trace line; the event is still published.
	 */
	public void publishEvent(BaseEvent event,Logger logger) {
		if (logger != null)
			logger.trace("publishing:" + event);
		ApplicationContext ctx = this.getApplicationContext();
		// Publish the given event to the application
		ctx.publishEvent(event);
	}

	public void publishStatusEvent(BaseStatusEvent status,Logger logger) {
		if (logger != null)
			logger.trace("publishing:" + status);
		ApplicationContext ctx = this.getApplicationContext();
		// Publish the given status event to the application
		ctx.publishEvent(status);
	}
	
	/**
	 * Looked up on each call rather than cached, so it reflects whatever the provider holds at
	 * that moment.
	 */
	public ApplicationContext getApplicationContext() {
		return ApplicationContextProvider.getApplicationContext();
	}

	public Logger getLogger() {
		return logger;
	}
	
	/**
	 * Picks the console level from the health. DOWN gives ERROR whatever "enabled" says. Otherwise
	 * a Boolean true "enabled" detail gives INFO, and a false, missing or non-Boolean value gives
	 * DEBUG. For example, status UP with enabled=true is INFO, and UP with enabled="true" as a
	 * String is DEBUG.
	 */
	public void publishHealthToConsole(Health health,Logger logger) {
		ConsoleMessageEvent cme = new ConsoleMessageEvent();
		cme.message = health.toString();
		Boolean enabled = false;
		Object enabledObj = health.getDetails().get("enabled");
		if (enabledObj instanceof Boolean)
			enabled = (Boolean)enabledObj;
		if (Status.DOWN.equals(health.getStatus())) {
			cme.level = Level.ERROR;
		} else if (enabled)  {
			cme.level = Level.INFO;
		} else {
			cme.level = Level.DEBUG;
		}
		// The event is traced here and again inside publishStatusEvent.
		if (logger != null)
			logger.trace("publishing:" + cme);
		publishStatusEvent(cme,logger);
	}

	/**
	 * Always INFO; use the two-argument overload for other levels.
	 */
	public void sendMessageToConsole(String message) {
		ConsoleMessageEvent cme = new ConsoleMessageEvent();
		cme.message = message;
		cme.level = Level.INFO;
		publishStatusEvent(cme,logger);
	}

	public void sendMessageToConsole(String message,Level level) {
		ConsoleMessageEvent cme = new ConsoleMessageEvent();
		cme.message = message;
		cme.level = level;
		publishStatusEvent(cme,logger);
	}
}
