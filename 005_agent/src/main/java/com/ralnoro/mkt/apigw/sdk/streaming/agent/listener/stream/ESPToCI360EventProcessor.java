package com.ralnoro.mkt.apigw.sdk.streaming.agent.listener.stream;

import com.ralnoro.esp.api.dfESPException;
import com.ralnoro.esp.api.pubsub.dfESPclient;
import com.ralnoro.esp.api.pubsub.dfESPclientHandler;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPschema;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.ApplicationContextProvider;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.config.ConfigurationService;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.config.ESPToCI360EventMappings;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.HealthEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.InitializeEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StartEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StopEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.InitializedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StartedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StoppedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.listener.BaseEventProcessor;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.listener.ConnectionEventProcessorIf;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.event.ESPToCI360StreamEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.helper.ESPSubCallbacks;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Status;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * This class processes application events and subscribes to the mapped Event Stream Processing windows.
 * Initialization is done on the InitializeEvent, which sets up one subscriber per mapped window.
 */
@Component("ESPToCI360EventProcessor")
public class ESPToCI360EventProcessor extends BaseEventProcessor {

	@Autowired
	private Environment env;

	private static final Logger logger = LoggerFactory.getLogger(ESPToCI360EventProcessor.class);

	private AtomicInteger numEventsReceived = new AtomicInteger(0);
	/**
	 * These flags are plain booleans written by event listeners and read by health checks, with no
	 * synchronization between threads.
	 */
	private boolean initialized = false;
	private boolean started = false;
	private boolean stopped = false;

	public ESPToCI360EventProcessor() { }

	@EventListener
	public void handleHealthEvent(HealthEvent event) {
		this.getLogger().trace("received:" + event);
		Health health = this.health();
		this.getLogger().debug(health.toString());
		publishHealthToConsole(health, getLogger());
	}

	@EventListener
	public void handleInitializeEvent(InitializeEvent event) {
		this.getLogger().trace("received:" + event);
		
		// Sets up the Event Stream Processing subscribers when the plugin is enabled
		this.setupExternalEvents();

		publishStatusEvent(new InitializedEvent(), getLogger());
		this.setInitialized(true);
	}

	@EventListener
	public void handleStartEvent(StartEvent event) {
		this.getLogger().trace("received:" + event);
		// The received counter restarts from zero on each start; the sent counters live in the
		// callbacks and are not reset.
		this.getNumEventsReceived().set(0);
		publishStatusEvent(new StartedEvent(), getLogger());
		this.setStarted(true);
		this.setStopped(false);
	}

	@EventListener
	public void handleStopEvent(StopEvent event) {
		this.getLogger().trace("received:" + event);
		publishStatusEvent(new StoppedEvent(), getLogger());
		this.setStopped(true);
		this.setStarted(false);
	}

	/**
	 * The handleEvent method handles the ESPToCI360StreamEvents published by setUpESPSubCallbacks.
	 * Each mapped Event Stream Processing window gets its own event with an ESPSubCallbacks instance.
	 * This method subscribes that callback to the window and then waits on this thread
	 * while the callback receives new events from the Event Stream Processing.
	 *
	 * @param event event carrying the window name and its ESPSubCallbacks
	 */
	@Async
	@EventListener
	public void handleEvent(ESPToCI360StreamEvent event) {

		ConfigurationService config = this.getConfigurationService();

		// prevent thread from starting at all, return immediately if plugin should be disabled
		//
		if (!config.isEspToCI360PluginEnabled()) {
			// Checked on every event, so disabling the plugin after start-up stops new subscriber
			// threads but not ones already waiting.
			return;
		}

		this.getLogger().trace("received:" + event.getEspWindow());
		// Counts subscriber threads started, one per mapped window, not individual records from
		// the window.
		this.getNumEventsReceived().incrementAndGet();

		String eventStreamProcessingWindow = event.getEspWindow();
		ESPSubCallbacks subCallbacks = event.getSubCallbacks();

		String espEndPoint = config.getEspEndPoint();
		dfESPclientHandler handler = config.getEspClientHandler();
		try {
			// Query the window schema to verify that the window is available
			String subSchemaUrl = espEndPoint + "/" + eventStreamProcessingWindow + "?get=schema";
			// The schema is queried first so that an unavailable window fails here and no
			// subscriber is started for it.
			ArrayList<String> schemaVector = handler.queryMeta(subSchemaUrl);
			dfESPschema subSchema;
			try {
				subSchema = this.getSchemaVector(schemaVector);
				if (subSchema == null) {
					this.getLogger().error("Schema query (" + subSchemaUrl + ") failed");
					return;
				}
			} catch (dfESPException e) {
				this.getLogger().error("Creating dfESPSchema from (" + subSchemaUrl + ") failed");
				return;
			}

			// The subscribe URL for the subscriber functionality
			String subURL = espEndPoint + "/" + eventStreamProcessingWindow + "?snapshot=false";

			// Start the subscriber and get a subscriber client to handle subsequent messages
			// The dfESPclientHandler handles client callbacks
			this.getLogger().trace("Calling subscriberStart on handler");
			dfESPclient subClient = handler.subscriberStart(subURL, subCallbacks, 0);
			if (subClient == null) {
				this.getLogger().error("Subscriber Start(" + subURL + ", myCallbacks) failed");
				return;
			}

			// Connect the subscriber client
			if (!handler.connect(subClient)) {
				this.getLogger().error("Connect to " + subURL + " failed");
				return;
			}

			// Wait here until the callbacks clear their nonBusyWait flag
			getNonBusyWait(subCallbacks);
		} catch (Exception e) {
			this.getLogger().error("Error getting Event Stream Processing subscriber schemas and clients: " + e.getMessage());
			// Errors are rethrown as RuntimeException; since the method is @Async they reach the
			// async exception handler, not the publisher.
			throw new RuntimeException("Error getting Event Stream Processing subscriber schemas and clients: " + e.getMessage());
		}
	}
	
