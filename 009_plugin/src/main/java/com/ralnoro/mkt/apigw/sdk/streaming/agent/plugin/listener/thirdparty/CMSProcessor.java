/*
 * Receives content requests as JSON events, fetches and converts the content through the
 * CMSInterface class configured for the request id, and posts the result to the gateway's
 * content-systems endpoint. Separate Spring event listeners for initialize, start, stop and health
 * events update three lifecycle flags and publish status. health() reads those flags to build the
 * health state, which the actuator indicator and the health event both report. Each request runs
 * asynchronously: it checks the integration switch, looks up the mapped class, fetches the
 * content, converts it, filters and normalizes the asset list, then serializes and posts it with
 * the configured web token.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.listener.thirdparty;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.config.CMSSystemAgentRep;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.config.ConfigurationService;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.connection.RestHelper;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.HealthEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.InitializeEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StartEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.command.StopEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.InitializedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StartedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.StoppedEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.listener.BaseEventProcessor;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.CMSAssetRep;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.CMSInterface;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jetty.client.api.ContentResponse;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Status;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * CMSProcessor - class intercepts calls from 3rd party CMS to return results for Content Assets and sends results to SAS 360 system.
 * It will make a call to the CMS system to get the needed results and will convert them via the configured CMS Interface
 * to the SAS 360 system json structure it will use for content and asset representations.
 *
 */
@Component(value = "CMSProcessor")
public class CMSProcessor extends BaseEventProcessor {
    private static final Logger logger = LoggerFactory.getLogger(CMSProcessor.class);
    /**
     * Lifecycle flags written only by the event handlers and the setters, and read by health() to
     * choose a status.
     */
    private String ci360NodeName = null;
    private boolean initialized = false;
    private boolean started = false;
    private boolean stopped = false;

    /**
     * handleHealthEvent publishes health information in a log entry.
     *
     * @param healthEvent
     */
    @EventListener
    public void handleHealthEvent(HealthEvent healthEvent) {
        getLogger().trace("received:" + healthEvent);
        Health health = health();
        getLogger().debug(health.toString());

        publishHealthToConsole(health, getLogger());
    }

    /**
     * handleInitializeEvent actions to perform during initialization
     *
     * @param initializeEvent
     */
    @EventListener
    public void handleInitializeEvent(InitializeEvent initializeEvent) {
        getLogger().trace("received:" + initializeEvent);
        // The status event is published before the flag is set, so a health check that runs in
        // between still reports INITIALIZING.
        publishStatusEvent(new InitializedEvent(), getLogger());

        setInitialized(true);
    }

    /**
     * handleStartEvent actions to perform during start
     *
     * @param startEvent
     */
    @EventListener
    public void handleStartEvent(StartEvent startEvent) {
        getLogger().trace("received:" + startEvent);
        publishStatusEvent(new StartedEvent(), getLogger());

        // Start clears stopped so that a restart after a stop reports UP again instead of STOPPED.
        setStarted(true);
        setStopped(false);
    }

    /**
     * handleStopEvent actions to perform during stop
     *
     * @param stopEvent
     */
    @EventListener
    public void handleStopEvent(StopEvent stopEvent) {
        getLogger().trace("received:" + stopEvent);
        publishStatusEvent(new StoppedEvent(), getLogger());

        // Stop clears started, which moves health() into the STOPPED branch rather than the UP
        // branch.
        setStopped(true);
        setStarted(false);
    }

