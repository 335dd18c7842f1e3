package com.ralnoro.mkt.apigw.sdk.streaming.agent.event;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.util.AgentStatusConstants;

/**
 * Represents a health request from the API Gateway, and is used to hold the service details, 
 * requestId, and clientId when sending health information back to the services gateway.
 *
 */
public class HealthStatusEvent extends BaseEvent {
	
	/**
	 * Determines if the JSON payload contains service information.
	 * 
	 * @return Whether or not the JSON payload contains service information.
	 * 
	 */
	public boolean hasServices() {
		// True only when a payload exists and "agentServices" holds a non-empty array.
		if(getJsonObject() == null) {
			return false;
		}
		// optJSONArray returns null when the key is absent or the value is not an array, so both
		// count as having no services.
		if(getJsonObject().optJSONArray(AgentStatusConstants.AGENT_SERVICES) == null) {
			return false;
		}
		if(getJsonObject().optJSONArray(AgentStatusConstants.AGENT_SERVICES).length() == 0) {
			return false;
		}
		return true;
	}
	
	
}
