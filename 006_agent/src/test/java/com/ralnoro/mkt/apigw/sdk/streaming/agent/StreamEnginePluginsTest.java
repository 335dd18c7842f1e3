/*
 * Covers both event-stream engine plugins: gateway events are written into engine windows, and
 * events leaving windows go back to the gateway as external events. The mappings come either from
 * local properties and the project file in the stubs folder, or from a remote configuration the
 * gateway serves. Most tests write their own project.properties and set esp.project before the
 * agent starts. watch subscribes to a window on the engine at localhost:55555 and collects each
 * event's field values, which the assertions compare with the converted attributes. The last test
 * calls ESPRequest directly to check type conversion and lookup.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.esp.api.pubsub.clientCallbacks;
import com.ralnoro.esp.api.pubsub.clientFailureCodes;
import com.ralnoro.esp.api.pubsub.clientFailures;
import com.ralnoro.esp.api.pubsub.clientGDStatus;
import com.ralnoro.esp.api.pubsub.dfESPclientHandler;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPeventblock;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPschema;
import com.ralnoro.esp.api.server.datavar;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.config.ESPEventMappings;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.listener.stream.ESPRequest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The event-stream engine plugins: gateway events into engine windows, and what comes out of
 * windows back to the gateway, against the engine and gateway stand-ins. Each test has windows of
 * its own, since the stand-in engine keeps its subscribers for the life of the process.
 */
class StreamEnginePluginsTest extends AgentTestSupport {

	/**
	 * Eight columns in this order; ESPRequest returns one value per column in the same order, so
	 * index 0 is id, 2 is customer, 3 is quantity and 4 is amount.
	 */
	static final String TYPES = "id*:int64,eventName:string,customer:string,quantity:int32,amount:double,price:money,day:date,at:stamp";
	/**
	 * Every value is text, and the expected results convert it by column type. "1001" becomes a
	 * long, "3" an int and "19.5" a double; the money price stays the text "4.25"; the date and
	 * stamp columns become Date values from the epoch milliseconds.
	 */
	static final String ATTRIBUTES = "\"order_id\":\"1001\",\"customer\":\"c-7\",\"quantity\":\"3\",\"amount\":\"19.5\",\"price\":\"4.25\","
			+ "\"purchase_day\":\"1700000000000\",\"purchased_at\":\"1700000123456\"";

	@TempDir
	Path folder;

	/** Subscribes to a window of the stand-in engine and keeps the values of each event. */
	static List<Map<String, Object>> watch(String window) throws Exception {
		// The callback adds to the list while the test thread reads it, so a copy-on-write list is
		// used.
		List<Map<String, Object>> seen = new CopyOnWriteArrayList<>();
		dfESPclientHandler engine = new dfESPclientHandler();
		engine.init(Level.WARNING);
		// Connects a subscriber to the named window on the engine at localhost:55555; no context
		// object is passed.
		engine.connect(engine.subscriberStart("dfESP://localhost:55555/" + window, new clientCallbacks() {
			@Override
			public void dfESPsubscriberCB_func(dfESPeventblock events, dfESPschema schema, Object ctx) {
				try {
					// A block can hold several events, and each becomes one map keyed by the
					// schema's field names in schema order.
					for (int e = 0; e < events.getSize(); e++) {
						Map<String, Object> values = new LinkedHashMap<>();
						for (int i = 0; i < schema.getNumFields(); i++)
							values.put(schema.getNames().get(i), events.getEvent(e).copyByExtID(schema, i).getValue());
						seen.add(values);
					}
				} catch (Exception failed) {
					// A checked exception in the callback is rethrown as IllegalStateException.
					throw new IllegalStateException(failed);
				}
			}

			// Failures and guaranteed-delivery callbacks are left empty; only data events are
			// collected.
			@Override
			public void dfESPpubsubErrorCB_func(clientFailures failure, clientFailureCodes code, Object ctx) {
			}

			@Override
			public void dfESPGDpublisherCB_func(clientGDStatus status, long eventBlockID, Object ctx) {
			}
		}, null));
		return seen;
	}

