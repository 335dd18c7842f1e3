/*
 * Builds the in-memory lookup tables that route events between CI360, RTDM and ESP from JSON
 * mapping entries, one entry per call. getRtdmEventStreamMap keeps each entry whole and fetches
 * the RTDM decision definition over REST to record its input types. getEspEventStreamMap records
 * the event-to-window and field mappings, then opens an ESP publisher for the window, and
 * getEspToCI360EventStreamMap records the reverse window-to-event and field mappings. All tables
 * are HashMaps held by this Spring component and exposed by getters, so a later entry for the same
 * key replaces an earlier one. The ConfigurationService bean is fetched from the application
 * context on each use, so the context must be ready before any mapping is loaded.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.ralnoro.esp.api.dfESPException;
import com.ralnoro.esp.api.pubsub.dfESPclient;
import com.ralnoro.esp.api.pubsub.dfESPclientHandler;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPschema;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.ApplicationContextProvider;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.helper.ESPPubCallbacks;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Registered under the bean name streamMapping; each instance owns its own set of tables, so the
 * streamMappingLocal subclass bean fills separate copies.
 */
@Component(value = "streamMapping")
public class StreamMapping {

    private static final Logger logger = LoggerFactory.getLogger(StreamMapping.class);

    /**
     * CI360 event name or UID mapped to its full JSON mapping entry, as returned by
     * getRtdmEventStreamMap.
     */
    private Map<String, JSONObject> ci360ToRtdmVariableMapping = new HashMap<String, JSONObject>();
    /**
     * RTDM event name mapped to the inputs map of its decision definition, filled by
     * getEventInfoFromDecisionServices.
     */
    private Map<String, Map<String, String>> ci360ToRtdmVariableTypes = new HashMap<String, Map<String, String>>();

    /**
     * CI360 event name or UID mapped to the ESP window its events are published to.
     */
    private Map<String, String> espWindowMapping = new HashMap<String, String>();
    /**
     * CI360 event name or UID mapped to its field table, read back through
     * getCI360ToEspVariableMapping.
     */
    private Map<String, Map<String, String>> espVariableMapping = new HashMap<String, Map<String, String>>();
    /**
     * Keyed by ESP window name, like pubClients. The schema is stored before the publisher is
     * started, so a later failure can leave a schema with no client.
     */
    private Map<String, dfESPschema> pubSchemas = new HashMap<String, dfESPschema>();
    private Map<String, dfESPclient> pubClients = new HashMap<String, dfESPclient>();

    /**
     * ESP window name mapped to the CI360 event name it feeds, the opposite direction to
     * espWindowMapping.
     */
    private Map<String, String> espToCI360WindowMapping = new HashMap<String, String>();
    /**
     * CI360 event name mapped to its ESP-to-CI360 field table, stored exactly as written in the
     * entry.
     */
    private Map<String, Map<String, String>> espToCI360variableMapping = new HashMap<String, Map<String, String>>();
    private Map<String, dfESPschema> subSchemas = new HashMap<String, dfESPschema>();
    private Map<String, dfESPclient> subClients = new HashMap<String, dfESPclient>();

    private static final String SUBJECT_ID = "subject_id";

    /**
     * Returns a one-entry map from the CI360 event key to the whole entry and, as a side effect,
     * caches the RTDM event's input types. Remote entries are keyed by ci360EventUID, and local
     * ones by ci360EventName with eventName as the fallback. Example: local
     * {"eventName":"e1","rtdmEvent":"r1"} yields {e1 -> entry} once r1's definition is found. Any
     * failure throws, so the entry yields nothing.
     */
    public Map<String, JSONObject> getRtdmEventStreamMap(JSONObject streamMapping, boolean remoteConfigFlag)
            throws JSONException {

        Map<String, JSONObject> ret = new HashMap<String, JSONObject>();

        // CI360 Event
        String eventNameOrUID;
        if (remoteConfigFlag) {
            eventNameOrUID = (String) streamMapping.get("ci360EventUID");
            if (eventNameOrUID == null) {
                throw new RuntimeException("Invalid CI360 to ESP mapping file, event UID attribute missing");
            }
        } else {
            if (streamMapping.has("ci360EventName")) {
                eventNameOrUID = streamMapping.getString("ci360EventName");
            } else {
                eventNameOrUID = (String) streamMapping.get("eventName");
            }
        }


        // keep the whole mapping entry for the event
        ret.put(eventNameOrUID, streamMapping);

        // RTDM event
        String rtdmEvent = (String) streamMapping.get("rtdmEvent");
        if (rtdmEvent == null) {
            throw new RuntimeException("Invalid RTDM mapping event, rtdmEvent attribute missing");
        }

        // A missing definition, a REST error or null inputs all make this false and reject the
        // entry.
        boolean res = getEventInfoFromDecisionServices(rtdmEvent);
        if (!res) {
            throw new RuntimeException("Invalid RTDM mapping event, call to get RTDM variable types failed");
        }

        return ret;
    }

