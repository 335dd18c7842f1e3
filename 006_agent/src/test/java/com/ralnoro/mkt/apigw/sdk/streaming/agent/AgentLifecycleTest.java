package com.ralnoro.mkt.apigw.sdk.streaming.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.cli.AgentJLineShellComponent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StartProcessingEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.ConsoleMessageEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StartedEvent;
import com.ralnoro.stubs.gateway.GatewayServer;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.actuate.health.Status;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.PayloadApplicationEvent;

/**
 * The agent started as the program starts it (Application.main, shell off) against the gateway
 * stand-in.
 */
class AgentLifecycleTest {

	GatewayServer gateway;
	ConfigurableApplicationContext agent;
	final List<Object> published = new CopyOnWriteArrayList<>();

	@AfterEach
	void stopAll() throws Exception {
		if (agent != null && agent.isActive())
			agent.close();
		if (gateway != null)
			gateway.stop();
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static void await(int seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end && !condition.getAsBoolean())
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean(), "condition not reached in " + seconds + " s");
	}

	GatewayServer startGateway(int port, String secret) throws Exception {
		Properties settings = GatewayServer.defaultSettings();
		settings.setProperty("port", String.valueOf(port));
		if (secret != null)
			settings.setProperty("secret", secret);
		GatewayServer started = new GatewayServer(settings);
		started.start();
		return started;
	}

	void startAgent(int gatewayPort, String... more) throws Exception {
		List<String> args = new java.util.ArrayList<>(List.of("--agent.shell.enable=false",
				"--event.streaming.endPointNodeName=localhost:" + gatewayPort));
		args.addAll(List.of(more));
		Application.main(args.toArray(new String[0]));
		agent = (ConfigurableApplicationContext) ApplicationContextProvider.getApplicationContext();
		agent.addApplicationListener(event -> {
			if (event instanceof PayloadApplicationEvent)
				published.add(((PayloadApplicationEvent<?>) event).getPayload());
		});
	}

	boolean agentUp() {
		try {
			return agent.getBean(AgentSystemManager.class).health().getStatus().equals(Status.UP);
		} catch (RuntimeException notYetVersioned) {
			return false;
		}
	}

	boolean consoleSaid(String text) {
		return published.stream().anyMatch(e -> e instanceof ConsoleMessageEvent && ((ConsoleMessageEvent) e).message.contains(text));
	}

	String shell(String command) {
		return String.valueOf(agent.getBean("shell", AgentJLineShellComponent.class).executeCommand(command).getResult());
	}

	@Test
	void startsConnectsAndAnswersTheShellCommands() throws Exception {
		gateway = startGateway(0, null);
		startAgent(gateway.getPort(), "--server.port=0");
		await(20, this::agentUp);
		assertEquals(1, gateway.getOpenStreams());

		String health = shell("agent health");
		assertTrue(health.contains("authenticationConnectionManagerHealth"), health);
		assertTrue(health.contains("\"connected\": true"), health);
		assertTrue(shell("agent metrics").contains("counter.agent.shell.command.metrics"));
		assertTrue(shell("agent compatibility").contains("SUPPORTED"));
		assertEquals("1.0.0-SNAPSHOT", shell("version"));
	}

	@Test
	void aStatusEventThatBringsItsCountToZeroSendsTheNextCommand() throws Exception {
		gateway = startGateway(0, null);
		startAgent(gateway.getPort(), "--server.port=0");
		await(20, this::agentUp);
		AgentSystemManager asm = agent.getBean(AgentSystemManager.class);
		asm.setNumStartListeners(new AtomicInteger(2));
		published.clear();

		agent.publishEvent(new StartedEvent());
		Thread.sleep(500);
		assertFalse(published.stream().anyMatch(e -> e instanceof StartProcessingEvent));
		agent.publishEvent(new StartedEvent());
		await(5, () -> published.stream().anyMatch(e -> e instanceof StartProcessingEvent));
	}

	@Test
	void otherCloseReasonsMakeTheAgentReconnect() throws Exception {
		gateway = startGateway(0, null);
		startAgent(gateway.getPort(), "--server.port=0");
		await(20, this::agentUp);
		gateway.closeStreams(1011, "gateway restarting");
		await(5, () -> consoleSaid("gateway restarting"));
		await(15, () -> gateway.getOpenStreams() == 1);
	}

	@Test
	void stopAgentServiceStopsTheRunningAgent() throws Exception {
		gateway = startGateway(0, null);
		startAgent(gateway.getPort());
		await(20, this::agentUp);
		Application.stopAgentService(new String[0]);
		await(30, () -> !agent.isActive());
		assertEquals(0, gateway.getOpenStreams());
		assertTrue(published.stream().anyMatch(e -> e.getClass().getSimpleName().equals("DisconnectedEvent")));
	}

	@Test
	void aGatewayThatIsDownIsReportedAndTriedAgain() throws Exception {
		int port = freePort();
		startAgent(port, "--server.port=0");
		await(15, () -> consoleSaid("Connection to the CI360 event stream at localhost:" + port + " failed"));
		gateway = startGateway(port, null);
		await(30, this::agentUp);
	}

	@Test
	void aRejectedSecretIsReportedAndTriedAgain() throws Exception {
		gateway = startGateway(0, "the-gateway-knows-another-secret");
		startAgent(gateway.getPort(), "--server.port=0");
		await(15, () -> published.stream().filter(e -> e instanceof ConsoleMessageEvent
				&& ((ConsoleMessageEvent) e).message.contains("1008\nInvalid token")).count() >= 2);
	}

	@Test
	void closeReasonsThatStopTheAgentEndItsProcess() throws Exception {
		gateway = startGateway(0, null);
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"), "-Djavax.net.ssl.trustStorePassword=changeit",
				"-cp", System.getProperty("java.class.path"), Application.class.getName(), "--agent.shell.enable=false", "--server.port=0",
				"--event.streaming.endPointNodeName=localhost:" + gateway.getPort()).inheritIO().start();
		try {
			await(60, () -> gateway.getOpenStreams() == 1);
			gateway.closeStreams(1008, "MKTCMN74224: the tenant is disabled");
			assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the agent did not stop");
			assertEquals(0, process.exitValue());
		} finally {
			process.destroyForcibly();
		}
	}
}
