package com.ralnoro.mkt.agent.sdk;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Content Management System (CMS) agent for Customer Intelligence 360. This class is not
 * thread-safe.
 *
 */
public class CI360CMSAgent extends CI360Agent {

    private static final Logger logger = LoggerFactory.getLogger(CI360CMSAgent.class);

    private List<CMSSystemRep> cmsConfigs;

    private Map<String, CMSInterface> cmsConnectors;

    private CMSStreamListener streamListener;

    /**
     * Constructs CI360CMSAgent using the default Gateway configuration.
     *
     * @param cmsConfigs List of CMS system configurations for every CMS provider that will be supported
     * @param cmsConnectors Map of ID strings (matching String used for configuration) to specific CMS connector objects that implement CMSInterface
     *
     * @throws CI360AgentException If the configuration is not valid or no Agent configuration associated with a CI360 Tenant
     * can be found.
     */
    public CI360CMSAgent(List<CMSSystemRep> cmsConfigs, Map<String, CMSInterface> cmsConnectors)
            throws CI360AgentException {

        // The lists are kept by reference, so edits by the caller after construction skip
        // validateConfiguration().
        this.cmsConfigs = cmsConfigs;
        this.cmsConnectors = cmsConnectors;

        // Runs after the no-argument super constructor, so an invalid CMS setup still fails only
        // after the default Gateway configuration has loaded.
        validateConfiguration();          
    }

    /**
     * Constructs CI360CMSAgent using Gateway configuration downloaded from the CI360 UI.
     *
     * @param ci360GatewayHost The Fully Qualified Domain Name for the Gateway hosting
     * the Agent configuration.
     * @param tenantID The Tenant ID identifies the CI360 tenant where agent configuration will be found.
     * @param clientSecret The client secret associated with the tenantID CI360 is used to authenticate with the CI360
     * Gateway.
     * @param cmsConfigs List of CMS system configurations for every CMS provider that will be supported
     * @param cmsConnectors Map of ID strings (matching String used for configuration) to specific CMS connector objects that implement CMSInterface
     *
     * @throws CI360AgentException If the configuration is not valid or no Agent configuration associated with a CI360 Tenant
     * can be found.
     */
    public CI360CMSAgent(String ci360GatewayHost, String tenantID, String clientSecret, List<CMSSystemRep> cmsConfigs,
            Map<String, CMSInterface> cmsConnectors) throws CI360AgentException {

        // Gateway settings are applied first; a bad host, tenant or secret fails here before the
        // CMS configuration is checked.
        super(ci360GatewayHost, tenantID, clientSecret);

        this.cmsConfigs = cmsConfigs;
        this.cmsConnectors = cmsConnectors;

        validateConfiguration();
    }

    /**
     * Connects to the CI360 event stream at the Gateway specified on
     * construction.
     *
     * @param streamClosedCallback An object that implements the CI360StreamClosedInterface to receive a callback when the
     * stream is closed.
     *
     * @throws CI360AgentException If the CI360 event stream cannot be connected to.
     */
    public void startStream(CI360StreamClosedInterface streamClosedCallback) throws CI360AgentException {
        if (streamClosedCallback == null) {
            throw new CI360AgentException(ErrorCode.INVALID_STREAM_LISTENER);
        }

        // Created before the configuration is sent, so a later failure still leaves streamListener
        // set to a listener that was never started.
        streamListener = new CMSStreamListener(this, streamClosedCallback);

        // This runs before sendConfiguration(), which posts through the agent and depends on those
        // settings.
        processConnectionSettings();

        // Send CMS information prior to going in listening mode
        try {
            sendConfiguration();
        } catch (CI360AgentException e) {
            // A rejected configuration is reported through the callback rather than thrown, and
            // the stream is never opened.
            streamClosedCallback.streamClosed(e.getErrorCode(), e.getMessage());
            return;
        }

        startStream(streamListener, true);
    }

    void sendConfiguration() throws CI360AgentException {
        try {
            getLogger().info("Sending CMS configuration to CI360");
            ObjectMapper objectMapper = new ObjectMapper();
            // A serialization failure is only printed and returns normally, so startStream goes on
            // to open the stream without sending anything.
            String data = objectMapper.writeValueAsString(cmsConfigs);
            ContentResponse response = postRequest("contentSystems/systems", data);

            int responseStatus = response.getStatus();

            // Only 200 and 201 count as success; any other status, including 204, raises
            // REQUEST_FAILED with the status and body.
            if (responseStatus == HttpStatus.OK_200 || responseStatus == HttpStatus.CREATED_201) {
                getLogger().trace("response is " + response.getContentAsString());
            } else {
                throw new CI360AgentException(ErrorCode.REQUEST_FAILED,
                        responseStatus + ": " + response.getContentAsString());
            }
        } catch (JsonProcessingException e) {
            getLogger().trace("exception occurred in sending to 360");
            e.printStackTrace();
        }
    }

    Map<String, CMSInterface> getCMSConnectors() {
        return cmsConnectors;
    }

    /**
     * Empty lists and null maps give the same INVALID_CMS_CONFIG, so callers cannot tell which
     * check failed.
     */
    private void validateConfiguration() throws CI360AgentException {

        if (cmsConfigs == null || cmsConfigs.size() == 0) {
            throw new CI360AgentException(ErrorCode.INVALID_CMS_CONFIG);
        }

        if (cmsConnectors == null || cmsConnectors.size() == 0) {
            throw new CI360AgentException(ErrorCode.INVALID_CMS_CONFIG);
        }

        // Every configured CMS must have an id with a matching connector
        for (CMSSystemRep cmsConfig : cmsConfigs) {
            // Lookups here are exact and case-sensitive, while CMSStreamListener matches event ids
            // ignoring case.
            String cmsId = cmsConfig.getId();

            if (cmsId == null) {
                throw new CI360AgentException(ErrorCode.INVALID_CMS_CONFIG);
            }

            CMSInterface cmsConnector = cmsConnectors.get(cmsId);

            // A key present with a null value fails here as well as a missing key.
            if (cmsConnector == null) {
                throw new CI360AgentException(ErrorCode.INVALID_CMS_CONFIG);
            }
        }
    }

    @Override
    Logger getLogger() {
        return logger;
    }
}
