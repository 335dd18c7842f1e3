package com.ralnoro.mkt.agent.sdk;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses Jetty to connect to the Customer Intelligence 360 WebSocket endpoint.  Includes functionality for
 * acknowledging messages and handling ping messages.
 *
 */
public class StreamWebSocket extends WebSocketAdapter {

	private final static Logger logger = LoggerFactory.getLogger(StreamWebSocket.class);
	
	/**
	 * 900000 ms is fifteen minutes. The same value is used as both the silence limit and the check
	 * interval.
	 */
	private static int FIFTEEN_MINUTES = 900000;
	
	// The Agent instance that instantiated this
	private CI360Agent agent;
		
	// A listener that can be notified of stream events (messages, connect, disconnect, and errors)
	private CI360StreamInterface streamListener;
		
	// Always ack the gateway's ping immediately upon receipt (true) or wait to ack the ping until all messages received from the gateway
	// have been processed (false).
	private boolean synchronousEventProcessing;
	
	// Thread that is started when the websocket is connected, and runs as long as the websocket is open.  Its job is to make sure
	// events are received from the gateway before the timeout.  If the timeout is reached, the stream is stopped.
	private Thread timeoutThread;
	
	// The last time that any message was received from the gateway.  Reset every time a message is received.
	private long lastReceivedMessageTime;
	
	// The number of event messages that have been received from the gateway since the last ping was acknowledged.
	private long numReceivedMessages = 0;
	
	// The number of event messages that have been processed since the last ping was acknowledged.
	private long numProcessedMessages = 0;
	
	// Set to true when a ping is received from the gateway while received messages are still being processed, and cleared
	// once the number of processed messages equals the number of received messages and the ping has been acknowledged.
	private boolean pingReceived = false;

	// Guards the ping flag and the message counters.
	private final Object pingLock = new Object();
	
	private String agentVersion;
	private String gatewayVersion = null;
	private String gatewaySupportedVersions = null;
	private String gatewayWarningVersions = null;
	private boolean stopAfterNextAck = false;
	
	public StreamWebSocket(CI360Agent agent, CI360StreamInterface streamListener, boolean synchronousEventProcessing, String agentVersion) {
		this.agent = agent;
		this.streamListener = streamListener;
		this.synchronousEventProcessing = synchronousEventProcessing;
		this.agentVersion = agentVersion;
		
		this.timeoutThread = new Thread(){
			
			public void run(){
				
				while(isConnected()){
					
					// If not connected, the thread will finish after the current wait time is up.
					if (System.currentTimeMillis() - lastReceivedMessageTime > FIFTEEN_MINUTES) {
						logger.warn("Gateway connection timed out.");
						agent.stopStream();
						streamListener.streamClosed(ErrorCode.GATEWAY_CONNECTION_TIMED_OUT, "");
					}
				
					try {
						logger.debug("Restarting gateway message timer.");
						// An interrupt only ends the current wait early. The loop then checks
						// again, and it exits once the session is no longer connected.
						Thread.sleep(FIFTEEN_MINUTES);
					}
					catch (InterruptedException e) {
						logger.debug("Timer thread interrupted.  Continuing...");
					}

				}
				
			}
			
		};
		
		this.timeoutThread.setName("GatewayTimeoutThread");
		
	}
		
	/**
	 * When a WebSocket connection is established, send the authentication token
	 */
	public void onWebSocketConnect(Session sess) {

		super.onWebSocketConnect(sess);
		
		// The timer baseline is set before the thread starts, since the thread's first check
		// happens before any message arrives and compares against this value.
		this.lastReceivedMessageTime = System.currentTimeMillis();
		// A Thread can be started only once, so this socket instance supports a single connection.
		this.timeoutThread.start();

		try {
			// Be sure to send the token string first followed by the agent version after a new line character
			String token = this.agent.getToken();
			// The agent version is sent in the form given version, then the package-derived one in
			// parentheses, for example "x(v12)".
			String fullAgentVersion = agentVersion + "(" + this.getAgentVersion() + ")";
			// The gateway expects the token first, then a newline, then the version string, all in
			// one message.
			sendString(token + "\n" + fullAgentVersion);		
			
			getLogger().info("Event stream connected");	
			getLogger().debug("Websocket session: " + sess);
		}
		catch (IOException e) {
			getLogger().error("Error sending token: ", e);
			getSession().close();
			this.streamListener.streamClosed(ErrorCode.INITIAL_SEND_FAILED, e.getMessage());
		}
		
	}
	
