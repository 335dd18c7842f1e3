/*
 * Starts the agent against the gateway and checks how it handles control frames on the stream
 * (CFG, AGENT_HEALTH_STATUS, ping and unknown prefixes). It also checks how the agent settles its
 * settings, either from local properties or from a remote configuration file the gateway serves.
 * Settings are read back from the `agent config` shell output with its colour codes removed, and
 * from the ConfigurationService bean. Version compatibility is checked end to end and by calling
 * Helper directly with system properties that hold the gateway's version lists.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.config.ConfigurationService;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.helper.Helper;

import io.micrometer.core.instrument.MeterRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The gateway's control frames (VERSION_INFO, AGENT_HEALTH_STATUS, CFG, ping) and the agent's
 * local and remote configuration, from the agent's start against the gateway stand-in.
 */
class GatewayControlTest extends AgentTestSupport {

	/**
	 * Resolved to an absolute path once, relative to the working directory at class load, so
	 * esp.project gets a full path.
	 */
	static final String PROJECT = Path.of("../stubs/stream-engine/project.properties").toAbsolutePath().toString();

	@TempDir
	Path folder;

	/** The line of `agent config` for a setting, without its colours. */
	String config(String setting) {
		// The pattern removes ANSI colour sequences (ESC, "[", digits or semicolons, "m"). The
		// first line that starts with the setting and a space is kept, and "" if there is none, so
		// an endsWith check fails instead of throwing.
		return shell("agent config").replaceAll("\u001B\\[[;\\d]*m", "").lines().filter(line -> line.startsWith(setting + " ")).findFirst()
				.orElse("");
	}

	Path configurationFile(String json) throws Exception {
		Path file = folder.resolve("configuration.json");
		Files.writeString(file, json);
		return file;
	}

	@Test
	void aWarnedVersionIsShownByCompatibilityAndHealth() throws Exception {
		// Name/value pairs for the gateway: it supports v14 and warns for v15, and the test
		// expects this agent to get the warning.
		startBoth(new String[] { "supportedVersions", "v14", "warningVersions", "v15" });
		await(5, () -> consoleSaid("WARNING - this agent version"));
		assertTrue(shell("agent compatibility").contains("Gateway version: v15"));
		assertTrue(shell("agent compatibility").contains("Compatibility: WARNING"));
		// The warning also shows as the status of the agentSystemManager health component.
		assertEquals("WARNING", new JSONObject(shell("agent health")).getJSONObject("components").getJSONObject("agentSystemManager").getString("status"));
	}

	@Test
	void theCompatibilityFollowsTheGatewaysVersionLists() {
		Helper helper = new Helper();
		// Sets the agent's own version to v15 for Helper, so each case below is decided by where
		// v15 appears in the lists.
		System.setProperty("overrideAgentRelease", "v15");
		try {
			// Clears values left by other tests in the same JVM, so the first check starts with no
			// gateway versions.
			for (String key : List.of("GATEWAY_VERSIONS", "GATEWAY_SUPPORTED_AGENT_VERSIONS", "GATEWAY_WARNING_AGENT_VERSIONS"))
				System.clearProperty(key);
			assertTrue(helper.getCompatibility().contains("Compatibility: UNKNOWN"));
			assertFalse(helper.isAgentVersionWarning(), "no VERSION_INFO yet");

			System.setProperty("GATEWAY_VERSIONS", "v16");
			System.setProperty("GATEWAY_SUPPORTED_AGENT_VERSIONS", "v15,v16");
			System.setProperty("GATEWAY_WARNING_AGENT_VERSIONS", "");
			// v15 is in the supported list and the warning list is empty, which gives SUPPORTED.
			assertTrue(helper.getCompatibility().contains("Compatibility: SUPPORTED"));
			System.setProperty("GATEWAY_SUPPORTED_AGENT_VERSIONS", "v16");
			System.setProperty("GATEWAY_WARNING_AGENT_VERSIONS", "v15");
			// v15 is only in the warning list, which gives WARNING.
			assertTrue(helper.getCompatibility().contains("Compatibility: WARNING"));
			assertTrue(helper.isAgentVersionWarning());
			System.setProperty("GATEWAY_WARNING_AGENT_VERSIONS", "v14");
			// v15 is in neither list, which gives UNSUPPORTED.
			assertTrue(helper.getCompatibility().contains("Compatibility: UNSUPPORTED"));
		} finally {
			// Only the version override is removed; the gateway list properties stay set after the
			// test.
			System.clearProperty("overrideAgentRelease");
		}
	}

