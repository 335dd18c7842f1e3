/*
 * Spring event listener that drives the agent's configuration lifecycle. It fills the shared
 * ConfigurationService bean from trimmed environment properties, either from local properties
 * alone or from local properties followed by a remote web-service fetch. In local mode it also
 * uploads content-system settings from a classpath JSON resource. Later configuration events
 * re-fetch the remote configuration and count each outcome in Micrometer counters. Three lifecycle
 * flags, set by the initialize, start and stop handlers, decide the health status this component
 * reports.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.listener.stream;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.ApplicationContextProvider;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.config.CMSSystemAgentRep;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.config.ConfigurationService;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.config.ESPEventMappings;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.config.ESPToCI360EventMappings;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.config.RTDMEventMappings;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.ConfigurationEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.GetInitialMessage;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.HealthEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.InitializeEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StartEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StopEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.InitialMessageEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.InitializedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StartedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StoppedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.helper.Helper;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.listener.BaseEventProcessor;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Status;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * The three property sources feed the Environment that getProperty reads, so every key this class
 * looks up must come from one of these files or from another source Spring already has.
 */
@Component("configurationEventProcessor")
@PropertySources(value = { @PropertySource(value = { "classpath:agent-runtime.properties" }),
		@PropertySource(value = { "classpath:event-streaming-configuration.properties" }),
		@PropertySource(value = { "classpath:agent-endpoints.properties" }) })
public class ConfigurationEventProcessor extends BaseEventProcessor {

	private final static Logger logger = LoggerFactory.getLogger(ConfigurationEventProcessor.class);
	// Fixed tag placed before the agent release in the initial message; handleGetMessageEvent and
	// its trace log both use it.
	private static final String GENERAL_AGENT_VERSION = "g15";

	@Autowired
	private Environment env;

	@Autowired
	private MeterRegistry meterRegistry;

	// The health() method reads these flags together, so the handlers must change them in pairs to
	// keep the reported state consistent.
	private boolean initialized = false;
	private boolean started = false;
	private boolean stopped = false;

	@Override
	@EventListener
	public void handleHealthEvent(HealthEvent event) {
		getLogger().trace("received:" + event);
		// The health is built from the current flags and the RTDM flag in the configuration
		// service, then published to the console.
		Health health = health();
		getLogger().debug(health.toString());
		publishHealthToConsole(health, getLogger());
	}

	@Override
	@EventListener
	@Order(Ordered.HIGHEST_PRECEDENCE)
	public void handleInitializeEvent(InitializeEvent event) {
		getLogger().trace("received:" + event);
		// Configuration is finished before InitializedEvent goes out, so listeners reacting to
		// that status see a filled ConfigurationService. HIGHEST_PRECEDENCE makes this listener
		// run before other InitializeEvent listeners.
		initializeConfiguration();
		publishStatusEvent(new InitializedEvent(), getLogger());
		// The flag is set only after initialization returns, so health() reports INITIALIZING
		// while it runs.
		setInitialized(true);
	}

	@Override
	@EventListener
	public void handleStartEvent(StartEvent event) {
		getLogger().trace("received:" + event);
		// The three counters go back to zero on each start, so their counts cover only the current
		// run; a stop leaves them untouched.
		Helper.resetCounter(getMeterRegistry(), "counter.agent.stream.consumer.events.configuration");
		Helper.resetCounter(getMeterRegistry(), "counter.agent.stream.consumer.events.configurationUpdateOK");
		Helper.resetCounter(getMeterRegistry(), "counter.agent.stream.consumer.events.configurationUpdateNotOK");
		publishStatusEvent(new StartedEvent(), getLogger());
		setStarted(true);
		setStopped(false);
	}

	@Override
	@EventListener
	public void handleStopEvent(StopEvent event) {
		getLogger().trace("received:" + event);
		publishStatusEvent(new StoppedEvent(), getLogger());
		// Stopped wins over everything else in health(), so after this the state reads STOPPED
		// until the next start clears it.
		setStopped(true);
		setStarted(false);
	}

