/*
 * Runs the agent's content-system plugin and its connectors proxy end to end against the gateway
 * started by startBoth. For content, a test writes a temporary folder, sends a frame that names a
 * system id and a path, and reads the asset listing the agent posts to contentSystems/data. For
 * the proxy, a test starts a JDK HttpServer as the target and wraps a request in a
 * connector-agent-proxy-event attribute. It then takes the agent's CONNECTORS_AGENT_PROXY frame
 * with the same requestId from the upstream frames.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.util.GatewayEventFactory;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The content-system plugin with the example connector, and the connectors proxy. */
class ContentAndConnectorsTest extends AgentTestSupport {

	/**
	 * JUnit gives each test its own folder, so the content tree and configuration.json written by
	 * one test are never seen by another.
	 */
	@TempDir
	Path folder;

	/** A content folder with a subfolder, a supported, an untyped and an unsupported file. */
	Path contentFolder() throws Exception {
		Path content = Files.createDirectories(folder.resolve("content"));
		Files.createDirectories(content.resolve("banners"));
		// The upper-case extension checks that type detection ignores case; the listing test
		// expects this file as image/png.
		Files.writeString(content.resolve("logo.PNG"), "png");
		// A name with no extension; the listing test expects it with the type text/html.
		Files.writeString(content.resolve("README"), "text");
		// The listing test expects this file to be left out because of its extension.
		Files.writeString(content.resolve("data.xyz"), "?");
		return content;
	}

	/**
	 * cmsIntegration is true only when a system entry is given, so startRemote(null) writes
	 * {"pluginsEnabled":{"cmsIntegration":false},"endPoints":{},"contentManagementSystems":[]}:
	 * the plugin is off and there are no systems.
	 */
	void startRemote(String cms) throws Exception {
		Path configuration = folder.resolve("configuration.json");
		Files.writeString(configuration, "{\"pluginsEnabled\":{\"cmsIntegration\":" + (cms != null) + "},\"endPoints\":{},"
				+ "\"contentManagementSystems\":[" + (cms == null ? "" : cms) + "]}");
		startBoth(new String[] { "configuration", configuration.toString() });
	}

	@Test
	void aContentRequestIsAnsweredWithTheFoldersAssets() throws Exception {
		// The configuration file does not exist and local config is on, so the agent runs on its
		// local settings; the assertions expect the example folder system "files" among them.
		startBoth(new String[] { "configuration", "no-such-configuration.json" }, "--agent.runtime.local.config=true");
		// The first post to contentSystems/systems holds the systems of the local configuration,
		// with the id and the connector class.
		JSONArray systems = new JSONArray(gateway.getReceived("contentSystems/systems").get(0));
		assertEquals("files", systems.getJSONObject(0).getString("id"));
		assertEquals("com.ralnoro.mkt.cms.example.FolderContentSystem", systems.getJSONObject(0).getString("className"));

		Path content = contentFolder();
		// The queryParam "list" comes back as the asset's action, and the path comes back
		// unchanged.
		gateway.sendToStreams(new JSONObject().put("id", "files").put("path", content.toString()).put("queryParam", "list").toString());
		// The listing is sent later than the request, so the test waits for the first data post
		// before it reads one.
		await(10, () -> !gateway.getReceived("contentSystems/data").isEmpty());
		JSONObject asset = new JSONObject(gateway.getReceived("contentSystems/data").get(0));
		assertEquals("files", asset.getString("id"));
		assertEquals(content.toString(), asset.getString("path"));
		assertEquals("list", asset.getString("action"));
		// The TreeMap sorts children by name, so the order check does not depend on the order the
		// agent lists files in. In string order upper case sorts first, so "README" comes before
		// "banners", and "banners" before "logo.PNG".
		Map<String, JSONObject> children = new java.util.TreeMap<>();
		asset.getJSONArray("children").forEach(child -> children.put(((JSONObject) child).getString("name"), (JSONObject) child));
		assertEquals(List.of("README", "banners", "logo.PNG"), List.copyOf(children.keySet()), "data.xyz has an unsupported type");
		assertEquals("image/png", children.get("logo.PNG").getString("type"));
		assertEquals("text/html", children.get("README").getString("type"));
		assertTrue(children.get("banners").getBoolean("folder"));
		// A folder is marked folder=true and has an empty type rather than no type.
		assertEquals("", children.get("banners").getString("type"));
		assertFalse(children.get("logo.PNG").getString("id").isEmpty());
	}

	@Test
	void unknownSystemsClassesThatDoNotLoadAndADisabledPluginSendNothing() throws Exception {
		// The class named here cannot be loaded, so the system "files" is unusable, and "other" is
		// not configured at all; neither request may produce data.
		startRemote("{\"id\":\"files\",\"className\":\"com.example.NoSuchConnector\"}");
		String path = contentFolder().toString();
		gateway.sendToStreams(new JSONObject().put("id", "files").put("path", path).toString());
		gateway.sendToStreams(new JSONObject().put("id", "other").put("path", path).toString());
		// An absence cannot be awaited, so a fixed pause gives the agent time to post before the
		// lists are checked.
		Thread.sleep(1000);
		assertTrue(gateway.getReceived("contentSystems/data").isEmpty());
		// With a remote configuration the agent posts no systems list, so this list stays empty.
		assertTrue(gateway.getReceived("contentSystems/systems").isEmpty(), "only the local configuration is posted");
		// Both are stopped before the second start, which rewrites configuration.json in the same
		// folder.
		agent.close();
		gateway.stop();

		// The plugin is now disabled, so even the request for "files" must get no data.
		startRemote(null);
		gateway.sendToStreams(new JSONObject().put("id", "files").put("path", path).toString());
		Thread.sleep(1000);
		assertTrue(gateway.getReceived("contentSystems/data").isEmpty());
	}