	/** A project file for the stand-in engine, and esp.project pointing at it. */
	void project(String... lines) throws Exception {
		Path file = folder.resolve("project.properties");
		Files.write(file, List.of(lines));
		// A JVM-wide property, set before startRemote so the agent reads this file when it starts.
		System.setProperty("esp.project", file.toString());
	}

	/** Starts the gateway with a remote configuration that enables the engine plugins with these streams, and the agent. */
	void startRemote(String endpoint, String toEngine, String fromEngine) throws Exception {
		Path configuration = folder.resolve("configuration.json");
		Files.writeString(configuration, "{\"pluginsEnabled\":{\"eventStreamProcessing\":true},\"endPoints\":{\"eventStreamProcessing\":\"" + endpoint
				+ "\"},\"ci360ToEventStreamProcessingStreams\":[" + toEngine + "],\"eventStreamProcessingToCI360Streams\":[" + fromEngine + "]}");
		startBoth(new String[] { "configuration", configuration.toString() });
	}

	List<JSONObject> eventsAtGateway(String eventName) {
		return gateway.getReceived("events").stream().map(JSONObject::new).filter(e -> eventName.equals(e.optString("eventName"))).toList();
	}

	@Test
	void withLocalMappingsAGatewayEventGoesIntoItsWindowAndComesBack() throws Exception {
		System.setProperty("esp.project", Path.of("../stubs/stream-engine/project.properties").toAbsolutePath().toString());
		// The subscription is made before the agent starts, so the first event into the window is
		// not missed.
		List<Map<String, Object>> window = watch("agent/cq/fromCI360");
		startBoth(new String[] { "configuration", "no-such-configuration.json" }, "--agent.runtime.local.config=true",
				"--event.streaming.customerIntelligenceToEventStreamProcessing.enabled=true",
				"--event.streaming.eventStreamProcessingToCustomerIntelligence.enabled=true",
				"--event.streaming.eventStreamProcessingEndpoint=dfESP://localhost:55555");
		gateway.sendToStreams("{\"attributes\":{\"eventname\":\"purchase\"," + ATTRIBUTES + "}}");
		// page_view has no local mapping and should never reach the window.
		gateway.sendToStreams("{\"attributes\":{\"eventname\":\"page_view\"," + ATTRIBUTES + "}}");

		// The returning purchase_streamed event shows the whole loop has run, and only then is the
		// window checked.
		await(10, () -> eventsAtGateway("purchase_streamed").size() == 1);
		assertEquals(1, window.size(), "the unmapped page_view stays out of the window");
		Map<String, Object> values = window.get(0);
		assertEquals(1001L, values.get("id"));
		assertEquals("purchase", values.get("eventName"));
		assertEquals(3, values.get("quantity"));
		assertEquals(19.5, values.get("amount"));
		// The money column comes back as text, not as a number.
		assertEquals("4.25", values.get("price"));
		assertEquals(new Date(1700000000000L), values.get("day"));
		assertEquals(new Date(1700000123456L), values.get("at"));

		JSONObject back = eventsAtGateway("purchase_streamed").get(0);
		assertEquals("externalEvent", back.getString("eventType"));
		JSONObject attributes = back.getJSONObject("attributes");
		// On the way back order_id is a JSON number, and the stamp column is sent as the text of
		// Date.toString.
		assertEquals(1001, attributes.getInt("order_id"));
		assertEquals("c-7", attributes.getString("customer"));
		assertEquals(3, attributes.getInt("quantity"));
		assertEquals(19.5, attributes.getDouble("amount"));
		assertEquals(new Date(1700000123456L).toString(), attributes.getString("purchased_at"));

		JSONObject health = new JSONObject(shell("agent health")).getJSONObject("components");
		assertEquals(1, health.getJSONObject("ESPEventProcessorHealth").getJSONObject("details").getInt("successfulRequestsToEventStreamProcessing"));
		assertTrue(health.getJSONObject("ESPToCI360EventProcessorHealth").getJSONObject("details").getInt("successfulRequestsToCustomerIntelligence") > 0);
	}

