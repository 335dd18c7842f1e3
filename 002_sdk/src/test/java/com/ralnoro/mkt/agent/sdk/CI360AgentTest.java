/*
 * Exercises CI360Agent and CI360CMSAgent end to end against one GatewayServer, started on an
 * OS-chosen port for the whole class. Host, tenant and secret come from that server's own
 * settings, so agents built from them are accepted. Tests that configure through system properties
 * rely on clearSettings removing those keys after each test, so no setting leaks into the next
 * one. Asynchronous effects such as stream open, close and upstream delivery are polled with await
 * or read from Listener's queues with a 10-second timeout. Because the gateway is shared, tests
 * that count what it received take a baseline first.
 */
package com.ralnoro.mkt.agent.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnoro.stubs.gateway.GatewayServer;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CI360AgentTest {

	/**
	 * Set once in startGateway and shared by every test; each test builds its own agents from
	 * them.
	 */
	static GatewayServer gateway;
	static String host;
	static String tenant;
	static String secret;

	@BeforeAll
	static void startGateway() throws Exception {
		Properties settings = GatewayServer.defaultSettings();
		// Port "0" lets the OS pick a free port, so host can only be built from getPort after
		// start().
		settings.setProperty("port", "0");
		gateway = new GatewayServer(settings);
		gateway.start();
		host = "localhost:" + gateway.getPort();
		// Read from the same settings the server started with, so agents built from tenant and
		// secret authenticate against it.
		tenant = settings.getProperty("tenant");
		secret = settings.getProperty("secret");
	}

	@AfterAll
	static void stopGateway() throws Exception {
		gateway.stop();
	}

	@AfterEach
	void clearSettings() {
		// Every property that any test sets must be listed here, or it carries into later tests;
		// for example, ci360.maxQueueSize from aFullUpstreamQueueDropsMessages.
		for (String key : List.of("ci360.gatewayHost", "ci360.jwt", "ci360.tenantID", "ci360.clientSecret", "ci360.maxQueueSize",
				"agent.maxTextMessageSize"))
			System.clearProperty(key);
	}

	/** Collects the events and closes of a stream. */
	static class Listener implements CI360StreamInterface {
		/**
		 * Unbounded queues, so the callbacks made on the agent's threads never block; tests take
		 * from them with a timeout.
		 */
		final BlockingQueue<String> events = new LinkedBlockingQueue<>();
		final BlockingQueue<String> closes = new LinkedBlockingQueue<>();

		@Override
		public boolean processEvent(String event) {
			events.add(event);
			return true;
		}

		@Override
		public void streamClosed(ErrorCode errorCode, String cause) {
			// Stored as "CODE cause", for example "GATEWAY_CONNECTION_FAILED 1008: Invalid token",
			// which is the form the rejected-token test matches.
			closes.add(errorCode + " " + cause);
		}
	}

	/**
	 * Checks up to 100 times, 100 ms apart, which is about 10 s. The final assert evaluates the
	 * condition again, so a condition that became true during the last sleep still passes.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean(), "condition not reached in 10 s");
	}

	/**
	 * startStream returns before the handshake ends; a non-null gateway release is taken as the
	 * sign that the stream is ready.
	 */
	static CI360Agent connected(Listener listener, boolean synchronous) throws Exception {
		CI360Agent agent = new CI360Agent(host, tenant, secret);
		agent.startStream(listener, synchronous);
		await(() -> agent.getGatewayRelease() != null);
		return agent;
	}

	@Test
	void streamDeliversInjectedEventsAndStops() throws Exception {
		Listener listener = new Listener();
		CI360Agent agent = connected(listener, true);
		assertTrue(agent.isConnected());
		assertEquals("v15", agent.getGatewayRelease());
		assertEquals("v14,v15", agent.getGatewaySupportedReleases());
		assertEquals("v13", agent.getGatewayWarningReleases());
		assertNotNull(agent.getAgentRelease());

		// The injected event comes back on the stream, and the returned message names the tenant.
		String userMessage = agent.injectEvent("{\"eventName\":\"stream-test\"}");
		assertTrue(userMessage.contains(tenant));
		assertEquals("{\"eventName\":\"stream-test\"}", listener.events.poll(10, TimeUnit.SECONDS));
		agent.acknowledgeEvent();

		// A second startStream on an agent whose stream is already open is rejected with an
		// exception.
		assertThrows(CI360AgentException.class, () -> agent.startStream(listener, true));

		agent.stopStream();
		await(() -> !agent.isConnected());
		assertNotNull(listener.closes.poll(10, TimeUnit.SECONDS));
		assertNotNull(agent.getAgentRelease());
		// After the stop, the gateway release is reset to null, while the agent release stays set.
		assertEquals(null, agent.getGatewayRelease());
	}

	@Test
	void asynchronousStreamAcksPingOnlyAfterEventsAreProcessedAndSoftStopClosesAfterAck() throws Exception {
		Listener listener = new Listener();
		CI360Agent agent = connected(listener, false);
		// Baseline of upstream messages, since earlier tests on the shared gateway have already
		// added some.
		int acks = gateway.getUpstream().size();

		gateway.sendToStreams("{\"eventName\":\"one\"}");
		listener.events.poll(10, TimeUnit.SECONDS);
		// A soft stop: the asserts below show the stream stays open until the ping can be
		// answered, which needs the event to be acknowledged first.
		agent.stopStream(false);
		gateway.sendToStreams("ping");
		// A fixed wait gives the agent time to answer the ping if it were going to; the assert
		// then shows it did not.
		Thread.sleep(500);
		assertTrue(agent.isConnected(), "the ping waits for the event to be processed");

		agent.acknowledgeEvent();
		await(() -> !agent.isConnected());
		// An unchanged count shows that the ping's ack was not recorded among the upstream
		// messages.
		assertEquals(acks, gateway.getUpstream().size(), "an ack is not itself kept as an upstream message");
	}

	@Test
	void injectEventReportsGatewayErrors() throws Exception {
		CI360Agent agent = new CI360Agent(host, tenant, secret);
		// "[1,2]" is valid JSON, but the gateway answers 400; that arrives as REQUEST_FAILED with
		// the status code at the start of the message.
		CI360AgentException e = assertThrows(CI360AgentException.class, () -> agent.injectEvent("[1,2]"));
		assertEquals(ErrorCode.REQUEST_FAILED, e.getErrorCode());
		assertTrue(e.getMessage().startsWith("400"));
		// A blank event is reported as INVALID_EVENT rather than REQUEST_FAILED.
		assertEquals(ErrorCode.INVALID_EVENT, assertThrows(CI360AgentException.class, () -> agent.injectEvent("  ")).getErrorCode());
	}

	@Test
	void requestBulkEventURLReturnsTheLinkForTheApplication() throws Exception {
		CI360Agent agent = new CI360Agent(host, tenant, secret);
		String url = agent.requestBulkEventURL("app-7");
		assertTrue(url.startsWith("https://" + host + "/marketingGateway/bulkEvents/" + tenant + "/app-7/"), url);
		// An empty application id is rejected as INVALID_APPLICATION_ID.
		assertEquals(ErrorCode.INVALID_APPLICATION_ID, assertThrows(CI360AgentException.class, () -> agent.requestBulkEventURL("")).getErrorCode());
	}

	@Test
	void configurationPingHealthcheckAndDiagnostics() throws Exception {
		CI360Agent agent = new CI360Agent(host, tenant, secret);
		// The agent configuration is JSON that includes a pluginsEnabled field.
		assertTrue(new ObjectMapper().readTree(agent.getAgentConfig()).has("pluginsEnabled"));
		assertEquals("pong", agent.ping());
		assertEquals("UP", agent.healthcheck());
		// Diagnostics report the gateway's version, which is the same v15 that the stream
		// handshake reports.
		assertTrue(agent.diagnostics().contains("gatewayVersion=v15"));
	}

	@Test
	void upstreamMessagesAreSentOneAfterTheOtherAsTheGatewayAcksThem() throws Exception {
		CI360Agent agent = connected(new Listener(), true);
		// Two messages are queued back to back; their order at the gateway is checked by their
		// index in its upstream list.
		agent.sendWebSocketMessage("{\"upstream\":1}");
		agent.sendWebSocketMessage("{\"upstream\":2}");
		await(() -> gateway.getUpstream().contains("{\"upstream\":2}"));
		assertTrue(gateway.getUpstream().indexOf("{\"upstream\":1}") < gateway.getUpstream().indexOf("{\"upstream\":2}"));
		agent.stopStream();
	}

	@Test
	void aFullUpstreamQueueDropsMessages() throws Exception {
		// An unparsable ci360.maxQueueSize must not stop construction; the limit is then set to 2
		// explicitly.
		System.setProperty("ci360.maxQueueSize", "not a number");
		CI360Agent agent = new CI360Agent(host, tenant, secret);
		agent.setMaxUpstreamQueueSize(2);
		// with no stream the consumer takes the first message and waits to retry it
		agent.sendWebSocketMessage("first");
		// Waits until the consumer has taken "first", so the two queue slots are free for the next
		// messages.
		await(() -> agent.getMessageQueue().isEmpty());
		agent.sendWebSocketMessage("second");
		agent.sendWebSocketMessage("third");
		agent.sendWebSocketMessage("fourth");
		// "second" and "third" fill both slots and "fourth" is dropped; the oldest entries are
		// kept rather than evicted.
		assertEquals(List.of("second", "third"), List.copyOf(agent.getMessageQueue()));
	}

	@Test
	void settingsComeFromSystemProperties() throws Exception {
		// Spaces around the host still work, so the value is trimmed.
		System.setProperty("ci360.gatewayHost", " " + host + " ");
		System.setProperty("ci360.tenantID", tenant);
		System.setProperty("ci360.clientSecret", secret);
		// With a limit of 16, "seventeen bytes!!" (9 + 1 + 5 + 2 = 17 characters) fails with
		// SENDING_MESSAGE_FAILED.
		System.setProperty("agent.maxTextMessageSize", "16");
		CI360Agent agent = new CI360Agent();
		assertEquals("pong", agent.ping());
		CI360AgentException e = assertThrows(CI360AgentException.class, () -> agent.sendWebSocketMessage("seventeen bytes!!"));
		assertEquals(ErrorCode.SENDING_MESSAGE_FAILED, e.getErrorCode());

		// A token obtained from an explicitly configured agent lets an agent built from ci360.jwt
		// alone work, once tenant and secret are cleared.
		System.setProperty("ci360.jwt", new CI360Agent(host, tenant, secret).getToken());
		System.clearProperty("ci360.tenantID");
		System.clearProperty("ci360.clientSecret");
		assertEquals("pong", new CI360Agent().ping());
	}

	@Test
	void missingOrBadSettingsAreRejected() throws Exception {
		// Missing settings are reported in the order host, tenant, secret; each setProperty moves
		// the failure on to the next check.
		assertEquals(ErrorCode.INVALID_GATEWAY_URL, assertThrows(CI360AgentException.class, () -> new CI360Agent().ping()).getErrorCode());
		System.setProperty("ci360.gatewayHost", host);
		assertEquals(ErrorCode.INVALID_TENANT_ID, assertThrows(CI360AgentException.class, () -> new CI360Agent().ping()).getErrorCode());
		System.setProperty("ci360.tenantID", tenant);
		assertEquals(ErrorCode.INVALID_CLIENT_SECRET, assertThrows(CI360AgentException.class, () -> new CI360Agent().ping()).getErrorCode());
		// A secret that is present but short passes the settings checks and fails only on the
		// request, as GATEWAY_CONNECTION_FAILED.
		System.setProperty("ci360.clientSecret", "a-short-secret");
		assertEquals(ErrorCode.GATEWAY_CONNECTION_FAILED, assertThrows(CI360AgentException.class, () -> new CI360Agent().ping()).getErrorCode());
		// A null listener is rejected as INVALID_STREAM_LISTENER.
		assertEquals(ErrorCode.INVALID_STREAM_LISTENER,
				assertThrows(CI360AgentException.class, () -> new CI360Agent().startStream(null, true)).getErrorCode());
	}

	@Test
	void aTokenTheGatewayRejectsFailsRequestsAndClosesTheStream() throws Exception {
		// With a wrong secret, REST calls fail with 401 as REQUEST_FAILED, and the gateway closes
		// the stream with 1008 "Invalid token", which the listener hears as
		// GATEWAY_CONNECTION_FAILED.
		CI360Agent agent = new CI360Agent(host, tenant, secret + "-but-not-the-right-one");
		CI360AgentException e = assertThrows(CI360AgentException.class, agent::ping);
		assertEquals(ErrorCode.REQUEST_FAILED, e.getErrorCode());
		assertTrue(e.getMessage().startsWith("401"));

		Listener listener = new Listener();
		agent.startStream(listener, true);
		assertEquals("GATEWAY_CONNECTION_FAILED 1008: Invalid token", listener.closes.poll(10, TimeUnit.SECONDS));
		// The listener hears the gateway's close before the reply close is sent.
		await(() -> !agent.isConnected());
	}

	@Test
	void cmsAgentPostsSystemsThenAnswersCmsEventsWithAssets() throws Exception {
		CMSSystemRep system = new CMSSystemRep();
		system.setId("files");
		system.setName("File store");
		CMSInterface connector = new CMSInterface() {
			@Override
			public String getDataFromCMS(String resourcePath, String queryParam) {
				return resourcePath + "|" + queryParam;
			}

			@Override
			public String convertDataToSAS360(String cmsData) {
				// Three assets: a PNG with an id, an "exe" without one, and a folder. Only the PNG
				// (typed image/png) and the folder reach the gateway.
				return "[{\"id\":\"a\",\"name\":\"" + cmsData + "\",\"type\":\"PNG\"},{\"name\":\"b\",\"type\":\"exe\"},"
						+ "{\"id\":\"c\",\"name\":\"dir\",\"folder\":true}]";
			}
		};
		CI360CMSAgent agent = new CI360CMSAgent(host, tenant, secret, List.of(system), Map.of("files", connector));
		BlockingQueue<String> closes = new LinkedBlockingQueue<>();
		// Baseline of the systems posts, because the gateway is shared between tests.
		int systemsBefore = gateway.getReceived("contentSystems/systems").size();
		agent.startStream((code, cause) -> closes.add(code + " " + cause));
		await(() -> agent.getGatewayRelease() != null);
		JsonNode systems = new ObjectMapper().readTree(gateway.getReceived("contentSystems/systems").get(systemsBefore));
		assertEquals("files", systems.get(0).get("id").asText());

		// The upper-case id "FILES" still reaches the connector registered as "files", which is
		// called with path "/img" and query "list".
		agent.injectEvent("{\"attributes\":{\"eventName\":\"cms\"},\"id\":\"FILES\",\"path\":\"/img\",\"queryParam\":\"list\"}");
		await(() -> !gateway.getReceived("contentSystems/data").isEmpty());
		JsonNode data = new ObjectMapper().readTree(gateway.getReceived("contentSystems/data").get(0));
		assertEquals("list", data.get("action").asText());
		assertEquals(2, data.get("children").size(), "the asset of an unsupported type is left out");
		assertEquals("image/png", data.get("children").get(0).get("type").asText());
		assertEquals("/img|list", data.get("children").get(0).get("name").asText());
		assertTrue(data.get("children").get(1).get("folder").asBoolean());

		// A connector map keyed by an id that no system has fails at construction with
		// INVALID_CMS_CONFIG.
		assertEquals(ErrorCode.INVALID_CMS_CONFIG, assertThrows(CI360AgentException.class,
				() -> new CI360CMSAgent(host, tenant, secret, List.of(system), Map.of("other", connector))).getErrorCode());
		agent.stopStream();
	}
}