	public Health health() {
		Map<String, Object> pluginHealth = new LinkedHashMap<String, Object>();
		Health.Builder builder;

		// Order matters: the first matching state wins, and a processor that was initialized,
		// started and then stopped reports STOPPED; any mix not covered falls to DOWN.
		if (this.isInitialized() && this.isStarted() && !this.isStopped()) {
			pluginHealth.put("status", "UP");
			builder = Health.up();
		}
		else if (!this.isInitialized() && !this.isStarted()) {
			builder = Health.status(new Status("INITIALIZING"));
		}
		else if (this.isInitialized() && !this.isStarted() && !this.isStopped()) {
			builder = Health.status(new Status("STARTING"));
		}
		else if (this.isStopped()) {
			builder = Health.status(new Status("STOPPED"));
		}
		else {
			builder = Health.down();
		}

		this.validateHealth(pluginHealth);

		// The three counters are added after validateHealth, so they appear last in the health
		// details whatever the plugin state.
		pluginHealth.put("eventsReceivedFromEventStreamProcessing", this.getNumEventsReceived().get());
		pluginHealth.put("successfulRequestsToCustomerIntelligence", this.getNumEventsSentOK());
		pluginHealth.put("failedRequestsToCustomerIntelligence", this.getNumEventsSentNotOK());

		for (Map.Entry<String,Object> entry: pluginHealth.entrySet()) {
			builder.withDetail(entry.getKey(), entry.getValue());
		}

		return builder.build();
	}
	
	/**
	 * 
	 * @return Integer value for the number of events successfully sent to CI360
	 */
	public Integer getNumEventsSentOK() {
		Integer ret = new Integer(0);

		// The sent counters are shared by the ESPSubCallbacks of all windows.
		ESPSubCallbacks espSubCallbacks = this.getESPSubCallbacks();
		if (espSubCallbacks != null) {
			AtomicInteger val = espSubCallbacks.getNumEventsSentOK();
			if (val!=null) ret = val.get();
		}

		return ret;
	}

	/**
	 *
	 * @return Integer value for the number of events not successfully sent to CI360
	 */
	public Integer getNumEventsSentNotOK() {

		Integer ret = new Integer(0);

		ESPSubCallbacks espSubCallbacks = this.getESPSubCallbacks();
		if (espSubCallbacks != null) {
			AtomicInteger val = espSubCallbacks.getNumEventsSentNotOK();
			if (val!=null) ret = val.get();
		}

		return ret;
	}
	
