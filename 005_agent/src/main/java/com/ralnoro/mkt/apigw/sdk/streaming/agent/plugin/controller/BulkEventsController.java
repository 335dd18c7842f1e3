/*
 * Exposes POST /bulkEventsFileLocation, which relays the raw JSON request body to a configured
 * CI360 URL and passes CI360's reply back to the caller. getFileLocation reads the JWT and URL
 * from ConfigurationService on every request, posts through a freshly created RestHelper, and
 * turns each outcome into a ResponseEntity. Missing configuration or a failed post gives 500 with
 * an Error body. A reply other than 200 or 201 keeps CI360's status and wraps its body in an
 * Error. A 200 or 201 reply gives 200 with CI360's body as plain text. The controller keeps no
 * state between requests.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.controller;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.config.ConfigurationService;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.connection.RestHelper;

import java.net.HttpURLConnection;

import org.eclipse.jetty.client.api.ContentResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller("BulkEventsController")
public class BulkEventsController {

	private static final Logger logger = LoggerFactory.getLogger(BulkEventsController.class);

	@Autowired
	ConfigurationService configurationService;

	@RequestMapping(method = RequestMethod.POST, value = "/bulkEventsFileLocation", consumes = "application/json", produces = "application/json")
	@ResponseBody
	public ResponseEntity<?> getBulkEventsFileLocation(@RequestBody String request) {
		// Every result, including errors, is logged at trace before it is returned.
		ResponseEntity<?> response = getFileLocation(request);
		getLogger().trace("Response returned from CI360: " + response);
		return response;
	}

	public ConfigurationService getConfigurationService() {
		return configurationService;
	}

	// posts request to CI 360 and waits for response. CI 360 returns the
	// bulk events file location.
	public ResponseEntity<?> getFileLocation(String request) {

		// Token and URL are read on every call, so changed configuration applies to the next
		// request.
		ConfigurationService config = getConfigurationService();
		String jsonWebToken = config.getJsonWebToken();
		String restUrl = config.getBulkEventsFileLocationUrl();
		// The token is checked first, so when both values are null the error names only the token.
		if (jsonWebToken == null) {
			getLogger().warn("Agent JSON Web Token (JWT) is null, cannot get bulk events file location url");
			Error err = new Error("Agent JSON Web Token (JWT) is null, cannot get bulk events file location url");
			return new ResponseEntity<Object>(err, HttpStatus.INTERNAL_SERVER_ERROR);
		} else if (restUrl == null) {
			getLogger().warn("CI360 endpoint is not set, cannot get bulk events file location url");
			Error err = new Error("CI360 endpoint is not set, cannot get bulk events file location url");
			return new ResponseEntity<Object>(err, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		getLogger().trace("Request to CI360: " + request);
		getLogger().trace("Preparing connection to CI360 REST endpoint: " + restUrl);

		// make a post request to the specified endpoint
		ContentResponse response;
		try {
			// Any exception from the post, checked or not, becomes a 500 whose Error carries the
			// exception message.
			response = getRestHelper().postRequest(restUrl, jsonWebToken, request);
		} catch (Exception e) {
			Error err = new Error(e.getMessage());
			getLogger().error("Failed to send bulk events file location request: " + e.getMessage());
			return new ResponseEntity<Object>(err, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		int responseStatus = response.getStatus();
		byte[] messageBytes = response.getContent();
		// The single-argument String constructor decodes the bytes with the JVM default charset.
		String output = new String(messageBytes);
		getLogger().trace("HTTP response code: " + responseStatus);

		// Only 200 and 201 count as success. For example, a 404 from CI360 returns 404 to the
		// caller, with CI360's body wrapped in an Error.
		if (responseStatus != HttpURLConnection.HTTP_OK && responseStatus != HttpURLConnection.HTTP_CREATED) {
			// CI360 returned an error response
			Error err = new Error(output);
			getLogger().error("CI360 Error Response: " + output);
			// HttpStatus.valueOf throws IllegalArgumentException for a code with no matching enum
			// constant, and that exception is not caught here.
			return new ResponseEntity<Object>(err, HttpStatus.valueOf(responseStatus));
		}

		getLogger().trace("Response returned from CI360: " + output);
		// A 201 from CI360 is reported to the caller as 200.
		return new ResponseEntity<Object>(output, HttpStatus.OK);
	}

	public Logger getLogger() {
		return logger;
	}

	/**
	 * Each call returns a new RestHelper instead of an injected one.
	 */
	public RestHelper getRestHelper() {
		return new RestHelper();
	}
}