	// With async execution enabled this may run on a worker thread, apart from the lifecycle
	// handlers. Each event raises the total counter and then exactly one of the OK or NotOK
	// counters, based on the boolean from updateFromWebService. A failed fetch leaves the current
	// configuration as it is and only warns in the log and on the console.
	@Override
	@Async
	@EventListener
	public void handleEvent(ConfigurationEvent event) {
		getLogger().trace("received:" + event);
		Counter configCounter = Helper.getCounter(getMeterRegistry(),
				"counter.agent.stream.consumer.events.configuration");
		configCounter.increment();
		ConfigurationService configurationService = getConfigurationService();
		boolean successful = configurationService.updateFromWebService();
		if (successful) {
			Counter configUpdateOKCounter = Helper.getCounter(getMeterRegistry(),
					"counter.agent.stream.consumer.events.configurationUpdateOK");
			configUpdateOKCounter.increment();
			getLogger().trace("Configuration update successful");
		} else {
			Counter configUpdateNotOKCounter = Helper.getCounter(getMeterRegistry(),
					"counter.agent.stream.consumer.events.configurationUpdateNotOK");
			configUpdateNotOKCounter.increment();
			getLogger().warn(
					"Connection to remote configuration was not successful, agent configuration will not be updated");
			sendMessageToConsole(
					"Connection to remote configuration was not successful, check the log for details, agent configuration will not be updated",
					Level.WARN);
		}
	}

	// Builds the initial message from the current token, a newline, the fixed tag and the agent
	// release in parentheses, then publishes it as a status event. Order(1) places it among the
	// other GetInitialMessage listeners.
	@EventListener
	@Order(1)
	public void handleGetMessageEvent(GetInitialMessage event) {
		getLogger().trace("received:" + event);
		ConfigurationService configurationService = getConfigurationService();
		String message = configurationService.getJsonWebToken();
		String agentRelease = getAgentRelease();
		// With a release of 2.1 the message is the token, a newline, then g15(2.1). A null token
		// becomes the text null through string concatenation.
		message += "\n" + GENERAL_AGENT_VERSION + "(" + agentRelease + ")";
		getLogger().trace("Generated initial message: " + GENERAL_AGENT_VERSION + "(" + agentRelease + ")");
		InitialMessageEvent initialMessageEvent = new InitialMessageEvent();
		initialMessageEvent.setMessage(message);
		publishStatusEvent(initialMessageEvent, getLogger());
	}

