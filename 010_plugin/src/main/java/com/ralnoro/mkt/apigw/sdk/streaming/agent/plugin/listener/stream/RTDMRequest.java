package com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.listener.stream;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.helper.Helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 *
 * A bean to convert the attributes of a CI event into a RTDM request.
 *
 */
@Component("rtdmRequest")
public class RTDMRequest {

	private static final Logger logger = LoggerFactory.getLogger(RTDMRequest.class);

	private static final String UTC_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/**
	 * Builds the RTDM request body by hand. Only mapped attributes whose target variable has a
	 * known type are included, and a missing attribute becomes a JSON null.
	 */
	public static String get(JSONObject attributes, Map<String,String> eventVariableTypes, Map<String,String> mappings, String rtdmEvent) {

		StringBuilder json = new StringBuilder();
		json.append("{\n");
		json.append("\"version\": 1,\n");
		json.append("\"clientTimeZone\": \"UTC\",\n");
		json.append("\"inputs\":\n");
		json.append("{");

		// Retrieve all the variables defined in the mappings for the CI360 to RTDM attributes.
		// The mappings variable contains all the event attributes for a specific RTDM event.
		// The RTDM event name is passed in as it is used for logging when errors are found
		// in the customerIntelligence-to-rtdm-event-mapping.json file.
		Iterator<String> mappingsIter = mappings.keySet().iterator();

		// Used to put a comma between attributes except for when we are on the first attribute
		boolean firstTime = true;

		while (mappingsIter.hasNext()) {
			String key = mappingsIter.next();

			String requestVariableName = mappings.get(key);
			
			// If the rtdm event variable name is not null and it is defined in the RTDM definition 
			// then include the event mapping in the RTDM request
			if (requestVariableName != null) {

				String requestVariableType = eventVariableTypes.get(requestVariableName);
				if (requestVariableType != null) {

					String requestVariableValue;

					try {
						// Look for the context attribute as defined in the customerIntelligence-to-rtdm-event-mapping.json
						requestVariableValue = (String)attributes.get(key);
					} 
					catch (JSONException ex) {

						// If the context attribute doesn't exist, just set its value to "null"
						requestVariableValue = "null";
					}

					// dateTime values arrive as SAS datetime numbers and are converted
					// to the ISO UTC format used by RTDM.
					
					String typeDate = "dateTime";

					// SAS datetimes count seconds from 1960. The value is truncated to whole
					// seconds before conversion and formatted in UTC with a literal "Z".
					if (typeDate.equals(requestVariableType) && !requestVariableValue.equals("null")) {
						Double dateValue = new Double(requestVariableValue);			
						Date date = Helper.SASDateTimeToDate(dateValue.longValue());

						SimpleDateFormat formatter = new SimpleDateFormat(UTC_DATE_TIME_FORMAT, Locale.getDefault());
						formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
						requestVariableValue = formatter.format(date);
					}

					// Add comma separation for all attributes except the fist one
					if (firstTime) {
						firstTime = false;
					} else {
						json.append(",");
					}

					json.append("\n\"").append(requestVariableName).append("\"").append(":");

					if (!requestVariableValue.equals("null")) {

						String typeCharacter = "string";

						if (typeCharacter.equals(requestVariableType) || typeDate.equals(requestVariableType)) {
							json.append(JSONObject.quote(requestVariableValue));
						}
						else {
							// Untyped or numeric variables go through stringToValue, so "12" is
							// written as 12 and "true" as true, while text that does not parse
							// stays quoted.
							Object value = JSONObject.stringToValue(requestVariableValue);
							if (value instanceof String) {
								json.append(JSONObject.quote((String) value));
							}
							else {
								json.append(String.valueOf(value));
							}
						}

					} 
					else {					
						// Writes the bare literal null, not the quoted string "null".
						json.append(requestVariableValue);
					}

				} 
				else {
					logger.warn("variable mapping references a request variable \"" + requestVariableName
							+ "\" that isn't defined for \"" + rtdmEvent + "\"");
				}
			}
		}

		json.append("\n}\n");
		json.append("}");

		return json.toString();
	}
}
