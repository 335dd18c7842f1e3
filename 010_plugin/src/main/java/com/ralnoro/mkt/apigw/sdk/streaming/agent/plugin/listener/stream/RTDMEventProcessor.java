package com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.listener.stream;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.ApplicationContextProvider;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.config.ConfigurationService;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.config.MappingInfo;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.config.RTDMEventMappings;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.connection.RestHelper;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.error.ErrorHandler;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.HealthEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.InitializeEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StartEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StopEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.InitializedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StartedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StoppedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.listener.BaseEventProcessor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.client.api.ContentResponse;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Status;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/*
 * 
Consumes events produced by Customer Intelligence 360 (CI360). The events are
filtered against those identified in the
customerIntelligence-to-rtdm-event-mappings.json file. For events that match,
a request is posted to the corresponding RTDM event.
<p>
The customerIntelligence-to-rtdm-event-mappings.json file presents a primary map
keyed on the CI event name to consider. The value associated with the key is
another "map" containing two attributes, rtdmEvent and variable-mapping. The
rtdmEvent attribute tells us which RTDM event definition to use. The
variable-mapping attribute identifies a series of mappings between CI event
attributes to those defined for the RTDM event. See the
customerIntelligence-to-rtdm-event-mappings.json file for details.
<p>
The agent
will consume and process CI events as defined by CI360.
 * 
 */
@Component("RTDMEventProcessor")
public class RTDMEventProcessor extends BaseEventProcessor {

	// Handle to the log appender
	private static final Logger logger = LoggerFactory.getLogger(RTDMEventProcessor.class);

	
	private AtomicInteger	numEventsReceived 	= new AtomicInteger(0);
	private AtomicInteger 	numEventsSentOK 	= new AtomicInteger(0);
	private AtomicInteger 	numEventsSentNotOK 	= new AtomicInteger(0);
	
	private boolean initialized = false;
	private boolean started = false;
	private boolean stopped = false;

	// Path of the RTDM decisions REST endpoint
	private static final String rtdmEndPointBase = "/RTDM/rest/runtime/decisions";


	@EventListener
	public void handleHealthEvent(HealthEvent event) {
		getLogger().trace("received:" + event);
		Health health = this.health();
		getLogger().debug(health.toString());
		super.publishHealthToConsole(health, getLogger());
	}

	@EventListener
	public void handleInitializeEvent(InitializeEvent event) {		
		getLogger().trace("received:" + event);
		publishStatusEvent(new InitializedEvent(), getLogger());
		this.setInitialized(true);
	}

	@EventListener
	public void handleStartEvent(StartEvent event) {
		getLogger().trace("received:" + event);
		// Counters reset on every start, so the health details show totals only since the latest
		// StartEvent.
		getNumEventsReceived().set(0);
		getNumEventsSentOK().set(0);
		getNumEventsSentNotOK().set(0);
		publishStatusEvent(new StartedEvent(), getLogger());
		this.setStarted(true);
		this.setStopped(false);
	}

	@EventListener
	public void handleStopEvent(StopEvent event) {
		getLogger().trace("received:" + event);
		publishStatusEvent(new StoppedEvent(), getLogger());
		this.setStopped(true);
		this.setStarted(false);
	}

	/**
	 * This method is the where JSONObject events fired by CI360 are received
	 * and consumed.
	 * <p>
	 *
	 * @param event this variable is the JSONObject representing (attributes,
	 * event name,  event applicationId etc) emitted by CI360 external event.
	 */
	@Async
	@EventListener
	public void handleEvent(JSONObject event) {

		ConfigurationService config = getConfigurationService();

		// If the RTDM plugin is not enabled, just ignore the event.
		if (!config.isRtdmPluginEnabled()) {
			return;
		}
				
		getLogger().trace("RTDMEventProcessor received:" + event);

		// Counted before mapping, so unmapped events still raise
		// eventsReceivedFromCustomerIntelligence.
		getNumEventsReceived().incrementAndGet();	

		// Test if source JSON Message is mapped to something
		MappingInfo mappingInfo = this.eventHasMap(event);

		// If not, keep going until an event arrives that is in fact mapped
		if (mappingInfo != null) {
			
			// Get Event Mappings 
			RTDMEventMappings rtdmEventMappings = config.getRtdmEventMappings();

			// Transform properties into an RTDM request
			try {

				// Get the attributes array for easier access
				JSONObject attributes = event.getJSONObject("attributes");

				// Adopt the variable names/types specified for the RTDM and assign
				// them to the attributes specified in the CI360 events.
				String json = RTDMRequest.get(
						attributes, 
						rtdmEventMappings.getCI360ToRtdmVariableTypes().get(mappingInfo.rtdmEvent), 
						mappingInfo.mappings,
						mappingInfo.rtdmEvent);

				// Get the datahub id from the CI360 event -- this is a convention that should be used
				// when defining your external event.
				String datahubId = attributes.optString("datahub_id", "");

				// Runs asynchronously (@Async), so several posts can overlap; the counters are
				// atomic for that reason.
				postEvent(mappingInfo.rtdmEvent, json, datahubId, mappingInfo.responseCI360EventName, mappingInfo.responseApplicationId, config.getRtdmEndPoint().toString());

			} 
			catch (JSONException e) {
				logger.error("JSON failure", e);
			} 
		} // If we don't have a matched mapping for the CI Event, just ignore it
	}