	@Test
	void withRemoteMappingsEachSubscribedWindowKeepsItsOwnMapping() throws Exception {
		// Both out and alerts receive from in, so one event written to in comes out of both
		// windows, and each is mapped by its own stream.
		project("remote/cq/in.schema=" + TYPES, "remote/cq/out.schema=" + TYPES, "remote/cq/out.receives=remote/cq/in",
				"remote/cq/alerts.schema=" + TYPES, "remote/cq/alerts.receives=remote/cq/in");
		List<Map<String, Object>> window = watch("remote/cq/in");
		startRemote("dfESP://localhost:55555", "{\"eventUID\":\"uid-purchase\",\"eventStreamProcessingWindow\":\"remote/cq/in\","
				+ "\"eventStreamProcessingWindowMappings\":{\"order_id\":\"id\",\"customer\":\"customer\",\"amount\":\"amount\"}}",
				"{\"eventName\":\"purchase_streamed\",\"eventStreamProcessingWindow\":\"remote/cq/out\",\"eventStreamProcessingWindowMappings\":{\"id\":\"order_id\",\"customer\":\"customer\"}},"
				+ "{\"eventName\":\"purchase_alert\",\"eventStreamProcessingWindow\":\"remote/cq/alerts\",\"eventStreamProcessingWindowMappings\":{\"amount\":\"alert_amount\"}}");
		gateway.sendToStreams("{\"attributes\":{\"event_uid\":\"uid-purchase\",\"eventname\":\"purchase\"," + ATTRIBUTES + "}}");

		await(10, () -> eventsAtGateway("purchase_streamed").size() == 1 && eventsAtGateway("purchase_alert").size() == 1);
		assertEquals(1001L, window.get(0).get("id"));
		assertEquals(19.5, window.get(0).get("amount"));
		assertNull(window.get(0).get("quantity"), "not mapped");
		// Each returned event holds only its stream's mapped columns: id and customer for one, and
		// amount renamed to alert_amount for the other.
		assertEquals("{\"order_id\":1001,\"customer\":\"c-7\"}", eventsAtGateway("purchase_streamed").get(0).getJSONObject("attributes").toString());
		assertEquals("{\"alert_amount\":19.5}", eventsAtGateway("purchase_alert").get(0).getJSONObject("attributes").toString());
	}

	@Test
	void healthShowsAWindowTheEngineDoesNotKnow() throws Exception {
		// health/cq/none is not in the project, so its schema query fails. No streams go into the
		// engine, so that plugin stays valid.
		project("health/cq/in.schema=" + TYPES);
		startRemote("dfESP://localhost:55555", "",
				"{\"eventName\":\"e\",\"eventStreamProcessingWindow\":\"health/cq/none\",\"eventStreamProcessingWindowMappings\":{}}");
		JSONObject health = new JSONObject(shell("agent health")).getJSONObject("components");
		JSONObject toGateway = health.getJSONObject("ESPToCI360EventProcessorHealth").getJSONObject("details");
		assertEquals("false", toGateway.getString("isValid"));
		assertEquals("schema query failed", toGateway.getJSONObject("eventStreamProcessingWindows").getJSONObject("health/cq/none").getString("reason"));
		assertEquals("true", health.getJSONObject("ESPEventProcessorHealth").getJSONObject("details").getString("isValid"), "no windows to check");
	}

