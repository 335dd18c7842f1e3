/*
 * Contract for the agent's configuration source. It exposes the ESP, RTDM and ESP-to-CI360 mapping
 * file names and their loaded mapping objects, the integration end points and CMS mappings. It
 * also supplies the plugin and CMS enable flags, the configuration end point, the tenant ID with
 * its client secret, and whether the configuration is local.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.config;

import java.net.URL;
import java.util.Map;

public interface ConfigurationServiceIf {

	// customer integration
	String getEspMappingFileName();
	String getEspEndPoint();
	ESPEventMappings getEspEventMappings();
	String getRtdmMappingFileName();
	URL getRtdmEndPoint();
	RTDMEventMappings getRtdmEventMappings();
	String getEspToCI360MappingFileName();
	ESPToCI360EventMappings getEspToCI360EventMappings();
	// CMS mappings
	Map<String, CMSSystemAgentRep> getCMSMappings();
	
	// customer feature enablement
	boolean isEspPluginEnabled();
	boolean isRtdmPluginEnabled();
	boolean isCustomPluginEnabled();
	boolean isDirectMarketingPluginEnabled();
	
	boolean isEspToCI360PluginEnabled();
	boolean isExternalEventToCI360PluginEnabled();
	
	boolean isCMSIntegrationEnabled();
	
	URL getConfigurationEndPoint();
	
	String getEndPointNodeName();

	String getTenantID();
	String getClientSecret();
	
	boolean isLocalConfig();

}
