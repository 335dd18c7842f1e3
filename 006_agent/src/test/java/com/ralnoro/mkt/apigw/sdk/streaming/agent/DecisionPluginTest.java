/*
 * Tests the decisioning plugin. Gateway events are matched by event name under local configuration
 * and by event_uid under remote configuration. Matched events become decision requests to a
 * DecisionServer that a test starts from a properties file of input and output types. The
 * decision's outputs come back to the gateway as a response event. Counters and validity are read
 * from the plugin's health details through the agent health shell command. A test may rewrite the
 * definitions file while the server runs to change what it answers, and the last test calls
 * RTDMRequest and RTDMEventMappings directly without starting anything.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.config.RTDMEventMappings;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.listener.stream.RTDMRequest;
import com.ralnoro.stubs.decisions.DecisionServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The decisioning plugin: gateway events to the decision-service stand-in and its outputs back to the gateway. */
class DecisionPluginTest extends AgentTestSupport {

	/**
	 * Each line gives a decision's inputs or outputs as name:type pairs, and
	 * offer:string=GOLD_CARD gives that output a fixed value, which the tests expect as the offer.
	 * PURCHASE below holds attribute text that the tests insert into event JSON; its visit_dttm is
	 * expected to come out as 2021-12-31T00:00:00.000Z.
	 */
	static final String DEFINITIONS = "nextBestOffer.inputs=customer:string,amount:decimal,visitTime:dateTime\n"
			+ "nextBestOffer.outputs=customer:string,offer:string=GOLD_CARD,visitTime:dateTime\n";
	/** 1956528000 seconds after 1960-01-01 is 2021-12-31T00:00:00Z */
	static final String PURCHASE = "\"customer\":\"c-7\",\"amount\":\"19.5\",\"visit_dttm\":\"1956528000\",\"datahub_id\":\"dh-1\"";

	@TempDir
	Path folder;
	/**
	 * Stays null in tests that never call startDecisions; the AfterEach checks for null before
	 * stopping it.
	 */
	DecisionServer decisions;
	Path definitions;

	@AfterEach
	void stopDecisions() {
		if (decisions != null)
			decisions.stop();
	}

	String startDecisions() throws Exception {
		definitions = folder.resolve("decisions.properties");
		Files.writeString(definitions, DEFINITIONS);
		// Port 0 puts the server on a free port, which getPort then supplies for the endpoint URL.
		decisions = new DecisionServer(0, definitions);
		decisions.start();
		return "http://localhost:" + decisions.getPort() + "/RTDM/rest/runtime/decisions";
	}

	void startLocal() throws Exception {
		String endpoint = startDecisions();
		// Local configuration with the plugin switched on by a property and the endpoint set to
		// the server just started.
		startBoth(new String[] { "configuration", "no-such-configuration.json" }, "--agent.runtime.local.config=true",
				"--event.streaming.customerIntelligenceToRtdm.enabled=true", "--event.streaming.rtdmEndpoint=" + endpoint);
	}

	List<JSONObject> eventsAtGateway(String eventName) {
		// Parses every post to "events" and keeps those with the given eventName; optString gives
		// "" for an event without one, so such events never match.
		return gateway.getReceived("events").stream().map(JSONObject::new).filter(e -> eventName.equals(e.optString("eventName"))).toList();
	}

	JSONObject pluginHealth() {
		// Goes through the JSON that the health shell command prints down to the details of
		// RTDMEventProcessorHealth.
		return new JSONObject(shell("agent health")).getJSONObject("components").getJSONObject("RTDMEventProcessorHealth").getJSONObject("details");
	}

