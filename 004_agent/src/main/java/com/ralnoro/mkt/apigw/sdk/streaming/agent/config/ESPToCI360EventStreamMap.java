/*
 * Thin adapter that delegates to StreamMapping for the ESP-to-CI360 event stream map of one source
 * event; JSONException propagates.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.config;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ESPToCI360EventStreamMap {

	public Map<String, Map<String, String>> get(StreamMapping streamMap, JSONObject source) throws JSONException {
		return streamMap.getEspToCI360EventStreamMap(source);
	}

}
