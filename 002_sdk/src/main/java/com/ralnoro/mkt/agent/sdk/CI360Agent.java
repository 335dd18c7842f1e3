package com.ralnoro.mkt.agent.sdk;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.SecretKey;
import javax.xml.bind.DatatypeConverter;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.Origin;
import org.eclipse.jetty.client.ProxyConfiguration;
import org.eclipse.jetty.client.api.AuthenticationStore;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.BasicAuthentication;
import org.eclipse.jetty.client.util.BytesRequestContent;
import org.eclipse.jetty.client.util.DigestAuthentication;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main entry point to the interface for Real-Time Decisioning.<br />
 * 
 * The methods in this class allow you to either create a stream to inject
 * events as well as receive actions through the stream or inject events
 * through a direct post. The connection will be configurable through the
 * constructor.
 *
 */
public class CI360Agent {

	private static final Logger logger = LoggerFactory.getLogger( CI360Agent.class );
	private static final String SDK_AGENT_VERSION = "sdk14";

	/** Host name of the Marketing Gateway */
	private String ci360GatewayHost;
	/** Tenant ID used as clientID claim of the generated token */
	private String tenantID;
	/** Secret used to sign the generated token */
	private String clientSecret;
	/** Token to authenticate with Marketing Gateway */
	private String jwt;
	/** WebSocketClient used to connect to Marketing Gateway */
	private WebSocketClient webSocketClient;
	/** Object representing the Marketing Gateway WebSocket */
	private StreamWebSocket streamWebSocket;
	/** HttpClient used to connect to Marketing Gateway */
	private HttpClient httpClient = null;
	/** Default timeout for HTTP GET requests to the Gateway */
	private static int GETREQUESTDEFAULTTIMEOUT = 60;
	/** Default timeout for HTTP POST requests to the Gateway */
	private static int POSTREQUESTDEFAULTTIMEOUT = 60;
	/** Default maximum size allowed for a WebSocket text message */
	private static int MAXTEXTMESSAGESIZEDEFAULT = 1 * 1024 * 1024;
	/** Timeout for HTTP GET requests to the Gateway */
	private int getRequestTimeout = 0;
	/** Timeout for HTTP POST requests to the Gateway */
	private int postRequestTimeout = 0;
	/** User defined Agent version for tracking */
	private String agentVersion = SDK_AGENT_VERSION;
	/** The maximum size allowed for a WebSocket text message */
	private int maxTextMessageSize = MAXTEXTMESSAGESIZEDEFAULT;
	/** Collection used to queue upstream messages to be sent */
	private final LinkedBlockingQueue<String> messageQueue = new LinkedBlockingQueue<String>();
	/** Maximum queue size for upstream messages allowed before returning an error */
	private static int maxQueueSize = 1000;
	/** Thread used to send "valid" upstream messages */
	private MessageQueueConsumerThread consumer = new MessageQueueConsumerThread( this );

	/**
	 * Constructor
	 * 
	 * The settings must be set in System.properties since the values are not
	 * provided during construction
	 */
	public CI360Agent() {
		// Start the consumer thread
		this.consumer.start();

		// maxQueueSize is static, so it is shared by every agent. Each construction overwrites it
		// from the property, or from 1000 when the property is unset or invalid. An earlier
		// setMaxUpstreamQueueSize value is replaced.
		String maxQueueSizeStr = this.getSystemProperty( "ci360.maxQueueSize" );

		if ( maxQueueSizeStr == null ) {
			maxQueueSize = 1000;
		} else {
			try {
				maxQueueSize = Integer.parseInt( maxQueueSizeStr );
			} catch ( NumberFormatException nfe ) {
				logger.error( "Invalid ci360.maxQueueSize setting: " + maxQueueSizeStr );
				maxQueueSize = 1000;
			}
		}
		logger.info( "Maximum upstream queue size: " + maxQueueSize );
	}

	/**
	 * Agent used to communicate with the Marketing Gateway
	 * 
	 * @param ci360GatewayHost
	 *            - host name for Marketing Gateway
	 * @param tenantID
	 *            - clientID claim used to request Bearer token
	 * @param clientSecret
	 *            - key used to sign the JWT token
	 * 
	 */
	public CI360Agent( String ci360GatewayHost, String tenantID, String clientSecret ) {
		// this() starts the consumer thread and sets the queue size before the connection fields
		// are assigned.
		this();
		this.ci360GatewayHost = ci360GatewayHost;
		this.tenantID = tenantID;
		this.clientSecret = clientSecret;
	}

	/**
	 * Agent used to communicate with the Marketing Gateway
	 * 
	 * @param ci360GatewayHost
	 *            - host name for Marketing Gateway
	 * @param jwt
	 *            - JWT token for authentication
	 */
	public CI360Agent( String ci360GatewayHost, String jwt ) {
		// this() starts the consumer thread before the host and token are assigned.
		this();
		this.ci360GatewayHost = ci360GatewayHost;
		this.jwt = jwt;
	}

	/**
	 * Setter for Agent version
	 * 
	 * @param agentVersion
	 *            - release version
	 */
	public void setAgentVersion( String agentVersion ) {
		this.agentVersion = agentVersion;
	}

