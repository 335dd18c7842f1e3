/*
 * Reacts to the gateway's version report: it copies the gateway version and the comma-joined lists
 * of supported and warning agent versions into JVM system properties, then asks Helper whether
 * this agent is compatible. A fully supported result is sent to the console at INFO and logged. A
 * warning result is sent at WARN and logged. Console messages go out as ConsoleMessageEvents
 * through the shared application context.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.listener;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.ApplicationContextProvider;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.AgentVersionInfoEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.ConsoleMessageEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.helper.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component("agentVersionInfoEventListener")
public class AgentVersionInfoEventListener {
	
	private static final Logger													logger									= LoggerFactory.getLogger(AgentVersionInfoEventListener.class);
	
	private Helper helper = new Helper();

	public AgentVersionInfoEventListener() {
	}
	
	/**
	 * Runs on Spring's async executor when async support is enabled, so the properties are set off
	 * the publisher's thread.
	 */
	@Async
	@EventListener
	public void handleAgentVersionInfoEvent(AgentVersionInfoEvent event) {
		JSONObject json = event.getJsonObject();
		if (json != null) {
			try {
				// getString and getJSONArray throw JSONException on a missing or mistyped key.
				// Properties already set before the failure stay set.
				String gatewayVersion = json.getString("gatewayVersion");
				setProperty("GATEWAY_VERSIONS",gatewayVersion);
				StringBuffer sb = new StringBuffer();
				JSONArray supportedAgentVersions = json.getJSONArray("supportedGeneralAgentVersions");
				// Joins without a trailing comma: ["1.0","1.1"] gives "1.0,1.1", and an empty
				// array stores "".
				for (int i=0;i<supportedAgentVersions.length();i++) {
					String supportedAgentVersion = supportedAgentVersions.getString(i);
					if (i>0) sb.append(",");
					sb.append(supportedAgentVersion);
				}
				setProperty("GATEWAY_SUPPORTED_AGENT_VERSIONS",sb.toString());
				sb = new StringBuffer();
				JSONArray warningAgentVersions = json.getJSONArray("warningGeneralAgentVersions");
				for (int i=0;i<warningAgentVersions.length();i++) {
					String warningAgentVersion = warningAgentVersions.getString(i);
					if (i>0) sb.append(",");
					sb.append(warningAgentVersion);
				}
				setProperty("GATEWAY_WARNING_AGENT_VERSIONS",sb.toString());

				// Built before the branch. If neither check is true, nothing is sent or logged,
				// and the properties remain set.
				String compatibilityString = getCompatibility();
				if (isAgentVersionFullySupported()) {
					sendMessageToConsole(compatibilityString,Level.INFO);
					logger.info(compatibilityString);
				} else if (isAgentVersionWarning()) {
					sendMessageToConsole(compatibilityString,Level.WARN);
					logger.warn(compatibilityString);
				}
			} catch (JSONException e) {
				// Logs the whole payload, so the failing key has to be found by reading it.
				logger.error("Invalid JSON returned from the gateway: "+json.toString());
			}
		}
	}

	/**
	 * Package-private. The level is passed in, unlike the base processor's one-argument INFO
	 * variant.
	 */
	void sendMessageToConsole(String message,Level level) {
		ConsoleMessageEvent cme = new ConsoleMessageEvent();
		cme.message = message;
		cme.level = level;
		getApplicationContext().publishEvent(cme);
	}
	
	public ApplicationContext getApplicationContext() {
		return ApplicationContextProvider.getApplicationContext();
	}
	
	/**
	 * The value is JVM-wide and replaces any earlier value for the key.
	 */
	public void setProperty(String key,String value) {
		System.setProperty(key,value);
	}

	public String getCompatibility() {
		return helper.getCompatibility();
	}

	public boolean isAgentVersionFullySupported() {
		return helper.isAgentVersionFullySupported();
	}

	public boolean isAgentVersionWarning() {
		return helper.isAgentVersionWarning();
	}

	public Logger getLogger() {
		return logger;
	}
}
