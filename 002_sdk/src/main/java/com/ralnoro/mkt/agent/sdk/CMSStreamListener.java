/*
 * Handles each event from the CI360 stream for the CMS agent. It parses the event as JSON and
 * ignores any event whose attributes.eventName is not "cms". It then hands the request to the
 * connector whose key in the agent's connector map matches the event id, ignoring case. The
 * connector's fetched data is converted and parsed into CMSAssetRep children, which are checked
 * and given MIME types by getCMSAssetType, wrapped in one parent CMSAssetRep and posted back
 * through the agent by sendAssetData. Every return in processEvent yields true, so no event ends
 * the stream; closing is only forwarded to the caller's callback.
 */
package com.ralnoro.mkt.agent.sdk;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The callback to process inbound events for the CMS Agent.
 *
 */
public class CMSStreamListener implements CI360StreamInterface {

    private static final Logger logger = LoggerFactory.getLogger(CMSStreamListener.class);

    /**
     * Supplies the connector map used for matching and the postRequest call used by sendAssetData.
     */
    private CI360CMSAgent cmsAgent;

    /**
     * Receives the close notifications that streamClosed passes on unchanged.
     */
    private CI360StreamClosedInterface streamClosedCallback;

    /**
     * Constructs the CMS stream listener.
     *
     * @param agent An instance of the Agent.
     * @param streamClosedCallback An object that implements the CI360StreamClosedInterface to receive a callback when the stream is closed.
     */
    public CMSStreamListener(CI360CMSAgent agent, CI360StreamClosedInterface streamClosedCallback)
            throws CI360AgentException {
        this.cmsAgent = agent;
        this.streamClosedCallback = streamClosedCallback;
    }

    @Override
    public boolean processEvent(String event) throws CI360AgentException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode jsonObject;

        String id = null;
        String path = null;
        String queryParam = null;

        try {
            // Malformed JSON lands in the JsonProcessingException branch and is dropped without
            // logging; only other IOExceptions are logged.
            jsonObject = mapper.readTree(event);

            boolean cmsEvent = false;
            String eventType;

            // The match is exact and case-sensitive, so an eventName of "CMS" or a missing
            // attributes object makes the event count as not for this agent.
            if (jsonObject.has("attributes")) {
                JsonNode attributes = jsonObject.get("attributes");
                if (attributes.has("eventName")) {
                    eventType = attributes.get("eventName").asText();
                    if ("cms".equals(eventType)) {
                        cmsEvent = true;
                    }
                }
            }

            // Returning true keeps the stream open even though nothing was done with the event.
            if (!cmsEvent) {
                // Ignore message and return
                return true;
            }

            // Each field stays null when absent, so a request may reach the connector with a null
            // path or queryParam.
            if (jsonObject.has("id")) {
                id = jsonObject.get("id").asText();
            }
            if (jsonObject.has("path")) {
                path = jsonObject.get("path").asText();
            }
            if (jsonObject.has("queryParam")) {
                queryParam = jsonObject.get("queryParam").asText();
            }

        } catch (JsonProcessingException e) {
            // Bad event can't process it, continue
            return true;
        } catch (IOException e) {
            // Bad event can't process it, continue
            getLogger().error("invalid JSON from CI360");
            return true;
        }

