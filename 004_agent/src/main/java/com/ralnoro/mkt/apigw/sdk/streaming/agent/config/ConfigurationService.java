/*
 * Holds the agent's runtime configuration as a mutable Spring service. update parses a JSON
 * configuration document into plugin enablement flags, endpoints, per-plugin event mappings,
 * Direct Marketing settings and content management descriptors, and the getters expose the result
 * to other agent code. updateFromWebService fetches that JSON through a web service bean looked up
 * in the Spring context and hands it to update. Parsing is ordered: plugin flags come first, then
 * endpoints and ESP client setup, which can switch the ESP flags off, and each mapping section
 * runs only if its flag is still on at that point. JSON errors are caught and logged, and they
 * turn the affected feature off rather than propagate; several are also published as console
 * events.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.config;

import com.ralnoro.esp.api.pubsub.dfESPclientHandler;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.ApplicationContextProvider;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.ConsoleMessageEvent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Capture the agent configuration returned by the configuration web service and make it available for other agent
 * classes to query or update.
 */
@Service
public class ConfigurationService implements ConfigurationServiceIf {

	private static final Logger logger = LoggerFactory.getLogger(ConfigurationService.class);

	/**
	 * Reported by toString; update never assigns it, so it changes only through
	 * setEspMappingFileName.
	 */
	private String espMappingFileName;

	/**
	 * Kept as the raw string from the endPoints object rather than parsed as a URL, and null when
	 * that object has no eventStreamProcessing key.
	 */
	private String espEndPoint;

	/**
	 * Rebuilt by update from the ci360ToEventStreamProcessingStreams array while the ESP plugin is
	 * enabled; when that section is skipped or fails, the previous value stays.
	 */
	private ESPEventMappings espEventMappings;

	private String rtdmMappingFileName;

	/**
	 * Null when the endPoints object has no rtdm key or its value is not a well-formed URL.
	 */
	private URL rtdmEndPoint;

	/**
	 * Rebuilt from the rtdmStreams array only while the RTDM plugin is enabled.
	 */
	private RTDMEventMappings rtdmEventMappings;

	private String espToCI360MappingFileName;

	/**
	 * Rebuilt from the eventStreamProcessingToCI360Streams array only while the inbound ESP plugin
	 * is enabled.
	 */
	private ESPToCI360EventMappings espToCI360EventMappings;

	/**
	 * Set together with espToCI360PluginEnabled from the single eventStreamProcessing flag, and
	 * both are cleared when the ESP client handler fails to initialize.
	 */
	private boolean espPluginEnabled;

	private boolean rtdmPluginEnabled;

	private boolean customPluginEnabled;

	private boolean directMarketingPluginEnabled;

	private boolean espToCI360PluginEnabled;

	/**
	 * update sets this to true once pluginsEnabled has been read; no configuration key controls
	 * it.
	 */
	private boolean externalEventToCI360PluginEnabled;
	
	private boolean cmsIntegrationEnabled;
	
	private boolean connectorsIntegrationEnabled;

	private URL configurationEndPoint;

	/**
	 * Created at most once per successful initialization; after a failed init it is reset to null,
	 * so the next update tries again.
	 */
	private dfESPclientHandler espClientHandler;

	// Name of the API-GW node that accepts incoming HTTP requests.
	private String endPointNodeName;

	// Identifies the customer (i.e. tenant).
	private String tenantID;

	/**
	 * Returned by getClientSecret; update never assigns it and toString leaves it out.
	 */
	private String clientSecret;

	// Token passed to the configuration web service when retrieving configuration data.
	private String jsonWebToken;

	// Whether the configuration is local.
	private boolean isLocalConfig;

	/**
	 * Sent together with jsonWebToken to the configuration web service by updateFromWebService.
	 */
	private String configurationUrl;

	private String directMarketingInfoMapPath;

	// the Direct Marketing URL and login info are also published as system properties
	private String directMarketingUrl;

	private String directMarketingUserId;

	private String directMarketingPassword;

	// the CMS mappings, keyed by CMS id
	private Map<String,CMSSystemAgentRep> cmsMap;
	
	/**
	 * Printed by toString; update never assigns it.
	 */
	private String externalEventRestUrl;

	private String bulkEventsFileLocationUrl;

	/**
	 * Flag that the ESP Client Handler was not successfully initialized
	 */
	private boolean espInitializationFailed = false;

	@Override
	public String getEspMappingFileName() {
		return espMappingFileName;
	}

	@Override
	public String getEspEndPoint() {
		return espEndPoint;
	}