	/**
	 * Getter for the Agent Release version used to establish the stream
	 * 
	 * @return the Agent release version used during the connection otherwise
	 *         null
	 */
	public String getAgentRelease() {
		// The agent release is reported whenever a stream object exists, even after disconnect.
		// The gateway values below need an active connection.
		return ( this.getStreamWebSocket() != null ) ? this.getStreamWebSocket().getAgentVersion() : null;
	}

	/**
	 * Getter for the Gateway Release version returned during the connection
	 * 
	 * @return the Gateway release version established during the connection
	 *         otherwise null
	 */
	public String getGatewayRelease() {
		return ( this.getStreamWebSocket() != null && this.getStreamWebSocket().isConnected() ) ? this.getStreamWebSocket().getGatewayVersion() : null;
	}

	/**
	 * Getter for the Gateway supported Release versions returned during the
	 * connection
	 * 
	 * @return the Gateway supported release versions established during the
	 *         connection otherwise null
	 */
	public String getGatewaySupportedReleases() {
		return ( this.getStreamWebSocket() != null && this.getStreamWebSocket().isConnected() ) ? this.getStreamWebSocket().getGatewaySupportedVersions() : null;
	}

	/**
	 * Getter for the Gateway Release versions in warning from Gateway during the
	 * connection
	 * 
	 * @return the Gateway release versions in warning from connection otherwise
	 *         null
	 */
	public String getGatewayWarningReleases() {
		return ( this.getStreamWebSocket() != null && this.getStreamWebSocket().isConnected() ) ? this.getStreamWebSocket().getGatewayWarningVersions() : null;
	}

	/**
	 * This method checks/sets the applicable connection settings and
	 * establishes the WebSocket connection. Once connected, actions can be
	 * received through the streamListener. If synchronous event processing is
	 * enabled, the event processing needs to be acknowledged through
	 * CI360Agent.acknowledgeEvent() call.
	 * 
	 * @param streamListener
	 *            - The caller needs to provide an argument which will be used to
	 *            issue callbacks when actions are generated for the events it sent.
	 * 
	 * @param synchronousEventProcessing
	 *            - Set to true to process events synchronously.
	 * 
	 * @throws CI360AgentException
	 *             when an error occurs while attempting to launch the WebSocket
	 *             to connect to the Marketing Gateway
	 */
	public void startStream( CI360StreamInterface streamListener, boolean synchronousEventProcessing ) throws CI360AgentException {
		this.getLogger().info( "Creating event stream connection" );
		if ( streamListener == null )
			throw new CI360AgentException( ErrorCode.INVALID_STREAM_LISTENER );
		// Only one live stream per agent is allowed. A disconnected stream can be replaced by
		// calling startStream again.
		if ( this.getStreamWebSocket() != null && this.getStreamWebSocket().isConnected() )
			throw new CI360AgentException( ErrorCode.ALREADY_CONNECTED );

		processConnectionSettings();

		URI gatewayURI;
		try {
			// The host goes into the URI only after processConnectionSettings has run, because it
			// may have just been read from the ci360.gatewayHost system property.
			gatewayURI = new URI( "wss://" + this.ci360GatewayHost + "/marketingGateway/agent/stream" );
		} catch ( URISyntaxException e ) {
			throw new CI360AgentException( ErrorCode.INVALID_GATEWAY_URL, e );
		}

		// getWebSocketClient reuses an existing client or returns a new, unstored one. Storing it
		// here lets stopStream later stop the same client it connected with.
		this.webSocketClient = this.getWebSocketClient();
		// The stream is treated as idle after 70 seconds without traffic.
		this.webSocketClient.setIdleTimeout( Duration.ofSeconds( 70 ) );
		// This must follow processConnectionSettings, which re-reads agent.maxTextMessageSize on
		// every call.
		this.webSocketClient.setMaxTextMessageSize( this.maxTextMessageSize );
		this.getLogger().info( "Event stream connection maxTextMessageSize {}", this.maxTextMessageSize );

		// The proxy is applied to the WebSocket client's own HttpClient. This is a separate client
		// from the field used for GET and POST.
		HttpClient httpClient = webSocketClient.getHttpClient();
		processProxySettings( httpClient );

		try {
			this.startWebSocketClient( webSocketClient );
			// A new StreamWebSocket is created only after the client starts. If the start fails,
			// the previous streamWebSocket, if any, is kept.
			this.streamWebSocket = new StreamWebSocket( this, streamListener, synchronousEventProcessing, this.agentVersion );
			this.webSocketClient.connect( this.getStreamWebSocket(), gatewayURI );
		} catch ( Exception e ) {
			throw new CI360AgentException( ErrorCode.GATEWAY_CONNECTION_FAILED, e );
		}
	}

	/**
	 * Closes the WebSocket connection to the Marketing Gateway immediately.
	 */
	public void stopStream() {
		this.stopStream( true );
	}

