/*
 * Forwards incoming JSON events to Event Stream Processing and reports the plugin's health. Spring
 * delivers lifecycle commands (initialize, start, stop, health) to the listener methods, which set
 * three flags and publish status events. Data events arrive asynchronously in handleEvent. There,
 * ESPRequest turns each event into typed field values, and postEvent wraps them in an upsert event
 * that goes to the window's publish client. Configuration, the client handler and the window
 * mappings all come from the configurationService bean on each call. health() combines the flags,
 * the shared atomic counters and the live schema queries run by validateHealth into one actuator
 * Health.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.listener.stream;

import com.ralnoro.esp.api.dfESPException;
import com.ralnoro.esp.api.pubsub.dfESPclientHandler;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPevent;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPeventblock;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPschema;
import com.ralnoro.esp.api.server.datavar;
import com.ralnoro.esp.api.server.event;
import com.ralnoro.esp.api.server.eventblock;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.ApplicationContextProvider;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.config.ConfigurationService;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.config.ESPEventMappings;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.HealthEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.InitializeEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StartEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StopEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.InitializedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StartedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StoppedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.listener.BaseEventProcessor;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Status;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component("ESPEventProcessor")
public class ESPEventProcessor extends BaseEventProcessor {
  private static final Logger logger = LoggerFactory.getLogger(ESPEventProcessor.class);

  /**
   * Counters are atomic because handleEvent is asynchronous and may run on several threads at
   * once. They are cleared only by a start event.
   */
  private AtomicInteger numEventsReceived = new AtomicInteger(0);
  private AtomicInteger numEventsSentOK = new AtomicInteger(0);
  private AtomicInteger numEventsSentNotOK = new AtomicInteger(0);
  /**
   * Set by an initialize event and never cleared; health() reads it together with started and
   * stopped to choose a status.
   */
  private boolean initialized = false;
  /**
   * Set by a start event and cleared by a stop event, so it is always the opposite of stopped once
   * either event has arrived.
   */
  private boolean started = false;
  /**
   * Starts neither started nor stopped, so a fresh processor reports INITIALIZING rather than UP
   * until start arrives, and STOPPED only after a stop event.
   */
  private boolean stopped = false;

  /**
   * Computes the health on demand and publishes it through the base class. It does not change any
   * flag or counter.
   */
  @EventListener
  public void handleHealthEvent(HealthEvent event) {
    getLogger().trace("received:" + event);

    // Get plugin health
    Health health = health();
    getLogger().debug(health.toString());

    // Write agent health to console
    this.publishHealthToConsole(health, getLogger());
  }

  /**
   * The status event is published before the flag is set, so a health check that runs in between
   * still reports INITIALIZING.
   */
  @EventListener
  public void handleInitializeEvent(InitializeEvent event) {
    getLogger().trace("received:" + event);

    // Update status and plugin logging
    this.publishStatusEvent(new InitializedEvent(), getLogger());
    this.setInitialized(true);
  }

  /**
   * Counters are reset first, so the figures from a previous run never mix with the new one.
   */
  @EventListener
  public void handleStartEvent(StartEvent event) {
    getLogger().trace("received:" + event);

    // Reset the counters
    getNumEventsReceived().set(0);
    getNumEventsSentOK().set(0);
    getNumEventsSentNotOK().set(0);

    // Update status and plugin logging
    this.publishStatusEvent(new StartedEvent(), getLogger());
    // Both flags are set together so health() moves straight to UP and never sees started and
    // stopped both true.
    this.setStarted(true);
    this.setStopped(false);
  }

  /**
   * Clears started as well, so health() falls through to STOPPED rather than UP.
   */
  @EventListener
  public void handleStopEvent(StopEvent event) {
    getLogger().trace("received:" + event);

    // Update status and plugin logging
    this.publishStatusEvent(new StoppedEvent(), getLogger());
    this.setStopped(true);
    this.setStarted(false);
  }

  /**
   * With async enabled, Spring runs this on an executor thread, so it returns to the publisher at
   * once and its failures are only logged.
   */
  @Async
  @EventListener
  public void handleEvent(JSONObject event) {
    // Was this plugin enabled or did its startup fail?
    ConfigurationService config = getConfigurationService();
    // Events that arrive while the plugin is disabled or its window setup failed are dropped
    // before any counter moves, so they never show up in eventsReceivedFromCustomerIntelligence.
    if (config.isEspPluginEnabled() && !config.getEspInitializationFailed()) {
      getLogger().trace("ESPEventProcessor received:" + event);

      // Increment events received
      getNumEventsReceived().incrementAndGet();

      // Instantiate handle to event stream processing client handler and mappings
      dfESPclientHandler handler = this.getdfESPclientHandler();
      ESPEventMappings espEventMappings = this.getEspEventMappings();

      // Get the CI event attribute variable values to be published to ESP
      ArrayList<datavar> values = this.getValues(event, espEventMappings, !config.isLocalConfig());

      // A null list covers three cases: no window for the event, no variable mapping, or an
      // unreadable attributes object. In each case the event counts as received but neither sent
      // OK nor failed.
      if (values != null) {
        // Create ESP event and publish it
        getLogger().trace("Publishing event to Event Stream Processing");
        this.postEvent(espEventMappings, event, values, handler, !config.isLocalConfig());
      } else {
        getLogger().trace("No Event Stream Processing variable mappings found, ignoring event");
      }
    }
  }

  /**
   * A fresh ESPRequest is built for each event rather than taken from the context. This works
   * because the request keeps no state between calls.
   */
  public ArrayList<datavar> getValues(JSONObject event, ESPEventMappings espEventMappings, boolean remoteConfigFlag) {
    ESPRequest espRequest = new ESPRequest();
    return espRequest.get(event, espEventMappings, remoteConfigFlag);
  }

  public dfESPclientHandler getdfESPclientHandler() {
    ConfigurationService config = getConfigurationService();
    return config.getEspClientHandler();
  }

  public ESPEventMappings getEspEventMappings() {
    ConfigurationService config = getConfigurationService();
    return config.getEspEventMappings();
  }

  public ApplicationContext getApplicationContext() {
    return ApplicationContextProvider.getApplicationContext();
  }

  /**
   * Looked up by bean name on every call, so configuration changes made through that bean show up
   * on the next event or health check.
   */
  public ConfigurationService getConfigurationService() {
    ApplicationContext ctx = getApplicationContext();

    return (ConfigurationService)ctx.getBean("configurationService");
  }

  /**
   * Resolves the window again from the same mappings and flag that ESPRequest used. It then sorts
   * the outcome into the OK or failed counter. A false return and a dfESPException both count as
   * one failure, while any other exception is not caught here.
   */
  public void postEvent(ESPEventMappings espEventMappings, JSONObject event, ArrayList<datavar> values, dfESPclientHandler handler, boolean remoteConfigFlag) {
    // Identify Event Stream Processing window to publish event to
    String eventStreamProcessingWindow = espEventMappings.getEspWindow(event, remoteConfigFlag);

    try {
      boolean success = this.publishEvent(espEventMappings, values, handler, eventStreamProcessingWindow);
      if (success) {
        getNumEventsSentOK().incrementAndGet();
        getLogger().trace("Publish successful");
      } else {
        getNumEventsSentNotOK().incrementAndGet();
        getLogger().error("Publish to Event Stream Processing failed. Event Stream Processing window: " + eventStreamProcessingWindow);
      }
    } catch (dfESPException e) {
      getNumEventsSentNotOK().incrementAndGet();
      getLogger().error("publisherInject() failed with Exception. Event Stream Processing window: " + eventStreamProcessingWindow);
    }
  }

  /**
   * Wraps the single event in a one-element NORMAL event block. It then injects the block through
   * the publish client registered under the window name, and the handler's boolean result becomes
   * the success flag.
   */
  public boolean publishEvent(ESPEventMappings espEventMappings, ArrayList<datavar> values, dfESPclientHandler handler, String eventStreamProcessingWindow) throws dfESPException {
    // Create ESP event
    dfESPevent dfESPevent = this.getdfESPevent(espEventMappings, eventStreamProcessingWindow, values);

    ArrayList<dfESPevent> events = new ArrayList<dfESPevent>();
    events.add(dfESPevent);

    dfESPeventblock eventBlock = new dfESPeventblock(events, eventblock.EventBlockType.ebt_NORMAL);
    return handler.publisherInject(espEventMappings.getPubClients().get(eventStreamProcessingWindow), eventBlock);
  }

  public dfESPevent getdfESPevent(ESPEventMappings espEventMappings, String eventStreamProcessingWindow, ArrayList<datavar> values) throws dfESPException {
    // The event is built against the publish schema of the same window, with the values in schema
    // column order as produced by ESPRequest, and the upsert opcode.
    return new dfESPevent(espEventMappings.getPubSchemas().get(eventStreamProcessingWindow), values, event.EventOpcodes.eo_UPSERT, 0);
  }

  /**
   * Decision table for the flags (initialized, started, stopped). (T,T,F) gives UP. (F,F,any)
   * gives INITIALIZING. (T,F,F) gives STARTING. Any case with stopped true that is not caught
   * above gives STOPPED, for example (T,F,T) after a stop. Whatever is left, such as (F,T,F),
   * gives DOWN. The validation result appears only as a detail and never changes this status.
   */
  public Health health() {
    Map<String, Object> pluginHealth = new LinkedHashMap<>();
    Health.Builder builder;

    // Determine health
    if (this.isInitialized() && this.isStarted() && !this.isStopped()) {
      // The "status" detail is added only in the UP case, and it comes before the validation
      // entries because the map keeps insertion order.
      pluginHealth.put("status", "UP");
      builder = Health.up();
    } else if (!this.isInitialized() && !this.isStarted()) {
      builder = Health.status(new Status("INITIALIZING"));
    } else if (this.isInitialized() && !this.isStarted() && !this.isStopped()) {
      builder = Health.status(new Status("STARTING"));
    } else if (this.isStopped()) {
      builder = Health.status(new Status("STOPPED"));
    } else {
      builder = Health.down();
    }

    // Perform validations
    this.validateHealth(pluginHealth);

    // The counters are added after validation, so they appear last in the health details.
    pluginHealth.put("eventsReceivedFromCustomerIntelligence", this.getNumEventsReceived().get());
    pluginHealth.put("successfulRequestsToEventStreamProcessing", this.getNumEventsSentOK().get());
    pluginHealth.put("failedRequestsToEventStreamProcessing", this.getNumEventsSentNotOK().get());

    // Transfer all custom metrics
    for (Map.Entry<String, Object> entry : pluginHealth.entrySet()) {
      builder.withDetail(entry.getKey(), entry.getValue());
    }

    return builder.build();
  }

  /**
   * Fills the health map with "enabled" and, when the plugin is enabled, with the endpoint, one
   * entry per window and an overall "isValid". Validity values are the strings "true" or "false",
   * not booleans. A disabled plugin gets only "enabled".
   */
  public void validateHealth(Map<String, Object> pluginHealth) {
    boolean isValid = false;

    // Is the plugin enabled?
    ConfigurationService config = getConfigurationService();
    boolean enabled = config.isEspPluginEnabled();
    pluginHealth.put("enabled", enabled);

    if (enabled) {
      getLogger().trace("Checking plugin health");

      String espEndPoint = config.getEspEndPoint();

      // Instantiate handle to event stream processing client handler and mappings
      dfESPclientHandler handler = config.getEspClientHandler();
      ESPEventMappings espEventMappings = config.getEspEventMappings();

      // With no window mappings there is nothing to query, so the plugin counts as valid from the
      // start.
      if (espEventMappings == null || espEventMappings.getEspWindowMapping() == null || espEventMappings.getEspWindowMapping().entrySet().isEmpty()) {
        isValid = true;
      }

      // We can't be healthy if Event Stream Processing windows didn't initialize
      if (config.getEspInitializationFailed()) {
        getLogger().warn("Plugin health is bad, Event Stream Processing windows didn't initialize successfully");

        pluginHealth.put("isValid", "false");

        return;
      }

      if (espEventMappings != null) {
        Map<String, Object> espWindowHealth = new LinkedHashMap<>();

        // Query each Event Stream Processing publish window schema
        Map<String,String> espWindowMapping = espEventMappings.getEspWindowMapping();
        if (espWindowMapping != null) {
          pluginHealth.put("endPoint", espEndPoint);

          // Each mapped window is queried on its own. One success is enough to set isValid. For
          // example, with two windows where one fails with unknown host and the other returns a
          // schema, the overall result is "true" and each window keeps its own result. Entries are
          // keyed by window name, so two mappings to the same window leave a single entry.
          for (Map.Entry<String,String> mapping : espWindowMapping.entrySet()) {
            Map<String, Object> espWindowMap = new LinkedHashMap<>();

            String espWindow = mapping.getValue();
            // The schema URL is the endpoint, a slash, the window and "?get=schema". For example,
            // endpoint E and window W give "E/W?get=schema".
            String pubSchemaUrl = espEndPoint + "/" + espWindow + "?get=schema";
            espWindowMap.put("publishSchemaUrl", pubSchemaUrl);

            try {
              getLogger().trace("Querying Event Stream Processing endpoint: " + pubSchemaUrl);

              ArrayList<String> schemaVector = handler.queryMeta(pubSchemaUrl);

              dfESPschema pubSchema = this.getSchemaVector(schemaVector);

              if (pubSchema == null) {
                getLogger().error("Schema query for " + pubSchemaUrl + ": failed (pubSchema is null)");

                espWindowMap.put("isValid", "false");
                espWindowMap.put("reason", "schema query failed");
              } else {
                getLogger().trace("Schema query for " + pubSchemaUrl + ": success");

                espWindowMap.put("isValid", "true");
                isValid = true;
              }
            } catch (UnknownHostException e) {
              getLogger().error("Schema query for " + pubSchemaUrl + ": failed (unknown host)");

              espWindowMap.put("isValid", "false");
              espWindowMap.put("reason", "unknown host");
            } catch (dfESPException e) {
              getLogger().error("Schema query for " + pubSchemaUrl + ": failed (dfESPException)");

              espWindowMap.put("isValid", "false");
              espWindowMap.put("reason", "schema query failed (dfESPException)");
            }

            espWindowHealth.put(espWindow, espWindowMap);
          }
        }

        pluginHealth.put("eventStreamProcessingWindows", espWindowHealth);
      }

      if (isValid)  {
        getLogger().trace("Plugin health is good");

        pluginHealth.put("isValid", "true");
      } else {
        getLogger().warn("Plugin health is bad, none of the Event Stream Processing windows are valid");

        pluginHealth.put("isValid", "false");
      }
    }
  }

  /**
   * Returns null when the query gives no vector, which validateHealth reports as a failed schema
   * query. Otherwise only the first string of the vector is parsed. A parse error raises
   * dfESPException, which the caller records per window.
   */
  public dfESPschema getSchemaVector(ArrayList<String> schemaVector) throws dfESPException {
    if (schemaVector == null)
      return null;

    return new dfESPschema(schemaVector.get(0));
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

  /**
   * Returns the live counter rather than a copy, so callers increment or reset the shared value.
   */
  public AtomicInteger getNumEventsReceived() {
    return numEventsReceived;
  }

  public AtomicInteger getNumEventsSentOK() {
    return numEventsSentOK;
  }

  public AtomicInteger getNumEventsSentNotOK() {
    return numEventsSentNotOK;
  }

  public Logger getLogger() {
    return logger;
  }
}