	@Test
	void aMappedEventIsDecidedAndTheOutputsReachTheGatewayAsTheResponseEvent() throws Exception {
		startLocal();
		// trim drops the final newline, so ",amount:decimal" is added to the outputs line. The
		// running server is then expected to return amount as well, which the assertion further
		// down checks.
		Files.writeString(definitions, DEFINITIONS.trim() + ",amount:decimal\n");
		gateway.sendToStreams("{\"attributes\":{\"eventname\":\"purchase\"," + PURCHASE + "}}");
		// The test relies on the local mapping to send purchase to nextBestOffer and to name the
		// response event offer_made.
		await(10, () -> eventsAtGateway("offer_made").size() == 1);
		JSONObject response = eventsAtGateway("offer_made").get(0);
		assertEquals("agent", response.getString("applicationId"));
		// The datahub_id of the incoming event is carried both at the top of the response event
		// and inside its attributes.
		assertEquals("dh-1", response.getString("datahub_id"));
		JSONObject attributes = response.getJSONObject("attributes");
		assertEquals("c-7", attributes.getString("customer"));
		assertEquals("GOLD_CARD", attributes.getString("offer"));
		assertEquals("2021-12-31T00:00:00.000Z", attributes.getString("visitTime"));
		assertEquals("dh-1", attributes.getString("datahub_id"));
		// amount is a decimal output but arrives as the string "19.5".
		assertEquals("19.5", attributes.getString("amount"), "a numeric output is sent as its text");

		JSONObject health = pluginHealth();
		assertEquals("true", health.getString("isValid"));
		assertEquals(1, health.getInt("successfulRequestsToRtdm"));
		// Once the server is stopped, the next health query reports the plugin invalid, so
		// validity is checked again at query time.
		decisions.stop();
		assertEquals("false", pluginHealth().getString("isValid"), "the service does not answer");
	}