	@Test
	void aHealthStatusRequestIsAnsweredOnTheStream() throws Exception {
		startBoth(new String[0]);
		// Asks for one known component and one unknown one; the unknown one is answered with
		// errorCode 002 instead of a status.
		gateway.sendToStreams("AGENT_HEALTH_STATUS:{\"clientId\":\"tenant01\",\"requestId\":\"r-1\",\"agentServices\":[\"authenticationConnectionManagerHealth\",\"noSuchComponent\"]}");
		await(10, () -> !upstream("AGENT_HEALTH_STATUS:").isEmpty());
		JSONObject answer = new JSONObject(upstream("AGENT_HEALTH_STATUS:").get(0).substring("AGENT_HEALTH_STATUS:".length()));
		assertEquals("r-1", answer.getString("requestId"));
		assertEquals("tenant01", answer.getString("clientId"));
		JSONObject connection = answer.getJSONObject("agentServices").getJSONObject("authenticationConnectionManagerHealth");
		assertEquals("UP", connection.getString("statusCode"));
		assertTrue(connection.getBoolean("available"));
		assertEquals("002", answer.getJSONObject("agentServices").getJSONObject("noSuchComponent").getString("errorCode"));
	}

	@Test
	void theHealthStatusAnswerCanBeSwitchedOff() throws Exception {
		// The property switches off the answer on the stream, but the request is still counted by
		// the meter.
		startBoth(new String[0], "--agent.health.status.gateway.response.enabled=false");
		MeterRegistry meters = agent.getBean(MeterRegistry.class);
		gateway.sendToStreams("AGENT_HEALTH_STATUS:{\"clientId\":\"tenant01\",\"requestId\":\"r-2\"}");
		// Waiting for the counter ensures that the frame was handled before the absence of an
		// answer is checked.
		await(10, () -> meters.counter("counter.agent.stream.consumer.events.health.status.response").count() == 1);
		Thread.sleep(300);
		assertTrue(upstream("AGENT_HEALTH_STATUS:").isEmpty());
	}

	@Test
	void pingsAndOtherFramesThatAreNotJsonAreAcked() throws Exception {
		startBoth(new String[0]);
		// One ack is expected right after the start; the later counts are taken relative to it.
		await(5, () -> gateway.getAcks() == 1);
		int acks = gateway.getAcks();
		gateway.sendToStreams("ping");
		await(5, () -> gateway.getAcks() == acks + 1);
		// A JSON event is not acked and the unknown prefix is, so after both frames the count has
		// grown by only one more.
		gateway.sendToStreams("{\"attributes\":{\"eventname\":\"not_acked\"}}");
		gateway.sendToStreams("SOMETHING_NEW:1");
		await(5, () -> gateway.getAcks() == acks + 2);
	}

	@Test
	void aRestartedGatewayIsConnectedAgain() throws Exception {
		startBoth(new String[0]);
		int port = gateway.getPort();
		gateway.stop();
		// A new gateway on the same port replaces the field, so the agent can reconnect to the
		// address it already knows.
		gateway = startGateway(port);
		await(20, () -> gateway.getOpenStreams() == 1);
	}

