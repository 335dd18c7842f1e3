/*
 * Resolves a CI360 business event to its RTDM request settings, using per-event JSON entries
 * loaded from a local mapping file. eventHasMap takes the event key from the event's attributes
 * and finds its entry. From that entry it copies into a MappingInfo the RTDM event, the optional
 * response event name and application id, and a flat copy of rtdmEventMappings. Per-event variable
 * types from the same file are kept alongside for callers.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("rtdmEventMappings")
public class RTDMEventMappings {

	private static final Logger logger = LoggerFactory.getLogger(RTDMEventMappings.class);

	/**
	 * Null until a mapping is set; while null, eventHasMap ignores every event.
	 */
	private Map<String, JSONObject> variableMapping;

	/**
	 * Variable types per event, taken from the same StreamMappingLocal as variableMapping; empty
	 * when built with the no-arg constructor.
	 */
	private Map<String, Map<String, String>> ci360ToRtdmVariableTypes = new HashMap<String, Map<String, String>>(); 

	/**
	 * Leaves variableMapping null, so eventHasMap returns null until setVariableMapping is called.
	 */
	public RTDMEventMappings() {

	}

	public RTDMEventMappings(String mappingFile) {
		StreamMappingLocal stream = new StreamMappingLocal();
		initializeFromFile(mappingFile, stream);
		this.ci360ToRtdmVariableTypes = stream.getCI360ToRtdmVariableTypes();
	}

	public void initializeFromFile(String mappingFile, StreamMappingLocal stream) {
		if (mappingFile != null) {
			stream.getRtdmVariableMapping(mappingFile);
			setVariableMapping(stream.getCI360ToRtdmVariableMapping());
		} else {
			getLogger().warn("CI360 to RTDM mappings file is null");
		}
	}

	/**
	 * Returns null when there is no attributes field, no mapping table, no entry for the key, or a
	 * JSON error. E.g. attributes {event_uid:"e1"} with useId true and an entry for "e1" yields a
	 * MappingInfo built from that entry.
	 */
	public MappingInfo eventHasMap(JSONObject source, boolean useId) {
		MappingInfo mi = null;
		JSONObject attributes = null;
		String streamEvent = null;

		try {
			// Checked here so an event without attributes is ignored quietly instead of going
			// through the JSONException handler.
			if (!source.has("attributes")) { //$NON-NLS-1$
				getLogger().trace("Business event has no attributes, ignoring");
				return null;
			}

			attributes = source.getJSONObject("attributes"); //$NON-NLS-1$
			if (useId) {
				if (attributes.isNull("event_uid") == false) {
					streamEvent = (String) attributes.get("event_uid"); //$NON-NLS-1$
				}
			} else {
				if (attributes.isNull("eventname") == false) { //$NON-NLS-1$
					streamEvent = (String) attributes.get("eventname"); //$NON-NLS-1$
				} else if (attributes.isNull("eventName") == false) { //$NON-NLS-1$
					streamEvent = (String) attributes.get("eventName"); //$NON-NLS-1$
				}
			}
			if (getVariableMapping() != null) {
				JSONObject mappingFileStreamObject = getVariableMapping().get(streamEvent);

				if (mappingFileStreamObject != null) {
					getLogger().trace("Event " + streamEvent + " found in mappings, preparing request to RTDM");
					mi = new MappingInfo();
					// rtdmEvent is required: a missing key throws JSONException, and the handler
					// discards the whole result.
					mi.rtdmEvent = (String) mappingFileStreamObject.get("rtdmEvent");

					if (mappingFileStreamObject.has("responseEventName") && mappingFileStreamObject.isNull("responseEventName") == false) {
						mi.responseCI360EventName = (String) mappingFileStreamObject.get("responseEventName");

					}
					// Checked after responseEventName, so when both keys are set, responseEvent
					// wins.
					if (mappingFileStreamObject.has("responseEvent") && mappingFileStreamObject.isNull("responseEvent") == false) {
						mi.responseCI360EventName = (String) mappingFileStreamObject.get("responseEvent");

					}

					if (mappingFileStreamObject.has("responseApplicationId") && mappingFileStreamObject.isNull("responseApplicationId") == false) {
						mi.responseApplicationId = (String) mappingFileStreamObject.get("responseApplicationId");
					}

					// Also required; a missing or non-object rtdmEventMappings makes the method
					// return null.
					mi.rtdmEventMappings = mappingFileStreamObject.getJSONObject("rtdmEventMappings");


					mi.mappings = new HashMap<String, String>(); 

					String key;
					String value;

					// Copies each key of rtdmEventMappings into a plain string map, e.g. {"a":"b"}
					// becomes mappings a→b.
					Iterator<String> keys = mi.rtdmEventMappings.keys();
					while(keys.hasNext()) {
						key = keys.next();
						value = mi.rtdmEventMappings.getString(key);
						mi.mappings.put(key, value);
					}
					getLogger().trace("Building mappings: " + mi.mappings.toString());
				} else {
					getLogger().trace("Event " + streamEvent + " not found in mappings, ignoring");
				}

			} else {
				getLogger().trace("RTDM variable mapping not found, event " + streamEvent + " will be ignored");
			}
		} catch (JSONException e) {
			getLogger().error("Error setting up CI360 to RTDM variable mappings");//$NON-NLS-1$
			mi = null;
		}
		return mi;
	}

	public Map<String, JSONObject> getVariableMapping() {
		return variableMapping;
	}

	public void setVariableMapping(Map<String, JSONObject> variableMapping) {
		this.variableMapping = variableMapping;
	}

	/**
	 * Filled only by the file constructor or the setter.
	 */
	public Map<String, Map<String, String>> getCI360ToRtdmVariableTypes() {
		return ci360ToRtdmVariableTypes;
	}

	public void setCI360ToRtdmVariableTypes(Map<String, Map<String, String>> ci360ToRtdmVariableTypes) {
		this.ci360ToRtdmVariableTypes = ci360ToRtdmVariableTypes;
	}

	public Logger getLogger() {
		return logger;
	}


}