	@Test
	void aDefinitionReplyWithoutABodyMakesTheEventInvalid() throws Exception {
		// the definition is there when the agent reads its types, and then answered without a body
		AtomicInteger definitionReads = new AtomicInteger();
		HttpServer empty = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		empty.createContext("/", exchange -> {
			byte[] definition = "{\"decisionId\":\"nextBestOffer\",\"inputs\":{\"customer\":\"string\"}}".getBytes();
			// Only the first GET returns the definition. Every later GET gets 404, and HEAD always
			// gets 200, so the endpoint is reachable but a later read of the definition has no
			// body.
			if (exchange.getRequestMethod().equals("GET") && definitionReads.getAndIncrement() == 0) {
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, definition.length);
				exchange.getResponseBody().write(definition);
			} else {
				// A length of -1 tells HttpServer to send no response body.
				exchange.sendResponseHeaders(exchange.getRequestMethod().equals("HEAD") ? 200 : 404, -1);
			}
			exchange.close();
		});
		empty.start();
		try {
			startBoth(new String[] { "configuration", "no-such-configuration.json" }, "--agent.runtime.local.config=true",
					"--event.streaming.customerIntelligenceToRtdm.enabled=true",
					"--event.streaming.rtdmEndpoint=http://localhost:" + empty.getAddress().getPort() + "/RTDM/rest/runtime/decisions");
			// No event is sent; the health details alone must show both the plugin and its
			// nextBestOffer entry as invalid.
			JSONObject health = pluginHealth();
			assertEquals("false", health.getString("isValid"));
			assertEquals("false", health.getJSONObject("rtdmEvents").getJSONObject("nextBestOffer").getString("isValid"));
		} finally {
			empty.stop(0);
		}
	}

	@Test
	void remoteMappingsAreLookedUpByTheEventsUid() throws Exception {
		String endpoint = startDecisions();
		Path configuration = folder.resolve("configuration.json");
		// A remote stream keyed by ci360EventUID that maps only the customer attribute and names
		// offer_made as the response event.
		Files.writeString(configuration, "{\"pluginsEnabled\":{\"customerIntelligenceToRTDM\":true},\"endPoints\":{\"rtdm\":\"" + endpoint + "\"},"
				+ "\"rtdmStreams\":[{\"ci360EventUID\":\"uid-purchase\",\"rtdmEvent\":\"nextBestOffer\",\"responseEvent\":\"offer_made\","
				+ "\"rtdmEventMappings\":{\"customer\":\"customer\"}}]}");
		startBoth(new String[] { "configuration", configuration.toString() });
		// The eventname is set to "not-the-key" to show that the remote lookup matches on
		// event_uid and not on the name.
		gateway.sendToStreams("{\"attributes\":{\"event_uid\":\"uid-purchase\",\"eventname\":\"not-the-key\"," + PURCHASE + "}}");
		await(10, () -> eventsAtGateway("offer_made").size() == 1);
		JSONObject attributes = eventsAtGateway("offer_made").get(0).getJSONObject("attributes");
		// similar compares content without regard to key order; the response holds exactly the
		// mapped customer, the fixed offer and datahub_id.
		assertTrue(new JSONObject("{\"datahub_id\":\"dh-1\",\"offer\":\"GOLD_CARD\",\"customer\":\"c-7\"}").similar(attributes), attributes.toString());
	}

	@Test
	void unmappedEventsAndFailingDecisionsSendNothing() throws Exception {
		startLocal();
		// page_view has no mapping, so it is counted as received but never sent to the decision
		// service.
		gateway.sendToStreams("{\"attributes\":{\"eventname\":\"page_view\"," + PURCHASE + "}}");
		// "a lot" cannot be a decimal and the other inputs are missing, so this request fails; it
		// is the first failure counted.
		gateway.sendToStreams("{\"attributes\":{\"eventname\":\"purchase\",\"amount\":\"a lot\"}}");
		await(10, () -> pluginHealth().getInt("failedRequestToRtdm") == 1);
		// With the definitions emptied the server no longer knows the decision, so even a
		// well-formed purchase fails; it is the second failure counted.
		Files.writeString(definitions, "");
		gateway.sendToStreams("{\"attributes\":{\"eventname\":\"purchase\"," + PURCHASE + "}}");
		await(10, () -> pluginHealth().getInt("failedRequestToRtdm") == 2);
		// All three events are counted as received, including the unmapped page_view.
		assertEquals(3, pluginHealth().getInt("eventsReceivedFromCustomerIntelligence"));
		assertEquals(0, pluginHealth().getInt("successfulRequestsToRtdm"));
		assertTrue(eventsAtGateway("offer_made").isEmpty());
	}

	@Test
	void withoutAResponseEventTheDecisionIsOnlyCalled() throws Exception {
		String endpoint = startDecisions();
		Path configuration = folder.resolve("configuration.json");
		Files.writeString(configuration, "{\"pluginsEnabled\":{\"customerIntelligenceToRTDM\":true},\"endPoints\":{\"rtdm\":\"" + endpoint + "\"},"
				+ "\"rtdmStreams\":[{\"ci360EventUID\":\"uid-purchase\",\"rtdmEvent\":\"nextBestOffer\",\"rtdmEventMappings\":{\"customer\":\"customer\"}}]}");
		startBoth(new String[] { "configuration", configuration.toString() });
		gateway.sendToStreams("{\"attributes\":{\"event_uid\":\"uid-purchase\"," + PURCHASE + "}}");
		await(10, () -> pluginHealth().getInt("successfulRequestsToRtdm") == 1);
		// The pause leaves time for any response event to arrive before the test checks that none
		// did.
		Thread.sleep(300);
		assertTrue(gateway.getReceived("events").isEmpty());
	}

	@Test
	void inputsAreWrittenByTheDecisionsTypes() {
		Map<String, String> mappings = new LinkedHashMap<>();
		mappings.put("customer", "customer");
		mappings.put("amount", "amount");
		mappings.put("visit_dttm", "visitTime");
		mappings.put("missing", "score");
		mappings.put("other", "notAnInput");
		// The arguments are the event attributes, the input types by input name, the mapping from
		// attribute to input, and the decision id.
		JSONObject request = new JSONObject(RTDMRequest.get(new JSONObject("{" + PURCHASE + ",\"other\":\"x\"}"),
				Map.of("customer", "string", "amount", "decimal", "visitTime", "dateTime", "score", "integer"), mappings, "nextBestOffer"));
		assertEquals(1, request.getInt("version"));
		assertEquals("UTC", request.getString("clientTimeZone"));
		JSONObject inputs = request.getJSONObject("inputs");
		assertEquals("c-7", inputs.get("customer"));
		// The decimal input "19.5" is sent as a JSON number, and the next line checks that it is
		// not text.
		assertEquals(19.5, inputs.getDouble("amount"));
		assertTrue(inputs.get("amount") instanceof Number);
		// visit_dttm, counted in seconds as noted for PURCHASE, becomes an ISO timestamp with
		// milliseconds.
		assertEquals("2021-12-31T00:00:00.000Z", inputs.get("visitTime"));
		// "missing" is absent from the attributes, so the input score is present as JSON null
		// rather than left out.
		assertTrue(inputs.isNull("score"), "a missing attribute is null");
		// customer, amount, visitTime and score make four inputs; "other" maps to notAnInput,
		// which has no type, so it is dropped.
		assertEquals(4, inputs.length(), "notAnInput is not an input of the decision");

		RTDMEventMappings withoutVariables = new RTDMEventMappings();
		withoutVariables.setVariableMapping(Map.of("purchase", new JSONObject("{\"rtdmEvent\":\"nextBestOffer\"}")));
		// false selects lookup by event name; a mapping entry without rtdmEventMappings makes
		// eventHasMap return null.
		assertNull(withoutVariables.eventHasMap(new JSONObject("{\"attributes\":{\"eventname\":\"purchase\"}}"), false),
				"a mapping without rtdmEventMappings is no mapping");
	}
}