	// Fills the configuration service at startup. Endpoint URLs come from the node name property,
	// the token comes from a direct property or from tenant credentials, and then the local or
	// remote path runs depending on the local-config flag.
	public void initializeConfiguration() {
		ConfigurationService configurationService = getConfigurationService();
		String localConfig = getProperty("agent.runtime.local.config", "");

		String ci360NodeName = getProperty("event.streaming.endPointNodeName", "");
		configurationService.setEndPointNodeName(ci360NodeName);

		String configurationUrl = "https://" + ci360NodeName + "/marketingGateway/configuration";
		configurationService.setConfigurationUrl(configurationUrl);

		String jwt = getProperty("event.streaming.jwt", "");
		// getProperty returns the empty default when the key is missing, so an empty or absent
		// token is turned into null here and the credential branch below runs.
		if (jwt != null) {
			if (jwt.isEmpty()) {
				jwt = null;
			} else {
				configurationService.setJsonWebToken(jwt);
			}
		}
		
		// No direct token, so one is obtained from the tenant ID and client secret through
		// Helper.getToken, and the two values are also stored on the service.
		if (jwt == null) {
			String tenantID = getProperty("event.streaming.tenantID", "");
			String clientSecret = getProperty("event.streaming.clientSecret", "");
			configurationService.setTenantID(tenantID);
			configurationService.setClientSecret(clientSecret);
			configurationService.setJsonWebToken(getToken(tenantID, clientSecret));
		}
		
		String externalEventRestUrl = "https://" + ci360NodeName + "/marketingGateway/events";
		configurationService.setExternalEventRestUrl(externalEventRestUrl);
		
		String bulkEventsFileLocationUrl = "https://" + ci360NodeName
				+ "/marketingGateway/bulkEventsFileLocation";
		configurationService.setBulkEventsFileLocationUrl(bulkEventsFileLocationUrl);

		// Boolean.valueOf is true only for the text true in any letter case; any other value,
		// empty included, selects remote mode.
		if (Boolean.valueOf(localConfig)) {
			getLogger().info("Agent local configuration enabled");
			sendMessageToConsole("Agent local configuration enabled");
			configurationService.setLocalConfig(true);
			// setLocalConfig(true) must run first, because updateFromLocalFileSystem loads content
			// systems only when the service reports local mode.
			updateFromLocalFileSystem();
		} else {
			getLogger().info("Agent remote configuration enabled");
			sendMessageToConsole("Agent remote configuration enabled", Level.INFO);
			configurationService.setLocalConfig(false);

			// A malformed URL is only logged, and the configuration endpoint on the service is
			// then not set from this URL.
			try {
				URL configurationEndPoint = new URL(configurationService.getConfigurationUrl());
				configurationService.setConfigurationEndPoint(configurationEndPoint);
			} catch (MalformedURLException e) {
				getLogger().error("MalformedURLException: invalid remote configuration URL");
			}

			String msg = "This Agent is set for *remote* configuration.";
			getLogger().info(msg);
			sendMessageToConsole(msg, Level.WARN);

			// Apply the plugin settings from the local properties first
			updateFromLocalFileSystem();

			// Update the configuration with the information received from the
			// configuration service
			boolean successful = configurationService.updateFromWebService();
			// Local property settings from the call above stay in force whether or not the remote
			// fetch succeeds; on success the remote values may replace them.
			if (!successful) {
				getLogger().warn("Unable to retrieve remote configuration");
				sendMessageToConsole("Unable to retrieve remote configuration, check the log for details",
						Level.WARN);
			} else {
				getLogger().debug("initializeConfiguration(): Successfully retrieved the remote configuration.");
				boolean dmPluginEnabled = configurationService.isDirectMarketingPluginEnabled();
				String dmInfoMapPath = configurationService.getDirectMarketingInfoMapPath();

				getLogger().debug("initializeConfiguration():  directMktgPluginEnabled=" + dmPluginEnabled
						+ ", directMktgInfoMapPath=" + dmInfoMapPath);
			}

			// Runs after the remote fetch, so setting this key to true (any letter case) turns the
			// direct marketing plugin on even if the remote configuration turned it off.
			String forceDmEnabled = getProperty("event.streaming.customerIntelligenceToDirectMarketing.force.enabled",
					"");
			if ("true".equalsIgnoreCase(forceDmEnabled)) {
				configurationService.setDirectMarketingPluginEnabled(true);
			}
		}
	}

	public String setConfigurationEndPoint(String url, String token) throws MalformedURLException {
		ConfigurationService conf = getConfigurationService();
		url = url + "?" + "token=" + token;
		getLogger().debug("Remote configuration URL: " + url.substring(0, url.lastIndexOf("?token=")));
		URL configurationEndPoint = new URL(url);
		conf.setConfigurationEndPoint(configurationEndPoint);
		return url;
	}

