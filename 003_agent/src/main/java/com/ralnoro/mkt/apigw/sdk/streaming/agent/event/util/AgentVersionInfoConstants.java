package com.ralnoro.mkt.apigw.sdk.streaming.agent.event.util;

/**
 * Defines a message specification to the Gateway that certain messages follow for the SDK.
 *
 */
public class AgentVersionInfoConstants {

	/**
	 * The constant's name is singular but its value is plural; use the value as written when
	 * building messages.
	 */
	public final static String GATEWAY_VERSION = "GATEWAY_VERSIONS";
	public final static String GATEWAY_SUPPORTED_AGENT_VERSIONS = "GATEWAY_SUPPORTED_AGENT_VERSIONS";
	public final static String GATEWAY_WARNING_AGENT_VERSIONS = "GATEWAY_WARNING_AGENT_VERSIONS";
}