	/**
	 * Messages from Customer Intelligence 360 will appear here, and if appropriate, will be passed along to
	 * the streamListener which should be whatever class started the websocket.
	 */
	public void onWebSocketText(String message) {
		
		super.onWebSocketText(message);
		
		this.lastReceivedMessageTime = System.currentTimeMillis();
		
		getLogger().debug("Received event from stream: " + message);
		
		try {
			if (message.trim().equalsIgnoreCase("ping")) {
				
	   			if (this.synchronousEventProcessing) {
	   				
	   				// Immediately acknowledge the ping from the gateway because the syncronous event processing flag has been set
	   				this.acknowledgeMessage();
	   			
	   			}
	   			else {
	   				
					// Only acknowledge the ping after all received messages have been processed
					synchronized (this.pingLock) {
						
						// If all received messages have been processed, then immediately acknowledge the ping from the gateway
						if (this.numReceivedMessages == this.numProcessedMessages) {
							
							// Reset the message counters
							this.numReceivedMessages = 0;
							this.numProcessedMessages = 0;	
							
							// Acknowledge the ping from the gateway
							acknowledgeMessage();
			
						}
						else {
						
							// Set the ping received flag so it will be acknowledged after the final message is processed
							this.pingReceived = true;
							
						}
	
					}

	   			}

			}
			else if (message.trim().equalsIgnoreCase("ack")) {
				agent.gatewayAcknowledgedUpstreamMessage();
			}
			else if (message.trim().startsWith("AGENT_HEALTH_STATUS:")) {
				sendAgentStatus(message.substring("AGENT_HEALTH_STATUS:".length()));
			}
			// Look for the VERSION_INFO code received from the gateway to store supported and warning versions to check against agent version
			else if (message.trim().startsWith("VERSION_INFO:")) {
				getLogger().info("Agent version: " + this.getAgentVersion());
				// Any key from "supported" up to the first "Versions" is renamed to plain
				// "supported", so "supportedAgentVersions" becomes "supported". The lookups below
				// rely on that shortened name.
				message = message.replaceAll("supported.*?Versions", "supported");
				message = message.replaceAll("warning.*?Versions", "warning");
				
				// The extra character skipped after the prefix is the one following the colon.
				// With "VERSION_INFO: {...}", parsing starts at the opening brace.
				String jsonString = message.substring("VERSION_INFO:".length()+1);
				JsonNode jsonObject = null;
				ObjectMapper mapper = new ObjectMapper();
				try {
					jsonObject = mapper.readTree(jsonString);
					gatewayVersion = jsonObject.has("gatewayVersion") ? jsonObject.get("gatewayVersion").asText() : null;
					gatewaySupportedVersions = jsonObject.has("supported") ? jsonObject.get("supported").toString() : null;
					if (gatewaySupportedVersions != null) {
						// Quotes, brackets and spaces are stripped from the JSON array text,
						// leaving only letters, digits and commas. For example, ["v10", "v11"]
						// becomes v10,v11.
						gatewaySupportedVersions = gatewaySupportedVersions.replaceAll("[^a-zA-Z0-9,]", "");
					}
					gatewayWarningVersions = jsonObject.has("warning") ? jsonObject.get("warning").toString() : null;
					if (gatewayWarningVersions != null) {
						gatewayWarningVersions = gatewayWarningVersions.replaceAll("[^a-zA-Z0-9,]", "");
					}
					getLogger().info("Gateway version: " + getGatewayVersion());
					getLogger().info("Gateway supported versions: " + getGatewaySupportedVersions());
					getLogger().info("Gateway warning versions: " + getGatewayWarningVersions());
				}
				catch (Exception e) {
					// A bad VERSION_INFO message is only logged. Values already stored from an
					// earlier message are kept.
					getLogger().error("Unable to parse gateway verison info into a JsonNode:  " + jsonString);
				}
			}
			else {

				// If synchronous event proccessing is not enabled, then increment the received message count
				if (!this.synchronousEventProcessing) {
					
					synchronized (this.pingLock) {						
						// The count is taken before processEvent is called. That way a
						// messageProcessed call made during processing cannot push the processed
						// count past the received count.
						this.numReceivedMessages++;
					}
					
				}
									
				// Pass the event along to whoever is listening for event messages.  If the processEvent returns false, the connection
				// will be closed.  Otherwise, it will move on to processing the next event.
				boolean success = streamListener.processEvent(message);		
		
				// A false result from the listener ends the whole connection, not just this one
				// event.
				if (!success) {
					getSession().close();
					getLogger().error("Stream listener reported that event processing unsuccessful. Closing the stream");
				}
				
			}
		}
		catch (Exception e) {
			// Any exception, from either the listener or the handling above, closes the session.
			// Closing then triggers onWebSocketClose and the listener's streamClosed.
			getSession().close();
			getLogger().error("Stream listener threw an exception. Closing the stream", e);
		}
		
	}
	
