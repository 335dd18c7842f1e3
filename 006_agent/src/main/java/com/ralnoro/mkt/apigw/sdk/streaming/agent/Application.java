/*
 * Starts the agent as a Spring Boot application with Spring Shell support beans, optionally
 * running an interactive shell on its own thread, and offers a static entry point that stops a
 * running agent over HTTP. main parses the shell options into a static field before the context
 * starts, and the getCommandLine bean hands that field to Spring. It also wraps the
 * java.util.logging root logger so that records are held back until the handlers are flushed.
 * stopAgentService reads the port from a classpath properties file and posts to the local shutdown
 * endpoint.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.cli.AgentShell;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;
import java.util.logging.Level;

import org.eclipse.jetty.client.HttpClient;
import org.fusesource.jansi.AnsiConsole;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ComponentScans;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.shell.CommandLine;
import org.springframework.shell.SimpleShellCommandLineOptions;
import org.springframework.shell.commands.ConsoleCommands;
import org.springframework.shell.commands.DateCommands;
import org.springframework.shell.commands.InlineCommentCommands;
import org.springframework.shell.commands.OsCommands;
import org.springframework.shell.commands.ScriptCommands;
import org.springframework.shell.commands.SystemPropertyCommands;
import org.springframework.shell.support.logging.HandlerUtils;

@SpringBootApplication
@PropertySources({
    @PropertySource("classpath:agent.properties")
})
@ComponentScans({
	// The bare scan covers this class's own package. The second scan adds the plugin and Spring
	// Shell packages but filters out the listed built-in command classes, so those commands are
	// never registered.
	@ComponentScan,
	@ComponentScan(basePackages = {
		"sas.ci360.agent.thirdparty.plugin",
		"org.springframework.shell.commands",
		"org.springframework.shell.converters",
		"org.springframework.shell.plugin.support"
	}, excludeFilters = {
		@ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, value = ConsoleCommands.class),
		@ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, value = DateCommands.class),
		@ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, value = InlineCommentCommands.class),
		@ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, value = OsCommands.class),
		@ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, value = ScriptCommands.class),
		@ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, value = SystemPropertyCommands.class),
	})
})
public class Application
{
	private static final Logger logger = LoggerFactory.getLogger(Application.class);
    // Only main sets this field, so getCommandLine returns null when the context is started some
    // other way.
    private static CommandLine commandLine;

    public static void main(String[] args) throws InterruptedException, IOException
    {
        AnsiConsole.systemInstall();


		// Defer any logging messages received on the root logger until later
		java.util.logging.Logger rootLogger = java.util.logging.Logger.getLogger("");
		HandlerUtils.wrapWithDeferredLogHandler(rootLogger, Level.OFF);

		// This must run before app.run, because building the context calls getCommandLine, which
		// reads this field.
		commandLine = SimpleShellCommandLineOptions.parseCommandLine(args);

		System.out.println("Starting Agent");
		SpringApplication app = new SpringApplication(Application.class);
		ConfigurableApplicationContext ctx = app.run(args);
		ConfigurableEnvironment env = ctx.getEnvironment();

		// The default is null, and an empty value is treated the same as a missing one, so nothing
		// is logged.
		String startupMessage = env.getProperty("agent.startup.msg", String.class, null);
		if (null != startupMessage && !startupMessage.isEmpty())
		{
			logger.info(startupMessage);
		}

		// When either property is absent it defaults to true, so by default the shell starts and
		// deferred records are not flushed here.
		final Boolean shellEnabled = env.getProperty("agent.shell.enable", Boolean.class, true);
		final Boolean deferShellLogging = env.getProperty("agent.shell.defer.logging", Boolean.class, true);

		if (shellEnabled)
		{
			// The shell runs on a separate thread, so main returns while the Spring context keeps
			// running.
			new Thread(new AgentShell()).start();
		}

		// Once Spring has started, flush any deferred log messages.
		if (!deferShellLogging)
		{
			// This only runs when agent.shell.defer.logging is false; with the default of true the
			// held records are not released at this point.
			HandlerUtils.flushAllHandlers(rootLogger);
		}
    }

	//
	// Stops a running Agent by posting to its local shutdown endpoint.
	//

	public static void stopAgentService(String[] args) throws Exception
	{
		logger.info("stopAgentService called");

		String agentPortStr = null;
		try
		{
			InputStream is = Application.class.getResourceAsStream("/agent-runtime.properties");
			Properties agentRuntimeProps = new Properties();
			agentRuntimeProps.load(is);
			is.close();

			agentPortStr = agentRuntimeProps.getProperty("server.port", "8080"); // use default port if none specified
			// The parsed value is discarded and only the exception matters. For example, "80a"
			// throws and is rethrown after being logged, while "99999" passes because only the
			// number format is checked.
			Integer.valueOf(agentPortStr); // validate that the port is numeric
		}
		catch (NumberFormatException nfe)
		{
			logger.error("stopAgentService failed: ", nfe);
			throw nfe;
		}
		catch (IOException ioe)
		{
			// IO failures are logged at warn level rather than error, but are still rethrown to
			// the caller.
			logger.warn("stopAgentService failed: ", ioe);
			throw ioe;
		}

		String url = "http://localhost:" + agentPortStr + "/shutdown";

		URI uri = new URI(url);
		HttpClient client = new HttpClient();
		// The Jetty client has to be started before any request can be sent.
		client.start();
		logger.info("stopAgentService calling " + url);
		// Blocks until the agent answers; the response status is not checked. The client stops
		// whether or not the agent answered.
		try {
			client.POST(uri).send();
		} finally {
			client.stop();
		}
	}

    @Bean
    public CommandLine getCommandLine()
    {
        // This exposes the options parsed in main as a Spring bean, so Shell components can have
        // them injected.
        return commandLine;
    }
}
