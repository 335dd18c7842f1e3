/*
 * Keeps one WebSocket connection to the gateway's /marketingGateway/agent/stream endpoint, driven
 * by Spring application events. ConnectEvent stores the initial message and calls connect. Each
 * connect builds a fresh EventStreamWebSocketHandler, and connectionEstablished sends the initial
 * message and publishes ConnectedEvent. Failures go through reconnectEventStream, which schedules
 * connect again after 5 seconds on one daemon thread. The volatile flags shuttingDown, connected
 * and connectPending are read and written by Spring's event thread, Jetty's callbacks and the
 * reconnect thread. shuttingDown, which StopProcessingEvent and DisconnectEvent set, ends the
 * retry loop.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.connection;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.ConnectEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.DisconnectEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.HealthEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.InitializeEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StartEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StartProcessingEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StopEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StopProcessingEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.ConnectedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.DisconnectedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.InitializedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StartedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StartedProcessingEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StoppedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StoppedProcessingEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.listener.BaseEventProcessor;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.listener.ConnectionEventProcessorIf;

import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.Health;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Owns the CI360 event stream: opens it on ConnectEvent, sends the initial message as its first
 * frame, reconnects it after a close or an error, and closes it on DisconnectEvent.
 */
@Component("authenticationConnectionManager")
public class AuthenticationConnectionManager extends BaseEventProcessor implements ConnectionEventProcessorIf {

	private static final Logger logger = LoggerFactory.getLogger(AuthenticationConnectionManager.class);
	/**
	 * Used both for the schedule and for the console text, so the two always agree.
	 */
	private static final int RECONNECT_DELAY_SECONDS = 5;

	@Autowired
	private Environment env;