	/**
	 * Closes the WebSocket connection to the Marketing Gateway, either
	 * immediately after invoking this method or after processing the next
	 * acknowledgement for an upstream message.
	 * 
	 * @param hardStop
	 *            - Pass false if you would like to close the connection after
	 *            processing the next upstream message that is queued.
	 */
	public void stopStream( boolean hardStop ) {
		// When there is no connected stream, both modes do nothing.
		if ( this.getStreamWebSocket() != null && this.getStreamWebSocket().isConnected() )
			if ( hardStop ) {
				getLogger().info( "Stopping event stream connection now" );
				try {
					// The session is closed before the client is stopped. A failure in either step
					// is only logged.
					this.getStreamWebSocket().getSession().close();
					this.stopWebSocketClient( this.getWebSocketClient() );
				} catch ( Exception e ) {
					getLogger().error( "Stopping of event stream connection failed: ", e );
				}
			} else {
				getLogger().info( "Stopping event stream connection after next ack is sent to gateway" );
				// With a soft stop, the close is left to StreamWebSocket after the next
				// acknowledgement.
				this.getStreamWebSocket().stopStreamAfterNextAck();
			}
	}

	/**
	 * If the stream has been initiated with synchronousEventProcessing set to
	 * true, this method must be called to acknowledge the event has completed
	 * the processing.
	 * <p>
	 * This method is only applicable if startStream() was called with
	 * synchronousEventProcessing of true.
	 * 
	 */
	public void acknowledgeEvent() {
		// With no stream started, this call is silently ignored.
		if ( this.getStreamWebSocket() != null )
			this.getStreamWebSocket().messageProcessed();
	}

	/**
	 * This is a straightforward method which will synchronously return either an
	 * error message or a success status message after sending an event.
	 * 
	 * @param event
	 *            - The JSON string representing the event
	 * 
	 * @throws CI360AgentException
	 *             when an error occurs while attempting to POST the event to the
	 *             Marketing Gateway
	 * 
	 * @return a status message regarding the successful receipt of the event
	 */
	public String injectEvent( String event ) throws CI360AgentException {
		// Events that are empty or only whitespace are rejected before any network call.
		if ( event == null || event.trim().length() == 0 )
			throw new CI360AgentException( ErrorCode.INVALID_EVENT );

		processConnectionSettings();

		ContentResponse response = postRequest( "events", event );
		int responseStatus = response.getStatus();
		byte[] messageBytes = response.getContent();
		// The body is decoded with the platform default charset. getAgentConfig decodes as UTF-8.
		String message = new String( messageBytes );

		ObjectMapper mapper = new ObjectMapper();
		try {
			// Bodies are parsed as JSON even on failure, so a non-JSON error body surfaces as
			// REQUEST_FAILED carrying the parser message.
			JsonNode jsonObject = mapper.readTree( message );

			// Only 200 and 201 count as success.
			if ( responseStatus != HttpStatus.OK_200 && responseStatus != HttpStatus.CREATED_201 ) {
				StringBuffer errorMessage = new StringBuffer();
				if ( jsonObject.has( "userMessage" ) )
					errorMessage.append( jsonObject.get( "userMessage" ) );
				if ( jsonObject.has( "message" ) )
					errorMessage.append( jsonObject.get( "message" ) );
				throw new CI360AgentException( ErrorCode.REQUEST_FAILED, responseStatus + ": " + errorMessage );
			}

			JsonNode userMessage = jsonObject.get( "userMessage" );
			return userMessage.asText();
		} catch ( IOException e ) {
			throw new CI360AgentException( ErrorCode.REQUEST_FAILED, e.getMessage() );
		}
	}

	/**
	 * This method will POST a request to the Marketing Gateway to provide you
	 * with a URL which can be used to submit events in bulk
	 * 
	 * @param applicationId
	 *            - The ID which you will be using to submit events
	 * 
	 * @throws CI360AgentException
	 *             when an error occurs while attempting to POST the appId to the
	 *             Marketing Gateway
	 * 
	 * @return a URL which can be uploaded to with events
	 */
	public String requestBulkEventURL( String applicationId ) throws CI360AgentException {
		if ( applicationId == null || applicationId.trim().length() == 0 )
			throw new CI360AgentException( ErrorCode.INVALID_APPLICATION_ID );

		processConnectionSettings();

		// The request body is {"applicationId":"<id>"}, built so the id is JSON-escaped.
		ContentResponse response = postRequest( "bulkEventsFileLocation", new ObjectMapper().createObjectNode().put( "applicationId", applicationId ).toString() );
		int responseStatus = response.getStatus();
		byte[] messageBytes = response.getContent();
		String message = new String( messageBytes );

		ObjectMapper mapper = new ObjectMapper();

		try {
			JsonNode jsonObject = mapper.readTree( message );

			if ( responseStatus != HttpStatus.OK_200 && responseStatus != HttpStatus.CREATED_201 ) {
				StringBuffer errorMessage = new StringBuffer();
				if ( jsonObject.has( "errorCode" ) )
					errorMessage.append( jsonObject.get( "errorCode" ).asText() ).append( " - " );
				if ( jsonObject.has( "message" ) )
					errorMessage.append( jsonObject.get( "message" ).asText() );
				throw new CI360AgentException( ErrorCode.REQUEST_FAILED, responseStatus + ": " + errorMessage );
			}

			// Only the href of the first entry in the links array is returned.
			JsonNode links = jsonObject.get( "links" );
			JsonNode link = links.get( 0 );
			JsonNode url = link.get( "href" );

			return url.asText();
		} catch ( IOException e ) {
			throw new CI360AgentException( ErrorCode.REQUEST_FAILED, e.getMessage() );
		}
	}

