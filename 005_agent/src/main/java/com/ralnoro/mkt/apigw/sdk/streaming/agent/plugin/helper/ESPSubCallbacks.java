package com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.helper;

import com.ralnoro.esp.api.dfESPException;
import com.ralnoro.esp.api.pubsub.clientCallbacks;
import com.ralnoro.esp.api.pubsub.clientFailureCodes;
import com.ralnoro.esp.api.pubsub.clientFailures;
import com.ralnoro.esp.api.pubsub.clientGDStatus;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPevent;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPeventblock;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPschema;
import com.ralnoro.esp.api.server.datavar;
import com.ralnoro.esp.api.server.event;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.ApplicationContextProvider;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.config.ESPToCI360EventMappings;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.external.ExternalEventSender;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * The class that implements the subscriber callbacks: one instance per subscribed window, each
 * with that window's mapping.
 */
@Component("ESPSubCallbacks")
@Scope("prototype")
public class ESPSubCallbacks implements clientCallbacks {
    
    private static final Logger logger = LoggerFactory.getLogger(ESPSubCallbacks.class);

    /** Holds the number of events that were sent successfully, by all windows */
    private static AtomicInteger numEventsSentOK = new AtomicInteger(0);
    
    /** Holds the number of events that were sent unsuccessfully, by all windows */
    private static AtomicInteger numEventsSentNotOK = new AtomicInteger(0);

    /** Holds the status of the ESP subscriber */
    private static boolean nonBusyWait = true;
    
    /** Represents the UTC date-time format. */
    private static final String UTC_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    
    /** Represents external event */
    private static final String EXTERNAL_EVENT = "externalEvent";
    
    /** The mappings between the ESP and CI360 events' operational attributes */
    private ESPToCI360EventMappings espToCI360EventMappings;
    
    /** The window of the model that generated the ESP event */
    private String eventStreamProcessingWindow;
    
    /** The CI360 event name */
    private String ci360EventName;
    
    /** 
     * The ESP and CI360 variable mappings.
     * Each column key represents an ESP event schema column.
     * Each column value represents a CI360 event variable.
     */
    private Map<String, String> ci360EventMapping;
    
    /**
     * Sets up the event callback
     * 
     * @param espToCI360EventMappings   the mappings between the ESP and CI360 events
     * @param eventStreamProcessingWindow   the name of the sink window for a given model
     */
    public void setUp(ESPToCI360EventMappings espToCI360EventMappings, String eventStreamProcessingWindow) {
        this.espToCI360EventMappings = espToCI360EventMappings;
        this.eventStreamProcessingWindow = eventStreamProcessingWindow;
        Map<String, String> espWindowMapping = espToCI360EventMappings.getEspWindowMapping();
        // If the window has no entry in the window mapping, ci360EventMapping stays as it was and
        // events are then skipped by the subscriber callback.
        ci360EventName = espWindowMapping.get(eventStreamProcessingWindow);
        if (ci360EventName != null) {
            Map<String, Map<String, String>> variableMappings = espToCI360EventMappings.getVariableMapping();
            ci360EventMapping = variableMappings.get(ci360EventName);
        }
    }
    
