/*
 * STAND-IN for the collection server that the Android SDK (001) posts to (its tag.server), not the
 * real service: a small HTTP server on this machine (Jetty, so that the SDK reads the header name
 * Set-Cookie as it expects) that keeps what it is sent and logs every request. Under its context
 * path (/t) it answers
 *   POST   e/{tenant}                      a JSON array of events: kept with their session; the answer sets the
 *                                          cookie _SI_M_SID=<sessionId>.<timeout min>.<max min>, a new session id
 *                                          when the request has none or an event starts one (flags "ns")
 *   POST   device/{tenant}/{deviceId}      the device's identity: kept
 *   DELETE device/{tenant}/{deviceId}      the identity: dropped (?crossChannel= is kept with the detach)
 *   PUT    tokens/{tenant}/{deviceId}      the device's push token: kept
 *   DELETE tokens/{tenant}/{app}/{deviceId} the token: dropped, 404 when there is none
 *   GET    geofences/{tenant}/{app}?latitude=&longitude=  the regions of src/main/resources/geofences.json near
 *                                          the device and a bounding region around it; 404 when none is near
 *   GET    images/{name}                   a message graphic (plain placeholders in src/main/resources/images)
 *   GET    spots/{tenant}/{deviceId}/{app}/{spotId}  {"url":...} of the spot's content, 404 for a spot that
 *                                          src/main/resources/spots/spots.properties does not list
 *   GET    spot-content/{spotId}[/key=value...]     the spot's HTML from src/main/resources/spots, with its
 *                                          {{key}} placeholders filled from the attributes
 * An unknown tenant gets 404, a tenant that its settings shut off 422 (src/main/resources/tag-server.properties).
 */