	@Override
	public ESPEventMappings getEspEventMappings() {
		return espEventMappings;
	}

	@Override
	public String getRtdmMappingFileName() {
		return rtdmMappingFileName;
	}

	@Override
	public URL getRtdmEndPoint() {
		return rtdmEndPoint;
	}

	@Override
	public RTDMEventMappings getRtdmEventMappings() {
		return rtdmEventMappings;
	}

	@Override
	public String getEspToCI360MappingFileName() {
		return espToCI360MappingFileName;
	}

	@Override
	public ESPToCI360EventMappings getEspToCI360EventMappings() {
		return espToCI360EventMappings;
	}

	@Override
	public Map<String,CMSSystemAgentRep> getCMSMappings() {
		return cmsMap;
	}

	@Override
	public boolean isEspPluginEnabled() {
		return espPluginEnabled;
	}

	@Override
	public boolean isRtdmPluginEnabled() {
		return rtdmPluginEnabled;
	}

	@Override
	public boolean isCustomPluginEnabled() {
		return customPluginEnabled;
	}

	@Override
	public boolean isDirectMarketingPluginEnabled() {
		return directMarketingPluginEnabled;
	}
	
	@Override
	public boolean isEspToCI360PluginEnabled() {
		return espToCI360PluginEnabled;
	}
	
	@Override
	public boolean isExternalEventToCI360PluginEnabled() {
		return externalEventToCI360PluginEnabled;
	}
	
	@Override
	public boolean isCMSIntegrationEnabled() {
		return cmsIntegrationEnabled;
	}

	@Override
	public URL getConfigurationEndPoint() {
		return configurationEndPoint;
	}

	public void setEspMappingFileName(String espMappingFileName) {
		this.espMappingFileName = espMappingFileName;
	}

	public void setEspEndPoint(String espEndPoint) {
		this.espEndPoint = espEndPoint;
	}

	public void setEspEventMappings(ESPEventMappings espEventMappings) {
		this.espEventMappings = espEventMappings;
	}

	public void setRtdmMappingFileName(String rtdmMappingFileName) {
		this.rtdmMappingFileName = rtdmMappingFileName;
	}

	public void setRtdmEndPoint(URL rtdmEndPoint) {
		this.rtdmEndPoint = rtdmEndPoint;
	}

	public void setRtdmEventMappings(RTDMEventMappings rtdmEventMappings) {
		this.rtdmEventMappings = rtdmEventMappings;
	}

	public void setEspToCI360MappingFileName(String espToCI360MappingFileName) {
		this.espToCI360MappingFileName = espToCI360MappingFileName;
	}

	public void setEspToCI360EventMappings(ESPToCI360EventMappings espToCI360EventMappings) {
		this.espToCI360EventMappings = espToCI360EventMappings;
	}

	public void setCMSMappings(Map<String,CMSSystemAgentRep> cmsMap) {
		this.cmsMap = cmsMap;
	}

	public void setEspPluginEnabled(boolean espPluginEnabled) {
		this.espPluginEnabled = espPluginEnabled;
	}

	public void setRtdmPluginEnabled(boolean rtdmPluginEnabled) {
		this.rtdmPluginEnabled = rtdmPluginEnabled;
	}

	public void setCustomPluginEnabled(boolean customPluginEnabled) {
		this.customPluginEnabled = customPluginEnabled;
	}

	public void setDirectMarketingPluginEnabled(boolean directMarketingPluginEnabled) {
		this.directMarketingPluginEnabled = directMarketingPluginEnabled;
	}
	
	public void setEspToCI360PluginEnabled(boolean espToCI360Enabled) {
		this.espToCI360PluginEnabled = espToCI360Enabled;
	}
	
	public void setExternalEventToCI360PluginEnabled(boolean externalEventToCI360PluginEnabled) {
		this.externalEventToCI360PluginEnabled = externalEventToCI360PluginEnabled;
	}

	public void setCMSIntegrationEnabled(boolean cmsIntegrationEnabled) {
		this.cmsIntegrationEnabled = cmsIntegrationEnabled;
	}

	public void setConfigurationEndPoint(URL configurationEndPoint) {
		this.configurationEndPoint = configurationEndPoint;
	}

	@Override
	public boolean isLocalConfig() {
		return isLocalConfig;
	}

	public void setLocalConfig(boolean isLocal) {
		this.isLocalConfig = isLocal;
	}

	@Override
	public String getEndPointNodeName() {
		return endPointNodeName;
	}