    /**
     * This method is triggered when the CMS sends this agent a JSON object of
     * events which need to be processed.
     *
     * @param event
     */
    @Async
    @EventListener
    public void handleEvent(JSONObject event) {
        getLogger().trace("received:" + event);

        // Only this configuration switch gates processing; the lifecycle flags are not consulted,
        // so requests are handled even before a start event.
        boolean isCMSIntegrationEnabled = getConfigurationService().isCMSIntegrationEnabled();
        if (!isCMSIntegrationEnabled) {
            getLogger().trace("CMS Integration not enabled.  Ignoring CMS message");
            return;
        }

        String id = null;
        String path = null;
        String queryParam = null;
        // Each key is read separately so that a missing path or queryParam leaves that value null
        // without discarding the others; only a missing id ends the request.
        try {
            id = event.getString("id");
        } catch (JSONException jsone) {
            /** key not found **/
        }
        try {
            path = event.getString("path");
        } catch (JSONException jsone) {
            /** key not found **/
        }
        try {
            queryParam = event.getString("queryParam");
        } catch (JSONException jsone) {
            /** key not found **/
        }

        if (id == null) {
            //bad id
            return;
        }

        // A null result covers both an id with no mapping and a mapped class that could not be
        // loaded or instantiated, and nothing is posted in either case.
        String cmsJson = getDataFromCMS(id, path, queryParam);
        if (cmsJson == null) {
            return;
        }
        String sasJson = convertDataToSAS360(id, cmsJson);

        // construct the asset rep
        CMSAssetRep rep = new CMSAssetRep();
        rep.setId(id);
        rep.setPath(path);
        rep.setAction(queryParam);
        try {
            boolean errorsFound = false;
            ObjectMapper objectMapper = new ObjectMapper();
            // The converted string must be a JSON array of asset objects; a single object or
            // malformed JSON throws, is caught below, and nothing is sent.
            List<CMSAssetRep> assets = Arrays.asList(objectMapper.readValue(sasJson, CMSAssetRep[].class));
            if (assets != null) {
                for (CMSAssetRep childRep : assets) {
                    // Reset for each child so that one rejected asset does not exclude the assets
                    // after it.
                    errorsFound = false;
                    if (childRep.getId() == null) {
                        // Children without an id get a random UUID, so every child sent carries an
                        // id.
                        childRep.setId(UUID.randomUUID().toString());
                    }
                    // Folders skip type validation and are always kept, while a non-folder whose
                    // type maps to null is dropped. For example, a non-folder with type "pdf" is
                    // left out and one with type "JPG" is kept as "image/jpeg".
                    if (!childRep.isFolder()) {
                        String assetType = getCMSAssetType(childRep.getType(), childRep.getName());
                        if (assetType != null) {
                            childRep.setType(assetType);
                        } else {
                            /** Only include valid asset types **/
                            errorsFound = true;
                        }
                    }
                    if (!errorsFound) {
                        /** children with an unsupported asset type are not sent to SAS 360 **/
                        rep.addChild(childRep);
                    }
                }
            }
            // The rep is posted even when every child was dropped, so the endpoint still receives
            // the id, path and action.
            sendAssetData(rep);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes the whole rep tree and posts it with the configured JSON web token; failures are
     * only logged, so the caller never learns whether the post succeeded.
     */
    private void sendAssetData(CMSAssetRep rep) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            String data = objectMapper.writeValueAsString(rep);

            String token = getConfigurationService().getJsonWebToken();

            RestHelper restHelper = new RestHelper();
            ContentResponse response = restHelper.postRequest(get360Url("/data"), token, data);
            String responseValue = "";
            int responseStatus = response.getStatus();
            // Only 200 and 201 count as success; any other status is logged as an error with its
            // response body.
            if (responseStatus == HttpURLConnection.HTTP_OK || responseStatus == HttpURLConnection.HTTP_CREATED) {
                responseValue = "";
            } else {
                responseValue = response.getContentAsString();
                getLogger().error("sending to 360 failed with status " + responseStatus + ": " + responseValue);
            }
            getLogger().trace("response is" + responseValue);
        } catch (Exception e) {
            getLogger().error("exception occurred in sending to 360");
            e.printStackTrace();
        }
    }

    public String get360Url(String addToUrl) {
        StringBuilder configurationUrl = new StringBuilder();
        configurationUrl.append("https://").append(getConfigurationService().getEndPointNodeName()).append("/marketingGateway/contentSystems");
        if (addToUrl != null) {
            configurationUrl.append(addToUrl);
        }
        return configurationUrl.toString();
    }

    public String getDataFromCMS(String id, String path, String queryParam) {
        String cmsJson = null;
        try {
            // Unknown ids are rejected before any reflection, so Class.forName is never called for
            // an unmapped request.
            if ((getConfigurationService() == null) || (getConfigurationService().getCMSMappings() == null) || !(getConfigurationService().getCMSMappings().keySet().contains(id))) {
                logger.error("CMS request arrived with unknown id: " + id);
                return null;
            }
            // A new instance of the mapped class is created on every call through its no-argument
            // constructor, so implementations keep no state between requests; a missing class or
            // an inaccessible constructor is caught and yields null.
            CMSInterface cmsInterface = (CMSInterface) (Class.forName(getConfigurationService().getCMSMappings().get(id).getClassName())).newInstance();
            cmsJson = cmsInterface.getDataFromCMS(path, queryParam);
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            logger.error("Invalid classname: " + getConfigurationService().getCMSMappings().get(id).getClassName() + " for CMS with id: " + id, e);
        }

        return cmsJson;
    }

