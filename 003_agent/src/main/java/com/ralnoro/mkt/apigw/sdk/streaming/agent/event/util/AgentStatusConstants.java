/*
 * Key names and error code strings for agent health status messages; HealthStatusEvent.hasServices
 * reads the array under AGENT_SERVICES and treats a missing or empty array as no services.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.event.util;

/**
 * Defines a message specification to the Gateway that certain messages follow for the SDK.
 *
 */
public class AgentStatusConstants {

	public final static String AGENT_SERVICES = "agentServices";
	/**
	 * Aliases AGENT_SERVICES, so both constants always name the same JSON key.
	 */
	public final static String AGENT_SERVICES_KEY = AGENT_SERVICES;
	public final static String REQUEST_ID_KEY = "requestId";
	public final static String CLIENT_ID_KEY = "clientId";
	public final static String STATUS_CODE_KEY = "statusCode";
	public final static String AVAILABLE_KEY = "available";
	public final static String DETAILS_KEY = "details";
	public final static String ERROR_CODE_KEY = "errorCode";
	/**
	 * Error codes are strings rather than numbers, so leading zeros such as "000" are kept.
	 */
	public final static String ERROR_CODE_000 = "000";
	public final static String ERROR_CODE_001 = "001";
	public final static String ERROR_CODE_002 = "002";
	public final static String ERROR_CODE_003 = "003";
	public final static String ERROR_CODE_004 = "004";
}
