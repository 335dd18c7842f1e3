/*
 * Fetches the agent's remote configuration as a UTF-8 string with a GET carrying a JSON web token.
 * getConfiguration returns the body only for HTTP 200 or 201. A null URL, a thrown request or any
 * other status yields null after the failure is logged and a ConsoleMessageEvent is published
 * through the Spring application context. The logger, REST helper and console hooks are public
 * methods that a subclass can override.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.config;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.ApplicationContextProvider;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.connection.RestHelper;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.error.ErrorHandler;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.ConsoleMessageEvent;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.client.api.ContentResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.stereotype.Component;

@Component("configurationWebService")
public class ConfigurationWebService {

	private static final Logger logger = LoggerFactory.getLogger(ConfigurationWebService.class);

	/**
	 * Callers must treat null as "no configuration"; the token goes to RestHelper.getRequest along
	 * with the URL.
	 */
	public String getConfiguration(String configurationUrl, String jsonWebToken) {
		String output = null;
		ContentResponse response = null;

		if (configurationUrl == null) {
			// cannot make connection, we have no end point
			getLogger().error("The configuration end point is invalid, unable to retrieve remote configuration");
			sendMessageToConsole(
					"The configuration end point is invalid, unable to retrieve remote configuration", Level.ERROR); //$NON-NLS-1$
			return null;
		}

		try {
			getLogger().trace("Connecting to remote configuration end point: " + configurationUrl); //$NON-NLS-1$
			// Any exception from the request is caught below, logged, echoed to the console and
			// turned into a null result.
			response = getRestHelper().getRequest(configurationUrl, jsonWebToken);

		} catch (Exception e) {
			getLogger().error("Connection to remote configuration end point failed"); //$NON-NLS-1$
			getLogger().error(e.getMessage());
			sendMessageToConsole("Connection to remote configuration end point failed\n" + e.getMessage(), Level.ERROR); //$NON-NLS-1$
			return null;
		}

		int responseStatus = response.getStatus();

		byte[] messageBytes = response.getContent();
		// The body is decoded whatever the status; on the error path this text is dropped and the
		// message comes from ErrorHandler instead.
		output = new String(messageBytes, StandardCharsets.UTF_8);
		getLogger().trace("HTTP response code: " + responseStatus); //$NON-NLS-1$

		// 201 Created is accepted alongside 200; any other code, e.g. 204 or 404, falls through to
		// the error path.
		if ((responseStatus == HttpURLConnection.HTTP_OK) || (responseStatus == HttpURLConnection.HTTP_CREATED)) {
			getLogger().trace("Connection to remote configuration end point successful"); //$NON-NLS-1$
			return output; 
			
		} 
		
		// Not a successful GET
		String errorMessage = ErrorHandler.getHttpErrorMessage(responseStatus);
		getLogger().error("Connection to remote configuration end point failed with HTTP response code: " + responseStatus); //$NON-NLS-1$
		getLogger().error(errorMessage);
		sendMessageToConsole("Connection to remote configuration end point failed with HTTP response code: " + //$NON-NLS-1$
				responseStatus + "\n" + errorMessage, Level.ERROR); //$NON-NLS-1$
		return null;
	
	}

	public Logger getLogger() {
		return logger;
	}

	/**
	 * A new RestHelper is built on every call; nothing is kept between requests.
	 */
	public RestHelper getRestHelper() {
		return new RestHelper();
	}

	/**
	 * Publishes through the Spring context, so any listener for ConsoleMessageEvent receives it;
	 * ApplicationContextProvider must already hold a context.
	 */
	public void sendMessageToConsole(String message, Level level) {
		ConsoleMessageEvent cme = new ConsoleMessageEvent();
		cme.message = message;
		cme.level = level;

		ApplicationContextProvider.getApplicationContext().publishEvent(cme);

	}

}
