/*
 * Holds the CI360-to-ESP lookup tables: an event-key-to-ESP-window map, per-event variable maps,
 * and ESP publish schemas and clients keyed by string. The tables come from a StreamMapping
 * (no-arg constructor) or from a local mapping file read through StreamMappingLocal. getEspWindow
 * takes the event key from a CI360 event's attributes and resolves it to a window name, returning
 * null when none applies.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.config;

import com.ralnoro.esp.api.pubsub.dfESPclient;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPschema;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("espEventMappings")
public class ESPEventMappings {

	private static final Logger logger = LoggerFactory.getLogger(ESPEventMappings.class);

	/**
	 * Raw configuration JSON reached only through its accessors; nothing in this class reads it.
	 */
	private JSONObject configuration;

	/**
	 * The maps start empty, so with no mapping file loaded lookups return null instead of failing.
	 */
	private Map<String, String> espWindowMapping = new HashMap<String, String>();
	private Map<String, Map<String, String>> variableMapping = new HashMap<String, Map<String, String>>();

	private Map<String, dfESPschema> pubSchemas = new HashMap<String, dfESPschema>();
	private Map<String, dfESPclient> pubClients = new HashMap<String, dfESPclient>();

	public ESPEventMappings() {
		StreamMapping stream= new StreamMapping();
		espWindowMapping = stream.getEspWindowMapping();
		variableMapping = stream.getCI360ToEspVariableMapping();
		pubSchemas = stream.getPubSchemas();
		pubClients = stream.getPubClients();
	}

	/**
	 * With a null file name only a warning is logged and all four maps stay empty.
	 */
	public ESPEventMappings(String mappingFile) {
		StreamMappingLocal stream = new StreamMappingLocal();
		initializeFromFile(mappingFile, stream);
	}

	public void initializeFromFile(String mappingFile, StreamMappingLocal stream) {
		if (mappingFile != null) {
			// The file is parsed into the stream first; the four getters that follow then supply
			// the maps this object keeps.
			stream.getEspVariableMapping(mappingFile);
			espWindowMapping = stream.getEspWindowMapping();
			variableMapping = stream.getCI360ToEspVariableMapping();
			pubSchemas = stream.getPubSchemas();
			pubClients = stream.getPubClients();
		}else {
			getLogger().warn("CI360 to ESP mappings file is null");
		}
	}

	/**
	 * useId picks the key: attributes.event_uid when true, otherwise eventname with eventName as
	 * fallback. E.g. attributes {eventname:"cart_add"} with useId false looks up "cart_add" in
	 * espWindowMapping. The result is null when attributes is absent, the key is missing or JSON
	 * null, or the event is unmapped.
	 */
	public String getEspWindow(JSONObject source, boolean useId) {
		JSONObject attributes = null;
		String streamEvent = null;
		String eventStreamProcessingWindow = null;

		try {
			attributes = source.getJSONObject("attributes"); //$NON-NLS-1$
			if (useId) {
				if (attributes.isNull("event_uid") == false)
					streamEvent = (String) attributes.get("event_uid"); //$NON-NLS-1$
			} else {
				// Lower-case eventname wins when both spellings are present.
				if (attributes.isNull("eventname") == false) //$NON-NLS-1$
					streamEvent = (String) attributes.get("eventname"); //$NON-NLS-1$
				else if (attributes.isNull("eventName") == false) //$NON-NLS-1$
					streamEvent = (String) attributes.get("eventName"); //$NON-NLS-1$
			}
			// With no key found, no lookup is done and the result stays null.
			if (streamEvent != null) {
				eventStreamProcessingWindow = getEspWindowMapping().get(streamEvent);
				if (eventStreamProcessingWindow == null) {
					getLogger().trace("Event " + streamEvent + " not in CI360 to ESP mapping file, ignoring"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}

		} catch (JSONException e) {
			getLogger().error("Error setting up CI360 to ESP variable mappings");//$NON-NLS-1$
		}
		return eventStreamProcessingWindow;
	}

	public JSONObject getConfiguration() {
		return configuration;
	}

	public void setConfiguration(JSONObject configuration) {
		this.configuration = configuration;
	}

	public Map<String, String> getEspWindowMapping() {
		return espWindowMapping;
	}

	public void setEspWindowMapping(Map<String, String> espWindowMapping) {
		this.espWindowMapping = espWindowMapping;
	}

	public Map<String, Map<String, String>> getVariableMapping() {
		return variableMapping;
	}

	public void setVariableMapping(Map<String, Map<String, String>> variableMapping) {
		this.variableMapping = variableMapping;
	}

	public Map<String, dfESPschema> getPubSchemas() {
		return pubSchemas;
	}

	public void setPubSchemas(Map<String, dfESPschema> pubSchemas) {
		this.pubSchemas = pubSchemas;
	}

	public Map<String, dfESPclient> getPubClients() {
		return pubClients;
	}

	public void setPubClients(Map<String, dfESPclient> pubClients) {
		this.pubClients = pubClients;
	}

	public Logger getLogger() {
		return logger;
	}

}