	// Sets each plugin flag from its property and then checks that each enabled plugin has an
	// endpoint and a mapping file, turning it off with a warning when either is blank. Both the
	// local and the remote path call it.
	private void updateFromLocalFileSystem() {
		ConfigurationService conf = getConfigurationService();
		boolean customerIntelligenceToEventStreamProcessing = false;
		// The empty default means a missing key yields false: each flag ends true only when its
		// property reads true in any letter case.
		String enabled = getProperty("event.streaming.customerIntelligenceToEventStreamProcessing.enabled", "");
		if (enabled != null) {
			customerIntelligenceToEventStreamProcessing = Boolean.valueOf(enabled);
		}
		conf.setEspPluginEnabled(customerIntelligenceToEventStreamProcessing);

		boolean customerIntelligenceToRtdm = false;
		enabled = getProperty("event.streaming.customerIntelligenceToRtdm.enabled", "");
		if (enabled != null) {
			customerIntelligenceToRtdm = Boolean.parseBoolean(enabled);
		}
		conf.setRtdmPluginEnabled(customerIntelligenceToRtdm);

		boolean customerIntelligenceToCustom = true;
		enabled = getProperty("event.streaming.customerIntelligenceToCustom.enabled", "");
		if (enabled != null) {
			customerIntelligenceToCustom = Boolean.parseBoolean(enabled);
		}
		conf.setCustomPluginEnabled(customerIntelligenceToCustom);

		boolean espToCI360Enabled = true;
		enabled = getProperty("event.streaming.eventStreamProcessingToCustomerIntelligence.enabled", "");
		if (enabled != null) {
			espToCI360Enabled = Boolean.parseBoolean(enabled);
		}
		conf.setEspToCI360PluginEnabled(espToCI360Enabled);
		
		boolean externalEventToCI360Enabled = true;
		enabled = getProperty("event.streaming.externalEventToCustomerIntelligence.enabled", "");
		if (enabled != null) {
			externalEventToCI360Enabled = Boolean.parseBoolean(enabled);
		}
		conf.setExternalEventToCI360PluginEnabled(externalEventToCI360Enabled);

		// This test uses the flags as read, before the endpoint and mapping-file checks below, so
		// the client handler is set up even if those checks later disable both plugins.
		if (conf.isEspPluginEnabled() || conf.isEspToCI360PluginEnabled()) {
			conf.initializeEspClientHandler();
		}
		
		boolean customerIntelligenceToDirectMarketing = true;
		enabled = getProperty("event.streaming.customerIntelligenceToDirectMarketing.enabled", "");
		if (enabled != null) {
			customerIntelligenceToDirectMarketing = Boolean.parseBoolean(enabled);
		}
		conf.setDirectMarketingPluginEnabled(customerIntelligenceToDirectMarketing);

		// Both this plugin and the reverse one below read the same endpoint property and call
		// setEspEndPoint with it, so when both are on the second call writes the same value again.
		if (conf.isEspPluginEnabled()) {
			String endPoint = getProperty("event.streaming.eventStreamProcessingEndpoint", "");
			if (endPoint == null || endPoint.trim().length() == 0) {
				getLogger().warn(
						"event.streaming.eventStreamProcessingEndpoint property not found, CI360 to ESP plugin will be disabled");
				conf.setEspPluginEnabled(false);
			} else {
				conf.setEspEndPoint(endPoint);
				String fileName = getProperty(
						"event.streaming.customerIntelligenceToEventStreamProcessing.mappingFileName", "");
				if (fileName == null || fileName.trim().length() == 0) {
					getLogger().warn(
							"event.streaming.customerIntelligenceToEventStreamProcessing.mappingFileName property not found, CI360 to ESP plugin will be disabled");
					conf.setEspPluginEnabled(false);
				} else {
					conf.setEspMappingFileName(fileName);
					ESPEventMappings espEventMappings = new ESPEventMappings(fileName);
					conf.setEspEventMappings(espEventMappings);
				}
			}
		}

		// An invalid RTDM URL is logged but leaves the plugin on; only a blank endpoint or a blank
		// mapping file name turns it off.
		if (conf.isRtdmPluginEnabled()) {
			String endPoint = getProperty("event.streaming.rtdmEndpoint", "");
			if (endPoint == null || endPoint.trim().length() == 0) {
				getLogger().warn(
						"event.streaming.rtdmEndpoint property not found, CI360 to RTDM plugin will be disabled");
				conf.setRtdmPluginEnabled(false);
			} else {
				try {
					URL rtdmEndPoint = new URL(endPoint);
					conf.setRtdmEndPoint(rtdmEndPoint);
				} catch (MalformedURLException e) {
					getLogger().error("MalformedURLException: local configuration file contains invalid RTDM end point URL");
				}
				String fileName = getProperty("event.streaming.customerIntelligenceToRtdm.mappingFileName", "");
				if (fileName == null || fileName.trim().length() == 0) {
					getLogger().warn(
							"event.streaming.customerIntelligenceToRtdm.mappingFileName property not found, CI360 to RTDM plugin will be disabled");
					conf.setRtdmPluginEnabled(false);
				} else {
					conf.setRtdmMappingFileName(fileName);
					RTDMEventMappings rtdmEventMappings = new RTDMEventMappings(fileName);
					conf.setRtdmEventMappings(rtdmEventMappings);
				}
			}
		}

		// Mapping objects are built from the file name as given; whatever their constructors throw
		// escapes this method.
		if (conf.isEspToCI360PluginEnabled()) {
			String endPoint = getProperty("event.streaming.eventStreamProcessingEndpoint", "");
			if (endPoint == null || endPoint.trim().length() == 0) {
				getLogger().warn(
						"event.streaming.eventStreamProcessingEndpoint property not found, ESP to CI360 plugin will be disabled");
				conf.setEspToCI360PluginEnabled(false);
			} else {
				conf.setEspEndPoint(endPoint);
				String fileName = getProperty(
						"event.streaming.eventStreamProcessingToCustomerIntelligence.mappingFileName", "");
				if (fileName == null || fileName.trim().length() == 0) {
					getLogger().warn(
							"event.streaming.eventStreamProcessingToCustomerIntelligence.mappingFileName property not found, ESP to CI360 plugin will be disabled");
					conf.setEspToCI360PluginEnabled(false);
				} else {
					conf.setEspToCI360MappingFileName(fileName);
					ESPToCI360EventMappings espEventMappings = new ESPToCI360EventMappings(fileName);
					conf.setEspToCI360EventMappings(espEventMappings);
				}
			}
		}
		
		if (conf.isDirectMarketingPluginEnabled()) {
			// Null defaults here, unlike the other keys, so missing URL, user or password values
			// reach the service as null instead of empty text.
			String endPoint = getProperty("direct.marketing.url", null);
			conf.setDirectMarketingUrl(endPoint);
			conf.setDirectMarketingUserId(getProperty("direct.marketing.userid", null));
			conf.setDirectMarketingPassword(getProperty("direct.marketing.password", null));
		}

		// True only on the local path, where initializeConfiguration sets local mode before
		// calling this method.
		if (conf.isLocalConfig()) {
			initializeContentSystems();
		}
	}