    /**
     * Records one CI360-to-ESP entry: event to window, then event to field table, then opens the
     * window's publisher. It returns the whole shared field table, not just this entry's part. A
     * connection failure does not throw here; it only marks ESP initialization as failed in the
     * configuration.
     */
    public Map<String, Map<String, String>> getEspEventStreamMap(JSONObject streamMapping, boolean remoteConfigFlag)
            throws JSONException {
        // Window Name
        String eventStreamProcessingWindow = (String) streamMapping.get("eventStreamProcessingWindow");
        if (eventStreamProcessingWindow == null) {
            throw new RuntimeException(
                    "Invalid CI360 to ESP mapping file, eventStreamProcessingWindow attribute missing");
        }

        // Event Name / UID
        String eventNameOrUID;
        if (remoteConfigFlag) {
            eventNameOrUID = (String) streamMapping.get("eventUID");
            if (eventNameOrUID == null) {
                throw new RuntimeException("Invalid CI360 to ESP mapping file, event UID attribute missing");
            }
            getLogger().trace("Adding eventStreamProcessingWindow " + eventStreamProcessingWindow + " to event UID " + eventNameOrUID);
        } else {
            eventNameOrUID = (String) streamMapping.get("eventName");
            if (eventNameOrUID == null) {
                throw new RuntimeException("Invalid CI360 to ESP mapping file, event name attribute missing");
            }
            getLogger().trace("Adding eventStreamProcessingWindow " + eventStreamProcessingWindow + " to event name " + eventNameOrUID);
        }
        // This is stored before the field table is read, so an entry that fails later still leaves
        // its window mapping behind.
        getEspWindowMapping().put(eventNameOrUID, eventStreamProcessingWindow);

        // Variable Mapping
        JSONObject variableMappings;
        // eventStreamProcessingMappings is accepted when eventStreamProcessingWindowMappings is
        // absent; the ESP-to-CI360 path below does the same.
        if (streamMapping.has("eventStreamProcessingWindowMappings")) {
            variableMappings = streamMapping.getJSONObject("eventStreamProcessingWindowMappings");
        } else {
            variableMappings = streamMapping.getJSONObject("eventStreamProcessingMappings");
        }

        if (variableMappings == null) {
            throw new RuntimeException(
                    "Invalid CI360 to ESP mapping file, eventStreamProcessingWindowMappings attribute missing");
        }

        Map<String, String> mappings = new HashMap<String, String>();

        Iterator<String> keys = variableMappings.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = variableMappings.getString(key);

            // Remote mappings are stored with keys and values swapped. Example: remote
            // {"ciField":"espField"} becomes espField -> ciField, the same direction as local
            // {"espField":"ciField"}: ESPRequest looks each window column up in this map. If two
            // remote keys share one value, the later one wins.
            if (remoteConfigFlag) {
                // remote mappings are stored with keys and values swapped
                mappings.put(value, key);
            } else {
                mappings.put(key, value);
            }
        }

        // A second entry for the same event replaces the first entry's field table instead of
        // merging with it.
        getCI360ToEspVariableMapping().put(eventNameOrUID, mappings);

        // This runs once per entry, so two events on one window open a second publisher, which
        // replaces the first in pubClients and pubSchemas.
        getPubSchemasAndClientsForESPWindow(eventStreamProcessingWindow);