package com.ralnoro.stubs.tagserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class TagServer {

	private static final Logger logger = Logger.getLogger(TagServer.class.getName());
	private static final ObjectMapper mapper = new ObjectMapper();
	private static final String SESSION_COOKIE = "_SI_M_SID";

	private final Properties settings;
	private Server server;
	/** the events of each tenant, oldest first, each with the session it was kept in */
	private final Map<String, List<JsonNode>> events = new ConcurrentHashMap<>();
	/** identities and push tokens by "tenant/deviceId" */
	private final Map<String, JsonNode> identities = new ConcurrentHashMap<>();
	private final Map<String, JsonNode> tokens = new ConcurrentHashMap<>();
	/** "METHOD path?query" of every request, oldest first */
	private final List<String> requests = new CopyOnWriteArrayList<>();

	public TagServer(Properties settings) {
		this.settings = settings;
	}

	/** Reads tag-server.properties from the classpath. */
	public static Properties defaultSettings() throws IOException {
		Properties p = new Properties();
		try (InputStream in = TagServer.class.getResourceAsStream("/tag-server.properties")) {
			p.load(in);
		}
		return p;
	}

	public static void main(String[] args) throws Exception {
		Properties settings = defaultSettings();
		if (args.length > 0)
			settings.setProperty("port", args[0]);
		TagServer tagServer = new TagServer(settings);
		tagServer.start();
		logger.info("Collection server stand-in listening on " + tagServer.getUrl());
		tagServer.server.join();
	}

	public void start() throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		connector.setPort(Integer.parseInt(settings.getProperty("port", "0")));
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath(settings.getProperty("contextPath", "/t"));
		context.addServlet(new ServletHolder(new Routes()), "/*");
		server.setHandler(context);
		server.start();
	}

	public void stop() throws Exception {
		server.stop();
	}

	/** The URL to give the SDK as its tag.server. */
	public String getUrl() {
		return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + settings.getProperty("contextPath", "/t");
	}

	public List<JsonNode> getEvents(String tenant) {
		return events.getOrDefault(tenant, List.of());
	}

	public JsonNode getIdentity(String tenant, String deviceId) {
		return identities.get(tenant + "/" + deviceId);
	}

	public JsonNode getToken(String tenant, String deviceId) {
		return tokens.get(tenant + "/" + deviceId);
	}

	public List<String> getRequests() {
		return requests;
	}

	/** The spots it knows, from src/main/resources/spots/spots.properties. */
	private static Properties spots() throws IOException {
		Properties spots = new Properties();
		try (InputStream in = TagServer.class.getResourceAsStream("/spots/spots.properties")) {
			spots.load(in);
		}
		return spots;
	}

	class Routes extends HttpServlet {

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
			String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			String line = request.getMethod() + " " + path + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
			requests.add(line);
			logger.info(line + " " + body + " Cookie: " + request.getHeader("Cookie"));
			String[] p = path.split("/");
			if (request.getMethod().equals("GET") && p[0].equals("images") && p.length == 2) {
				image(p[1], response);
				return;
			}
			if (request.getMethod().equals("GET") && p[0].equals("spot-content") && p.length > 1) {
				spotContent(p, response);
				return;
			}
			String tenant = p.length > 1 ? p[1] : "";
			if (!List.of(settings.getProperty("tenants", "").split("\\s*,\\s*")).contains(tenant)) {
				reply(response, 404, "{\"message\":\"Unknown tenant " + tenant + "\"}");
				return;
			}
			if (List.of(settings.getProperty("shutOffTenants", "").split("\\s*,\\s*")).contains(tenant)) {
				reply(response, 422, "{\"message\":\"Tenant " + tenant + " is shut off\"}");
				return;
			}
			String route = request.getMethod() + " " + p[0] + "/" + p.length;
			switch (route) {
				case "POST e/2":
					postEvents(tenant, request, response, body);
					return;
				case "POST device/3":
					identities.put(tenant + "/" + p[2], mapper.readTree(body));
					reply(response, 200, null);
					return;
				case "DELETE device/3":
					JsonNode detached = identities.remove(tenant + "/" + p[2]);
					reply(response, 200, null);
					logger.info("  detached " + detached + " crossChannel=" + request.getParameter("crossChannel"));
					return;
				case "PUT tokens/3":
					tokens.put(tenant + "/" + p[2], mapper.readTree(body));
					reply(response, 200, null);
					return;
				case "DELETE tokens/4":
					JsonNode token = tokens.get(tenant + "/" + p[3]);
					if (token == null || !p[2].equals(token.path("appId").asText())) {
						reply(response, 404, "{\"message\":\"No token for device " + p[3] + "\"}");
					} else {
						tokens.remove(tenant + "/" + p[3]);
						reply(response, 200, null);
					}
					return;
				case "GET geofences/3":
					geofences(Double.parseDouble(request.getParameter("latitude")), Double.parseDouble(request.getParameter("longitude")), response);
					return;
				case "GET spots/5":
					if (!spots().containsKey(p[4]))
						reply(response, 404, "{\"message\":\"No spot " + p[4] + "\"}");
					else
						reply(response, 200, mapper.createObjectNode().put("url", getUrl() + "/spot-content/" + p[4]).toString());
					return;
				default:
					reply(response, 404, "{\"message\":\"No such resource: " + line + "\"}");
			}
		}

		/** A message graphic (placeholders in src/main/resources/images). */
		private void image(String name, HttpServletResponse response) throws IOException {
			try (InputStream in = TagServer.class.getResourceAsStream("/images/" + name)) {
				if (in == null) {
					reply(response, 404, "{\"message\":\"No image " + name + "\"}");
					return;
				}
				logger.info("  -> 200 image/png");
				response.setContentType("image/png");
				in.transferTo(response.getOutputStream());
			}
		}

		/** The geofences near the device and a bounding region around it, or 404 when none is near. */
		private void geofences(double latitude, double longitude, HttpServletResponse response) throws IOException {
			double near = Double.parseDouble(settings.getProperty("geofenceNearMeters", "20000"));
			ObjectNode container = mapper.createObjectNode();
			try (InputStream in = TagServer.class.getResourceAsStream("/geofences.json")) {
				for (JsonNode region : mapper.readTree(in))
					if (meters(latitude, longitude, region.path("latitude").asDouble(), region.path("longitude").asDouble()) <= near)
						container.withArray("regions").add(region);
			}
			if (!container.has("regions")) {
				reply(response, 404, "{\"message\":\"No geofences near " + latitude + "," + longitude + "\"}");
				return;
			}
			container.putObject("boundingRegion").put("id", "bounds").put("latitude", latitude).put("longitude", longitude).put("radius", near / 2);
			reply(response, 200, container.toString());
		}

		/** The great-circle distance between two points. */
		private double meters(double latitude1, double longitude1, double latitude2, double longitude2) {
			double dLatitude = Math.toRadians(latitude2 - latitude1), dLongitude = Math.toRadians(longitude2 - longitude1);
			double a = Math.pow(Math.sin(dLatitude / 2), 2)
					+ Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(dLongitude / 2), 2);
			return 2 * 6371000 * Math.asin(Math.sqrt(a));
		}

		/**
		 * A spot's content (src/main/resources/spots/{spotId}.html), with each {{key}} replaced by the
		 * value of a /key=value segment (Base64 with '-' for '/' and '.' for '+', as the SDK writes it).
		 */
		private void spotContent(String[] p, HttpServletResponse response) throws IOException {
			try (InputStream in = TagServer.class.getResourceAsStream("/spots/" + p[1] + ".html")) {
				if (in == null) {
					reply(response, 404, "{\"message\":\"No spot " + p[1] + "\"}");
					return;
				}
				String content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				for (int i = 2; i < p.length; i++) {
					String[] attribute = p[i].split("=", 2);
					if (attribute.length == 2)
						content = content.replace("{{" + attribute[0] + "}}",
								new String(Base64.getDecoder().decode(attribute[1].replace('-', '/').replace('.', '+')), StandardCharsets.UTF_8));
				}
				logger.info("  -> 200 text/html");
				response.setContentType("text/html;charset=UTF-8");
				response.getOutputStream().write(content.getBytes(StandardCharsets.UTF_8));
			}
		}

		private void postEvents(String tenant, HttpServletRequest request, HttpServletResponse response, String body) throws IOException {
			JsonNode posted = mapper.readTree(body);
			String session = null;
			String cookies = request.getHeader("Cookie");
			if (cookies != null)
				for (String cookie : cookies.split(";\\s*"))
					if (cookie.startsWith(SESSION_COOKIE + "="))
						session = cookie.substring(SESSION_COOKIE.length() + 1).split("\\.")[0];
			boolean startsSession = false;
			for (JsonNode event : posted)
				startsSession |= event.path("eventAttributes").path("flags").asText().contains("ns");
			if (session == null || startsSession)
				session = UUID.randomUUID().toString().replace("-", "");
			for (JsonNode event : posted) {
				ObjectNode kept = (ObjectNode) event;
				if (kept.path("sessionId").asText("").isEmpty())
					kept.put("sessionId", session);
				events.computeIfAbsent(tenant, t -> new CopyOnWriteArrayList<>()).add(kept);
			}
			response.addHeader("Set-Cookie", SESSION_COOKIE + "=" + session + "." + settings.getProperty("sessionTimeoutMinutes", "30") + "."
					+ settings.getProperty("sessionMaxMinutes", "240") + "; Path=/");
			reply(response, 200, null);
		}

		private void reply(HttpServletResponse response, int status, String json) throws IOException {
			logger.info("  -> " + status + (json == null ? "" : " " + json));
			response.setStatus(status);
			if (json != null) {
				response.setContentType("application/json");
				response.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
	}
}
