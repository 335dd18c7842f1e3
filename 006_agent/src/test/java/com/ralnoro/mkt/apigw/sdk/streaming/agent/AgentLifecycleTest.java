/*
 * Runs the whole agent in the test JVM through AgentTestSupport, against a GatewayServer, and
 * checks its life cycle. The tests cover startup and shell commands, and the AgentSystemManager
 * countdown that sends the next command. They also cover plugin stop, reconnects after a close,
 * after a gateway that is down and after a rejected secret, and a stop through
 * Application.stopAgentService. A close reason that ends the agent is tested in a child JVM with
 * the same class path and trust store, so its exit status can be read.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StartProcessingEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StopEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.ConsoleMessageEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StartedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.listener.BaseEventProcessor;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * The agent started as the program starts it (Application.main, shell off) against the gateway
 * stand-in.
 */
class AgentLifecycleTest extends AgentTestSupport {

	@Test
	void startsConnectsAndAnswersTheShellCommands() throws Exception {
		startBoth(new String[0]);
		// Startup opens exactly one stream.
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
		startBoth(new String[0]);
		AgentSystemManager asm = agent.getBean(AgentSystemManager.class);
		// With a count of 2, the first StartedEvent brings it to 1 and sends nothing; the second
		// brings it to 0 and publishes StartProcessingEvent. published is cleared so that only
		// these events count.
		asm.setNumStartListeners(new AtomicInteger(2));
		published.clear();

		agent.publishEvent(new StartedEvent());
		// A fixed wait gives a premature StartProcessingEvent time to appear.
		Thread.sleep(500);
		assertFalse(published.stream().anyMatch(e -> e instanceof StartProcessingEvent));
		agent.publishEvent(new StartedEvent());
		await(5, () -> published.stream().anyMatch(e -> e instanceof StartProcessingEvent));
	}

	@Test
	void aStopEventMakesEachPluginReportStopped() throws Exception {
		startBoth(new String[0]);
		// The bean names of the plugins; each one must report the health status STOPPED.
		List<String> plugins = List.of("configurationEventProcessor", "ESPToCI360EventProcessor", "ExternalEventController", "ESPEventProcessor",
				"ConnectorsProcessor", "CMSProcessor", "RTDMEventProcessor");
		agent.publishEvent(new StopEvent());
		for (String plugin : plugins)
			await(5, () -> agent.getBean(plugin, BaseEventProcessor.class).health().getStatus().getCode().equals("STOPPED"));
	}

	@Test
	void otherCloseReasonsMakeTheAgentReconnect() throws Exception {
		startBoth(new String[0]);
		// A 1011 close is not one that stops the agent. The reason shows on the console, and the
		// stream reopens within 15 s, which is longer than the 5-second reconnect delay.
		gateway.closeStreams(1011, "gateway restarting");
		await(5, () -> consoleSaid("gateway restarting"));
		await(15, () -> gateway.getOpenStreams() == 1);
	}

	@Test
	void stopAgentServiceStopsTheRunningAgent() throws Exception {
		gateway = startGateway(0);
		// This agent gets server.port 8080 instead of the random port that startAgent uses
		// otherwise.
		startAgent(gateway.getPort(), "--server.port=8080");
		await(20, this::agentUp);
		AgentSystemManager asm = agent.getBean(AgentSystemManager.class);
		Application.stopAgentService(new String[0]);
		await(30, () -> !agent.isActive());
		assertTrue(asm.isStopped(), "the stop handshake did not reach the successful shutdown");
		// The gateway must record the normal close that handleDisconnectEvent sends.
		await(5, () -> gateway.getCloses().contains("1000 Agent disconnecting"));
		assertEquals(0, gateway.getOpenStreams());
	}

	@Test
	void aGatewayThatIsDownIsReportedAndTriedAgain() throws Exception {
		// Nothing listens on this port yet, so the first connects fail. The gateway is then
		// started on the same port, and the agent must come up through its retries.
		int port = freePort();
		startAgent(port);
		await(15, () -> consoleSaid("Connection to the CI360 event stream at localhost:" + port + " failed"));
		gateway = startGateway(port);
		await(30, this::agentUp);
	}

	@Test
	void aRejectedSecretIsReportedAndTriedAgain() throws Exception {
		gateway = startGateway(0, "secret", "the-gateway-knows-another-secret");
		startAgent(gateway.getPort());
		// At least two console reports of the rejection show that a retry followed the first
		// failure.
		await(15, () -> published.stream().filter(e -> e instanceof ConsoleMessageEvent
				&& ((ConsoleMessageEvent) e).message.contains("1008\nInvalid token")).count() >= 2);
	}

	@Test
	void closeReasonsThatStopTheAgentEndItsProcess() throws Exception {
		gateway = startGateway(0);
		// The child JVM gets the test's trust store so that its wss connection to the gateway is
		// accepted.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"), "-Djavax.net.ssl.trustStorePassword=changeit",
				"-cp", System.getProperty("java.class.path"), Application.class.getName(), "--agent.shell.enable=false", "--server.port=0",
				"--event.streaming.endPointNodeName=localhost:" + gateway.getPort()).inheritIO().start();
		try {
			await(60, () -> gateway.getOpenStreams() == 1);
			// After this close, the process must exit with status 0 within 60 s. destroyForcibly
			// in finally makes sure an agent that hangs does not outlive the test.
			gateway.closeStreams(1008, "MKTCMN74224: the tenant is disabled");
			assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the agent did not stop");
			assertEquals(0, process.exitValue());
		} finally {
			process.destroyForcibly();
		}
	}
}
