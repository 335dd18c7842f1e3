/*
 * Receives text messages from a Jetty WebSocket event stream, converts each one through
 * GatewayEventFactory and publishes any result as a Spring application event, replying "ack" to
 * messages that are not JSON. Connection events are passed on to the connection manager bean,
 * which is looked up from the application context on every call. A watchdog thread started in the
 * constructor compares the time of the last message against a fifteen-minute limit. A timeout, an
 * error or a close all lead to reconnectEventStream, except for certain close reasons that shut
 * the agent down and exit the JVM.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.connection;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.AgentSystemManager;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.ApplicationContextProvider;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.error.ErrorHandler;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.ConsoleMessageEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.util.GatewayEventFactory;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.listener.ConnectionEventProcessorIf;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.context.ApplicationContext;

/**
 * WebSockets handler for the CI360 event stream.
 */
public class EventStreamWebSocketHandler
    extends WebSocketAdapter {

    private static final Logger logger = LoggerFactory.getLogger(EventStreamWebSocketHandler.class);
    /**
     * The value is 1000 × 60 × 15 = 900,000 milliseconds, and it serves as both the allowed
     * silence and the watchdog's sleep period.
     */
    private static int FIFTEEN_MINUTES = 1000 * 60 * 15;
    /**
     * Set by reconnectEventStream, after which the watchdog loop ends and later reconnect calls on
     * this instance return at once.
     */
    private boolean handlerShuttingDown = false;
    /**
     * Holds a millisecond timestamp that is set on connect and on every text message; the watchdog
     * reads it only while isConnected() is true.
     */
    private long lastReceivedMessageTime;

    /**
     * Checks every fifteen minutes that messages are still arriving on a connected
     * event stream, and reconnects if none arrived within that time.
     */
    private final Thread reconnectSanityThread = new Thread() {
        @Override
        public void run() {
            // The check runs before each sleep, so a silent connection is noticed between 15 and
            // about 30 minutes after its last message. For example, if a check at minute 0 passes
            // and a message arrives just after it, the check at minute 15 sees under 15 minutes
            // and the one at minute 30 fires.
            while (!handlerShuttingDown) {
                if (isConnected() && (System.currentTimeMillis() - lastReceivedMessageTime) > FIFTEEN_MINUTES) {
                    logger.warn("Gateway connection timed out.   Restarted");
                    reconnectEventStream();
                    // The thread ends after asking for one reconnect, because reconnectEventStream
                    // has already set handlerShuttingDown.
                    break;
                }
                try {
                    logger.debug("Restarting gateway message timer.");
                    Thread.sleep(FIFTEEN_MINUTES);
                } catch (InterruptedException e) {
                    logger.debug("Timer thread interrupted.  Continuing...");
                }
            }
        }
    };

    /**
     * default constructor.  starts the timeout thread.
     */
    public EventStreamWebSocketHandler() {
        this.reconnectSanityThread.setName("GatewayTimeoutThread");
        // Each handler instance starts its own watchdog before any session exists, and that
        // watchdog does nothing until isConnected() becomes true.
        this.reconnectSanityThread.start();
    }

    @Override
    public void onWebSocketConnect(Session session) {
        // The super call stores the session, which isConnected, getSession and sendMessage rely
        // on.
        super.onWebSocketConnect(session);
        ConnectionEventProcessorIf acm = this.getAuthenticationConnectionManager();
        acm.connectionEstablished();
        // Resetting the timestamp gives a new connection a full fifteen minutes before the
        // watchdog can judge it silent.
        lastReceivedMessageTime = System.currentTimeMillis();
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        // While the agent is shutting down, closes are expected and are neither reported nor
        // followed by a reconnect.
        if (!isAgentShuttingDown()) {
            // This may be null if the properties file has no entry for the close code's reason
            // name.
            String msg = ErrorHandler.getWebSocketErrorMessage(statusCode);
            this.getLogger().error("CI360 event stream connection was closed: " + statusCode + " Reason: " + reason);
            this.getLogger().error(msg);
            StringBuilder sb = new StringBuilder("CI360 event stream connection was closed: ");
            sb.append(statusCode).append("\n").append(reason);
            ConsoleMessageEvent cme = new ConsoleMessageEvent();
            cme.message = sb.toString();
            cme.level = Level.ERROR;
            this.getApplicationContext().publishEvent(cme);
            // these error codes shut the agent down instead of reconnecting
            if (reason != null && (reason.contains("MKTCMN74224") || reason.contains("MKTCMN74248")
                || reason.contains("MKTCMN74261") || reason.contains("MKTCMN74265")
                || reason.contains("MKTCMN74282"))
            ) {
                // For these reasons the agent system manager is shut down and the JVM then exits
                // with status 0, so no reconnect follows.
                AgentSystemManager asm = this.getAgentSystemManager();
                asm.shutdown();
                System.exit(0);
            } else {
                // Any other reason, including a null one, leads to a reconnect.
                this.reconnectEventStream();
            }
        }
    }

    @Override
    public void onWebSocketText(String message) {
        this.getLogger().trace("EventStreamWebSocketHandler received message: " + message);
        // Every text message counts as activity, even one the factory fails to convert.
        lastReceivedMessageTime = System.currentTimeMillis();
        ApplicationContext ctx = this.getApplicationContext();
        try {
            // A null result publishes nothing. Exceptions from conversion or publishing are only
            // logged and do not stop the ack below.
            Object agentEvent = GatewayEventFactory.convertToAgentMessage(message);
            if (agentEvent != null) {
                ctx.publishEvent(agentEvent);
            }
        } catch (Exception e) {
            this.getLogger().error("unexpected message type from gateway", e);
        }

        // only send ack if messages are not in json form
        if (!GatewayEventFactory.isJson(message)) {
            sendMessage("ack");
        }
    }

    @Override
    public void onWebSocketError(Throwable e) {
        // Errors during agent shutdown are ignored. Once this handler has begun reconnecting, a
        // further error is not logged again and reconnectEventStream returns at once.
        if (!isAgentShuttingDown()) {
            if (!isHandlerShuttingDown()) {
                this.getLogger().info("Connection to CI360 event stream encountered an error: " + e.getMessage());
                ConnectionEventProcessorIf acm = this.getAuthenticationConnectionManager();
                acm.logConnectionErrorToConsole();
            }
            reconnectEventStream();
        }
    }

    /**
     * Synchronized so that callers on this instance do not write to the remote endpoint at the
     * same time. When the handler is not connected, the message is dropped without notice, and
     * send failures are only logged.
     */
    public synchronized void sendMessage(String message) {
        if (this.isConnected()) {
            try {
                this.getLogger().trace("Sending message:\n" + message);
                this.getSession().getRemote().sendString(message);
            } catch (Exception e) {
                this.getLogger().error("Exception sending message to CI360: " + e.getMessage());
            }
        }
    }

    /**
     * Beans are fetched from the static provider on each call rather than held by the handler.
     */
    public ApplicationContext getApplicationContext() {
        return ApplicationContextProvider.getApplicationContext();
    }

    public ConnectionEventProcessorIf getAuthenticationConnectionManager() {
        ApplicationContext ctx = this.getApplicationContext();
        return (ConnectionEventProcessorIf) ctx.getBean("authenticationConnectionManager");
    }

    public AgentSystemManager getAgentSystemManager() {
        ApplicationContext ctx = this.getApplicationContext();
        return (AgentSystemManager) ctx.getBean("agentSystemManager");
    }

    public void reconnectEventStream() {
        // The flag is set before the interrupt so that the woken watchdog exits instead of
        // checking again.
        if (!isHandlerShuttingDown()) {
            handlerShuttingDown = true;
            this.reconnectSanityThread.interrupt();
            ConnectionEventProcessorIf acm = this.getAuthenticationConnectionManager();
            acm.reconnectEventStream();
        }
    }

    public Logger getLogger() {
        return logger;
    }

    boolean isHandlerShuttingDown() {
        return handlerShuttingDown;
    }

    /**
     * The shutdown state comes from the connection manager, not from this handler's own flag.
     */
    boolean isAgentShuttingDown() {
        ConnectionEventProcessorIf acm = this.getAuthenticationConnectionManager();
        return acm.isShuttingDown();
    }
}