	/**
	 * A single thread means scheduled connects run one at a time; as a daemon thread it does not
	 * keep the JVM alive.
	 */
	private final ScheduledExecutorService reconnector = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "EventStreamReconnect");
		t.setDaemon(true);
		return t;
	});
	private WebSocketClient webSocketClient;
	private EventStreamWebSocketHandler handler;
	private String initialMessage;
	private volatile boolean connected = false;
	/**
	 * Separates the first connection after a ConnectEvent from later reconnects, so ConnectedEvent
	 * is published once per ConnectEvent.
	 */
	private volatile boolean connectPending = false;
	private volatile boolean shuttingDown = false;

	@Override
	@EventListener
	public void handleInitializeEvent(InitializeEvent event) {
		getLogger().trace("received:" + event);
		publishStatusEvent(new InitializedEvent(), getLogger());
	}

	@Override
	@EventListener
	public void handleConnectEvent(ConnectEvent event) {
		getLogger().trace("received:" + event);
		// The message is stored and shuttingDown is cleared before connect, because connect
		// returns at once while shutting down and later sends initialMessage.
		initialMessage = event.getInitialMessage();
		shuttingDown = false;
		connectPending = true;
		connect();
	}

	@Override
	@EventListener
	public void handleStartEvent(StartEvent event) {
		getLogger().trace("received:" + event);
		publishStatusEvent(new StartedEvent(), getLogger());
	}

	@Override
	@EventListener
	public void handleStartProcessingEvent(StartProcessingEvent event) {
		getLogger().trace("received:" + event);
		publishStatusEvent(new StartedProcessingEvent(), getLogger());
	}

	@Override
	@EventListener
	public void handleStopProcessingEvent(StopProcessingEvent event) {
		getLogger().trace("received:" + event);
		// From here on, a close or a failed connect no longer schedules a reconnect; the socket
		// itself stays open until DisconnectEvent.
		shuttingDown = true;
		publishStatusEvent(new StoppedProcessingEvent(), getLogger());
	}

	@Override
	@EventListener
	public void handleStopEvent(StopEvent event) {
		getLogger().trace("received:" + event);
		publishStatusEvent(new StoppedEvent(), getLogger());
	}

	@Override
	@EventListener
	public void handleDisconnectEvent(DisconnectEvent event) {
		getLogger().trace("received:" + event);
		shuttingDown = true;
		// Cancels a connect that is already scheduled, so none fires after the disconnect.
		reconnector.shutdownNow();
		// Local copy, because connect on the reconnect thread can replace handler at any time.
		EventStreamWebSocketHandler current = handler;
		if (current != null) {
			// Close code 1000 with "Agent disconnecting" is what the gateway records on a normal
			// stop.
			if (current.isConnected())
				current.getSession().close(1000, "Agent disconnecting");
			// ends the handler's watchdog thread; no reconnect follows while shutting down
			current.reconnectEventStream();
		}
		try {
			if (webSocketClient != null)
				webSocketClient.stop();
			// the HTTP client that the gateway's REST calls share
			new RestHelper().stopHttpClient();
		} catch (Exception e) {
			getLogger().warn("Stopping the event stream client failed: " + e.getMessage());
		}
		connected = false;
		getLogger().info("Disconnected from the CI360 event stream");
		publishStatusEvent(new DisconnectedEvent(), getLogger());
	}

	@Override
	@EventListener
	public void handleHealthEvent(HealthEvent event) {
		getLogger().trace("received:" + event);
		Health health = health();
		getLogger().debug(health.toString());
		publishHealthToConsole(health, getLogger());
	}

	/**
	 * Opens the stream with a new handler; a failure to connect makes the handler ask for a
	 * reconnect, as a close or an error of an open stream does.
	 */
	synchronized void connect() {
		if (shuttingDown)
			return;
		// The gateway's host:port; the same property is shown in the logs, the console and health.
		String gateway = env.getProperty("event.streaming.endPointNodeName", "");
		EventStreamWebSocketHandler newHandler = new EventStreamWebSocketHandler();
		// Replaced before connecting, so sendMessage and a disconnect act on the newest attempt.
		handler = newHandler;
		try {
			// Created and started once, then reused by every reconnect.
			if (webSocketClient == null) {
				webSocketClient = new WebSocketClient();
				webSocketClient.start();
			}
			URI uri = new URI("wss://" + gateway + "/marketingGateway/agent/stream");
			getLogger().info("Connecting to the CI360 event stream at " + uri);
			// connect is asynchronous, and its failure arrives in this callback. Exceptions thrown
			// before that, such as a bad URI or a failing start, are caught below, and both take
			// the same failure path.
			webSocketClient.connect(newHandler, uri).whenComplete((session, error) -> {
				if (error != null)
					connectionFailed(newHandler, gateway, error);
			});
		} catch (Exception e) {
			connectionFailed(newHandler, gateway, e);
		}
	}

	private void connectionFailed(EventStreamWebSocketHandler failedHandler, String gateway, Throwable error) {
		getLogger().error("Connection to the CI360 event stream at " + gateway + " failed: " + error.getMessage());
		// While shutting down, a failure is only logged, with no console message and no retry.
		if (!shuttingDown) {
			logConnectionErrorToConsole();
			failedHandler.reconnectEventStream();
		}
	}

	@Override
	public void reconnectEventStream() {
		// Cleared even while shutting down, so health turns DOWN at once.
		connected = false;
		if (shuttingDown)
			return;
		getLogger().info("Reconnecting to the CI360 event stream in " + RECONNECT_DELAY_SECONDS + " seconds");
		// connect is synchronized, so this scheduled call cannot interleave with one started by a
		// ConnectEvent.
		reconnector.schedule(this::connect, RECONNECT_DELAY_SECONDS, TimeUnit.SECONDS);
	}

	@Override
	public boolean isShuttingDown() {
		return shuttingDown;
	}

	@Override
	public void connectionEstablished() {
		connected = true;
		getLogger().info("Connected to the CI360 event stream");
		// Runs on every new connection, reconnects included, so the initial message is always the
		// stream's first frame.
		sendMessage(initialMessage);
		if (connectPending) {
			connectPending = false;
			publishStatusEvent(new ConnectedEvent(), getLogger());
		}
	}

	@Override
	public void logConnectionErrorToConsole() {
		sendMessageToConsole("Connection to the CI360 event stream at " + env.getProperty("event.streaming.endPointNodeName", "")
				+ " failed, retrying in " + RECONNECT_DELAY_SECONDS + " seconds", Level.ERROR);
	}

	@Override
	public void sendMessage(String msg) {
		EventStreamWebSocketHandler current = handler;
		// Before the first connect there is no handler; that case, and a null message, are
		// ignored.
		if (current != null && msg != null)
			current.sendMessage(msg);
	}

	@Override
	public boolean getGatewayHealth() {
		return connected;
	}

	@Override
	public Health health() {
		// UP or DOWN depends only on connected; "enabled" is always reported as true.
		Health.Builder builder = connected ? Health.up() : Health.down();
		return builder.withDetail("connected", connected).withDetail("enabled", true)
				.withDetail("gateway", env.getProperty("event.streaming.endPointNodeName", "")).build();
	}

	@Override
	public Logger getLogger() {
		return logger;
	}
}