        return getCI360ToEspVariableMapping();
    }

    /**
     * Records one ESP-to-CI360 entry. Unlike the CI360-to-ESP path, it has no remote form, keeps
     * keys and values as written, and opens no ESP connection. It returns the whole shared field
     * table.
     */
    public Map<String, Map<String, String>> getEspToCI360EventStreamMap(JSONObject streamMapping) throws JSONException {
        // CI360 Event
        String eventName = (String) streamMapping.get("eventName");
        if (eventName == null) {
            throw new RuntimeException("Invalid ESP to CI360 mapping file, eventName attribute missing");
        }

        // Window Name
        String eventStreamProcessingWindow = (String) streamMapping.get("eventStreamProcessingWindow");
        if (eventStreamProcessingWindow == null) {
            throw new RuntimeException(
                    "Invalid ESP to CI360 mapping file, eventStreamProcessingWindow attribute missing");
        }

        getLogger().trace("Adding eventName " + eventName + " to eventStreamProcessingWindow " + eventStreamProcessingWindow);

        // Variable Mapping
        JSONObject variableMappings;
        if (streamMapping.has("eventStreamProcessingWindowMappings")) {
            variableMappings = streamMapping.getJSONObject("eventStreamProcessingWindowMappings");
        } else {
            variableMappings = streamMapping.getJSONObject("eventStreamProcessingMappings");
        }

        if (variableMappings == null) {
            throw new RuntimeException(
                    "Invalid ESP to CI360mapping file, eventStreamProcessingWindowMappings attribute missing");
        }

        Map<String, String> mappings = new HashMap<String, String>();
        Iterator<String> keys = variableMappings.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            String value = variableMappings.getString(key);
            mappings.put(key, value);
        }

        getEspToCI360VariableMapping().put(eventName, mappings);

        // Keyed by window, so when two entries name the same window only the later event name is
        // kept, while both events' field tables remain.
        getEspToCI360WindowMapping().put(eventStreamProcessingWindow, eventName);

        return getEspToCI360VariableMapping();
    }

    /**
     * Asks the ESP server for the window's schema, starts a publisher client whose callbacks are
     * bound to the window, connects it, and stores the schema and client under the window name.
     * Every failure, including the RuntimeExceptions thrown inside the try, is caught below and
     * becomes the espInitializationFailed flag instead of propagating.
     */
    private void getPubSchemasAndClientsForESPWindow(String eventStreamProcessingWindow) {

        ConfigurationService config = getConfigurationService();

        try {
            String espEndPoint = config.getEspEndPoint();
            dfESPclientHandler handler = config.getEspClientHandler();

            // get the publish schemas for the window

            String pubSchemaUrl = espEndPoint + "/" + eventStreamProcessingWindow + "?get=schema";
            // The schema string is expected as the first element. Example: endpoint x and window w
            // give the query URL x/w?get=schema.
            ArrayList<String> schemaVector = handler.queryMeta(pubSchemaUrl);
            if (schemaVector == null || schemaVector.get(0) == null) {
                throw new RuntimeException("Schema query (" + pubSchemaUrl + ") failed.");
            }

            try {
                dfESPschema pubSchema = new dfESPschema(schemaVector.get(0));
                getPubSchemas().put(eventStreamProcessingWindow, pubSchema);
            } catch (dfESPException e) {
                throw new RuntimeException("creating dfESPSchema from (" + pubSchemaUrl + ") failed");
            }

            ESPPubCallbacks pubCallbacks = new ESPPubCallbacks(eventStreamProcessingWindow);
            // The publisher URL is the same window path without the query part.
            String pubURL = espEndPoint + "/" + eventStreamProcessingWindow;
            dfESPclient pubClient = handler.publisherStart(pubURL, pubCallbacks, 0);
            if (pubClient == null) {
                throw new RuntimeException("publisherStart(" + pubURL + ", pubCallbacks) failed");
            }

            if (!handler.connect(pubClient)) {
                throw new RuntimeException("connect() to " + pubURL + " failed");
            } else {
                getLogger().trace("connected to " + pubURL);
            }

            getPubClients().put(eventStreamProcessingWindow, pubClient);

        } catch (Exception e) {
            getLogger().error("Error getting ESP publish schemas and clients (plugin will be disabled): " + e.getMessage());
            // The caller still returns normally, so this flag is the only sign that the window
            // cannot be published to.
            config.setEspInitializationFailed(true);
        }

    }

    /**
     * Get info about an RTDM event from the Event Definition endpoint
     *
     * @param decisionServicesEventName
     * @return true if the event definition with its inputs was found
     */
    private boolean getEventInfoFromDecisionServices(String decisionServicesEventName) {

        // Stays false unless a definition with non-null inputs comes back; the inputs are then
        // cached under the RTDM event name.
        boolean retVal = false;

        ConfigurationService config = getConfigurationService();

        URL rtdmEndPoint = config.getRtdmEndPoint();

        EventDefinition eventDefinition = getDSEventDefinition(rtdmEndPoint, decisionServicesEventName);
        if (eventDefinition != null) {
            if (eventDefinition.inputs != null) {
                retVal = true;
                getCI360ToRtdmVariableTypes().put(decisionServicesEventName, eventDefinition.inputs);
            }

        }

        return retVal;
    }

    public EventDefinition getDSEventDefinition(URL endPoint, String eventName) {

        StopWatch sw = new StopWatch("RTDMEventProcessor.getDSEventDefinition");

        String baseUrl = endPoint.toString().replace("/decisions", "/decisionDefinitions");
        String eventUrl = baseUrl + "/" + eventName;

        HttpHeaders headers = new HttpHeaders();
        headers.set("Accept", "application/vnd.sas.decision.definition+json");
        HttpEntity<String> entity = new HttpEntity<>(headers);

        EventDefinition retVal = null;
        try {
            sw.start("send REST request");


            RestTemplate restTemplate = getRestTemplate();
            // Jackson maps the JSON body onto EventDefinition.
            ResponseEntity<EventDefinition> responseEntity = restTemplate.exchange(eventUrl, HttpMethod.GET, entity, EventDefinition.class);
            if (logger.isTraceEnabled())
                logger.trace("getPublishContent - rest template response: " + responseEntity);
            retVal = responseEntity.getBody();

        } catch (HttpClientErrorException httpClientException) {
            if (httpClientException.getStatusCode() == HttpStatus.NOT_FOUND) {
                // Returning inside the catch still runs the finally block, but it skips the timing
                // log below.
                return null;    // event definition doesn't exist
            } else {
                getLogger().error("HttpClientErrorException: Request to RTDM failed: " + httpClientException.getMessage());
            }
        } catch (RestClientException restException) {
            getLogger().error("RestClientException: Request to RTDM failed: " + restException.getMessage());
        } finally {
            // Stopped in finally so the watch is always stopped, even when the request throws.
            sw.stop();
        }

        logger.debug(sw.prettyPrint());

        return retVal;
    }

    /**
     * Response body of the decision definition request. Only decisionId, inputs and outputs are
     * bound, other JSON properties are ignored, and null fields are omitted when serialized.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    static public class EventDefinition {

        public static final String MEDIA_TYPE_JSON_VALUE = "application/json";

        private String decisionId;
        private Map<String, String> inputs;
        private Map<String, String> outputs;

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append("decisionId=").append(decisionId);
            buf.append(", inputs=").append(inputs);
            buf.append(", outputs=").append(outputs);
            return buf.toString();
        }

        /**
         * Copies inputs and outputs into new HashMaps so the copy can be changed without touching
         * the original. Both maps must be set, since the HashMap copy constructor throws on null.
         */
        public EventDefinition copy() {

            EventDefinition aCopy = new EventDefinition();

            aCopy.decisionId = this.decisionId;
            aCopy.inputs = new HashMap<String, String>(this.inputs);
            aCopy.outputs = new HashMap<String, String>(this.outputs);

            return aCopy;
        }

        public String getDecisionId() {
            return decisionId;
        }

        public void setDecisionId(String decisionId) {
            this.decisionId = decisionId;
        }

        public Map<String, String> getInputs() {
            return inputs;
        }

        public void setInputs(Map<String, String> inputs) {
            this.inputs = inputs;
        }

        public Map<String, String> getOutputs() {
            return outputs;
        }

        public void setOutputs(Map<String, String> outputs) {
            this.outputs = outputs;
        }
    }

    public Map<String, JSONObject> getCI360ToRtdmVariableMapping() {
        return ci360ToRtdmVariableMapping;
    }

    public Map<String, Map<String, String>> getCI360ToRtdmVariableTypes() {
        return ci360ToRtdmVariableTypes;
    }

    public Map<String, String> getEspWindowMapping() {
        return espWindowMapping;
    }

    public Map<String, String> getEspToCI360WindowMapping() {
        return espToCI360WindowMapping;
    }

    /**
     * Returns espVariableMapping; the getter name differs from the field name.
     */
    public Map<String, Map<String, String>> getCI360ToEspVariableMapping() {
        return espVariableMapping;
    }

    public Map<String, Map<String, String>> getEspToCI360VariableMapping() {
        return espToCI360variableMapping;
    }

    public Map<String, dfESPschema> getPubSchemas() {
        return pubSchemas;
    }

    public Map<String, dfESPschema> getSubSchemas() {
        return subSchemas;
    }

    public Map<String, dfESPclient> getPubClients() {
        return pubClients;
    }

    public Map<String, dfESPclient> getSubClients() {
        return subClients;
    }

    private ApplicationContext getApplicationContext() {
        return ApplicationContextProvider.getApplicationContext();
    }

    /**
     * Looks up the bean on every call, so ApplicationContextProvider must already hold the
     * context.
     */
    public ConfigurationService getConfigurationService() {
        ApplicationContext ctx = getApplicationContext();
        return (ConfigurationService) ctx.getBean("configurationService");
    }

    private Logger getLogger() {
        return logger;
    }

    /**
     * Creates a new RestTemplate with default settings on each call.
     */
    public RestTemplate getRestTemplate() {
        return new RestTemplate();
    }

}
