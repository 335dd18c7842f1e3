/*
 * Builds the text for the "agent config" shell command in three titled sections. Gateway values
 * and the local-config flag come from the configuration service. Shell and port settings are read
 * from the Spring environment. Each plug-in flag is turned into a coloured ENABLED or DISABLED
 * label. The command returns one multi-line string rather than printing it.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.config.command;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.cli.AgentCommand;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.config.ConfigurationServiceIf;

import org.fusesource.jansi.Ansi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.stereotype.Component;

/**
 * Defines agent configuration shell commands.
 *
 */
@Component
public class ConfigurationCommand extends AgentCommand implements CommandMarker {

    /**
     * Supplies the settings that the configuration service does not expose, namely the shell
     * switch and the server port.
     */
    @Autowired
    private Environment env;
    @Autowired
    ConfigurationServiceIf configService;

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationCommand.class);

    /**
     * Returns true unconditionally, so the command can be run at any point in the shell session.
     */
    @CliAvailabilityIndicator("agent config")
    public boolean isAvailable() {
        return true;
    }

    @CliCommand(value = "agent config", help = "Display agent configuration information.")
    public String getConfig() {
        getLogger().info("getConfig - invoked.");

        StringBuilder sb = new StringBuilder();

        sb.append("Gateway Configuration Properties");
        sb.append("\n");
        sb.append("--------------------------------");
        sb.append("\n");
        sb.append("event.streaming.endPointNodeName : ");
        // StringBuilder writes a null reference as the text null, so an unset value still gets its
        // line.
        sb.append(configService.getEndPointNodeName());
        sb.append("\n");
        sb.append("event.streaming.tenantID         : ");
        sb.append(configService.getTenantID());
        sb.append("\n");
        sb.append("event.streaming.clientSecret     : ");
        // The secret itself is never shown, only whether one is set.
        sb.append(configService.getClientSecret() == null ? null : "********");
        sb.append("\n");
        sb.append("\n");

        sb.append("Agent Configuration Properties");
        sb.append("\n");
        sb.append("--------------------------------");
        sb.append("\n");
        sb.append("agent.runtime.local.config       : ");
        sb.append(configService.isLocalConfig());
        sb.append("\n");
        sb.append("agent.shell.enable               : ");
        // An unset agent.shell.enable is shown as true, the default passed here, rather than left
        // blank.
        sb.append(env.getProperty("agent.shell.enable", Boolean.class, Boolean.TRUE));
        sb.append("\n");
        sb.append("server.port                      : ");
        // An unset server.port leaves nothing after the colon.
        sb.append(env.getProperty("server.port", ""));
        sb.append("\n");
        sb.append("\n");

        sb.append("Agent Plug-in Configuration States");
        sb.append("\n");
        sb.append("-------------------------------------------");
        sb.append("\n");
        // The labels are padded with spaces so the colons line up within each section.
        sb.append("customerIntelligenceToEventStreamProcessing : ");
        sb.append(getState(configService.isEspPluginEnabled()));
        sb.append("\n");
        sb.append("customerIntelligenceToRtdm                  : ");
        sb.append(getState(configService.isRtdmPluginEnabled()));
        sb.append("\n");
        sb.append("eventStreamProcessingToCustomerIntelligence : ");
        sb.append(getState(configService.isEspToCI360PluginEnabled()));
        sb.append("\n");
        sb.append("externalEventToCustomerIntelligence         : ");
        sb.append(getState(configService.isExternalEventToCI360PluginEnabled()));
        sb.append("\n");

        return sb.toString();
    }

    /**
     * Supplies this class's logger to AgentCommand, so the entry written at the start of getConfig
     * is attributed to ConfigurationCommand.
     */
    @Override
    public Logger getLogger() {
        return logger;
    }

    /**
     * Both branches end by setting the foreground back to green, so any text after the label stays
     * green on a terminal that honours ANSI codes.
     */
    private String getState(boolean enabled) {
        Ansi.Color c = Ansi.Color.GREEN;
        return (enabled ? Ansi.ansi().fg(c).a("ENABLED").fg(c).toString() : Ansi.ansi().fg(Ansi.Color.BLUE).a("DISABLED").fg(c).toString());
    }
}