	/**
	 * This is a method which will provide you with the configuration for the
	 * current agent as a JSON string
	 * 
	 * @throws CI360AgentException
	 *             when an error occurs while attempting to GET the configuration
	 *             from the Marketing Gateway
	 * 
	 * @return a string which represents the configuration for this agent
	 */
	public String getAgentConfig() throws CI360AgentException {
		processConnectionSettings();

		ContentResponse response = getRequest( "configuration" );
		int responseStatus = response.getStatus();
		byte[] messageBytes = response.getContent();
		// Decoded as UTF-8. The raw text is returned on success, after it has been checked as
		// JSON.
		String message = new String( messageBytes, StandardCharsets.UTF_8 );

		ObjectMapper mapper = new ObjectMapper();

		try {
			JsonNode jsonObject = mapper.readTree( message );

			if ( responseStatus != HttpStatus.OK_200 && responseStatus != HttpStatus.CREATED_201 ) {
				StringBuffer errorMessage = new StringBuffer();
				if ( jsonObject.has( "errorCode" ) )
					errorMessage.append( jsonObject.get( "errorCode" ).asText() ).append( " - " );
				if ( jsonObject.has( "message" ) )
					errorMessage.append( jsonObject.get( "message" ).asText() );
				throw new CI360AgentException( ErrorCode.REQUEST_FAILED, responseStatus + ": " + errorMessage );
			}

			return message;
		} catch ( IOException e ) {
			throw new CI360AgentException( ErrorCode.REQUEST_FAILED, e.getMessage() );
		}
	}

	/**
	 * This is a method which will send a ping to the marketing gateway to ensure
	 * connectivity.
	 * 
	 * @throws CI360AgentException
	 *             when an error occurs while attempting to ping from the
	 *             Marketing Gateway
	 * 
	 * @return a string which represents the ping response from the Marketing
	 *         Gateway
	 */
	public String ping() throws CI360AgentException {
		processConnectionSettings();

		ContentResponse response = getRequest( "commons/ping" );
		int responseStatus = response.getStatus();
		byte[] messageBytes = response.getContent();
		String message = new String( messageBytes );

		// ping, healthcheck and diagnostics do not parse JSON. On failure the raw body is put into
		// the error.
		if ( responseStatus != HttpStatus.OK_200 && responseStatus != HttpStatus.CREATED_201 ) {
			throw new CI360AgentException( ErrorCode.REQUEST_FAILED, responseStatus + ": " + message );
		}

		return message;
	}

	/**
	 * This is a method which will send a healthcheck to the marketing gateway.
	 * 
	 * @throws CI360AgentException
	 *             when an error occurs while attempting to get the healthcheck
	 *             from the Marketing Gateway
	 * 
	 * @return a string which represents the healthcheck response from the
	 *         Marketing Gateway
	 */
	public String healthcheck() throws CI360AgentException {
		processConnectionSettings();

		ContentResponse response = getRequest( "commons/healthcheck" );
		int responseStatus = response.getStatus();
		byte[] messageBytes = response.getContent();
		String message = new String( messageBytes );

		if ( responseStatus != HttpStatus.OK_200 && responseStatus != HttpStatus.CREATED_201 ) {
			throw new CI360AgentException( ErrorCode.REQUEST_FAILED, responseStatus + ": " + message );
		}

		return message;
	}

	/**
	 * This is a method which will get some diagnostics of the current status of
	 * the marketing gateway to help determine the gateway's state
	 * 
	 * @throws CI360AgentException
	 *             when an error occurs while getting diagnostics from the
	 *             Marketing Gateway
	 * 
	 * @return a string which represents the diagnostics of the Marketing Gateway
	 */
	public String diagnostics() throws CI360AgentException {
		processConnectionSettings();

		ContentResponse response = getRequest( "commons/diagnostics" );
		int responseStatus = response.getStatus();
		byte[] messageBytes = response.getContent();
		String message = new String( messageBytes );

		if ( responseStatus != HttpStatus.OK_200 && responseStatus != HttpStatus.CREATED_201 ) {
			throw new CI360AgentException( ErrorCode.REQUEST_FAILED, responseStatus + ": " + message );
		}

		return message;
	}

	/**
	 * This is a method which will pass the message into a queue to be processed
	 * and sent to the gateway. If the queue already holds maxQueueSize messages
	 * (default 1000), the message is dropped and an error is logged.
	 * 
	 * @param message
	 *            - a JSON type message ready to go to Marketing Gateway
	 * @throws CI360AgentException
	 *             when the message size exceeds the maximum text message size
	 */
	public void sendWebSocketMessage( String message ) throws CI360AgentException {
		if ( message != null ) {
			int messageSize = 0;
			try {
				// The size is counted in UTF-8 bytes, not characters. For example, "é" counts as 2
				// bytes against maxTextMessageSize.
				messageSize = message.getBytes( "UTF-8" ).length;
			} catch ( Exception e ) {
				// Unlikely to fail, but attempt on default charset
				messageSize = message.getBytes().length;
			}

			// Oversized messages throw an exception and are never queued.
			if ( messageSize > this.maxTextMessageSize ) {
				String error = "Message size ( " + messageSize + " )" + " exceeds maximum supported length ( " + this.maxTextMessageSize + " )" + ".";
				this.getLogger().error( error );
				throw new CI360AgentException( ErrorCode.SENDING_MESSAGE_FAILED, error );
			}
		}

		// When the queue is full, the message is dropped and only logged. No exception reaches the
		// caller.
		if ( this.getMessageQueue().size() < maxQueueSize ) {
			this.getMessageQueue().add( message );
			if ( getLogger().isDebugEnabled() ) {
				this.getLogger().debug( "added message into queue..." );
			}
		} else {
			this.getLogger().error( "Queue (size: " + maxQueueSize + ") is full. You can't add message into queue!" );
		}
	}