    /**
     * Represents the callback routine that receives event blocks.
     * 
     * @param eventBlock    the event block received by the ESP subscription client
     * @param schema        the schema identifying the structure of an event.
     * @param ctx           optional user-supplied data 
                            that has been defined for the subscription client to received
     */
    public void dfESPsubscriberCB_func(dfESPeventblock eventBlock, dfESPschema schema, Object ctx) {
            
            // An update block occupies two slots in the block, so this count is of records, not of
            // logical events.
            int eventCnt = eventBlock.getSize();

            // With no variable mapping for this window the whole block is dropped and nothing is
            // counted as sent or failed.
            if (ci360EventMapping == null) {
                getLogger().trace("No mappings found for ESP window " 
                        + eventStreamProcessingWindow + ", ignoring ESP event");
                return;
            }
            
            for (int eventId = 0; eventId < eventCnt; eventId++) {
                dfESPevent espEvent = eventBlock.getEvent(eventId);
                try {
                    // A new formatter is built per event because SimpleDateFormat is not
                    // thread-safe and the callback may run concurrently.
                    Date date = new Date(System.currentTimeMillis());
                    SimpleDateFormat formatter = new SimpleDateFormat(UTC_DATE_TIME_FORMAT, Locale.getDefault());
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

                    String entryTimeStamp = formatter.format(date);
                    StringBuffer message = getMessage(schema, espEvent, entryTimeStamp);
                        
                    ResponseEntity<?> response = sendEvent(message.toString()); 
                    // Only exactly 200 counts as success, so any other 2xx status is counted as a
                    // failure.
                    if (response.getStatusCode() == HttpStatus.OK) {
                        getNumEventsSentOK().incrementAndGet();
                        getLogger().trace("External ESP event was successfully sent to CI360");
                    } else {
                        getNumEventsSentNotOK().incrementAndGet();
                        getLogger().error("Failed to send external ESP event to CI360, "
                                + "HTTP return code: " + response.getStatusCode());
                    }
                } catch (dfESPException e) {
                    getLogger().error("dfESPsubscriberCB_func failed");
                    // Returning here abandons the rest of the block, so later events in it are
                    // neither sent nor counted.
                    return;
                } catch (JSONException e) {
                    getLogger().error("Event built from ESP window contains invalid JSON");
                    // Returning here abandons the rest of the block, so later events in it are
                    // neither sent nor counted.
                    return;
                }
                
                /*
                 * Increment ID of current and next update block to get past
                 * the complete record (an update block has two records).
                */
                if (espEvent.getOpcode() == event.EventOpcodes.eo_UPDATEBLOCK) {
                    // Together with the loop increment this skips the second record of the update
                    // pair; for example, an update block at index 2 makes the next processed index
                    // 4.
                    eventId += 1;
                }
            }
            
    }

    /**
     * Represents the callback routine that receives notifications of client errors.
     * 
     * @param failure   an error code for the client
     * @param code      additional information about the error
     * @param ctx       optional user-supplied data 
                        that has been defined for the subscription client to receive
     */
    public void dfESPpubsubErrorCB_func(clientFailures failure, clientFailureCodes code, Object ctx) {
        
        switch(failure) {
            case pubsubFail_APIFAIL:
                getLogger().error("Client subscription API error with code " + code);
                break;
            case pubsubFail_THREADFAIL:
                getLogger().error("Client subscription thread error with code " + code);
                break;
            case pubsubFail_SERVERDISCONNECT:
                getLogger().error("Server disconnect");
                break;
            default:      
                break;
        }
        
        // Any error notification, including unlisted failure kinds, ends the non-busy wait.
        nonBusyWait = false;
        
    }

    /**
     * Represents the callback routine that notifies clients of the transaction state for an event block.
     * 
     * @param eventBlockStatus  status for an event block
     * @param eventBlockID      transaction id for an event block 
                                given by the dfESPempublisher::getLastEventBlockID() method.
     * @param ctx               optional user-supplied data 
                                that has been defined for the subscription client to receive
     */
    public void dfESPGDpublisherCB_func(clientGDStatus eventBlockStatus, long eventBlockID, Object ctx) {
        
    }
    
    /**
     * Returns non busy wait status
     * 
     * @return true if non busy wait was set, false otherwise
     */
    public boolean getNonBusyWait() {
        // Reads the static flag, so it reports the state shared by all instances.
        return nonBusyWait;
    }
    
    /**
     * Returns the message to be sent to the controller
     * 
     * @param schema            The schema configured by the user
     * @param event             The event generated by ESP
     * @param entryTimeStamp    The entry timestamp of the event
     * @return                  The client message
     * @throws dfESPException 
     * @throws JSONException 
     */
    public StringBuffer getMessage(dfESPschema schema, dfESPevent event, String entryTimeStamp) 
            throws dfESPException, JSONException {
        StringBuffer message = new StringBuffer();
        
        // The header leaves the object open with a trailing comma, and the body supplies the
        // attributes member and the closing brace.
        StringBuffer header = getHeader(entryTimeStamp);
        
        message.append(header);
        
        StringBuffer body = getBody(schema, event);
        
        message.append(body);
        
        getLogger().trace("Sending the following event to CI360: " + message.toString());
        
        return message;
    }   
    