	@Test
	void localConfigurationComesFromThePropertiesAndTheMappingFiles() throws Exception {
		System.setProperty("esp.project", PROJECT);
		// Local configuration with one engine plugin switched on by a property and an engine
		// endpoint set.
		startBoth(new String[] { "configuration", "no-such-configuration.json" }, "--agent.runtime.local.config=true",
				"--event.streaming.eventStreamProcessingToCustomerIntelligence.enabled=true",
				"--event.streaming.eventStreamProcessingEndpoint=dfESP://localhost:55555");
		assertTrue(config("agent.runtime.local.config").endsWith(": true"));
		// The client secret is printed masked.
		assertTrue(config("event.streaming.clientSecret").endsWith(": ********"), "the secret is not shown");
		assertTrue(config("eventStreamProcessingToCustomerIntelligence").endsWith(": ENABLED"));
		assertTrue(config("customerIntelligenceToEventStreamProcessing").endsWith(": DISABLED"));
		assertTrue(config("externalEventToCustomerIntelligence").endsWith(": DISABLED"));
		// The window-to-event mapping comes from the project file named by esp.project.
		assertEquals("purchase_streamed", agent.getBean(ConfigurationService.class).getEspToCI360EventMappings().getEspWindowMapping().get("agent/cq/toCI360"));
		// With local configuration the agent does not ask the gateway for a configuration, so no
		// failure is logged.
		assertFalse(consoleSaid("Unable to retrieve remote configuration"));
	}

	@Test
	void remoteConfigurationIsTakenAtStartAndAgainOnACfgFrame() throws Exception {
		System.setProperty("esp.project", PROJECT);
		// The remote configuration sets eventStreamProcessing to false and leaves the external
		// event plugin unnamed, yet the checks below expect it enabled.
		Path file = configurationFile("{\"pluginsEnabled\":{\"eventStreamProcessing\":false},\"endPoints\":{}}");
		startBoth(new String[] { "configuration", file.toString() });
		assertTrue(config("agent.runtime.local.config").endsWith(": false"));
		assertTrue(config("customerIntelligenceToEventStreamProcessing").endsWith(": DISABLED"));
		assertTrue(config("externalEventToCustomerIntelligence").endsWith(": ENABLED"), "the remote configuration replaces the local false");

		// Rewrites the file the gateway serves; the CFG frame below makes the agent fetch its
		// configuration again.
		configurationFile("{\"pluginsEnabled\":{\"eventStreamProcessing\":true},\"endPoints\":{\"eventStreamProcessing\":\"dfESP://localhost:55555\"},"
				+ "\"ci360ToEventStreamProcessingStreams\":[{\"eventUID\":\"uid-purchase\",\"eventStreamProcessingWindow\":\"agent/cq/fromCI360\","
				+ "\"eventStreamProcessingWindowMappings\":{\"order_id\":\"id\"}}],\"eventStreamProcessingToCI360Streams\":[]}");
		gateway.sendToStreams("CFG:");
		await(10, () -> config("customerIntelligenceToEventStreamProcessing").endsWith(": ENABLED"));
		// After the CFG frame the new stream maps uid-purchase to the agent/cq/fromCI360 window.
		assertEquals("agent/cq/fromCI360", agent.getBean(ConfigurationService.class).getEspEventMappings().getEspWindowMapping().get("uid-purchase"));
	}

	@Test
	void aRemoteConfigurationWithoutItsPluginsIsNotApplied() throws Exception {
		// A configuration without pluginsEnabled is not applied, so the local DISABLED remains.
		Path file = configurationFile("{\"endPoints\":{}}");
		startBoth(new String[] { "configuration", file.toString() });
		assertTrue(config("externalEventToCustomerIntelligence").endsWith(": DISABLED"));
	}

	@Test
	void aFailingConfigurationRequestAtStartLeavesTheLocalSettings() throws Exception {
		// The gateway answers 404 for a missing configuration file, and the agent keeps its local
		// settings.
		startBoth(new String[] { "configuration", "no-such-configuration.json" });
		assertTrue(consoleSaid("Unable to retrieve remote configuration"));
		assertTrue(consoleSaid("HTTP response code: 404"));
		assertTrue(config("externalEventToCustomerIntelligence").endsWith(": DISABLED"));
	}
}
