package com.ralnoro.mkt.apigw.sdk.streaming.agent.external;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.ApplicationContextProvider;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.config.ConfigurationService;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.connection.RestHelper;

import java.net.HttpURLConnection;

import org.eclipse.jetty.client.api.ContentResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * This class sends event requests to CI360
 *
 */
@Component("externalEventSender")
public class ExternalEventSender {
    private static final Logger logger = LoggerFactory.getLogger(ExternalEventSender.class);

    /**
     * Send an external event
     *
     * @param message external event message to be sent to CI360
     * @return response information from CI360, or error information
     */
    public ResponseEntity<?> sendEvent(String message) {

        // Post to API Gateway endpoint
        //
        return this.sendMessage(message);
    }
        
    /**
     * @return ConfigurationService
     */
    public ConfigurationService getConfigurationService() {
        ApplicationContext ctx = this.getApplicationContext();
        return (ConfigurationService) ctx.getBean("configurationService");
    }

    /**
     * This method sends a request to CI360
     *
     * @param message external event message to be sent to CI360
     * @return response information from CI360, or error information
     */
    public ResponseEntity<?> sendMessage(String message) {

        // The configuration bean is looked up again on every call, so a changed token or URL is
        // picked up by the next send without restarting.
        ConfigurationService config = this.getConfigurationService();

        String jsonWebToken = config.getJsonWebToken();
        String restUrl = config.getExternalEventRestUrl();

        // check to see if JWT is null
        //
        if (jsonWebToken == null) {
            this.getLogger().warn("Agent JSON Web Token (JWT) is null, external event will not be sent");
            Error err = new Error("Agent JSON Web Token (JWT) is null, external event will not be sent");
            return new ResponseEntity<Error>(err, HttpStatus.INTERNAL_SERVER_ERROR);
        }

        // check for null url
        //
        if (restUrl == null) {
            this.getLogger().warn("CI360 external event endpoint is not set, external event will not be sent");
            Error err = new Error("CI360 external event endpoint is not set, external event will not be sent");
            return new ResponseEntity<Error>(err, HttpStatus.INTERNAL_SERVER_ERROR);
        }

        ContentResponse response;

        // log request and API Gateway REST endpoint
        //
        this.getLogger().trace("Request to CI360: " + message);
        this.getLogger().trace("Preparing connection to CI360 REST endpoint: " + restUrl);

        // Any exception from the post, including connection failures, becomes a 500 response
        // carrying the exception message instead of propagating to the caller.
        try {
            // send request to API Gateway REST endpoint
            //
            response = this.getRestHelper().postRequest(restUrl, jsonWebToken, message);
        }
        catch (Exception e) {

            // prepare error response
            //
            Error err = new Error(e.getMessage());

            this.getLogger().error("Failed to send external event: " + e.getMessage());

            return new ResponseEntity<Error>(err, HttpStatus.INTERNAL_SERVER_ERROR);
        }

        // parse response
        //
        int responseStatus = response.getStatus();
        byte[] messageBytes = response.getContent();
        // Decoded with the platform default charset, so non-ASCII response bodies depend on the
        // JVM's encoding.
        String output = new String(messageBytes);

        // log response from CI360
        //
        this.getLogger().trace("HTTP response code: " + responseStatus);

        // check for HTTP errors
        //
        if ((responseStatus != HttpURLConnection.HTTP_OK) && (responseStatus != HttpURLConnection.HTTP_CREATED)) {
            // log error message
            //
            Error err = new Error(output);

            this.getLogger().error("CI360 Error Response: " + output);
            // The raw code is passed on, so a code Spring does not know, such as 299, is kept too.
            return ResponseEntity.status(responseStatus).body(err);
        }

        // return message received from CI360 to caller
        //
        return new ResponseEntity<String>(output, HttpStatus.OK);
    }

    public ApplicationContext getApplicationContext() {
        return ApplicationContextProvider.getApplicationContext();
    }

    /**
     * @return Logger
     */
    public Logger getLogger() {
        return logger;
    }

    // create a new instance of RestHelper
    public RestHelper getRestHelper() {
        // A new helper is made per call, so no connection state is kept between sends.
        return new RestHelper();
    }
}