	/**
	 * When the WebSocket connection is closed, notify the streamListener, with an error code unless the close was normal.
	 */
	public void onWebSocketClose(int statusCode, String reason) {
	
		super.onWebSocketClose(statusCode, reason);
		
		// Only a normal closure reports the close without an error code.
		if (statusCode == StatusCode.NORMAL) {
			getLogger().info("Event stream connection closed: [" + statusCode + "] " + reason);
			this.streamListener.streamClosed(null, null);
		}
		else {
			getLogger().warn("Event stream connection closed: [" + statusCode + "] " + reason);
			this.streamListener.streamClosed(ErrorCode.GATEWAY_CONNECTION_FAILED, statusCode + ": " + reason);
		}
		
	}
	
	public void onWebSocketError(Throwable cause) {

		super.onWebSocketError(cause);
		
	    getLogger().error("Event stream connection to gateway failed: " + cause.getMessage());
	    getLogger().debug("Websocket error: ", cause);
	    
	    this.streamListener.streamClosed(ErrorCode.GATEWAY_CONNECTION_FAILED, cause.getMessage());
		
	}

	/**
	 * A failed send is reported to the listener, but the stop-after-ack step below still runs.
	 */
	public void acknowledgeMessage() {
		try {
			sendString("ack");
			getLogger().debug("event from stream acknowledged");
		} catch (IOException e) {	
			this.streamListener.streamClosed(ErrorCode.ACK_FAILED, e.getMessage());
		}
		// Stop the stream only once the acknowledgement has been sent
		try {
			// This runs after the ack has been sent, or after it has failed, so the gateway sees
			// the ack before the session closes.
			if (stopAfterNextAck) {
				getSession().close();
				agent.getWebSocketClient().stop();
			}
		} catch (Exception e) {
			getLogger().error("failed to close websocket",e);
		}
	}
	
	/** 
	 * Called when an event message has been processed.  Acknowledges a pending ping once all received messages are processed.
	 */
	public void messageProcessed() {
		
    	// The counters and the ping flag are updated together under this lock, shared with
    	// onWebSocketText, so a ping cannot slip between the increment and the comparison.
    	synchronized (this.pingLock) {
    		
    		this.numProcessedMessages++;
			
			// The ping is acknowledged only if one is pending. Without a pending ping, the counts
			// keep growing until the next ping arrives.
			if (this.pingReceived && (this.numProcessedMessages == this.numReceivedMessages)) {
				
				// Reset the ping flag
				this.pingReceived = false;
				
				// Reset the message counters
				this.numReceivedMessages = 0;
				this.numProcessedMessages = 0;	
				
				// Publish an ack for the ping from the gateway
				acknowledgeMessage();
				
			}
    		
    	}
		
	}	
	