	public void setEndPointNodeName(String endPointNodeName) {
		this.endPointNodeName = endPointNodeName;
	}

	@Override
	public String getTenantID() {
		return tenantID;
	}

	public void setTenantID(String tenantId) {
		this.tenantID = tenantId;
	}

	@Override
	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getJsonWebToken() {
		return jsonWebToken;
	}

	public void setJsonWebToken(String jsonWebToken) {
		this.jsonWebToken = jsonWebToken;
	}

	public String getDirectMarketingInfoMapPath() {
		return directMarketingInfoMapPath;
	}

	public void setDirectMarketingInfoMapPath(String directMarketingInfoMapPath) {
		this.directMarketingInfoMapPath = directMarketingInfoMapPath;
		// A non-null value is also published as a JVM-wide system property; passing null clears
		// only the field, so a property written earlier keeps its value.
		if(directMarketingInfoMapPath!=null) {
			System.setProperty("direct.marketing.informationMapURL",directMarketingInfoMapPath);
		}
	}

	public String getDirectMarketingUrl() {
		return directMarketingUrl;
	}

	public void setDirectMarketingUrl(String directMarketingUrl) {
		this.directMarketingUrl = directMarketingUrl;
		// Same rule as the info map path: non-null values go to the system property, null clears
		// only the field.
		if(directMarketingUrl!=null) {
			System.setProperty("direct.marketing.url",directMarketingUrl);
		}
	}

	public String getDirectMarketingUserId() {
		return directMarketingUserId;
	}

	public void setDirectMarketingUserId(String directMarketingUserId) {
		this.directMarketingUserId = directMarketingUserId;
		// Same rule: null leaves any earlier system property in place.
		if(directMarketingUserId !=null) {
			System.setProperty("direct.marketing.userid",directMarketingUserId);
		}
	}

	public String getDirectMarketingPassword() {
		return directMarketingPassword;
	}

	public void setDirectMarketingPassword(String directMarketingPassword) {
		this.directMarketingPassword = directMarketingPassword;
		// Same rule: null clears only the field, not a property written earlier.
		if(directMarketingPassword !=null) {
			System.setProperty("direct.marketing.password",directMarketingPassword);
		}
	}

	public String getConfigurationUrl() {
		return configurationUrl;
	}

	public void setConfigurationUrl(String configurationUrl) {
		this.configurationUrl = configurationUrl;
	}

	public String getExternalEventRestUrl() {
		return externalEventRestUrl;
	}

	public void setExternalEventRestUrl(String externalEventRestUrl) {
		this.externalEventRestUrl = externalEventRestUrl;
	}

	public String getBulkEventsFileLocationUrl() {
		return bulkEventsFileLocationUrl;
	}
	public void setBulkEventsFileLocationUrl(String bulkEventsFileLocationUrl) {
		this.bulkEventsFileLocationUrl = bulkEventsFileLocationUrl;
	}

	/**
	 * Initialize the ESP Client Handler
	 */
	public void initializeEspClientHandler() {
		//
		// Instantiate and initialize the ESP client handler
		//
		if (espClientHandler == null) {
			// Runs only while no handler is held, so after a successful init later updates reuse
			// the same handler.
			getLogger().trace("Getting handle to ESP client");
			// Asks getEspClientHandler first and constructs a new handler only when that yields
			// null.
			espClientHandler = getEspClientHandler();
			if (espClientHandler == null) {
				espClientHandler = new dfESPclientHandler();
			}
			// init is passed WARNING as the java.util.logging level; on failure both ESP plugin
			// flags are forced off here, and because update calls this before its ESP mapping
			// sections, those sections are then skipped.
			if (!espClientHandler.init(Level.WARNING)) {
				getLogger().warn("ESP client handler initialization failed, ESP plugins will be disabled");
				sendMessageToConsole("ESP client handler initialization failed, ESP plugins will be disabled", org.slf4j.event.Level.WARN);
				espClientHandler = null;
				setEspInitializationFailed(true);
				setEspPluginEnabled(false);
				setEspToCI360PluginEnabled(false);
			} else {
				getLogger().trace("ESP client handler initialization successful");
			}
		}
	}

	/**
	 * Get the ESP Client handler
	 *
	 * @return dfESPclientHandler
	 */
	public dfESPclientHandler getEspClientHandler() {
		return espClientHandler;
	}

