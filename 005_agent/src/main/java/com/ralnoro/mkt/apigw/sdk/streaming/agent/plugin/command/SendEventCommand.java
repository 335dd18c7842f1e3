/*
 * Adds a Spring Shell command, "event send", that takes one mandatory JSON string, hands it to the
 * injected ExternalEventSender and returns only the status code of the response. The command is
 * offered only while configuration enables the external-event plugin. Every collaborator is
 * reached through a getter, so a subclass can override where the command reads configuration,
 * sends events and logs.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.command;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.cli.AgentCommand;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.config.ConfigurationService;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.external.ExternalEventSender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

@Component
public class SendEventCommand extends AgentCommand implements CommandMarker {

	private static final Logger logger = LoggerFactory.getLogger(SendEventCommand.class);

	@Autowired
	ExternalEventSender externalEventSender;

	@Autowired
	ConfigurationService configurationService;

	/**
	 * Spring Shell asks this before it exposes "event send". The flag is re-read from
	 * configuration on each call, so turning the plugin off hides the command without a restart.
	 */
	@CliAvailabilityIndicator("event send")
	public boolean isAvailable() {

		return getConfigurationService().isExternalEventToCI360PluginEnabled();
	}

	@CliCommand(value = "event send", help = "Send an external event to Customer Intelligence 360")
	public String sendEvent(
			@CliOption(key = {
					"event" }, mandatory = true, help = "Event JSON") final String event) {

		// The whole event JSON is logged, but only at trace level.
		getLogger().trace("Agent console received event send request:\n" + event);

		// Nothing here catches exceptions, so a failure in the sender reaches the shell instead of
		// becoming a status string.
		ResponseEntity<?> response = getExternalEventSender().sendEvent(event);

		// The response body is dropped and only the status is returned as text.
		return response.getStatusCode().toString();

	}

	public ExternalEventSender getExternalEventSender() {
		return externalEventSender;
	}

	public ConfigurationService getConfigurationService() {
		return configurationService;
	}

	public Logger getLogger() {
		return logger;
	}
}