    /**
     * Returns the message header
     * 
     * @param entryTimeStamp    The entry timestamp of the event
     * @return                  The header
     */
    private StringBuffer getHeader(String entryTimeStamp) {
        StringBuffer json = new StringBuffer();
        json.append("{\n");
        json.append("\"entryTimeStamp\":").append("\"").append(entryTimeStamp).append("\"").append(",\n");
        // Written without escaping, so a quote or backslash in the mapped event name would produce
        // invalid JSON.
        json.append("\"eventName\":").append("\"").append(ci360EventName).append("\"").append(",\n");
        json.append("\"eventType\":").append("\"").append(EXTERNAL_EVENT).append("\"").append(",\n");
        return json;
    }
    
    /**
     * Returns the message body
     * 
     * @param schema        The schema configured by the user
     * @param event         The event generated by ESP
     * @return              The body
     * @throws dfESPException 
     */
    private StringBuffer getBody(dfESPschema schema, dfESPevent event) throws dfESPException {
        StringBuffer json = new StringBuffer();
        
        ArrayList<String> columnNames = schema.getNames();
        ArrayList<datavar.FieldTypes> columnTypes = schema.getTypes();

        // Both lists are indexed by columnId, which assumes the event's field order matches the
        // schema's order.
        json.append("\"attributes\":{");
        boolean firstTime = true;
        for(int columnId = 0; columnId < event.getNumFields(); columnId++)
        {
            // A newline is appended even for unmapped columns, so skipped columns still leave
            // blank lines, which JSON accepts as whitespace.
            json.append("\n");
            datavar v = event.copyByExtID(schema, columnId);
            Object variableValue = v.getValue();

            String columnName = columnNames.get(columnId);
            getLogger().trace("Getting ESP column name: " + columnName);
            // Columns without a mapping are left out of the attributes entirely.
            String variableName = ci360EventMapping.get(columnName);
            
            if (variableName != null) {
                // The comma goes before each mapped entry after the first, which keeps a trailing
                // comma from appearing when the last columns are unmapped.
                if (!firstTime) {
                    json.append(",");  
                } 
                
                datavar.FieldTypes columnType = columnTypes.get(columnId);
                // A null type also skips the column, but any comma already written then stays, for
                // example producing "a":1,,"b":2.
                if (columnType != null) {
                    json.append("\"").append(variableName).append("\"").append(":");
                    
                    if (columnType == datavar.FieldTypes.UTF8STR 
                            || columnType == datavar.FieldTypes.DATETIME 
                            || columnType == datavar.FieldTypes.TIMESTAMP) {
                        // String, date-time and timestamp values are written as quoted JSON strings
                        json.append(JSONObject.quote(String.valueOf(variableValue)));
                    } else {
                        // Non-string values are written raw, so a null value becomes a JSON null
                        // and the value's toString must already be valid JSON.
                        json.append(variableValue);
                    }
                    firstTime = false;
                }
            } 
        }
        // The first brace closes attributes and the second closes the message opened in the
        // header.
        json.append("}\n");
        
        json.append("}");
        
        return json;
    }
    
    /**
     * Sends an external event
     * 
     * @param event JSON representation of the external event
     * @return      the response entity from the controller
     */
    public ResponseEntity<?> sendEvent(String event) {
        ExternalEventSender externalEventSender = getExternalEventSender();
        return externalEventSender.sendEvent(event);
    }
    
    /**
     * Returns the Spring Application Context
     * 
     * @return the Spring Application Context
     */
    public ApplicationContext getApplicationContext() {
        return ApplicationContextProvider.getApplicationContext();
    }
    
    /**
     * Returns the external Event Sender
     * 
     * @return the external Event Sender
     */
    public ExternalEventSender getExternalEventSender() {
        ApplicationContext applicationContext = getApplicationContext();
        // The sender is looked up by the bean name "externalEventSender" on every send.
        return (ExternalEventSender) applicationContext.getBean("externalEventSender");
    }

    /**
     * Returns the number of events that were sent successfully
     * 
     * @return  the number of events that were sent successfully
     */
    public AtomicInteger getNumEventsSentOK() {
        return numEventsSentOK;
    }

    /**
     * Returns the number of events that were sent unsuccessfully
     * 
     * @return  the number of events that were sent unsuccessfully
     */
    public AtomicInteger getNumEventsSentNotOK() {
        return numEventsSentNotOK;
    }
    
    /**
     * Get Logger
     */
    public Logger getLogger() {
        return logger;
    }
}
