/*
 * Thin adapter that asks a StreamMapping for the CI360-to-ESP event stream map of one source
 * event, always passing true.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.config;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CI360ToESPEventStreamMap {

	public Map<String, Map<String, String>> get(StreamMapping streamMap, JSONObject source) throws JSONException {
		return streamMap.getEspEventStreamMap(source, true);
	}

}