	/**
	 * Setter for the maximum size of the upstream queue of messages. Default is
	 * 1000 messages.
	 * 
	 * @param maxQueueSize
	 *            - the maxQueueSize to set
	 */
	public void setMaxUpstreamQueueSize( int maxQueueSize ) {
		// This writes the static field, so it changes the limit for every agent instance.
		CI360Agent.maxQueueSize = maxQueueSize;
	}

	/**
	 * This method returns true if the connection is active with the Marketing
	 * Gateway, otherwise false.
	 * 
	 * @return true if WebSocket is connected to Marketing Gateway, otherwise
	 *         false
	 */
	public boolean isConnected() {
		return ( this.getStreamWebSocket() == null ) ? false : this.getStreamWebSocket().isConnected();
	}

	/**
	 * Called when the gateway acknowledges the last upstream message
	 */
	void gatewayAcknowledgedUpstreamMessage() {
		// This lets the consumer thread move on to the next queued upstream message.
		this.getConsumer().messageAcknowledged();
	}

	/**
	 * Getter for the JWT Token
	 * 
	 * @return the valid JWT Token for this agent
	 */
	String getToken() {
		// A JWT supplied to the constructor or read from ci360.jwt always wins over tenantID and
		// clientSecret.
		if ( jwt != null )
			// A provided token is used as is
			return jwt;

		// The secret is Base64 encoded, and the bytes of the encoded text become the HMAC key.
		// Keys.hmacShaKeyFor needs at least 256 bits. Base64 turns n bytes into 4*ceil(n/3)
		// characters, so a 24-byte secret gives 32 characters, or 256 bits. A shorter secret fails
		// here.
		String encodedSecret = DatatypeConverter.printBase64Binary( clientSecret.getBytes() );
		SecretKey key = Keys.hmacShaKeyFor( encodedSecret.getBytes() );
		// The token carries only the clientID claim. jjwt picks the HS algorithm from the key
		// length. The token is rebuilt on every request.
		String token = Jwts.builder().claim( "clientID", tenantID ).signWith( key ).compact();

		this.getLogger().debug( "GET request timeout: " + this.getRequestTimeout );
		this.getLogger().debug( "POST request timeout: " + this.postRequestTimeout );

		return token;
	}

	/**
	 * Processes and maintains the connections settings
	 * 
	 * @throws CI360AgentException
	 *             if there is an issue with the connection settings
	 */
	void processConnectionSettings() throws CI360AgentException {
		// Validate ci360GatewayHost
		if ( this.ci360GatewayHost == null ) {
			// The system property is consulted only when no host was given. It is trimmed, and an
			// empty value is not rejected here.
			this.ci360GatewayHost = this.getSystemProperty( "ci360.gatewayHost" );
			if ( this.ci360GatewayHost == null )
				throw new CI360AgentException( ErrorCode.INVALID_GATEWAY_URL );
			this.ci360GatewayHost = ci360GatewayHost.trim();
		}

		// Validate authorization settings
		if ( this.jwt == null ) {
			// Check for a JWT
			this.jwt = this.getSystemProperty( "ci360.jwt" );
			// A blank ci360.jwt is treated as absent, which falls back to tenant and secret
			// signing.
			if ( this.jwt != null ) {
				this.jwt = this.jwt.trim();
				if ( this.jwt.isEmpty() )
					this.jwt = null;
			}
		}

		// tenantID and clientSecret are required only when no JWT is available.
		if ( this.jwt == null ) {
			if ( this.tenantID == null ) {
				this.tenantID = this.getSystemProperty( "ci360.tenantID" );
				if ( this.tenantID == null )
					throw new CI360AgentException( ErrorCode.INVALID_TENANT_ID );
				this.tenantID = this.tenantID.trim();
			}

			if ( this.clientSecret == null ) {
				this.clientSecret = this.getSystemProperty( "ci360.clientSecret" );
				if ( this.clientSecret == null )
					throw new CI360AgentException( ErrorCode.INVALID_CLIENT_SECRET );
				this.clientSecret = this.clientSecret.trim();
			}
		}

		// Set up timeouts
		// getTimeout will apply for all GET Requests
		if ( this.getRequestTimeout == 0 ) {
			// A value of 0 means unset. A property of "0" leaves it 0, so the property is read
			// again on the next call.
			String timeout = this.getSystemProperty( "agent.getTimeout" );
			if ( timeout == null ) {
				this.getRequestTimeout = GETREQUESTDEFAULTTIMEOUT;
			} else {
				try {
					this.getRequestTimeout = Integer.parseInt( timeout );
				} catch ( Exception e ) {
					this.getRequestTimeout = GETREQUESTDEFAULTTIMEOUT;
					getLogger().info( "agent.getTimeout value invalid. Setting to default value of " + GETREQUESTDEFAULTTIMEOUT + " seconds." );
				}
			}
		}
		// postTimeout will apply for all POST Requests
		if ( this.postRequestTimeout == 0 ) {
			// The same 0-means-unset rule applies to the POST timeout, in seconds.
			String timeout = this.getSystemProperty( "agent.postTimeout" );
			if ( timeout == null ) {
				this.postRequestTimeout = POSTREQUESTDEFAULTTIMEOUT;
			} else {
				try {
					this.postRequestTimeout = Integer.parseInt( timeout );
				} catch ( Exception e ) {
					this.postRequestTimeout = POSTREQUESTDEFAULTTIMEOUT;
					getLogger().info( "agent.postTimeout value invalid. Setting to default value of " + POSTREQUESTDEFAULTTIMEOUT + " seconds." );
				}
			}
		}

		// This is read on every call and always overwrites the field. Without the property, it
		// returns to the 1 MiB default (1048576 bytes), even after setMaxTextMessageSize.
		String maxTextMessageSizeVal = this.getSystemProperty( "agent.maxTextMessageSize" );
		if ( maxTextMessageSizeVal == null ) {
			this.maxTextMessageSize = MAXTEXTMESSAGESIZEDEFAULT;
		} else {
			try {
				this.maxTextMessageSize = Integer.parseInt( maxTextMessageSizeVal );
			} catch ( Exception e ) {
				this.maxTextMessageSize = MAXTEXTMESSAGESIZEDEFAULT;
				getLogger().info( "agent.maxTextMessageSize value invalid. Setting to default value of " + MAXTEXTMESSAGESIZEDEFAULT + " bytes." );
			}
		}
	}