	public Health health() {
		
		Map<String,Object> pluginHealth = new LinkedHashMap<String,Object>();

		// Check both fields to see if we are running.
		Health.Builder builder;
		// UP needs all three flags. Initialize sets only initialized, start sets started and
		// clears stopped, and stop reverses those two.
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

		// Runs before the counters are added, so the "enabled", "isValid" and endpoint details
		// come first in the LinkedHashMap order.
		validateHealth(pluginHealth);
		
		pluginHealth.put("eventsReceivedFromCustomerIntelligence", this.getNumEventsReceived().get());
		pluginHealth.put("successfulRequestsToRtdm", this.getNumEventsSentOK().get());
		pluginHealth.put("failedRequestToRtdm", this.getNumEventsSentNotOK().get());				

		for (Map.Entry<String,Object> entry : pluginHealth.entrySet()) { 
			builder.withDetail(entry.getKey(), entry.getValue());
		}
		
		return builder.build();

	} 

	/**
	 * Records configuration and reachability details into pluginHealth. "isValid" is written only
	 * when the plugin is enabled.
	 */
	public void validateHealth(Map<String,Object> pluginHealth) {

		boolean isValid = false;

		// Check if RTDM plugin has been enabled
		ConfigurationService config = getConfigurationService();
		boolean enabled = config.isRtdmPluginEnabled();
		pluginHealth.put("enabled", enabled);

		// Just return if the RTDM plugin is not enabled
		if (enabled) {

			getLogger().trace("Checking plugin health");

			// Check if the plugin has a valid endpoint
			URL rtdmEndPoint = config.getRtdmEndPoint();
			boolean validEndPoint = validateEndPoint(rtdmEndPoint.toString(), pluginHealth);

			// If the endpoint is not valid, the plugin is invalid. Just return
			if (!validEndPoint) {

				getLogger().warn("Plugin health checks failed");
				pluginHealth.put("isValid", "false");
				return;				
			}
			
			// The plugin requires there be a mapping file
			RTDMEventMappings rtdmEventMappings = config.getRtdmEventMappings();
			// With no mapping file, isValid stays false and the plugin is reported invalid.
			if (rtdmEventMappings != null) {

				String ci360Event = null;
				
				// Check each of the RTDM events defined in the mapping file
				Map<String,Object> eventsHealth = new LinkedHashMap<String,Object>();
				Map<String,JSONObject> variableMapping = rtdmEventMappings.getVariableMapping();
				for (Map.Entry<String,JSONObject> mapping : variableMapping.entrySet()) { 
				   
					try {
						Map<String,Object> eventHealth = new LinkedHashMap<String,Object>();
						ci360Event = mapping.getKey();
						JSONObject eventMappings = mapping.getValue();
						String rtdmEvent = (String) eventMappings.get("rtdmEvent");
						boolean validEvent = validateEvent(rtdmEndPoint, rtdmEvent, eventMappings, eventHealth);
						
						// If at least one event is been found on the RTDM server
						// the plugin is valid.
						if (validEvent) {
							// One reachable event definition is enough for the whole plugin to
							// count as valid, even if others fail.
							isValid = true;
						}
						eventsHealth.put(rtdmEvent, eventHealth);
					} 
					catch (JSONException ex) {
						getLogger().warn("Unable to find rtdmEvent attribute in customerIntelligence-to-rtdm-event-mappings.json file for Customer Intelligence event: " + ci360Event + "\n" +
								"This event will not be processed by the agent");
					}				 
				}
				
				pluginHealth.put("rtdmEvents", eventsHealth);
			}

			// If the endpoint was valid and at least one rtdm event is valid,
			// the plugin is valid. Otherwise, it's not.
			if (isValid) {
				getLogger().trace("Plugin health is good");
				pluginHealth.put("isValid", "true");
			}
			else {
				getLogger().warn("Plugin health is bad, none of the RTDM events are valid");
				pluginHealth.put("isValid", "false");
			}
		}

	}