	public void validateHealth(Map<String, Object> pluginHealth) {
		boolean isValid = false;

		ConfigurationService config = this.getConfigurationService();

		boolean enabled = config.isEspToCI360PluginEnabled();
		pluginHealth.put("enabled", enabled);

		if (enabled) {
			this.getLogger().trace("Checking plugin health");
			String espEndPoint = config.getEspEndPoint();
			dfESPclientHandler handler = config.getEspClientHandler();
	
			ESPToCI360EventMappings espEventMappings = config.getEspToCI360EventMappings();
			// With no windows mapped the plugin counts as valid; otherwise at least one window
			// must return a schema.
			if (espEventMappings == null || espEventMappings.getEspWindowMapping() == null || espEventMappings.getEspWindowMapping().keySet().isEmpty()) {
				isValid = true;
			}

			// Check the schema of each mapped Event Stream Processing window
			if (espEventMappings != null) {
				Map<String, Object> espWindowHealth = new LinkedHashMap<String, Object>();
				Map<String, String> espWindowMapping = espEventMappings.getEspWindowMapping();

				if (espWindowMapping != null) {
					pluginHealth.put("endPoint", espEndPoint);

					Iterator<String> iter = espWindowMapping.keySet().iterator();
					while (iter.hasNext()) {
						Map<String, Object> espWindowMap = new LinkedHashMap<String, Object>();
						
						String espWindow = iter.next();
		
						// Query the Event Stream Processing schemas of the publishURLs
						String pubSchemaUrl = espEndPoint + "/" + espWindow + "?get=schema";
		
						espWindowMap.put("publishSchemaUrl", pubSchemaUrl);
						try {
							this.getLogger().trace("Querying Event Stream Processing endpoint: "+pubSchemaUrl);
							// Only UnknownHostException and dfESPException are caught here; any
							// other exception from the query leaves this method and the health
							// call.
							ArrayList<String> schemaVector = handler.queryMeta(pubSchemaUrl);
							dfESPschema pubSchema = this.getSchemaVector(schemaVector);
							if (pubSchema == null) {
								this.getLogger().error("Schema query for " + pubSchemaUrl + ": failed (pubSchema is null)");
								espWindowMap.put("isValid", "false");
								espWindowMap.put("reason", "schema query failed");
							}
							else {
								this.getLogger().trace("Schema query for " +pubSchemaUrl+": success");
								espWindowMap.put("isValid", "true");
								isValid = true;
							}
						}
						catch (UnknownHostException e) {
							this.getLogger().error("Schema query for " + pubSchemaUrl + ": failed (unknown host)");
							espWindowMap.put("isValid", "false");
							espWindowMap.put("reason", "unknown host");
						} catch (dfESPException e) {
							this.getLogger().error("Schema query for " + pubSchemaUrl + ": failed (dfESPException)");
							espWindowMap.put("isValid", "false");
							espWindowMap.put("reason", "schema query failed (dfESPException)");
						}
		
						espWindowHealth.put(espWindow, espWindowMap);
					}
				}
				pluginHealth.put("eventStreamProcessingWindows", espWindowHealth);
			}

			// Even when the windows are valid, a failed Gateway health check marks the whole
			// plugin invalid.
			ConnectionEventProcessorIf acm = this.getAuthenticationConnectionManager();
			if (acm.getGatewayHealth()) {
				if (isValid) {
					this.getLogger().trace("Plugin health is good");
					pluginHealth.put("isValid", "true");
				}
				else {
					this.getLogger().warn("Plugin health is bad, none of the Event Stream Processing windows are valid");
					pluginHealth.put("isValid", "false");
				}
			}
			else {
				this.getLogger().warn("Plugin health is bad, the Gateway health check failed, check Gateway health for more details");
				pluginHealth.put("isValid", "false (Gateway health check failed, check authenticationConnectionManagerHealth for more details)");
			}
		}
	}
	
	@Override
	public ApplicationContext getApplicationContext() {
		return ApplicationContextProvider.getApplicationContext();
	}

	/**
	 * 
	 * @return ConfigurationService
	 */
	public ConfigurationService getConfigurationService() {
		ApplicationContext ctx = this.getApplicationContext();
		return (ConfigurationService) ctx.getBean("configurationService");
	}
	
	/**
	 * 
	 * @return ConnectionEventProcessorIf
	 */
	public ConnectionEventProcessorIf getAuthenticationConnectionManager() {
		ApplicationContext ctx = this.getApplicationContext();
		return (ConnectionEventProcessorIf) ctx.getBean("authenticationConnectionManager");
	}