	/**
	 * Processes the proxy information, based on Java standard parameters
	 * 
	 * @param httpClient
	 *            - The HTTP Client to set up with a proxy
	 * 
	 * @throws CI360AgentException
	 *             When invalid proxy information is passed in
	 */
	private void processProxySettings( HttpClient httpClient ) throws CI360AgentException {
		// checking system parameters to find a HTTP or HTTPS proxy
		String proxyHost = this.getSystemProperty( "http.proxyHost" );
		// http.proxyHost takes precedence. https.* properties are used only when it is absent.
		String proxyProtocol = null;
		if ( proxyHost != null ) {
			proxyProtocol = "http";
		} else {
			proxyHost = this.getSystemProperty( "https.proxyHost" );
			if ( proxyHost == null )
				return;
			proxyProtocol = "https";
		}

		ProxyConfiguration proxyConfig = httpClient.getProxyConfiguration();

		// Setting up a proxy
		int proxyPort;
		try {
			// A missing port property makes parseInt(null) throw NumberFormatException, which
			// reports INVALID_PROXY_PORT.
			proxyPort = Integer.parseInt( this.getSystemProperty( proxyProtocol + ".proxyPort" ) );
		} catch ( NumberFormatException e ) {
			throw new CI360AgentException( ErrorCode.INVALID_PROXY_PORT );
		}

		// The secure flag is true only for an https.proxyHost proxy.
		HttpProxy proxy = new HttpProxy( new Origin.Address( proxyHost, proxyPort ), proxyProtocol.equals( "https" ) );
		// Requests to localhost:8080 bypass the proxy
		proxy.getExcludedAddresses().add( "localhost:8080" );

		// Checking for any non-proxied hosts
		String nonProxyHostsStr = this.getSystemProperty( proxyProtocol + ".nonProxyHosts" );
		if ( nonProxyHostsStr != null && !nonProxyHostsStr.isEmpty() ) {
			// Java nonProxyHosts style: '|' separated entries, each added as written.
			String[] nonProxyHosts = nonProxyHostsStr.split( "\\|" );
			for ( int i = 0; i < nonProxyHosts.length; i++ ) {
				proxy.getExcludedAddresses().add( nonProxyHosts[i] );
			}
		}

		// The proxy is registered even if the authentication checks below throw.
		proxyConfig.addProxy( proxy );

		// Setting up authentication
		String proxyUser = this.getSystemProperty( proxyProtocol + ".proxyUser" );
		// A proxy user requires both a password and a realm property.
		if ( proxyUser != null ) {
			String proxyPassword = this.getSystemProperty( proxyProtocol + ".proxyPassword" );
			if ( proxyPassword == null )
				throw new CI360AgentException( ErrorCode.INVALID_PROXY_PASSWORD );
			String proxyRealm = this.getSystemProperty( proxyProtocol + ".proxyRealm" );
			if ( proxyRealm == null )
				throw new CI360AgentException( ErrorCode.INVALID_PROXY_REALM );

			// Retrieve Jetty utility for credentials storage class
			try {
				AuthenticationStore auth = httpClient.getAuthenticationStore();

				// Building proxy URI
				URI proxyURI = new URI( proxyProtocol + "://" + proxyHost + ":" + proxyPort );

				// Configuring proxy authentication also supporting Basic and Digest
				auth.addAuthentication( new BasicAuthentication( proxyURI, proxyRealm, proxyUser, proxyPassword ) );
				// Basic and Digest are both registered, so either challenge from the proxy can be
				// answered.
				auth.addAuthentication( new DigestAuthentication( proxyURI, proxyRealm, proxyUser, proxyPassword ) );
			} catch ( URISyntaxException e ) {
				throw new CI360AgentException( ErrorCode.INVALID_PROXY_URL, e );
			}
		}
	}

