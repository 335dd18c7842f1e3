/*
 * STAND-IN for the marketing gateway (stubs/gateway), not the real service: a small HTTPS and
 * WebSocket server on this machine that the agent SDK (002), the agent (003-010) and the
 * staged-treatments activity (011) talk to. It checks each token with the tenant's secret, keeps
 * what it is sent, hands posted events to the tenant's open streams, pings and acks the streams,
 * and logs every request and frame. Besides the gateway's own calls it answers POST control, whose
 * body it sends as a frame to the tenant's open streams (VERSION_INFO, CFG:, AGENT_HEALTH_STATUS:,
 * ping, ...), and POST stagedTreatments, which it keeps like the events. Its certificate is a
 * self-signed one for localhost (src/main/resources/localhost.p12); clients trust it through
 * stubs/gateway/truststore.p12.
 */
package com.ralnoro.stubs.gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayServer {

	private static final Logger logger = LoggerFactory.getLogger(GatewayServer.class);
	private static final ObjectMapper mapper = new ObjectMapper();

	private final Properties settings;
	private final String tenant;
	private final String secret;
	private Server server;
	private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor();
	/** the open streams whose first frame carried a valid token */
	private final Set<Stream> streams = ConcurrentHashMap.newKeySet();
	/** what was posted, by path (events, contentSystems/systems, ...) */
	private final Map<String, List<String>> received = new ConcurrentHashMap<>();
	/** the upstream frames of the streams, other than acks */
	private final List<String> upstream = new CopyOnWriteArrayList<>();
	/** how the streams were closed, as "code reason" */
	private final List<String> closes = new CopyOnWriteArrayList<>();
	/** the acks the streams sent */
	private final AtomicInteger acks = new AtomicInteger();

	public GatewayServer(Properties settings) {
		this.settings = settings;
		this.tenant = settings.getProperty("tenant");
		this.secret = settings.getProperty("secret");
	}

	/** Reads gateway.properties from the classpath. */
	public static Properties defaultSettings() throws IOException {
		Properties p = new Properties();
		try (InputStream in = GatewayServer.class.getResourceAsStream("/gateway.properties")) {
			p.load(in);
		}
		return p;
	}

	public static void main(String[] args) throws Exception {
		((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(ch.qos.logback.classic.Level.INFO);
		Properties p = defaultSettings();
		String[] keys = { "port", "tenant", "secret" };
		for (int i = 0; i < args.length && i < keys.length; i++)
			p.setProperty(keys[i], args[i]);
		GatewayServer gateway = new GatewayServer(p);
		gateway.start();
		logger.info("Gateway stand-in listening on https://localhost:{}/marketingGateway for tenant {}", gateway.getPort(), p.getProperty("tenant"));
		gateway.server.join();
	}

	public void start() throws Exception {
		server = new Server();
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStoreResource(Resource.newClassPathResource("/localhost.p12"));
		ssl.setKeyStoreType("PKCS12");
		ssl.setKeyStorePassword("changeit");
		ServerConnector connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory());
		connector.setPort(Integer.parseInt(settings.getProperty("port", "0")));
		connector.setIdleTimeout(TimeUnit.MINUTES.toMillis(5));
		server.addConnector(connector);

		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/marketingGateway");
		context.addServlet(new ServletHolder(new RestServlet()), "/*");
		JettyWebSocketServletContainerInitializer.configure(context, (servletContext, container) -> {
			container.setIdleTimeout(Duration.ofMinutes(5));
			container.setMaxTextMessageSize(16 * 1024 * 1024);
			container.addMapping("/agent/stream", (request, response) -> new Stream());
		});
		server.setHandler(context);
		server.start();

		long pingSeconds = Long.parseLong(settings.getProperty("pingSeconds", "30"));
		pinger.scheduleAtFixedRate(() -> streams.forEach(s -> s.send("ping")), pingSeconds, pingSeconds, TimeUnit.SECONDS);
	}

	public void stop() throws Exception {
		pinger.shutdownNow();
		server.stop();
	}

	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** What was posted to a REST path such as "events", oldest first. */
	public List<String> getReceived(String path) {
		return received.getOrDefault(path, List.of());
	}

	/** The upstream frames of all streams other than acks, oldest first. */
	public List<String> getUpstream() {
		return upstream;
	}

	/** Sends a text frame to every open stream of the tenant. */
	public void sendToStreams(String message) {
		streams.forEach(s -> s.send(message));
	}

	/** Closes every open stream with the given code and reason. */
	public void closeStreams(int code, String reason) {
		streams.forEach(s -> s.getSession().close(code, reason));
	}

	/** How the streams were closed, as "code reason", oldest first. */
	public List<String> getCloses() {
		return closes;
	}

	/** How many acks the streams sent (to pings and other frames that are not JSON). */
	public int getAcks() {
		return acks.get();
	}

	public int getOpenStreams() {
		return streams.size();
	}

	/** @return true when the token is signed with the tenant's secret and names the tenant */
	boolean isValidToken(String token) {
		try {
			byte[] key = Base64.getEncoder().encodeToString(secret.getBytes()).getBytes();
			Claims claims = Jwts.parserBuilder().setSigningKey(Keys.hmacShaKeyFor(key)).build().parseClaimsJws(token).getBody();
			return tenant.equals(claims.get("clientID", String.class));
		} catch (Exception e) {
			logger.warn("Rejected token: {}", e.getMessage());
			return false;
		}
	}

	/** @return the tenant's agent configuration, or null when its file or resource is missing */
	private String configuration() throws IOException {
		String name = settings.getProperty("configuration", "configuration.json");
		if (Files.isRegularFile(Path.of(name)))
			return Files.readString(Path.of(name));
		try (InputStream in = GatewayServer.class.getResourceAsStream("/" + name)) {
			return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The REST calls under /marketingGateway. */
	class RestServlet extends HttpServlet {

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
			String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			logger.info("{} {} {}", request.getMethod(), path, body);
			String auth = request.getHeader("Authorization");
			if (auth == null || !auth.startsWith("Bearer ") || !isValidToken(auth.substring(7))) {
				response.setHeader("WWW-Authenticate", "Bearer realm=\"marketingGateway\"");
				reply(response, 401, error("401", "Invalid or missing token"));
				return;
			}
			String route = request.getMethod() + " " + path;
			switch (route) {
				case "POST events":
					if (!isJsonObject(body)) {
						reply(response, 400, error("400", "The event is not a JSON object"));
						return;
					}
					keep(path, body);
					sendToStreams(body);
					reply(response, 201, mapper.createObjectNode().put("userMessage", "Event accepted for tenant " + tenant).toString());
					return;
				case "POST bulkEventsFileLocation":
					JsonNode request1 = isJsonObject(body) ? mapper.readTree(body) : null;
					if (request1 == null || !request1.hasNonNull("applicationId")) {
						reply(response, 400, error("400", "applicationId is missing"));
						return;
					}
					keep(path, body);
					ObjectNode links = mapper.createObjectNode();
					links.putArray("links").addObject().put("rel", "upload").put("href", "https://localhost:" + getPort()
							+ "/marketingGateway/bulkEvents/" + tenant + "/" + request1.get("applicationId").asText() + "/" + UUID.randomUUID());
					reply(response, 201, links.toString());
					return;
				case "GET configuration":
					String configuration = configuration();
					if (configuration == null)
						reply(response, 404, error("404", "No agent configuration for tenant " + tenant));
					else
						reply(response, 200, configuration);
					return;
				case "POST control":
					// a control frame (VERSION_INFO, CFG:, AGENT_HEALTH_STATUS:, ping, ...) for the tenant's open streams
					sendToStreams(body);
					reply(response, 202, mapper.createObjectNode().put("streams", streams.size()).toString());
					return;
				case "GET commons/ping":
					reply(response, 200, "pong");
					return;
				case "GET commons/healthcheck":
					reply(response, 200, "UP");
					return;
				case "GET commons/diagnostics":
					reply(response, 200, "gatewayVersion=" + settings.getProperty("gatewayVersion") + " openStreams=" + streams.size()
							+ " eventsReceived=" + getReceived("events").size());
					return;
				case "POST contentSystems/systems":
				case "POST contentSystems/data":
				case "POST stagedTreatments":
					keep(path, body);
					reply(response, 201, "{}");
					return;
				default:
					reply(response, 404, error("404", "No such resource: " + route));
			}
		}

		private void keep(String path, String body) {
			received.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(body);
		}

		private boolean isJsonObject(String body) {
			try {
				return mapper.readTree(body).isObject();
			} catch (IOException e) {
				return false;
			}
		}

		private String error(String code, String message) {
			return mapper.createObjectNode().put("errorCode", code).put("message", message).toString();
		}

		private void reply(HttpServletResponse response, int status, String body) throws IOException {
			logger.info("  -> {} {}", status, body);
			response.setStatus(status);
			response.setContentType(body.startsWith("{") ? "application/json" : "text/plain");
			response.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** One agent stream: the first frame is "token\nversion", then events, acks and pings. */
	class Stream extends WebSocketAdapter {

		private boolean authenticated;

		@Override
		public void onWebSocketText(String message) {
			logger.info("stream <- {}", message);
			if (!authenticated) {
				String[] parts = message.split("\n", 2);
				if (!isValidToken(parts[0])) {
					getSession().close(1008, "Invalid token");
					return;
				}
				authenticated = true;
				streams.add(this);
				ObjectNode info = mapper.createObjectNode().put("gatewayVersion", settings.getProperty("gatewayVersion"));
				for (String v : settings.getProperty("supportedVersions", "").split(","))
					info.withArray("supportedGeneralAgentVersions").add(v.trim());
				for (String v : settings.getProperty("warningVersions", "").split(","))
					info.withArray("warningGeneralAgentVersions").add(v.trim());
				logger.info("Stream opened by agent {}", parts.length > 1 ? parts[1] : "(no version)");
				send("VERSION_INFO: " + info);
			} else if (message.trim().equalsIgnoreCase("ack")) {
				acks.incrementAndGet();
			} else {
				upstream.add(message);
				send("ack");
			}
		}

		@Override
		public void onWebSocketClose(int statusCode, String reason) {
			streams.remove(this);
			closes.add(statusCode + " " + reason);
			logger.info("Stream closed: [{}] {}", statusCode, reason);
			super.onWebSocketClose(statusCode, reason);
		}

		synchronized void send(String message) {
			Session session = getSession();
			if (session == null || !session.isOpen())
				return;
			try {
				logger.info("stream -> {}", message);
				session.getRemote().sendString(message);
			} catch (IOException e) {
				logger.warn("Sending to stream failed: {}", e.getMessage());
			}
		}
	}

}