	/**
	 * Logs the external event end point and, when the plugin is enabled,
	 * sets up one ESPSubCallbacks callback for each mapped Event Stream Processing window.
	 */
	public void setupExternalEvents() {

		String ci360NodeName = this.getCI360NodeName();
		if (ci360NodeName == null) {
			this.getLogger().warn("End point node name not set in agent-endpoints.properties");
			return;
		}

		String url = "https://" + ci360NodeName + "/marketingGateway/events";

		this.getLogger().debug("External Event Stream Processing events will be sent to the following end point: " + url);

		ConfigurationService configurationService = this.getConfigurationService();
		if (configurationService.isEspToCI360PluginEnabled()) {
			// For each of the mappings, create an instance of Event Stream Processing callbacks
			this.setUpESPSubCallbacks();
		}
	}

	/**
	 * This method returns the trimmed value of a property from the Spring environment.
	 * @param key property name
	 * @param defaultValue default value to return
	 * @return property String
	 */
	public String getProperty(String key, String defaultValue) {
		Environment env = this.getEnvironment();
		String value = env.getProperty(key, String.class, defaultValue);
		if (value != null) {
			value = value.trim();
		}
		return value;
	}
	
	public Environment getEnvironment() {
		return this.env;
	}
	
	/**
	 * This method calls to Spring to publish an event for each of the 
	 * ESPSubcallbacks.  This will trigger the handleEvent() method above
	 * to listen and respond to new events in the list.
	 */
	public void setUpESPSubCallbacks() {
		// initializing callbacks for each of the mapped Event Stream Processing windows.
		ApplicationContext ctx = this.getApplicationContext();
		ConfigurationService config = this.getConfigurationService();
		ESPToCI360EventMappings mappings = config.getEspToCI360EventMappings();
		if (mappings == null) {
			this.getLogger().warn("No mappings defined between Event Stream Processing and Customer Intelligence, Event Stream Processing windows will not be processed");
			sendMessageToConsole("No mappings defined between Event Stream Processing and Customer Intelligence, Event Stream Processing windows will not be processed", Level.WARN);
		} else {
			Map<String,String> espWindowMapping = mappings.getEspWindowMapping();
			if (espWindowMapping != null) {
				Iterator<String> iter = espWindowMapping.keySet().iterator();
				while (iter.hasNext()) {
					String eventStreamProcessingWindow = iter.next();
					
					this.getLogger().trace("Creating ESPSubCallbacks:");
					this.getLogger().trace("eventStreamProcessingWindow=" + eventStreamProcessingWindow);
					this.getLogger().trace("espWindowMapping=" + mappings.getEspWindowMapping().toString());
					this.getLogger().trace("espVariableMapping=" + mappings.getVariableMapping().toString());
	
					// Publish the ESPSubCallbacks in an event so the asynchronous handleEvent listener runs it on a separate thread.
					ESPSubCallbacks subCallbacks = this.getESPSubCallbacks();
					subCallbacks.setUp(mappings, eventStreamProcessingWindow);
	
					ESPToCI360StreamEvent event = new ESPToCI360StreamEvent();
					event.setSubCallbacks(subCallbacks);
					event.setEspWindow(eventStreamProcessingWindow);
					// handleEvent is @Async, so this returns at once and every window is
					// subscribed on its own thread.
					ctx.publishEvent(event);
				}
			}
		}
	}

	/**
	 * Convert schema vector to schema
	 * 
	 * @param schemaVector schema query result, whose first entry is the schema string
	 * @return dfESPschema, or null when schemaVector is null
	 * @throws dfESPException
	 */
	public dfESPschema getSchemaVector(ArrayList<String> schemaVector) throws dfESPException {
		if (schemaVector == null) {
			return null;
		}

		// Only the first entry is used; an empty list throws IndexOutOfBoundsException here.
		return new dfESPschema(schemaVector.get(0));
	}

	/**
	 * This just checks to see if the ESPSubCallbacks.nonBusyWait flag is still true.
	 * Called by handleEvent.
	 * 
	 * @param subCallbacks
	 */
	public void getNonBusyWait(ESPSubCallbacks subCallbacks) {
		// Polls once a second until the flag is cleared; an interrupt ends the wait and is kept
		// for the caller.
		while (subCallbacks.getNonBusyWait()) {
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
	
	/**
	 * This method returns the ESPSubCallbacks bean
	 * from the application context.
	 * 
	 * @return ESPSubCallbacks
	 */
	public ESPSubCallbacks getESPSubCallbacks() {
		ApplicationContext ctx = this.getApplicationContext();
		return (ESPSubCallbacks) ctx.getBean("ESPSubCallbacks");
	}

	/**
	 * 
	 * @return Node Name
	 */
	public String getCI360NodeName() {
		return this.getProperty("event.streaming.endPointNodeName", "");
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
}