	public boolean validateEndPoint(String endPointUrl, Map<String,Object> pluginHealth) {

		boolean isValid = false; 

		// If the configured endpoint lacks "/RTDM/rest/runtime/decisions", the whole endpoint is
		// validated.
		int pos = endPointUrl.indexOf(rtdmEndPointBase);
		String urlToValidate = pos == -1 ? endPointUrl : endPointUrl.substring(0,pos);

		getLogger().debug("Validating endpoint: " + urlToValidate);

		try {

			URL url = this.getUrl(urlToValidate);

			HttpURLConnection uc = (HttpURLConnection) url.openConnection();
			uc.setRequestMethod("HEAD");

			int rc = this.getResponseCode(uc);
			if (rc == HttpURLConnection.HTTP_OK ||
					rc == HttpURLConnection.HTTP_CREATED) {
				getLogger().debug("RTDM endpoint " + urlToValidate + " is valid: " + rc);
				pluginHealth.put("RTDM endpoint: " + urlToValidate, "Valid");
				isValid = true;
			}
			else {
				getLogger().error("RTDM endpoint " + urlToValidate + " is not valid: " + rc);
				pluginHealth.put("RTDM endpoint: " + urlToValidate, "Not valid");
			}

		} 
		catch (MalformedURLException ex) {
			getLogger().error("RTDM endpoint is malformed: " + urlToValidate);
			pluginHealth.put("RTDM endpoint " + urlToValidate, "Malformed URL");
		} 
		catch (ProtocolException ex) {
			getLogger().error("RTDM endpoint contains invalid protocol: " + urlToValidate);
			pluginHealth.put("RTDM endpoint " + urlToValidate, "Invalid protocol");
		} 
		catch (IOException ex) {
			getLogger().error("IOException: Unable to get HTTP response code from RTDM endpoint: " + urlToValidate);
			pluginHealth.put("RTDM endpoint " + urlToValidate, "Unable to get HTTP response code");

		}

		return isValid;
	}

	public boolean validateEvent(URL endPoint, String eventName, JSONObject eventMappings, Map<String,Object> eventHealth) {

		boolean isValid = false;

		if ((endPoint == null) || (eventName == null)) {
			return false;
		}

		// Get the URL for the event
		String baseUrl = endPoint.toString().replace("/decisions", "/decisionDefinitions");
		String eventUrl = baseUrl + "/" + eventName;

		getLogger().debug("Validating event: " + eventUrl);

		try {

			URL url = this.getUrl(eventUrl);
			eventHealth.put("eventURL", url);

			HttpURLConnection uc = (HttpURLConnection) url.openConnection();
			uc.setRequestMethod("GET");

			uc.setRequestProperty("Accept", "application/vnd.sas.decision.definition+json");
			uc.setRequestProperty("Content-Type", "application/json");
			
			int rc = this.getResponseCode(uc);
			if (rc == HttpURLConnection.HTTP_OK ||
					rc == HttpURLConnection.HTTP_CREATED) {

				InputStream in = this.getInputStream(uc);
				String output = streamToString(in);
				getLogger().debug("Reply from RTDM: " + output);
				eventHealth.put("isValid", "true");
				isValid = true;
			}
			else {
				
				
				InputStream in = this.getErrorStream(uc);
				// A reply without a body has no error stream; it reads as empty, which is not JSON.
				String error = in == null ? "" : streamToString(in);
				// A non-JSON error body throws JSONException here, which is caught below and
				// recorded as the reason.
				JSONObject json = new JSONObject(error);
				getLogger().error("Request to RTDM failed with error code: " + rc);
				getLogger().error("Reply from RTDM: " + json.toString(4));
				eventHealth.put("isValid", "false");
				eventHealth.put("reason", getErrorMessage(json));
			} 
		} 
		catch (MalformedURLException ex) {
			getLogger().error("The URL used to validate the RTDM event is malformed: " + eventUrl);
			eventHealth.put("isValid", "false");
			eventHealth.put("reason", "The URL used to validate the RTDM event is malformed");
		} 
		catch (IOException ex) {
			getLogger().error("IOException validating RTDM event: " + eventUrl);
			eventHealth.put("isValid", "false");
			eventHealth.put("reason", "IOException validating RTDM event");
		}
		catch (JSONException ex) {
			getLogger().error("JSONException validating RTDM event: " + eventUrl);
			eventHealth.put("isValid", "false");
			eventHealth.put("reason", "JSONException validating RTDM event");
		}
		return isValid;
	}