	/**
	 * POST to the Marketing Gateway
	 * 
	 * @param endpoint
	 *            endpoint path, relative to /marketingGateway
	 * @param jsonInput
	 *            JSON Input for the POST
	 * @return the http response
	 * @throws CI360AgentException
	 *             if there is an issue with the connection settings
	 * @throws TimeoutException
	 *             if there is a timeout error when making the request
	 */
	ContentResponse sendPostRequest( String endpoint, String jsonInput ) throws CI360AgentException, TimeoutException {
		try {
			HttpClient client = this.getHttpClient();

			URI gatewayURI;
			try {
				gatewayURI = new URI( "https://" + this.ci360GatewayHost + "/marketingGateway/" + endpoint );
			} catch ( URISyntaxException e ) {
				throw new CI360AgentException( ErrorCode.INVALID_GATEWAY_URL, e );
			}

			// The body is always encoded as UTF-8, matching the declared content type.
			return client.POST( gatewayURI )
					// Add headers
					.headers( headers -> headers.put( HttpHeader.AUTHORIZATION, "Bearer " + this.getToken() ).put( HttpHeader.CONTENT_TYPE, "application/json;charset=UTF-8" ) )
					// Build the body of the request
					.body( new BytesRequestContent( jsonInput.getBytes( Charset.forName( "UTF-8" ) ) ) )
					// Set the timeout in seconds
					.timeout( postRequestTimeout, TimeUnit.SECONDS )
					// Submit the request
					.send();
		} catch ( TimeoutException e ) {
			// TimeoutException passes through unchanged so postRequest can retry. Other failures
			// become GATEWAY_CONNECTION_FAILED.
			throw e;
		} catch ( CI360AgentException e ) {
			throw e;
		} catch ( Exception e ) {
			throw new CI360AgentException( ErrorCode.GATEWAY_CONNECTION_FAILED, e.getMessage() );
		}
	}

	/**
	 * POST to the Marketing Gateway with automatic retry for timeout
	 * 
	 * @param endpoint
	 *            endpoint path, relative to /marketingGateway
	 * @param jsonInput
	 *            JSON Input for the POST
	 * @return the http response
	 * @throws CI360AgentException
	 *             if there is an issue with the connection settings
	 */
	ContentResponse postRequest( String endpoint, String jsonInput ) throws CI360AgentException {
		try {
			// A timeout gets exactly one retry. A second timeout becomes
			// GATEWAY_CONNECTION_FAILED.
			return sendPostRequest( endpoint, jsonInput );
		} catch ( TimeoutException toException ) {
			// Timeout trying to make the request
			// Trying one more time with a new httpClient
			getLogger().info( "POST to https://" + this.ci360GatewayHost + "/marketingGateway/" + endpoint + " timed out. Getting a new http client and trying again.", toException );

			// provides safety in case the httpClient is in a bad state
			try {
				this.httpClient.stop();
			} catch ( Exception e ) {
				getLogger().info( "Attempting to stop the httpClient return an exception", e );
			}
			// Clearing the field makes getHttpClient build, configure and start a fresh client for
			// the retry.
			this.httpClient = null;

			try {
				return sendPostRequest( endpoint, jsonInput );
			} catch ( CI360AgentException e ) {
				throw e;
			} catch ( Exception e ) {
				throw new CI360AgentException( ErrorCode.GATEWAY_CONNECTION_FAILED, e.getMessage() );
			}
		} catch ( CI360AgentException e ) {
			throw e;
		} catch ( Exception e ) {
			throw new CI360AgentException( ErrorCode.GATEWAY_CONNECTION_FAILED, e.getMessage() );
		}
	}

	/**
	 * GET request to the Marketing Gateway
	 * 
	 * @param endpoint
	 *            endpoint path, relative to /marketingGateway
	 * @return the http response
	 * @throws CI360AgentException
	 *             if there is an issue with the connection settings
	 * @throws TimeoutException
	 *             if there is a timeout error when making the request
	 */
	ContentResponse sendGetRequest( String endpoint ) throws CI360AgentException, TimeoutException {
		try {
			HttpClient client = this.getHttpClient();

			getLogger().info( "Calling GET on https://" + this.ci360GatewayHost + "/marketingGateway/" + endpoint );

			URI gatewayURI;
			try {
				gatewayURI = new URI( "https://" + this.ci360GatewayHost + "/marketingGateway/" + endpoint );
			} catch ( URISyntaxException e ) {
				throw new CI360AgentException( ErrorCode.INVALID_GATEWAY_URL, e );
			}

			Request request = client.newRequest( gatewayURI );
			return request
					// Add headers
					.headers( headers -> headers.put( HttpHeader.AUTHORIZATION, "Bearer " + this.getToken() ).put( HttpHeader.CONTENT_TYPE, "application/json" ) )
					// Set the timeout in seconds
					.timeout( getRequestTimeout, TimeUnit.SECONDS )
					// Submit the request
					.send();
		} catch ( TimeoutException e ) {
			// TimeoutException passes through unchanged so getRequest can retry.
			throw e;
		} catch ( CI360AgentException e ) {
			throw e;
		} catch ( Exception e ) {
			throw new CI360AgentException( ErrorCode.GATEWAY_CONNECTION_FAILED, e.getMessage() );
		}
	}

