/*
 * Converts one incoming JSON event into the ordered list of typed field values that an Event
 * Stream Processing publish needs. The event selects a window, which supplies the publish schema.
 * An event name read from its attributes selects a map from schema columns to event attribute
 * names. Each schema column with a type is then filled from the top-level event field or, failing
 * that, from the attributes object, and parsed to the column's type. Missing or unparsable values
 * become null fields rather than errors. A null result means the event should be skipped.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.listener.stream;

import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPdvDateTime;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPdvDouble;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPdvInt32;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPdvInt64;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPdvMoney;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPdvString;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPdvTimeStamp;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPschema;
import com.ralnoro.esp.api.server.datavar;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.config.ESPEventMappings;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * ESPEventProcessor creates its own instance per event with new, so none of the instance's state
 * carries across events.
 */
@Component("espRequest")
public class ESPRequest {
  private static final Logger logger = LoggerFactory.getLogger(ESPRequest.class);

  /**
   * The returned list follows schema column order, which is the order the event constructor pairs
   * values with columns.
   */
  public ArrayList<datavar> get(JSONObject event, ESPEventMappings espEventMappings, boolean remoteConfigFlag) {
    // Identify Event Stream Processing window to publish event to
    String eventStreamProcessingWindow = this.getEspWindow(espEventMappings, event, remoteConfigFlag);

    // No window found for this event, so it is skipped
    if (eventStreamProcessingWindow == null) {
      getLogger().warn("ESP window is null, ignoring event");
      return null;
    }

    // Instantiate request parameters
    String streamEvent = null;
    JSONObject attributes;
    Map<String,String> mappings;

    // Lookup variable mapping depending on eventname field location/name (locally/remote)
    try {
      // getJSONObject throws when "attributes" is absent or not an object. The catch below then
      // returns null, so such events are skipped.
      attributes = event.getJSONObject("attributes");

      // Remote configuration keys mappings by "event_uid". Local configuration tries "eventname"
      // first and then "eventName", so an event carrying both uses the lowercase one.
      if (remoteConfigFlag) {
        if (!attributes.isNull("event_uid"))
          streamEvent = (String)attributes.get("event_uid");
      } else {
        if (!attributes.isNull("eventname"))
          streamEvent = (String)attributes.get("eventname");
       else if (!attributes.isNull("eventName"))
          streamEvent = (String)attributes.get("eventName");
      }

      mappings = espEventMappings.getVariableMapping().get(streamEvent);
    } catch (JSONException e) {
      getLogger().error("Error getting ESP variable mapping");

      return null;
    }

    // No variable mapping defined for this event
    if (mappings == null) {
      return null;
    }

    // The schema belongs to the same window chosen above, so columns, types and field count all
    // come from that window.
    dfESPschema pubSchema = espEventMappings.getPubSchemas().get(eventStreamProcessingWindow);

    // This vector will be used to create the ESP event later
    ArrayList<datavar> values = new ArrayList<datavar>();

    // Column names (e.g. SCL_CTS_Event)
    ArrayList<String> columnNames = pubSchema.getNames();
    getLogger().trace("columnNames: " + columnNames.toString());

    // Column data types (e.g. string)
    ArrayList<datavar.FieldTypes> columnTypes = pubSchema.getTypes();
    getLogger().trace("columnTypes: " + columnTypes.toString());

    // Iterate over all Event Stream Processing event fields and build a vector of those event fields (columns) that are mappable
    getLogger().trace("ESP publish:");
    for(int i=0; i < pubSchema.getNumFields(); i++) {
      String columnName = columnNames.get(i);
      datavar.FieldTypes columnType = columnTypes.get(i);

      // A column with no type gets no entry at all in values.
      if (columnType != null) {
        // The mapping goes from schema column name to event attribute name. A column with no
        // mapping keeps a null string and ends up as a null field.
        String streamAttribute = mappings.get(columnName);

        // Get value of mapped field
        String requestVariableStringValue = null;
        if (streamAttribute != null) {
          try {
            // The top-level field is tried first. In org.json, getString throws when the key is
            // missing, so the catch falls back to the attributes object. String.valueOf turns
            // non-string attribute values into text, so 42 becomes "42". If the field is absent in
            // both places, the value stays null.
            requestVariableStringValue = event.getString(streamAttribute);

            if (requestVariableStringValue == null) {
              try {
                requestVariableStringValue = String.valueOf(attributes.get(streamAttribute));
              } catch (JSONException e) {
              }
            }
          } catch (JSONException e) {
            try {
              requestVariableStringValue = String.valueOf(attributes.get(streamAttribute));
            } catch (JSONException e1) {
            }
          }
        }

        // Process each by type
        boolean hasValue = false;
        datavar fieldValue = null;
        // Each numeric branch parses the string. A parse failure is swallowed and leaves hasValue
        // false. For example, "12a" in an INT32 column becomes a null field rather than an error.
        if (columnType == datavar.FieldTypes.INT32) {
          fieldValue = new dfESPdvInt32();
          try {
            if (requestVariableStringValue != null) {
              Integer requestVariableValue = Integer.parseInt(requestVariableStringValue);
              ((dfESPdvInt32)fieldValue).setValue(requestVariableValue);
              hasValue = true;
            }
          } catch (NumberFormatException e) {}
        } else if (columnType == datavar.FieldTypes.INT64) {
          fieldValue = new dfESPdvInt64();
          try {
            if (requestVariableStringValue != null) {
              Long requestVariableValue = Long.parseLong(requestVariableStringValue);
              ((dfESPdvInt64)fieldValue).setValue(requestVariableValue);
              hasValue = true;
            }
          } catch (NumberFormatException e) {}
        } else if (columnType == datavar.FieldTypes.UTF8STR) {
          fieldValue = new dfESPdvString();

          if (requestVariableStringValue != null) {
            ((dfESPdvString)fieldValue).setValue(requestVariableStringValue);
            hasValue = true;
          }
        } else if (columnType == datavar.FieldTypes.DATETIME) {
          fieldValue = new dfESPdvDateTime();
          try {
            if (requestVariableStringValue != null) {
              // The string is read as milliseconds since the epoch, so "1000" becomes one second
              // past the epoch. The same rule applies to TIMESTAMP columns.
              Long requestVariableIntValue = Long.parseLong(requestVariableStringValue);
              Date requestVariableValue = new Date(requestVariableIntValue);
              ((dfESPdvDateTime)fieldValue).setValue(requestVariableValue);
              hasValue = true;
            }
          } catch (NumberFormatException e) {}
        } else if (columnType == datavar.FieldTypes.TIMESTAMP) {
          fieldValue = new dfESPdvTimeStamp();
          try {
            if (requestVariableStringValue != null) {
              Long requestVariableIntValue = Long.parseLong(requestVariableStringValue);
              Date requestVariableValue = new Date(requestVariableIntValue);
              ((dfESPdvTimeStamp)fieldValue).setValue(requestVariableValue);
              hasValue = true;
            }
          } catch (NumberFormatException e) {}
        } else if (columnType == datavar.FieldTypes.DOUBLE) {
          fieldValue = new dfESPdvDouble();
          try {
            if (requestVariableStringValue != null) {
              Double requestVariableValue = Double.parseDouble(requestVariableStringValue);
              ((dfESPdvDouble)fieldValue).setValue(requestVariableValue);
              hasValue = true;
            }
          } catch (NumberFormatException e) {}
        } else if (columnType == datavar.FieldTypes.MONEY) {
          fieldValue = new dfESPdvMoney();
          if (requestVariableStringValue != null) {
            // Money columns receive the raw bytes of the string in the platform default charset,
            // not a parsed number.
            byte[] requestVariableValue = requestVariableStringValue.getBytes();
            ((dfESPdvMoney)fieldValue).setValue(requestVariableValue);
            hasValue = true;
          }
        }

        // fieldValue stays null only for column types not handled above. Such columns are left out
        // of values and logged with an empty value.
        if (fieldValue != null) {
          // If we end up here, there is no request parameter for this name.
          // Let's assume then this is a null.
          if (!hasValue) {
            fieldValue.makeNull();
          }

          values.add(fieldValue);
          getLogger().trace(columnNames.get(i) + "=" + fieldValue);
        } else {
          getLogger().trace(columnNames.get(i) + "=");
        }
      }
    }

    return values;
  }

  /**
   * With no mappings configured there is no window, and get() then returns null.
   */
  public String getEspWindow(ESPEventMappings espEventMappings, JSONObject event, boolean remoteConfigFlag) {
    if (espEventMappings == null)
      return null;

    return espEventMappings.getEspWindow(event, remoteConfigFlag);
  }

  public Logger getLogger() {
    return logger;
  }
}