	public Object getErrorMessage(JSONObject json) throws JSONException {
		return json.get("message");
	}

	public String streamToString(InputStream is) throws IOException {

		StringBuilder sb = new StringBuilder();
		BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		String line;
		while ((line = rd.readLine()) != null) {
			sb.append(line);
		}

		return sb.toString();
	}

	public ApplicationContext getApplicationContext() {
		return ApplicationContextProvider.getApplicationContext();
	}

	public ConfigurationService getConfigurationService() {
		ApplicationContext ctx = getApplicationContext();
		return (ConfigurationService) ctx.getBean("configurationService");
	}

	/**
	 * Posts one RTDM request and, on a 200 or 201 reply with outputs, sends an external event back
	 * to CI360. Every failure is logged and counted, never thrown.
	 */
	public void postEvent(String eventName, String json, String datahubId, String externalEventname, String applicationId, String rtdmEndPoint) {
		
		if (rtdmEndPoint == null) {
			return;
		}
		
		InputStream in = null;
		OutputStream out = null;
		
		try {

			// The base endpoint to post the request is the endpoint for the RTDM server
			// with the string "rest/runtime/decisions" at the end. The specific service
			// to send the request is the sas decision name, or the rtdm event name
			String serviceUrl = rtdmEndPoint + "/" + eventName;

			getLogger().trace("Preparing connection to RTDM event: " + serviceUrl);

			URL url = this.getUrl(serviceUrl);
			HttpURLConnection uc = (HttpURLConnection) url.openConnection();
			uc.setRequestMethod("POST");
			uc.setDoOutput(true);
			uc.setRequestProperty("Content-Type", "application/json");			

			out = this.getOutputStream(uc);
			// When the output stream is missing, the code still goes on to read the response
			// below.
			if (out != null) {
				getLogger().trace("Request to RTDM: " + json);
				out.write(json.getBytes(Charset.forName("UTF-8")));
				out.flush();
			}
			else {
				getLogger().error("Request to RTDM failed");
			}

			in = this.getInputStream(uc);
			
			int rc = this.getResponseCode(uc);
			if (rc == HttpURLConnection.HTTP_OK ||
					rc == HttpURLConnection.HTTP_CREATED) {
				getNumEventsSentOK().incrementAndGet();
				String body = streamToString(in);
				getLogger().trace("Reply from RTDM: " + body);

				// If the response contained one or more rtdm output variables send an external event back to CI360
				if(externalEventname != null && externalEventname.trim().length() > 0 && body != null && !body.equals("") && body.trim().startsWith("{")){
					try{

						JSONObject responseJSON = new JSONObject(body);			
						// getJSONObject throws when "outputs" is missing, so no external event is
						// sent in that case.
						JSONObject responseVars = responseJSON.getJSONObject("outputs");		

						StringBuffer extEventJSONStr = new StringBuffer();
						extEventJSONStr.append("{\"eventName\":").append(JSONObject.quote(externalEventname.trim())).append(",");
						if(applicationId != null){
							extEventJSONStr.append("\"applicationId\":").append(JSONObject.quote(applicationId)).append(",");
						}
						// datahub_id is written both at the top level and inside attributes. It
						// defaults to "" when the source event lacks it.
						extEventJSONStr.append("\"datahub_id\":").append(JSONObject.quote(datahubId)).append(",");
						extEventJSONStr.append("\"attributes\":{");
						extEventJSONStr.append("\"datahub_id\":").append(JSONObject.quote(datahubId));
						
						if(responseVars != null && responseVars.keys() != null){
							Iterator<String> keys = responseVars.keys();
							while(keys.hasNext()){
								extEventJSONStr.append(",");
								String key = keys.next();
								// Numeric and boolean output values are sent as their text.
								String value = responseVars.get(key).toString();
								extEventJSONStr.append(JSONObject.quote(key)).append(":").append(JSONObject.quote(value));
							}
						}
						extEventJSONStr.append("}}");

						injectEventIntoCI360(extEventJSONStr.toString());


					}catch(JSONException ex){
						getLogger().error("Invalid JSON returned from DS: " + body);
					}
				}

			} 
			else {				
				getNumEventsSentNotOK().incrementAndGet();
				getLogger().error("Request to RTDM failed with error code: " + rc);
			}

		} 
		catch (MalformedURLException ex) {
			getNumEventsSentNotOK().incrementAndGet();
			getLogger().error("MalformedURLException: Request to RTDM failed: " + ex.getMessage());
		} 
		catch (IOException ex) {
			getNumEventsSentNotOK().incrementAndGet();
			getLogger().error("IOException: Request to RTDM failed: " + ex.getMessage());
		}
		finally {
			this.closeStreamsQuietly(in, out);
		}
	}