	/**
	 * This only sets a flag. The actual stop happens at the end of the next acknowledgeMessage
	 * call.
	 */
	void stopStreamAfterNextAck(){
		stopAfterNextAck = true;
		
	}

	
	/**
	 * Returns the agent's current status back to the gateway.  This is pretty static
	 * right now.
	 */
	public void sendAgentStatus(String statusRequestJSON) {
		
		StringBuffer sb = new StringBuffer("AGENT_HEALTH_STATUS:");
		
		
		try {			
			ObjectMapper mapper = new ObjectMapper();
			JsonNode jsonObject = mapper.readTree(statusRequestJSON);
			// A request missing clientId or requestId gets no reply at all. An error is only
			// logged.
			if (!jsonObject.has("clientId")) {
				getLogger().error("Agent status request had invalid JSON: " + statusRequestJSON);
				return;
			}
			String clientId = jsonObject.get("clientId").asText();		
			
			if (!jsonObject.has("requestId")) {
				getLogger().error("Agent status request had invalid JSON: " + statusRequestJSON);
				return;				
			}
			String requestId = jsonObject.get("requestId").asText();					
			
			// Values are written as escaped JSON strings
			sb.append("{ \"clientId\":").append(mapper.writeValueAsString(clientId)).append(", " );
			sb.append("\"requestId\":").append(mapper.writeValueAsString(requestId)).append(", " );
			sb.append("\"agentServices\": {");
			// The reported health is fixed and does not depend on any state.
			sb.append("\"customEventListenerHealth\": { \"available\": true, \"statusCode\":\"UP\"}");
			sb.append("} }");
		}
		catch (IOException e) {
			getLogger().error("Agent status request had invalid JSON: " + statusRequestJSON);
			return;	
		}
		
		try {
			sendString(sb.toString());	
			getLogger().debug("agent status returned to gateway");
		} catch (IOException e) {
			this.streamListener.streamClosed(ErrorCode.SENDING_AGENT_STATUS_FAILED, e.getMessage());
		}
	}
	
	/**
	 * This method allows clients to send custom messages over the websocket connection
	 * @param message - String to send
	 * @return true if the message was sent, false otherwise
	 */
	public synchronized boolean sendWebSocketMessage(String message) {
		
		try {
			sendString(message);
			getLogger().debug("Sending message on websocket: " + message);
			return true;
		} catch (IOException e) {
			this.streamListener.streamClosed(ErrorCode.SENDING_MESSAGE_FAILED, e.getMessage());
			return false;
		}		
	}
	
	// Check the version of the package the agent SDK is running
	String getAgentVersion() {
	
		String agentVersionLong = this.getClass().getPackage().getSpecificationVersion();
		String agentVersion = "Unknown";
		if (agentVersionLong != null) {
			String[] agentVersionInfo = agentVersionLong.split("\\.");
			// Only the second dot-separated part of the specification version is kept, so "3.12.0"
			// gives "v12". A version with no dot has no second part.
			agentVersion = "v" + agentVersionInfo[1];
		}
		
		return agentVersion;
	
	}
	
	String getGatewayVersion() {
		// Each of these is null until a VERSION_INFO message has been parsed.
		return gatewayVersion;
	}
	
	String getGatewaySupportedVersions() {
		return gatewaySupportedVersions;
	}
	
	String getGatewayWarningVersions() {
		return gatewayWarningVersions;
	}
	
	CI360Agent getAgent() {
		return this.agent;
	}
	
	CI360StreamInterface getStreamListener() {
		return this.streamListener;
	}
	
	boolean isSynchronousEventProcessing() {
		return this.synchronousEventProcessing;
	}
	
	Logger getLogger() {
		return logger;
	}
	
	/**
	 * Every outgoing frame goes through this lock, so acks, status replies and client messages are
	 * never sent concurrently on the remote endpoint.
	 */
	synchronized void sendString(String message) throws IOException {

		// A missing session or remote is reported as an IOException, so callers handle it the same
		// way as a failed send.
		if (this.getSession() == null || this.getSession().getRemote() == null) {
			throw new IOException("Connection to gateway is down");
		}
		
		this.getSession().getRemote().sendString(message);
		
	}
	
}
