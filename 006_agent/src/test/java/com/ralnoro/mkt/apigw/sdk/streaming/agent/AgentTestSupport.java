/*
 * Base class for the agent tests. Each test starts its own GatewayServer and an agent through
 * Application.main, and stopAll closes both after each test. published is the list in
 * PublishedEvents that collects what the agent publishes; startAgent clears it before main, so a
 * test sees only the events of its own agent, startup included. The agent's context is taken from
 * ApplicationContextProvider once main returns. The helpers poll with a deadline, search console
 * messages, run shell commands, filter upstream frames and post to the agent's HTTP server.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.cli.AgentJLineShellComponent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.ConsoleMessageEvent;
import com.ralnoro.stubs.gateway.GatewayServer;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.springframework.boot.actuate.health.Status;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the gateway stand-in and the agent as the program starts it (Application.main, shell
 * off), and reads what they did.
 */
abstract class AgentTestSupport {

	GatewayServer gateway;
	ConfigurableApplicationContext agent;
	final List<Object> published = PublishedEvents.published;

	@AfterEach
	void stopAll() throws Exception {
		// isActive is checked because a test may already have stopped the agent, for example
		// through stopAgentService.
		if (agent != null && agent.isActive())
			agent.close();
		if (gateway != null)
			gateway.stop();
	}

	static int freePort() throws Exception {
		// Binding port 0 reveals a free port; closing the socket releases it for the server that
		// uses it next.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static void await(int seconds, BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms until the deadline; the final assert checks the condition once more.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end && !condition.getAsBoolean())
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean(), "condition not reached in " + seconds + " s");
	}

	/** @param settings pairs of gateway settings, e.g. "secret", "..." */
	GatewayServer startGateway(int port, String... settings) throws Exception {
		Properties properties = GatewayServer.defaultSettings();
		properties.setProperty("port", String.valueOf(port));
		// Pairs are read as key and value; an unpaired trailing key is ignored.
		for (int i = 0; i + 1 < settings.length; i += 2)
			properties.setProperty(settings[i], settings[i + 1]);
		GatewayServer started = new GatewayServer(properties);
		started.start();
		return started;
	}

	void startAgent(int gatewayPort, String... more) throws Exception {
		List<String> args = new ArrayList<>(List.of("--agent.shell.enable=false", "--event.streaming.endPointNodeName=localhost:" + gatewayPort));
		args.addAll(List.of(more));
		// Defaults to a random port unless the caller chose one, as
		// stopAgentServiceStopsTheRunningAgent does with 8080.
		if (args.stream().noneMatch(arg -> arg.startsWith("--server.port=")))
			args.add("--server.port=0");
		published.clear();
		Application.main(args.toArray(new String[0]));
		agent = (ConfigurableApplicationContext) ApplicationContextProvider.getApplicationContext();
	}

	/** Starts the gateway stand-in and the agent, and waits until the agent is up. */
	void startBoth(String[] gatewaySettings, String... agentArgs) throws Exception {
		gateway = startGateway(0, gatewaySettings);
		startAgent(gateway.getPort(), agentArgs);
		await(20, this::agentUp);
	}

	boolean agentUp() {
		Status status = agent.getBean(AgentSystemManager.class).health().getStatus();
		// The custom status WARNING also counts as up.
		return status.equals(Status.UP) || status.getCode().equals("WARNING");
	}

	boolean consoleSaid(String text) {
		return published.stream().anyMatch(e -> e instanceof ConsoleMessageEvent && ((ConsoleMessageEvent) e).message.contains(text));
	}

	String shell(String command) {
		// String.valueOf turns a null result into "null" instead of throwing.
		return String.valueOf(agent.getBean("shell", AgentJLineShellComponent.class).executeCommand(command).getResult());
	}

	/** The frames that the agent sent upstream that start with the prefix. */
	List<String> upstream(String prefix) {
		return gateway.getUpstream().stream().filter(frame -> frame.startsWith(prefix)).toList();
	}

	/** Posts a JSON body to the agent's own web server. */
	HttpResponse<String> postToAgent(String path, String json) throws Exception {
		// The port actually bound, which is needed because server.port is usually 0.
		String port = agent.getEnvironment().getProperty("local.server.port");
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}
}