	/**
	 * Reads the list of content system configurations from the resources folder,
	 * stores them in the configuration service and sends them to CI360.
	 */
	private void initializeContentSystems() {
		BufferedReader br = null;

		try {
			ConfigurationService conf = getConfigurationService();
			Map<String, CMSSystemAgentRep> cmsMap = new HashMap<>();
			ClassLoader classLoader = getClass().getClassLoader();
			// A missing resource skips the read, and an empty map is still stored below.
			URL url = classLoader.getResource("cms-configuration.json");
			if (url != null) {
				// File conversion needs a plain file URI; a resource inside an archive throws
				// here, the outer catch logs it, and setCMSMappings is then skipped.
				File file = new File(url.toURI());
				br = new BufferedReader(new FileReader(file));
				// Only the first line is read, so the whole JSON array must sit on one line.
				String line = br.readLine();
				getLogger().trace("Read line: " + line);
				if (line != null) {
					ObjectMapper objectMapper = new ObjectMapper();
					List<CMSSystemAgentRep> list = objectMapper.readValue(line,
							new TypeReference<List<CMSSystemAgentRep>>() {
							});
					if (list != null && list.size() > 0) {
						for (CMSSystemAgentRep rep : list) {
							// Systems are keyed by ID, so a repeated ID keeps the last entry in
							// the list.
							cmsMap.put(rep.getId(), rep);
						}
						// send the configuration to CI360
						try {
							// The flag is set before sending, and a failure during sending is
							// caught right here, so integration stays enabled even when the upload
							// fails.
							conf.setCMSIntegrationEnabled(true);
							sendConfiguration(list);
						} catch (Exception e) {
							getLogger().error("Exception occurred in sending configuration to ci360");
						}
					}
				}
			}
			// An absent resource, an empty first line or an empty list all store an empty map
			// here.
			conf.setCMSMappings(cmsMap);
		} catch (Exception e) {
			getLogger().error("Exception occurred in configuring cms");
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					getLogger().error("Exception closing BufferedReader");
				}
			}
		}
	}

	// Posts the content-system list as JSON to the node's content-systems path with the current
	// token as a Bearer header. The response body is read only for a 2xx status and only goes to
	// the trace log.
	private void sendConfiguration(List<CMSSystemAgentRep> list) {
		ConfigurationService conf = getConfigurationService();
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			String data = objectMapper.writeValueAsString(list);
			RestTemplate restTemplate = new RestTemplate();
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
			String token = getConfigurationService().getJsonWebToken();
			headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + token);
			HttpEntity<String> request = new HttpEntity<>(data, headers);

			String configurationUrl = "https://" + conf.getEndPointNodeName() + "/marketingGateway/contentSystems/systems";
			// With default RestTemplate settings a 4xx or 5xx status throws an exception this
			// method does not catch, so it reaches the catch in initializeContentSystems.
			ResponseEntity<String> response = restTemplate.exchange(configurationUrl, HttpMethod.POST, request, String.class);

			String responseValue = "";
			// Any non-2xx response that does not throw leaves the logged value empty.
			if (response != null && response.getStatusCode().is2xxSuccessful()) {
				responseValue = response.getBody();
			}
			getLogger().trace("response is" + responseValue);
		} catch (JsonProcessingException e) {
			getLogger().trace("exception occurred in sending to 360");
			e.printStackTrace();
		}
	}

	// Builds the actuator health from the lifecycle flags and adds the class name and the RTDM
	// flag as details.
	@Override
	public Health health() {
		Map<String, Object> pluginHealth = new HashMap<String, Object>();
		ConfigurationService config = getConfigurationService();
		boolean enabled = config.isRtdmPluginEnabled();
		pluginHealth.put("pluginName", getClass().getName());
		pluginHealth.put("enabled", enabled);

		Health.Builder builder;
		// Checks run in order. Initialized, started and not stopped gives UP; neither initialized
		// nor started gives INITIALIZING; initialized, not started and not stopped gives STARTING;
		// any stopped state gives STOPPED.
		if (isInitialized() && isStarted() && !isStopped()) {
			builder = Health.up();
		} else if (!isInitialized() && !isStarted()) {
			builder = Health.status(new Status("INITIALIZING"));
		} else if (isInitialized() && !isStarted() && !isStopped()) {
			builder = Health.status(new Status("STARTING"));
		} else if (isStopped()) {
			builder = Health.status(new Status("STOPPED"));
		} else {
			// Reached only when not initialized but started and not stopped, for example when a
			// start event comes before initialization.
			builder = Health.down();
		}
		for (Map.Entry<String, Object> entry : pluginHealth.entrySet()) {
			builder.withDetail(entry.getKey(), entry.getValue());
		}

		return builder.build();
	}

	// Looks the key up in the Environment and trims the result; null comes back only when the key
	// is missing and the given default is null.
	public String getProperty(String key, String defaultValue) {
		Environment env = getEnvironment();
		String value = env.getProperty(key, String.class, defaultValue);
		if (value != null) {
			value = value.trim();
		}
		return value;
	}

	public Environment getEnvironment() {
		return env;
	}

	public ApplicationContext getApplicationContext() {
		return ApplicationContextProvider.getApplicationContext();
	}

	// The bean is looked up by name on every call through the static context provider, so that
	// provider must hold the context before any handler runs.
	public ConfigurationService getConfigurationService() {
		ApplicationContext ctx = getApplicationContext();
		return (ConfigurationService) ctx.getBean("configurationService");
	}

	// Delegates to Helper; initializeConfiguration calls it only when no direct token property is
	// set.
	public String getToken(String tenantID, String clientSecret) {
		return Helper.getToken(tenantID, clientSecret);
	}

	public String getAgentRelease() {
		return new Helper().getAgentRelease();
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	public boolean isStopped() {
		return stopped;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	public MeterRegistry getMeterRegistry() {
		return meterRegistry;
	}

	// The base class logs through this method, so its messages go out under this class's logger.
	@Override
	public Logger getLogger() {
		return logger;
	}
}