	@Test
	void anEngineThatCannotBeReachedMakesThePluginInvalid() throws Exception {
		project("down/cq/in.schema=" + TYPES);
		// The .invalid top-level domain never resolves, so both plugins fail with an unknown host.
		startRemote("dfESP://no-such-engine.invalid:55555",
				"{\"eventUID\":\"u\",\"eventStreamProcessingWindow\":\"down/cq/in\",\"eventStreamProcessingWindowMappings\":{}}",
				"{\"eventName\":\"e\",\"eventStreamProcessingWindow\":\"down/cq/in\",\"eventStreamProcessingWindowMappings\":{}}");
		JSONObject health = new JSONObject(shell("agent health")).getJSONObject("components");
		assertEquals("false", health.getJSONObject("ESPEventProcessorHealth").getJSONObject("details").getString("isValid"));
		JSONObject toGateway = health.getJSONObject("ESPToCI360EventProcessorHealth").getJSONObject("details");
		assertEquals("unknown host", toGateway.getJSONObject("eventStreamProcessingWindows").getJSONObject("down/cq/in").getString("reason"));
	}

	/** ESPRequest alone: one value per column of the window's schema, converted to the column's type. */
	@Test
	void valuesAreConvertedToTheColumnTypesAndLookedUpByUidOrName() throws Exception {
		ESPEventMappings mappings = new ESPEventMappings();
		// The schema of window w decides the order of the values and the type each one is
		// converted to.
		mappings.getPubSchemas().put("w", new dfESPschema(TYPES));
		// The same window and columns are stored under the event name and under the uid, so both
		// lookup modes find them.
		mappings.getEspWindowMapping().put("purchase", "w");
		mappings.getEspWindowMapping().put("uid-purchase", "w");
		Map<String, String> columns = new LinkedHashMap<>(Map.of("id", "order_id", "customer", "customer", "quantity", "quantity",
				"amount", "amount", "price", "price", "day", "purchase_day", "at", "purchased_at"));
		mappings.getVariableMapping().put("purchase", columns);
		mappings.getVariableMapping().put("uid-purchase", columns);
		ESPRequest request = new ESPRequest();

		JSONObject byName = new JSONObject("{\"attributes\":{\"eventName\":\"purchase\"," + ATTRIBUTES + "}}");
		List<Object> values = new ArrayList<>();
		// false looks the event up by name; eventName has no column mapped, so its value is null.
		request.get(byName, mappings, false).forEach(value -> values.add(value.getValue()));
		assertEquals(Arrays.asList(1001L, null, "c-7", 3, 19.5, "4.25", new Date(1700000000000L), new Date(1700000123456L)), values,
				"eventName is not mapped");
		// true looks up by event_uid, which this event lacks, so the result is null.
		assertNull(request.get(byName, mappings, true), "remote mappings are looked up by event_uid");

		// "x" cannot become an int64 and "3.5" cannot become an int32, so both values are null,
		// while customer stays "c".
		JSONObject byUid = new JSONObject("{\"attributes\":{\"event_uid\":\"uid-purchase\",\"order_id\":\"x\",\"quantity\":\"3.5\",\"customer\":\"c\"}}");
		List<datavar> converted = request.get(byUid, mappings, true);
		assertNull(converted.get(0).getValue(), "a value that does not convert is null");
		assertNull(converted.get(3).getValue());
		assertEquals("c", converted.get(2).getValue());
		// JSON numbers are converted from their text: 1001 becomes a long, 3 an int and 19.5 a
		// double.
		List<datavar> numbers = request.get(new JSONObject("{\"attributes\":{\"event_uid\":\"uid-purchase\",\"order_id\":1001,\"quantity\":3,\"amount\":19.5}}"), mappings, true);
		assertEquals(Arrays.asList(1001L, 3, 19.5), Arrays.asList(numbers.get(0).getValue(), numbers.get(3).getValue(), numbers.get(4).getValue()),
				"JSON numbers convert as their text does");
		// A name with no mapping gives null rather than an empty list.
		assertNull(request.get(new JSONObject("{\"attributes\":{\"eventName\":\"other\"}}"), mappings, false));
	}
}
