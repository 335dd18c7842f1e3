/*
 * STAND-IN for the decisioning engine's REST decision service (stubs/decision-engine), not the real
 * engine: a plain HTTP server on this machine whose decisions come from a definitions file
 * (src/main/resources/decisions.properties, or a file named by the second argument), read again on
 * every request. Under /RTDM/rest/runtime it answers
 *   GET  decisionDefinitions/<decision>  {"decisionId","inputs":{name:type},"outputs":{name:type}}
 *   POST decisions/<decision>            {"outputs":{...}} for {"version":1,"clientTimeZone":..,"inputs":{...}}:
 *                                        an output takes the input of the same name, else its default
 * with 404 for an unknown decision and 400 for an input that does not fit its type; HEAD / answers
 * 200. Errors are {"message":...}. Every request is logged.
 */
package com.ralnoro.stubs.decisions;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Logger;

public class DecisionServer {

	private static final Logger logger = Logger.getLogger(DecisionServer.class.getName());
	private static final String BASE = "/RTDM/rest/runtime/";
	private static final ObjectMapper mapper = new ObjectMapper();

	private final HttpServer server;
	/** the definitions file, or null for the one in the classpath */
	private final Path definitions;

	public DecisionServer(int port, Path definitions) throws IOException {
		this.definitions = definitions;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		DecisionServer decisions = new DecisionServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
				args.length > 1 ? Path.of(args[1]) : null);
		decisions.start();
		logger.info("Decision service stand-in listening on http://localhost:" + decisions.getPort() + BASE + "decisions");
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private Properties definitions() throws IOException {
		Properties p = new Properties();
		try (InputStream in = definitions != null ? Files.newInputStream(definitions) : DecisionServer.class.getResourceAsStream("/decisions.properties");
				Reader reader = new java.io.InputStreamReader(in, StandardCharsets.UTF_8)) {
			p.load(reader);
		}
		return p;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		logger.info(exchange.getRequestMethod() + " " + path + " " + body);
		try {
			if (exchange.getRequestMethod().equals("HEAD") && (path.equals("/") || path.isEmpty())) {
				reply(exchange, 200, null);
				return;
			}
			String route = path.startsWith(BASE) ? path.substring(BASE.length()) : "";
			String decision = route.substring(route.indexOf('/') + 1);
			Properties p = definitions();
			if (!route.contains("/") || p.getProperty(decision + ".inputs") == null) {
				reply(exchange, 404, error("No such decision: " + path));
			} else if (exchange.getRequestMethod().equals("GET") && route.startsWith("decisionDefinitions/")) {
				ObjectNode definition = mapper.createObjectNode().put("decisionId", decision);
				for (String input : fields(p, decision + ".inputs"))
					definition.with("inputs").put(name(input), type(input));
				for (String output : fields(p, decision + ".outputs"))
					definition.with("outputs").put(name(output), type(output));
				reply(exchange, 200, definition.toString());
			} else if (exchange.getRequestMethod().equals("POST") && route.startsWith("decisions/")) {
				JsonNode inputs = mapper.readTree(body).path("inputs");
				for (String input : fields(p, decision + ".inputs")) {
					JsonNode value = inputs.path(name(input));
					boolean numeric = type(input).equals("decimal") || type(input).equals("integer");
					if (numeric && !value.isMissingNode() && !value.isNull() && !value.isNumber()) {
						reply(exchange, 400, error("Input " + name(input) + " is not a " + type(input) + ": " + value));
						return;
					}
				}
				ObjectNode outputs = mapper.createObjectNode();
				for (String output : fields(p, decision + ".outputs")) {
					JsonNode value = inputs.path(name(output));
					int equals = output.indexOf('=');
					if (!value.isMissingNode() && !value.isNull())
						outputs.set(name(output), value);
					else if (equals >= 0)
						outputs.put(name(output), output.substring(equals + 1).trim());
				}
				reply(exchange, 201, mapper.createObjectNode().set("outputs", outputs).toString());
			} else {
				reply(exchange, 404, error("No such resource: " + exchange.getRequestMethod() + " " + path));
			}
		} catch (IOException | RuntimeException e) {
			reply(exchange, 500, error(e.toString()));
		}
	}

	private static String[] fields(Properties p, String key) {
		String value = p.getProperty(key, "").trim();
		return value.isEmpty() ? new String[0] : value.split("\\s*,\\s*");
	}

	private static String name(String field) {
		return field.split(":")[0].trim();
	}

	private static String type(String field) {
		return field.split(":")[1].split("=")[0].trim();
	}

	private static String error(String message) {
		return mapper.createObjectNode().put("message", message).toString();
	}

	private static void reply(HttpExchange exchange, int status, String json) throws IOException {
		logger.info("  -> " + status + " " + (json == null ? "" : json));
		if (json == null) {
			exchange.sendResponseHeaders(status, -1);
		} else {
			byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
		}
		exchange.close();
	}
}