	public void injectEventIntoCI360(String message) {
		
		ConfigurationService config = getConfigurationService();
		
		String jsonWebToken = config.getJsonWebToken();
		String restUrl = config.getExternalEventRestUrl();
			
		// A missing token or URL skips the callback without affecting the RTDM success count,
		// which was already incremented.
		if(jsonWebToken == null){
			getLogger().error("Agent JSON Web Token (JWT) is null, external event will not be sent");
			return;
		}
		
		if(restUrl == null){
			getLogger().error("CI360 external event endpoint is not set, external event will not be sent");
			return;
		}
		
		getLogger().trace("Request to CI360: " + message);
		getLogger().trace("Preparing connection to CI360 REST endpoint: " + restUrl);

		ContentResponse response = null;
		try {
			response = getRestHelper().postRequest(restUrl, jsonWebToken, message);
		}catch(Exception ex){
			getLogger().error("Failed to send external event: " + ex.getMessage());
			return;
		}
		
		int responseStatus = response.getStatus();
		getLogger().trace("HTTP response code: " + responseStatus);

		// The response status code should either be 200 (OK) or 201 (CREATED)
		// otherwise the event was not injected into CI360
		if(!(responseStatus == HttpURLConnection.HTTP_OK ||
				responseStatus == HttpURLConnection.HTTP_CREATED)) {
			// Using the CI360 rest error handler to get the error message
			
			String errorMessage = ErrorHandler.getHttpErrorMessage(responseStatus);
			
			getLogger().error("The external event was not sent to CI360, HTTP response code: " + responseStatus);
			getLogger().error(errorMessage);
		}
	} 

	public URL getUrl(String url) throws MalformedURLException {
		return new URL(url);
	}

	public void closeStreamsQuietly(InputStream in, OutputStream out) {

		try {
			this.close(in);
		} 
		catch (Exception ex) {
			getLogger().error("Exception closing input stream: " + ex.getMessage());
		}

		try {
			this.close(out);
		} 
		catch (Exception ex) {
			getLogger().error("Exception closing output stream: " + ex.getMessage());
		}
	}

	public void close(InputStream in) throws IOException {
		if (in != null) {
			in.close();
		}
	}

	public void close(OutputStream out) throws IOException {
		if (out != null) {
			out.close();
		}
	}

	public MappingInfo eventHasMap(JSONObject event) {

		ConfigurationService config = getConfigurationService();
		RTDMEventMappings rtdmEventMappings = config.getRtdmEventMappings();

		// Passes the negated local-config flag into the mapping lookup, so the lookup behaves
		// differently for local and remote configuration.
		return (rtdmEventMappings.eventHasMap(event, !config.isLocalConfig()));

	}

	public InputStream getInputStream(HttpURLConnection uc) throws IOException {
		return uc.getInputStream();
	}

	public OutputStream getOutputStream(HttpURLConnection uc) throws IOException {
		return uc.getOutputStream();
	}

	public InputStream getErrorStream(HttpURLConnection uc) throws IOException {
		return uc.getErrorStream();
	}

	public int getResponseCode(HttpURLConnection uc) throws IOException {
		return uc.getResponseCode();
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

	public Logger getLogger() {
		return logger;
	}

	public RestHelper getRestHelper() {
		return new RestHelper();
	}
}