        // Without an id no connector can be chosen, so the event is logged and skipped.
        if (id == null) {
            getLogger().error("Missing id in CMS request");
            return true;
        } else {

            // See if the id matches any configured CMS connectors
            // If so retrieve the data
            // Otherwise log stating agent isn't configured for ID
            boolean noMatchingId = true;

            // Keys are compared ignoring case, e.g. event id "Acme" matches key "acme", and the
            // break below means at most one connector handles an event. The map's own key is then
            // used for the lookup.
            for (String connectorId : cmsAgent.getCMSConnectors().keySet()) {
                if (connectorId.equalsIgnoreCase(id)) {
                    noMatchingId = false;
                    // Retrieve CMS data
                    CMSInterface cmsInterface = cmsAgent.getCMSConnectors().get(connectorId);
                    String cmsJson;
                    try {
                        // Any exception from the connector is caught so that one bad fetch never
                        // reaches the stream; nothing is posted to CI360 in that case.
                        cmsJson = cmsInterface.getDataFromCMS(path, queryParam);
                    } catch (Exception e) {
                        getLogger().error("Failed to retrieve assets from CMS: ", e);
                        return true;
                    }
                    List<CMSAssetRep> assets;
                    try {
                        // The converter's output must parse as a JSON array of CMSAssetRep
                        // objects; anything that fails to parse is logged and no data is sent.
                        String sasJson = cmsInterface.convertDataToSAS360(cmsJson);
                        ObjectMapper objectMapper = new ObjectMapper();
                        assets = Arrays.asList(objectMapper.readValue(sasJson, CMSAssetRep[].class));
                    } catch (Exception e) {
                        getLogger().error("Failed to convert asset data from CMS to proper format: ", e);
                        return true;
                    }

                    // The parent carries the event's own id and path, and the event's queryParam
                    // is stored as its action.
                    CMSAssetRep rep = new CMSAssetRep();
                    rep.setId(id);
                    rep.setPath(path);
                    rep.setAction(queryParam);

                    boolean errorsFound = false;

                    // Replace asset type with MIME type after validating
                    if (assets != null) {
                        for (CMSAssetRep childRep : assets) {
                            // Reset for every child, so one rejected asset does not exclude the
                            // assets after it.
                            errorsFound = false;

                            // Ensure asset has an id
                            if (childRep.getId() == null) {
                                // A child without an id gets a random UUID so it can still be
                                // added.
                                childRep.setId(UUID.randomUUID().toString());
                            }

                            // Process any files
                            if (!childRep.isFolder()) {
                                // Folders skip this step and are always added. A file whose type
                                // has no mapping, e.g. "pdf", gets null and is left out of the
                                // parent.
                                String assetType = getCMSAssetType(childRep.getType(), childRep.getName());
                                if (assetType != null) {
                                    childRep.setType(assetType);
                                } else {
                                    errorsFound = true;
                                }
                            }

                            if (!errorsFound) {
                                rep.addChild(childRep);
                            }
                        }
                    }

                    // A failed post is only logged and the method still returns true, so the event
                    // is not retried.
                    try {
                        sendAssetData(rep);
                    } catch (CI360AgentException e) {
                        getLogger().error("Sending asset data failed. ", e);
                    }

                    break;
                }
            }

            // Ids that match no connector are logged at debug level only, since the event may be
            // meant for another agent.
            if (noMatchingId) {
                getLogger().debug("Agent not configured to process CMS message for \"id\": " + id);
            }

            return true;
        }
    }

    /**
     * No reconnect is tried here; the caller's callback decides what happens next.
     */
    @Override
    public void streamClosed(ErrorCode errorCode, String message) {
        // No reconnect logic used with this streamListener
        streamClosedCallback.streamClosed(errorCode, message);
    }

    /**
     * Maps a file extension to a MIME type after trimming and lower-casing it. For example, " JPG
     * " gives "image/jpeg", a null or blank type gives "text/html", and an unknown type gives null
     * with an error log naming the asset.
     */
    public String getCMSAssetType(String type, String assetName) {
        String assetType;

        // Trimming first means a type made only of spaces also takes the default.
        if (type == null || type.trim().isEmpty()) {
            // Missing type defaults to text/html
            assetType = "text/html";
            getLogger().info("CMS asset type is null or an empty string for asset name: " + assetName);
        } else {
            // Map file extensions to MIME types
            switch (type.trim().toLowerCase()) {
                case "htm":
                case "html":
                    assetType = "text/html";
                    break;
                case "jpg":
                case "jpeg":
                    assetType = "image/jpeg";
                    break;
                case "png":
                    assetType = "image/png";
                    break;
                case "tif":
                case "tiff":
                    assetType = "image/tiff";
                    break;
                case "bmp":
                    assetType = "image/bmp";
                    break;
                case "gif":
                    assetType = "image/gif";
                    break;
                case "wpg":
                    assetType = "image/wpg";
                    break;
                case "svg":
                    assetType = "image/svg+xml";
                    break;
                case "pcx":
                case "x-pcx":
                    assetType = "image/x-pcx";
                    break;
                case "psd":
                    assetType = "image/psd";
                    break;
                case "dng":
                    assetType = "image/dng";
                    break;
                // Null tells processEvent to drop the asset instead of sending it.
                default:
                    assetType = null;
                    getLogger().error("CMS unsupported asset type: " + type + " for asset name: " + assetName);

            }
        }

        return assetType;
    }

    /**
     * Serializes the parent asset and posts it to contentSystems/data through the agent. Only 200
     * and 201 count as success; any other status throws REQUEST_FAILED with the status and body,
     * e.g. "500: ...". A serialization failure is logged and printed but not thrown, so the method
     * then returns normally without posting.
     */
    void sendAssetData(CMSAssetRep rep) throws CI360AgentException {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            String data = objectMapper.writeValueAsString(rep);
            ContentResponse response = cmsAgent.postRequest("contentSystems/data", data);

            int responseStatus = response.getStatus();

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

    Logger getLogger() {
        return logger;
    }
}
