/*
 * Sends external events into the agent through its HTTP endpoints and its shell, then checks what
 * the gateway received and what the agent answered. The endpoint health is read both over HTTP
 * from /health on the agent's running port and through the shell command. The error cases are a
 * body the gateway rejects, a gateway stopped after the agent started, and a plugin disabled by
 * local configuration.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** External events from local callers through the agent into the gateway stand-in. */
class ExternalEventsTest extends AgentTestSupport {

	/**
	 * The tests compare this exact string with what the gateway received, so the agent has to
	 * forward the body unchanged.
	 */
	static final String EVENT = "{\"eventName\":\"order_shipped\",\"applicationId\":\"shop\",\"attributes\":{\"order_id\":\"1001\"}}";

	JSONObject health(String component) throws Exception {
		// local.server.port is the port Spring Boot actually bound, which lets the test reach the
		// agent however its port was chosen.
		String port = agent.getEnvironment().getProperty("local.server.port");
		String body = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/health")).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		return new JSONObject(body).getJSONObject("components").getJSONObject(component);
	}

	@Test
	void anEventPostedToTheAgentReachesTheGateway() throws Exception {
		startBoth(new String[0]);
		HttpResponse<String> response = postToAgent("/events", EVENT);
		assertEquals(200, response.statusCode());
		// The answer names the tenant, here tenant01.
		assertEquals("Event accepted for tenant tenant01", new JSONObject(response.body()).getString("userMessage"));
		assertEquals(EVENT, gateway.getReceived("events").get(0));

		JSONObject details = health("externalEventControllerHealth").getJSONObject("details");
		assertEquals(1, details.getInt("externalEventsReceived"));
		assertEquals(1, details.getInt("successfulRequestsToCustomerIntelligence"));
		assertEquals("true", details.getString("isValid"));
		assertTrue(shell("agent health").contains("\"externalEventsReceived\": 1"));
	}

	@Test
	void theGatewaysErrorComesBackWithItsStatus() throws Exception {
		startBoth(new String[0]);
		HttpResponse<String> response = postToAgent("/events", "not json");
		// The status 400 and the message are the gateway's; the agent passes them on, and the
		// gateway records no event.
		assertEquals(400, response.statusCode());
		assertTrue(response.body().contains("The event is not a JSON object"), response.body());
		assertTrue(gateway.getReceived("events").isEmpty());
	}

	@Test
	void aGatewayThatIsDownGivesAServerError() throws Exception {
		startBoth(new String[0]);
		// The agent is already running when the gateway stops, so only the forwarding fails, which
		// gives a 500 with a non-empty body.
		gateway.stop();
		HttpResponse<String> response = postToAgent("/events", EVENT);
		assertEquals(500, response.statusCode());
		assertFalse(response.body().isEmpty());
	}

	@Test
	void aDisabledPluginAnswersWithItsOwnError() throws Exception {
		startBoth(new String[] { "configuration", "no-such-configuration.json" }, "--agent.runtime.local.config=true");
		HttpResponse<String> response = postToAgent("/events", EVENT);
		assertEquals(500, response.statusCode());
		assertTrue(response.body().contains("External event plugin is not enabled"), response.body());
		// With the plugin disabled, the shell also offers no event send command.
		assertFalse(shell("help").contains("event send"));
		assertTrue(gateway.getReceived("events").isEmpty());
	}

	@Test
	void theBulkEventsFileLocationComesFromTheGateway() throws Exception {
		startBoth(new String[0]);
		HttpResponse<String> response = postToAgent("/bulkEventsFileLocation", "{\"applicationId\":\"shop\"}");
		assertEquals(200, response.statusCode());
		String href = new JSONObject(response.body()).getJSONArray("links").getJSONObject(0).getString("href");
		// The link is built by the gateway and holds the tenant and the applicationId in its path.
		assertTrue(href.contains("/bulkEvents/tenant01/shop/"), href);
	}

	@Test
	void theShellSendsAnEventAndPrintsTheGatewaysStatus() throws Exception {
		startBoth(new String[0]);
		// The shell prints the gateway's status code followed by its reason phrase.
		assertEquals("200 OK", shell("event send --event '" + EVENT + "'"));
		assertEquals(EVENT, gateway.getReceived("events").get(0));
	}
}