	/**
	 * Get latest configuration from web service
	 * 
	 * @return true if successful, false if unsuccessful
	 */
	public boolean updateFromWebService() {
		// The web service bean is looked up by name on every call, so the Spring context must
		// already be available through ApplicationContextProvider.
		ApplicationContext ctx = getApplicationContext();
		ConfigurationWebService configurationWebService = (ConfigurationWebService) ctx
				.getBean("configurationWebService");
		// A null result leaves every setting unchanged and yields false; a non-null result yields
		// true even if update cannot parse it, because update logs JSON errors instead of throwing
		// them.
		String result = configurationWebService.getConfiguration(getConfigurationUrl(), getJsonWebToken());
		if (result != null) {
			update(result);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Update the configuration
	 * 
	 * @param configuration as JSON string
	 */
	public void update(String configuration) {

		// The guard keeps maskConfiguration, which re-parses the whole document, from running
		// unless debug logging is on.
		if (getLogger().isDebugEnabled()) {
			getLogger()
					.debug("update(): Updating configuration service with the following remote configuration: " + maskConfiguration(configuration));
		}
		try {
			// If this parse or the lookup of pluginsEnabled or endPoints fails, the outer catch
			// logs the error and returns; settings applied before the failure stay, so a document
			// with no endPoints still updates the plugin flags but keeps the old endpoints and
			// mappings.
			JSONObject configJson = new JSONObject(configuration);

			//
			// Get enabled plugins
			//
			JSONObject pluginsEnabledJson = configJson.getJSONObject("pluginsEnabled");

			boolean value;

			//
			// Check enablement flags for RTDM plugin
			//
			try {
				// getBoolean throws when the key is missing or its value is not a boolean, so an
				// absent flag disables the plugin instead of keeping its earlier state.
				value = pluginsEnabledJson.getBoolean("customerIntelligenceToRTDM");
				setRtdmPluginEnabled(value);
			} catch (JSONException jsone) {
				setRtdmPluginEnabled(false);
			}

			//
			// Check enablement flags for ESP plugins
			//
			try {
				// One flag drives both ESP directions; they can differ later only through a failed
				// handler init or a missing mapping array.
				value = pluginsEnabledJson.getBoolean("eventStreamProcessing");
				setEspPluginEnabled(value);
				setEspToCI360PluginEnabled(value);
			} catch (JSONException jsone) {
				setEspPluginEnabled(false);
				setEspToCI360PluginEnabled(false);
			}

			//
			// Check enablement flag for custom plugin
			//
			try {
				value = pluginsEnabledJson.getBoolean("customerIntelligenceToCustom");
				setCustomPluginEnabled(value);
			} catch (JSONException jsone) {
				setCustomPluginEnabled(false);
			}
			
			//
			// Check enablement flag for external event plugin
			//
			// always enabled
			setExternalEventToCI360PluginEnabled(true);

			//
			// Check enablement flag for direct marketing plugin
			//
			try {
				value = false;
				// An absent or JSON null value counts as false without an error log; only a
				// present value that is not a boolean reaches the catch and is logged.
				if(pluginsEnabledJson.has("customerIntelligenceToDirectMarketing") && !pluginsEnabledJson.isNull("customerIntelligenceToDirectMarketing")) {
					value = pluginsEnabledJson.getBoolean("customerIntelligenceToDirectMarketing");
				}
				setDirectMarketingPluginEnabled(value);
				getLogger().debug("update(): Remote configuration of customerIntelligenceToDirectMarketing is being set to: "+value);
			} catch (JSONException jsone) {
				setDirectMarketingPluginEnabled(false);
				getLogger().error("update: Remote configuration of customerIntelligenceToDirectMarketing value has failed. Disabling plugin.",jsone);
			}

			//
			// Check if the CMS Integration is enabled
			//
			try {
				value = false;
				// Same handling as the Direct Marketing flag: absent or null means false, and a
				// bad value is logged and disables the integration.
				if(pluginsEnabledJson.has("cmsIntegration") && !pluginsEnabledJson.isNull("cmsIntegration")) {
					value = pluginsEnabledJson.getBoolean("cmsIntegration");
				}
				setCMSIntegrationEnabled(value);
				getLogger().debug("update(): Remote configuration of cmsIntegration is being set to: "+value);
			} catch (JSONException jsone) {
				setCMSIntegrationEnabled(false);
				getLogger().error("update: Remote configuration of cmsIntegration value has failed. Disabling plugin.",jsone);
			}

			//
			// Configure the endpoints and the ESP ClientHandler
			//
			JSONObject endPointsJson = configJson.getJSONObject("endPoints");

			// Get RTDM endpoint
			// rtdmEndPoint will be null if JSON endpoint value is not a valid URL
			try {
				// Cleared first so that a malformed URL, swallowed by the inner catch, leaves the
				// endpoint null instead of the value from an earlier update.
				setRtdmEndPoint(null);
				if (endPointsJson.has("rtdm")) {
					String rtdmEndPoint = endPointsJson.getString("rtdm");
					try {
						setRtdmEndPoint(new URL(rtdmEndPoint));
					} catch (MalformedURLException murle) {
						// Leave rtdmEndPoint set to null
					}
				}

				// Get ESP endpoint
				// espEndPoint is allowed to be set to null
				setEspEndPoint(null);
				String espEndPoint = null;
				if (endPointsJson.has("eventStreamProcessing")) {
					espEndPoint = endPointsJson.getString("eventStreamProcessing");
				}
				// A missing key stores null; any string is stored as is, and handler
				// initialization follows whether or not an ESP endpoint is present.
				setEspEndPoint(espEndPoint);

				// Create ESP ClientHandler
				initializeEspClientHandler();

			} catch (JSONException jsone) {
				// A JSONException while reading either endpoint skips initializeEspClientHandler
				// and nulls both endpoints.
				setRtdmEndPoint(null);
				setEspEndPoint(null);
			}

			//
			// Get plugin settings for ESP and RTDM
			//
			StreamMapping mapping = new StreamMapping();

			// One StreamMapping instance is shared by the RTDM section and both ESP sections;
			// after each loop its getters supply the type, window, client and schema maps stored
			// in the new mappings object.
			Map<String, JSONObject> rtdmVariableMapping = new HashMap<String, JSONObject>();

			if (isRtdmPluginEnabled()) {
				try {
					JSONArray rtdmStreams = configJson.getJSONArray("rtdmStreams");
					for (int i = 0; i < rtdmStreams.length(); i++) {
						JSONObject rtdmStream = rtdmStreams.getJSONObject(i);
						try {
							// putAll merges the per-stream results, so when two streams yield the
							// same key the later stream wins; if streams 0 and 1 both produce key
							// "a", stream 1's value is kept. A RuntimeException from one stream is
							// logged and the loop moves on to the next stream.
							rtdmVariableMapping.putAll(mapping.getRtdmEventStreamMap(rtdmStream,true));
						} catch (RuntimeException e) {
							getLogger().error("CI360 to RTDM mappings configuration failed for rtdmStream, ignoring", e);
							getLogger().error(rtdmStream.toString());
							sendMessageToConsole("CI360 to RTDM mappings configuration failed for rtdmStream, ignoring", org.slf4j.event.Level.ERROR);
						}
					}
					// The mappings object is replaced as a whole, so entries from earlier updates
					// do not carry over.
					RTDMEventMappings rtdmEventMappings = new RTDMEventMappings();
					rtdmEventMappings.setCI360ToRtdmVariableTypes(mapping.getCI360ToRtdmVariableTypes());
					rtdmEventMappings.setVariableMapping(rtdmVariableMapping);
					setRtdmEventMappings(rtdmEventMappings);
				} catch (JSONException jsone) {
					// Reached when the rtdmStreams array is missing; the plugin is disabled and
					// the previous RTDM mappings stay in place.
					setRtdmPluginEnabled(false);
					getLogger().error("CI360 to RTDM mappings not found, remote events will not be sent to RTDM", jsone);
					sendMessageToConsole("CI360 to RTDM mappings not found, remote events will not be sent to RTDM", org.slf4j.event.Level.ERROR);
				}
			}

			if (isEspPluginEnabled()) {
				Map<String, Map<String, String>> espVariableMapping = new HashMap<String, Map<String, String>>();
				try {
					// No per-stream catch here: a JSONException while reading any stream abandons
					// the whole outbound ESP mapping, disables the plugin and keeps the previous
					// ESPEventMappings.
					JSONArray eventStreamProcessingStreams = configJson.getJSONArray("ci360ToEventStreamProcessingStreams");
					// getCI360ToEspEventStreamMap returns a new instance, so each update starts
					// from a fresh builder.
					CI360ToESPEventStreamMap ci360ToEspEventStreamMap = getCI360ToEspEventStreamMap();
					for (int i = 0; i < eventStreamProcessingStreams.length(); i++) {
						JSONObject espStream = eventStreamProcessingStreams.getJSONObject(i);
						Map<String, Map<String, String>> ci360ToEspEventMappings = ci360ToEspEventStreamMap.get(mapping,
								espStream);
						espVariableMapping.putAll(ci360ToEspEventMappings);
					}
					ESPEventMappings espEventMappings = new ESPEventMappings();
					espEventMappings.setEspWindowMapping(mapping.getEspWindowMapping());
					espEventMappings.setPubClients(mapping.getPubClients());
					espEventMappings.setPubSchemas(mapping.getPubSchemas());					
					espEventMappings.setVariableMapping(espVariableMapping);
					setEspEventMappings(espEventMappings);
				} catch (JSONException jsone) {
					setEspPluginEnabled(false);
					getLogger().error("CI360 to ESP mappings not found, remote events will not be sent to ESP", jsone);
					sendMessageToConsole("CI360 to ESP mappings not found, remote events will not be sent to ESP", org.slf4j.event.Level.ERROR);
				}
			}

			// Runs only if eventStreamProcessing was true and handler init succeeded; a failure in
			// the outbound ESP section above does not switch this section off.
			if (isEspToCI360PluginEnabled()) {
				Map<String, Map<String, String>> espToCI360VariableMapping = new HashMap<String, Map<String, String>>();
				try {
					JSONArray eventStreamProcessingToCustomerIntelligenceStreams = configJson
							.getJSONArray("eventStreamProcessingToCI360Streams");
					ESPToCI360EventStreamMap espToCI360EventStreamMap = getEspToCI360EventStreamMap();
					for (int i = 0; i < eventStreamProcessingToCustomerIntelligenceStreams.length(); i++) {
						JSONObject espToCI360Stream = eventStreamProcessingToCustomerIntelligenceStreams.getJSONObject(i);
						Map<String, Map<String, String>> espToCI360Mappings = espToCI360EventStreamMap.get(mapping,
								espToCI360Stream);
						espToCI360VariableMapping.putAll(espToCI360Mappings);
					}
					ESPToCI360EventMappings espToCI360EventMappings = new ESPToCI360EventMappings();
					// Uses the StreamMapping's inbound window map, which is separate from the
					// outbound one stored in espEventMappings.
					espToCI360EventMappings.setEspWindowMapping(mapping.getEspToCI360WindowMapping());
					espToCI360EventMappings.setVariableMapping(espToCI360VariableMapping);
					setEspToCI360EventMappings(espToCI360EventMappings);
				} catch (JSONException jsone) {
					setEspToCI360PluginEnabled(false);
					getLogger().error("ESP to CI360 mappings not found, ESP events will not be sent to CI360", jsone);
					sendMessageToConsole("ESP to CI360 mappings not found, ESP events will not be sent to CI360", org.slf4j.event.Level.ERROR);
				}
			}

			try {
				// All four values are required strings and are read whether or not the Direct
				// Marketing plugin is enabled; if any is missing, the catch nulls all four fields,
				// including ones the setters above already assigned, while system properties
				// already written keep their values.
				JSONObject directMarketing = configJson.getJSONObject("directMarketingParameters");
				String directMarketingInfoMapPath = directMarketing.getString("directMarketingInfoMapPath");
				setDirectMarketingInfoMapPath(directMarketingInfoMapPath);
				getLogger().debug("update(): Remote configuration of directMarketingInfoMapPath is being set to: "+directMarketingInfoMapPath);
				setDirectMarketingUrl(directMarketing.getString("directMarketingUrl"));
				setDirectMarketingUserId(directMarketing.getString("directMarketingUserId"));
				setDirectMarketingPassword(directMarketing.getString("directMarketingPassword"));
			} catch (JSONException jsone) {
				setDirectMarketingInfoMapPath(null);
				setDirectMarketingUrl(null);
				setDirectMarketingUserId(null);
				setDirectMarketingPassword(null);
				String message = "Remote configuration of the Direct Marketing plugin has failed.";
				getLogger().error(message);
				sendMessageToConsole(message,org.slf4j.event.Level.ERROR);
			}

			//
			// Get CMS info
			//
			if(isCMSIntegrationEnabled()) {
				try {
					// A missing contentManagementSystems array disables CMS integration.
					JSONArray cmsArray = configJson.getJSONArray("contentManagementSystems");
					Map<String,CMSSystemAgentRep> cmsReps = new HashMap<String,CMSSystemAgentRep>();
					// The new map is installed before it is filled, so a failure partway through
					// leaves the descriptors read so far in place while the integration flag is
					// turned off.
					setCMSMappings(cmsReps);
					for(int i=0;i<cmsArray.length();i++) {
						JSONObject cmsJSON = cmsArray.getJSONObject(i);
						CMSSystemAgentRep cmsRep = new CMSSystemAgentRep();
						// id, className and name are optional; a descriptor without an id is
						// stored under a null key, which HashMap allows, and a repeated id
						// replaces the earlier descriptor.
						if(cmsJSON.has("id")) {
							cmsRep.setId(cmsJSON.getString("id"));
						}
						if(cmsJSON.has("className")) {
							cmsRep.setClassName(cmsJSON.getString("className"));
						}
						if(cmsJSON.has("name")) {
							cmsRep.setName(cmsJSON.getString("name"));
						}
						// supportSearch and supportFolders are skipped when absent or JSON null,
						// leaving the descriptor's own defaults.
						if(cmsJSON.has("supportSearch") && !cmsJSON.isNull("supportSearch")) {
							cmsRep.setSupportSearch(cmsJSON.getBoolean("supportSearch"));
						}
						if(cmsJSON.has("supportFolders") && !cmsJSON.isNull("supportFolders")) {
							cmsRep.setSupportFolders(cmsJSON.getBoolean("supportFolders"));
						}
						cmsReps.put(cmsRep.getId(), cmsRep);
					}
				} catch (JSONException jsone) {
					setCMSIntegrationEnabled(false);
					getLogger().error("Content management system mappings not found, CMS integration will be disabled", jsone);
					sendMessageToConsole("Content management system mappings not found, CMS integration will be disabled", org.slf4j.event.Level.ERROR);
				}
			}

			// toString masks the password, so the whole state can be written to the debug log
			// here.
			getLogger().debug("update(): The ConfigurationService update has completed. ConfigurationService=" + toString());
		} catch (JSONException jsone) {
			getLogger().error("JSONException: error updating agent configuration: " + jsone);
		}
	}

	/**
	 * Return the configuration JSON with the direct marketing password masked
	 * 
	 * @param configuration as JSON string
	 * @return printable configuration
	 */
	private String maskConfiguration(String configuration) {
		// A null configuration yields null, so the debug message prints "null".
		if (configuration == null) {
			return null;
		}
		try {
			// Works on a freshly parsed copy, so the caller's string is untouched; only a password
			// inside directMarketingParameters is replaced, and text that fails to parse yields a
			// fixed placeholder instead of the raw input, which keeps the password out of the log.
			JSONObject json = new JSONObject(configuration);
			JSONObject directMarketing = json.optJSONObject("directMarketingParameters");
			if (directMarketing != null && directMarketing.has("directMarketingPassword")) {
				directMarketing.put("directMarketingPassword", "********");
			}
			return json.toString();
		} catch (JSONException jsone) {
			return "<unparseable configuration>";
		}
	}

	/**
	 * Get CI360ToESPEventStreamMap
	 * 
	 * @return CI360ToESPEventStreamMap
	 */
	public CI360ToESPEventStreamMap getCI360ToEspEventStreamMap() {
		// Returns a new instance on every call; update calls it once per pass through the outbound
		// ESP section.
		return new CI360ToESPEventStreamMap();
	}

	/**
	 * Get ESPToCI360EventStreamMap
	 * 
	 * @return ESPToCI360EventStreamMap
	 */
	public ESPToCI360EventStreamMap getEspToCI360EventStreamMap() {
		// Returns a new instance on every call, used once per pass through the inbound ESP
		// section.
		return new ESPToCI360EventStreamMap();
	}

	/**
	 * Return a printable string of configuration settings
	 * 
	 * @return a string representation of the configuration.
	 * @see Object#toString()
	 */
	@Override
	public String toString() {

		// Lists the settings grouped by plugin, one per line; the client secret and web token are
		// not printed.
		String lineSeparator = "\n";

		// Create string buffer
		StringBuffer sb = new StringBuffer();

		// Print general configuration
		sb.append(lineSeparator + "CONFIGURATION");
		sb.append(lineSeparator + "   tenantID: " + tenantID);
		sb.append(lineSeparator + "   isLocalConfig: " + isLocalConfig);
		sb.append(lineSeparator + "   configurationUrl: " + configurationUrl);
		sb.append(lineSeparator + "   configurationEndPoint: " + configurationEndPoint);
		sb.append(lineSeparator + "   endPointNodeName: " + endPointNodeName);
		
		// Print direct marketing settings
		sb.append(lineSeparator + "DIRECT MARKETING");
		sb.append(lineSeparator + "   directMarketingPluginEnabled: " + directMarketingPluginEnabled);
		sb.append(lineSeparator + "   directMarketingInfoMapPath: " + directMarketingInfoMapPath);
		sb.append(lineSeparator + "   directMarketingUrl: " + directMarketingUrl);
		sb.append(lineSeparator + "   directMarketingUserId: " + directMarketingUserId);
		// Shows asterisks when a password is set and the word null otherwise, so the value never
		// reaches the log.
		sb.append(lineSeparator + "   directMarketingPassword: "+ (directMarketingPassword != null ? "********" : null));
		
		// Print RTDM settings
		sb.append(lineSeparator + "RTDM");
		sb.append(lineSeparator + "   rtdmPluginEnabled: " + rtdmPluginEnabled);
		sb.append(lineSeparator + "   rtdmEndPoint: " + rtdmEndPoint);
		sb.append(lineSeparator + "   rtdmMappingFileName: " + rtdmMappingFileName);
		
		// Print ESP settings
		sb.append(lineSeparator + "ESP OUTBOUND");
		sb.append(lineSeparator + "   espPluginEnabled: " + espPluginEnabled);
		sb.append(lineSeparator + "   espEndPoint: " + espEndPoint);
		// Mapping fields may still be null before their section first succeeds, hence the null
		// checks.
		sb.append(lineSeparator + "   espEventMappings - windows: " + (espEventMappings != null ? espEventMappings.getEspWindowMapping() : null));
		sb.append(lineSeparator + "   espEventMappings - variables: " + (espEventMappings != null ? espEventMappings.getVariableMapping() : null));
		sb.append(lineSeparator + "   espMappingFileName: " + espMappingFileName);

		sb.append(lineSeparator + "ESP INBOUND");
		sb.append(lineSeparator + "   espToCI360PluginEnabled: " + espToCI360PluginEnabled);
		sb.append(lineSeparator + "   espToCI360EventMappings - windows: " + (espToCI360EventMappings != null ? espToCI360EventMappings.getEspWindowMapping() : null));
		sb.append(lineSeparator + "   espToCI360EventMappings - variables: " + (espToCI360EventMappings != null ? espToCI360EventMappings.getVariableMapping() : null));
		sb.append(lineSeparator + "   espToCI360MappingFileName: " + espToCI360MappingFileName);

		// Print custom settings
		sb.append(lineSeparator + "CUSTOM");
		sb.append(lineSeparator + "   customPluginEnabled: " + customPluginEnabled);

		// Print external event settings
		sb.append(lineSeparator + "EXTERNAL EVENT");
		sb.append(lineSeparator + "   externalEventToCI360PluginEnabled: " + externalEventToCI360PluginEnabled);
		sb.append(lineSeparator + "   externalEventRestUrl: " + externalEventRestUrl);

		// Print content management settings
		sb.append(lineSeparator + "CONTENT MANAGEMENT");
		sb.append(lineSeparator + "   enabled: "+cmsIntegrationEnabled);
		sb.append(lineSeparator + "   mappings: "+cmsMap);
		
		return sb.toString();

	}

	/**
	 * Get the context for the Spring application
	 * 
	 * @return application context
	 */
	public ApplicationContext getApplicationContext() {
		// Goes through the static provider, so callers need the Spring context to be up; both
		// updateFromWebService and sendMessageToConsole rely on it.
		return ApplicationContextProvider.getApplicationContext();
	}
	
	/**
	 * Get the Logger
	 * 
	 * @return logger
	 */
	public Logger getLogger() {
		return logger;
	}

	/**
	 * Send a message using the integrated interactive console
	 * 
	 * @param message to send
	 * @param level to send message at
	 */
	public void sendMessageToConsole(String message, org.slf4j.event.Level level) {
		// Wraps the text and slf4j level in a ConsoleMessageEvent and publishes it through the
		// Spring context to whatever listeners are registered for that event type.
		ConsoleMessageEvent cme = new ConsoleMessageEvent();
		cme.message = message;
		cme.level = level;
		getApplicationContext().publishEvent(cme);
	}

	public boolean isConnectorsIntegrationEnabled() {
		return true;
	}
	
	public void setConnectorsIntegrationEnabled(boolean connectorIntegrationEnabled) {
		this.connectorsIntegrationEnabled = connectorIntegrationEnabled;
	}

	/**
	 * Set to true when handler init fails; nothing in this class sets it back to false, even after
	 * a later init succeeds.
	 */
	public boolean getEspInitializationFailed() {
		return this.espInitializationFailed;
	}

	public void setEspInitializationFailed(boolean espInitializationFailed) {
		this.espInitializationFailed = espInitializationFailed;
	}

}