    /**
     * Resolves the same mapped class for the id and creates a separate new instance for the
     * conversion step, so any state from the fetch instance is not carried over.
     */
    public String convertDataToSAS360(String id, String json) {
        String sasJson = null;
        try {
            if ((getConfigurationService() == null) || !(getConfigurationService().getCMSMappings().keySet().contains(id))) {
                logger.error("CMS request arrived with unknown id: " + id);
                return null;
            }
            CMSInterface cmsInterface = (CMSInterface) (Class.forName(getConfigurationService().getCMSMappings().get(id).getClassName())).newInstance();
            sasJson = cmsInterface.convertDataToSAS360(json);
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            logger.error("Invalid classname: " + getConfigurationService().getCMSMappings().get(id).getClassName() + " for CMS with id: " + id, e);
        }
        return sasJson;
    }

    /**
     * indicates the state of this CMSProcessor
     *
     * @return Health object
     */
    @Override
    public Health health() {
        Map<String, Object> pluginHealth = new HashMap<>();
        // Always true here; it is reported only as a detail field next to the class name.
        boolean enabled = true;
        pluginHealth.put("pluginName", this.getClass().getName());
        pluginHealth.put("enabled", enabled);
        Health.Builder builder;
        // The branch order matters. Tracing the flags: no events gives INITIALIZING, an initialize
        // event alone gives STARTING, initialize then start gives UP, and any stop gives STOPPED
        // unless initialize never arrived, in which case the second branch wins and INITIALIZING
        // is reported. A start without an initialize leaves initialized false and started true,
        // which matches no earlier branch and reports DOWN.
        if (isInitialized() && isStarted() && !isStopped()) {
            builder = Health.up();
        } else if (!isInitialized() && !isStarted()) {
            // Before InitializeEvent and StartEvent, neither started nor stopped is set.
            builder = Health.status(new Status("INITIALIZING"));
        } else if (isInitialized() && !isStarted() && !isStopped()) {
            builder = Health.status(new Status("STARTING"));
        } else if (isStopped()) {
            builder = Health.status(new Status("STOPPED"));
        } else {
            builder = Health.down();
        }

        /** Add detail fields **/
        for (Map.Entry<String, Object> entry : pluginHealth.entrySet()) {
            // Every status carries the same two details, so callers can identify the plugin
            // whatever its state.
            builder.withDetail(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    /**
     * @return set to true when CMSProcessor lifecycle InitializeEvent
     * received
     */
    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * @return set to true when CMSProcessor lifecycle StartEvent
     * received
     */
    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * @return set to true when CMSProcessor lifecycle StopEvent
     * received
     */
    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /**
     * Maps a CMS type or extension name to a MIME type after trimming and lowercasing. For
     * example, " TIF " becomes "tif" and maps to "image/tiff". A null or blank type defaults to
     * "text/html", and any unlisted type returns null, which makes the caller drop that asset.
     */
    public String getCMSAssetType(String type, String assetName) {
        String assetType = null;
        if (type == null || "".equals(type.trim())) {
            /** a missing CMS asset type defaults to HTML **/
            assetType = "text/html";
            getLogger().info("CMS asset type is null or an empty string for asset name: " + assetName);
        } else {
            String lowerType = type.trim().toLowerCase();
            switch (lowerType) {
                case "html":
                case "htm":
                    assetType = "text/html";
                    break;
                case "png":
                    assetType = "image/png";
                    break;
                case "gif":
                    assetType = "image/gif";
                    break;
                case "bmp":
                    assetType = "image/bmp";
                    break;
                case "jpeg":
                case "jpg":
                    assetType = "image/jpeg";
                    break;
                case "wpg":
                    assetType = "image/wpg";
                    break;
                case "tiff":
                case "tif":
                    assetType = "image/tiff";
                    break;
                case "svg":
                    assetType = "image/svg+xml";
                    break;
                case "x-pcx":
                case "pcx":
                    assetType = "image/x-pcx";
                    break;
                case "psd":
                    assetType = "image/psd";
                    break;
                case "dng":
                    assetType = "image/dng";
                    break;
                default:
                    assetType = null;
                    /** Unsupported asset type **/
                    getLogger().error("CMS unsupported asset type: " + type + " for asset name: " + assetName);
                    break;
            }
        }
        return assetType;
    }

    /**
     * Looks up the "configurationService" bean by name on every call, so each configuration read
     * in a request goes through the application context again.
     */
    public ConfigurationService getConfigurationService() {
        ApplicationContext applicationContext = getApplicationContext();
        return (ConfigurationService) applicationContext.getBean("configurationService");
    }
}