	/** A target for the connectors proxy: answers /ok with the request, /missing with 404. */
	HttpServer target(List<String> seen) throws Exception {
		// Port 0 lets the system choose a free port, which the test reads back with
		// getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Records the method, the URI with its query, the X-Shop header and the body, joined
			// by spaces. A GET with no body gives, for example, "GET /ok?page=2 s-1 " with a
			// trailing space.
			seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Shop") + " " + body);
			// /ok answers with the length of the body as a JSON string: {"order":1001} is 14
			// characters, so the answer is {"echo":"14"}. Any other path gets plain text with
			// status 404.
			byte[] answer = (exchange.getRequestURI().getPath().equals("/ok") ? "{\"echo\":\"" + body.length() + "\"}" : "no such page")
					.getBytes(StandardCharsets.UTF_8);
			// Set on every answer, so a test can check that the target's response headers are
			// carried back through the proxy.
			exchange.getResponseHeaders().set("X-Target", "yes");
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		return server;
	}

	JSONObject proxy(String requestId, String method, String url, String body) throws Exception {
		// The target URL travels in the ci360-connector-target-url header. Header values are
		// lists, and X-Shop is an ordinary header that the target expects to see forwarded.
		JSONObject request = new JSONObject().put("requestId", requestId).put("httpMethod", method)
				.put("headers", new JSONObject().put("ci360-connector-target-url", List.of(url)).put("X-Shop", List.of("s-1")))
				.put("params", new JSONObject());
		// Bodies go out encoded with GatewayEventFactory.encode, and the answers are read back
		// with decode.
		if (body != null)
			request.put("body", GatewayEventFactory.encode(body));
		// The whole proxy request is a JSON string inside the attributes of a gateway event.
		gateway.sendToStreams(new JSONObject().put("attributes", new JSONObject().put("connector-agent-proxy-event", request.toString())).toString());
		// One test makes several proxy calls, so the upstream frames are searched for the frame
		// that contains this requestId, not just for the first frame.
		await(10, () -> upstream("CONNECTORS_AGENT_PROXY:").stream().anyMatch(frame -> frame.contains(requestId)));
		String frame = upstream("CONNECTORS_AGENT_PROXY:").stream().filter(f -> f.contains(requestId)).findFirst().get();
		// Dropping the frame prefix leaves the JSON answer with the status, headers and encoded
		// body.
		return new JSONObject(frame.substring("CONNECTORS_AGENT_PROXY:".length()));
	}

	@Test
	void theProxyCallsTheTargetAndAnswersOnTheStream() throws Exception {
		List<String> seen = new CopyOnWriteArrayList<>();
		HttpServer server = target(seen);
		try {
			startBoth(new String[0]);
			String base = "http://localhost:" + server.getAddress().getPort();
			JSONObject posted = proxy("q-1", "POST", base + "/ok", "{\"order\":1001}");
			// Index 0 holds only because this is the first request the target receives in this
			// test.
			assertEquals("POST /ok s-1 {\"order\":1001}", seen.get(0));
			assertEquals("OK", posted.getString("status"));
			assertEquals("{\"echo\":\"14\"}", GatewayEventFactory.decode(posted.getString("body")));
			// The header name may come back in another case, so the serialized headers are
			// compared in lower case.
			assertTrue(posted.getJSONObject("headers").toString().toLowerCase().contains("\"x-target\":[\"yes\"]"), posted.toString());

			JSONObject got = proxy("q-2", "GET", base + "/ok?page=2", null);
			assertEquals("GET /ok?page=2 s-1 ", seen.get(1));
			assertEquals("OK", got.getString("status"));

			JSONObject missing = proxy("q-3", "GET", base + "/missing", null);
			assertEquals("NOT_FOUND", missing.getString("status"));
			assertEquals("no such page", GatewayEventFactory.decode(missing.getString("body")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aTargetThatDoesNotAnswerIsAnsweredWithTheError() throws Exception {
		startBoth(new String[0]);
		// freePort gives a port with nothing listening, so the connection is refused. The proxy
		// still answers with the requestId and BAD_GATEWAY, and puts the error text in the encoded
		// body.
		JSONObject answer = proxy("q-4", "GET", "http://localhost:" + freePort() + "/ok", null);
		assertEquals("q-4", answer.getString("requestId"));
		assertEquals("BAD_GATEWAY", answer.getString("status"));
		assertTrue(GatewayEventFactory.decode(answer.getString("body")).contains("Connection refused"), answer.toString());
	}
}
