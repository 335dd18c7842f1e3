/*
 * Provides the agent's Spring Shell commands and supplies the shell's prompt, banner and welcome
 * text. The commands stop the agent, report compatibility text, and print health and counter
 * metrics as JSON indented by 4 spaces. Prompt and banner text come from agent-shell.properties
 * through getProperty, which trims values and returns null for missing keys. A graceful stop
 * returns its message at once, while the ShutDown runnable, on its own thread, waits, shuts the
 * AgentSystemManager down and exits the JVM.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.cli;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.AgentSystemManager;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.ApplicationContextProvider;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.helper.Helper;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fusesource.jansi.Ansi;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.HealthComponent;
import org.springframework.boot.actuate.health.HealthEndpoint;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.shell.plugin.BannerProvider;
import org.springframework.shell.plugin.PromptProvider;
import org.springframework.stereotype.Component;

/**
 * Order gives this bean the highest precedence, placing it ahead of other ordered prompt and
 * banner providers.
 */
@Component
@PropertySource(value = {"classpath:agent-shell.properties"})
@Order(Ordered.HIGHEST_PRECEDENCE)
public class AgentCommandsForShell implements CommandMarker, PromptProvider, BannerProvider {

	@Autowired
	private Environment env;

	@Autowired
	private HealthEndpoint healthEndpoint;

	@Autowired
	private MeterRegistry meterRegistry;

	private final static Logger logger = LoggerFactory.getLogger(AgentCommandsForShell.class);
	
	public static final String EXIT_MESSAGE = "Shutdown of the agent initiated. No further commands will be processed.";
	
	// commands
	@CliAvailabilityIndicator({ "agent stop" })
	public boolean isStopAvailable() {
		return true;
	}

	@CliCommand(value = "agent stop", help = "Stops the agent")
	public String stop(
			@CliOption(key = "force", mandatory = false, help = "force shutdown, bypassing normal shutdown activities (true/false)", specifiedDefaultValue = "true", unspecifiedDefaultValue = "false") Boolean force) {
		// A forced stop calls Runtime.halt(0), which ends the JVM at once without running shutdown
		// hooks, so the return below is never reached on this path.
		if (force != null && force == true) {
			getLogger().warn("Forceful shutdown of the agent.");
			getRuntime().halt(0);
		} else {
			getLogger().warn("Shutdown of the agent initiated.");
			// The graceful path runs on a new thread so this method can return EXIT_MESSAGE to the
			// shell while ShutDown is still sleeping.
			Thread shutDown = getShutDownThread();
			shutDown.start();
		}
		return EXIT_MESSAGE;
	}

	@CliCommand(value = "agent compatibility", help = "Displays compatibility information between the agent and CI360")
	public String compatibility() {
		return getCompatibility();
	}

	@CliCommand(value = "agent health", help = "Health of the agent")
	public String statusQuery() {
		HealthComponent health = healthEndpoint.health();
		getLogger().debug("health = " + health.toString());
		String aggregateHealth = health.getStatus().toString();
		ObjectMapper objectMapper = new ObjectMapper();

		// Jackson turns the health tree into a plain Map so org.json can pretty-print it; if that
		// printing fails, only the aggregate status text, such as UP, is returned.
		@SuppressWarnings("rawtypes")
		Map json = objectMapper.convertValue(health, Map.class);
		@SuppressWarnings("unchecked")
		JSONObject jsonHealth = new JSONObject(json);
		try {
			return jsonHealth.toString(4);
		}
		catch (JSONException jsonExp) {
			getLogger().error("Failed to format the JSON health information.", jsonExp);
			return aggregateHealth;
		}
	}

	@CliCommand(value = "agent metrics", help = "Metrics of the agent")
	public String metricsQuery() {
		// Counts this command's own use before the registry is read.
		Helper.getCounter(meterRegistry, "counter.agent.shell.command.metrics").increment();
		List<Meter> meters = meterRegistry.getMeters();
		getLogger().info("metrics = " + meters);
		Map<String,String> metricsMap = new HashMap<String, String>();
		// Only Counter meters are kept, keyed by meter name with the count as text, so a count of
		// 3 becomes "3.0". Gauges, timers and other meters are skipped. Counters that share a name
		// but differ in tags collapse to one key, and the last one iterated wins.
		for(Meter meter : meters) {
			if(meter instanceof Counter) {
				metricsMap.put(meter.getId().getName(), new Double(((Counter)meter).count()).toString() );
			}
		}
		JSONObject jsonMetrics = new JSONObject(metricsMap);
		// Stays null, and is returned as null, if JSON formatting fails.
		String metricsString = null;
		try {
			metricsString = jsonMetrics.toString(4);
		}
		catch (JSONException jsonExp) {
			getLogger().error("Failed to format the JSON metrics information.", jsonExp);
		}
		getLogger().info("metricsString = " + metricsString);
		return metricsString;
	}

	// plugins
	public String getProviderName() {
		return "Agent";
	}

	public String getPrompt() {
		return getProperty("agent.shell.prompt");
	}

	// Two yellow lines: the trimmed banner property, then "v. " followed by the build version from
	// Helper.
	public String getBanner() {
		String lineSeparator = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		sb.append(Ansi.ansi().fg(Ansi.Color.YELLOW).a(getProperty("agent.shell.banner")).reset());
		sb.append(lineSeparator);
		sb.append(Ansi.ansi().fg(Ansi.Color.YELLOW).a("v. " + getVersion()).reset());
		return sb.toString();
	}

	public String getVersion() {
		return new Helper().getAgentBuildVersion();
	}

	public String getWelcomeMessage() {
		String message = getProperty("agent.shell.welcome.message");
		return Ansi.ansi().a(Ansi.Attribute.UNDERLINE).a(message).reset().toString();
	}

	public ApplicationContext getApplicationContext() {
		return ApplicationContextProvider.getApplicationContext();
	}

	// Resolves the bean by name from the static context provider on each call; ShutDown relies on
	// this.
	public AgentSystemManager getAgentSystemManager() { // Utility accessor
		ApplicationContext ctx = getApplicationContext();
		return (AgentSystemManager) ctx.getBean("agentSystemManager");
	}

	// Waits one second, then shuts the AgentSystemManager down and calls System.exit(0); if the
	// sleep is interrupted, the trace is printed and shutdown goes ahead anyway.
	class ShutDown implements Runnable {
		public void run() {
			try {
				Thread.sleep(1000); // To allow an appropriate exit message to be emitted to the client before shutting down.
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			AgentSystemManager asm = getAgentSystemManager();
			asm.shutdown();
			System.exit(0);
		}
	}

	protected Environment getEnvironment() {
		return env;
	}

	protected String getProperty(String key) {
		Environment env = getEnvironment();
		String value = env.getProperty(key);
		if (value != null) {
			value = value.trim();
		}
		return value;
	}
	
	protected Logger getLogger() {
		return logger;
	}
	
	// Runtime, compatibility text and the shutdown thread come from protected methods, so a
	// subclass can replace them.
	protected Runtime getRuntime() {
		return Runtime.getRuntime();
	}

	protected String getCompatibility() {
		return new Helper().getCompatibility();
	}

	protected Thread getShutDownThread() {
		return new Thread(new ShutDown());
	}
}