	/**
	 * GET to the Marketing Gateway with automatic retry for timeouts
	 * 
	 * @param endpoint
	 *            endpoint path, relative to /marketingGateway
	 * @return the http response
	 * @throws CI360AgentException
	 *             if there is an issue with the connection settings
	 */
	ContentResponse getRequest( String endpoint ) throws CI360AgentException {
		try {
			// A timeout gets exactly one retry, on a fresh client.
			return sendGetRequest( endpoint );
		} catch ( TimeoutException toException ) {
			// Timeout trying to make the request
			// Trying one more time with a new httpClient
			getLogger().info( "GET to https://" + this.ci360GatewayHost + "/marketingGateway/" + endpoint + " timed out. Getting a new http client and trying again.", toException );

			// provides safety in case the httpClient is in a bad state
			try {
				this.stopHttpClient( this.httpClient );
			} catch ( Exception e ) {
				getLogger().info( "Attempting to stop the httpClient return an exception", e );
			}
			// Clearing the field forces a new client with the proxy settings applied again.
			this.httpClient = null;

			try {
				return sendGetRequest( endpoint );
			} catch ( CI360AgentException e ) {
				throw e;
			} catch ( Exception e ) {
				throw new CI360AgentException( ErrorCode.GATEWAY_CONNECTION_FAILED, e.getMessage() );
			}
		} catch ( CI360AgentException e ) {
			throw e;
		} catch ( Exception e ) {
			throw new CI360AgentException( ErrorCode.GATEWAY_CONNECTION_FAILED, e.getMessage() );
		}
	}

	/**
	 * @return the httpClient which is used for making GET & POST calls
	 * @throws Exception
	 *             if the httpClient fails to start
	 */
	HttpClient getHttpClient() throws Exception {
		// The client is created lazily. The proxy must be configured before start.
		// It is kept only once started, so a failed setup is tried again on the next call.
		if ( this.httpClient == null ) {
			HttpClient client = this.createHttpClient();
			this.processProxySettings( client );
			this.startHttpClient( client );
			this.httpClient = client;
		}
		return this.httpClient;
	}

	/**
	 * @return the logger for this agent
	 */
	Logger getLogger() {
		return logger;
	}

	/**
	 * @return the message queue
	 */
	LinkedBlockingQueue<String> getMessageQueue() {
		return messageQueue;
	}

	/**
	 * @return the consumer
	 */
	MessageQueueConsumerThread getConsumer() {
		return consumer;
	}

	/**
	 * Uses System properties to get a system variable.
	 * 
	 * @param property
	 *            system property to get
	 * @return the property if it exists, null otherwise
	 */
	String getSystemProperty( String property ) {
		// Every configuration lookup goes through here, so overriding it replaces System
		// properties as the source.
		return System.getProperty( property );
	}

	/**
	 * Gets the current WebSocketClient being used
	 * 
	 * @return WebSocketClient used for the Stream
	 */
	WebSocketClient getWebSocketClient() {
		if ( this.webSocketClient == null ) {
			// The new instance is not stored. startStream stores it.
			return new WebSocketClient();
		} else {
			return this.webSocketClient;
		}
	}

	/**
	 * Starts the WebSocketClient being used
	 * 
	 * @param client
	 *            WebSocketClient to start
	 * @throws Exception
	 *             when the client fails to start
	 */
	void startWebSocketClient( WebSocketClient client ) throws Exception {
		client.start();
	}

	/**
	 * Stops the WebSocketClient being used
	 * 
	 * @param client
	 *            WebSocketClient to stop
	 * @throws Exception
	 *             when the client fails to stop
	 */
	void stopWebSocketClient( WebSocketClient client ) throws Exception {
		client.stop();
	}

	/**
	 * @return return the current WebSocket object
	 */
	StreamWebSocket getStreamWebSocket() {
		return this.streamWebSocket;
	}

	/**
	 * Creates a new http client
	 * 
	 * @return a http client
	 */
	HttpClient createHttpClient() {
		return new HttpClient();
	}

	/**
	 * Starts the given http client
	 * 
	 * @param client
	 *            HttpClient to start
	 * @throws Exception
	 *             when the client fails to start
	 */
	void startHttpClient( HttpClient client ) throws Exception {
		client.start();
	}

	/**
	 * Stops the given http client
	 * 
	 * @param client
	 *            httpclient to stop
	 * @throws Exception
	 *             when the client fails to stop
	 */
	void stopHttpClient( HttpClient client ) throws Exception {
		client.stop();
	}

	/**
	 * Setter for the max text message size
	 * 
	 * @param maxtextMessageSize
	 *            new max text size in bytes
	 */
	void setMaxTextMessageSize( int maxtextMessageSize ) {
		this.maxTextMessageSize = maxtextMessageSize;
	}

}
