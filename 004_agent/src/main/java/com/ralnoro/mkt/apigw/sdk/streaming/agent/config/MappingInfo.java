/*
 * Result holder filled by RTDMEventMappings.eventHasMap with an event's RTDM target, response
 * routing and flattened field mappings.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.config;

import java.util.Map;

import org.json.JSONObject;

public class MappingInfo {

	public String rtdmEvent = null;
	public String responseCI360EventName = null;
	public String responseApplicationId= null;
	public JSONObject rtdmEventMappings = null;
	public Map<String, String> mappings = null;

}
