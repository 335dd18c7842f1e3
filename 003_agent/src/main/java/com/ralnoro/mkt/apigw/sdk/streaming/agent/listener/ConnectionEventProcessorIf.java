/*
 * Contract for a processor that owns the gateway connection. It handles connect, disconnect, start
 * and stop processing, and health commands, and exposes reconnect, shutdown state, console
 * reporting, message sending and health queries to other components.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.listener;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.ConnectEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.DisconnectEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.HealthEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StartProcessingEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StopProcessingEvent;

import org.springframework.boot.actuate.health.Health;

public interface ConnectionEventProcessorIf {

	public abstract void handleConnectEvent(ConnectEvent event);
	public abstract void handleDisconnectEvent(DisconnectEvent event);
	public abstract void handleStartProcessingEvent(StartProcessingEvent event);
	public abstract void handleStopProcessingEvent(StopProcessingEvent event);
	public abstract void handleHealthEvent(HealthEvent event);

    /**
     * Attempt to reconnect the event stream.
     */
    public void reconnectEventStream();
    
    /**
     * Reports whether a shutdown is in progress.
     */
    public boolean isShuttingDown();

	public void connectionEstablished();
	public void logConnectionErrorToConsole();
	public void sendMessage(String msg);
	/**
	 * Returns a plain boolean, not a Health. The full health is available from health().
	 */
	public boolean getGatewayHealth();
	public Health health();

}
