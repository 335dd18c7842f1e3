/*
 * Runs as a decision-engine activity that posts one subject's staged treatments to a remote
 * staging API as JSON. execute reads the API address and client credentials through Helper, gets a
 * signed token, then hands both to callAPI. callAPI reads the subject and four input tables from
 * the context, builds the JSON body by hand with encodeJSON escaping the text values, POSTs it
 * with a bearer token and reads the reply. Any failure along the way surfaces to the engine as an
 * RTDMException.
 */
package com.ralnoro.mkt.streaming.dsassets;

import com.ralnoro.analytics.ph.RTDMException;
import com.ralnoro.analytics.ph.common.RTDMTable;
import com.ralnoro.analytics.ph.common.jaxb.ActivityDefinition;
import com.ralnoro.rtdm.implementation.activity.ActivityExecutionContext;
import com.ralnoro.rtdm.implementation.activity.ExecutableActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Logger;

/**
* This activity sends staged treatments to CI360
*/
public class DSAddStagedTreatmentsCI360 extends ExecutableActivity
{
    private static final long serialVersionUID = 1L;
    private static final Logger log=Logger.getLogger(DSAddStagedTreatmentsCI360.class);

    /**
     * This constructor is used by the RTDM engine to instantiate the activity
     * @param metadata The activity definition.
     */
    public DSAddStagedTreatmentsCI360(ActivityDefinition metadata)
    {
        super(metadata);
    }

    /**
     * Implement this method to execute this activity.
     * @param context . This the context that the activity can use to interact with the runtime server.
     */
    public void execute(ActivityExecutionContext context) throws RTDMException
    {
        try {
            // Settings come from the properties that Helper loads once and caches. Each value is
            // trimmed before use, so a value of only spaces counts as missing.
            String apiURL = Helper.properties().getProperty("apiURL");
            String clientID = Helper.properties().getProperty("clientID");
            String clientSecret = Helper.properties().getProperty("clientSecret");

            if (apiURL == null || apiURL.trim().length() == 0) {
                log.error("Invalid ci360staging.properties file. apiURL must be set.");
                throw new RuntimeException("Invalid ci360staging.properties file. apiURL must be set.");
            }

            if (clientID == null || clientID.trim().length() == 0) {
                log.error("Invalid ci360staging.properties file. clientID must be set.");
                throw new RuntimeException("Invalid ci360staging.properties file. clientID must be set.");
            }

            if (clientSecret == null || clientSecret.trim().length() == 0) {
                log.error("Invalid ci360staging.properties file. clientSecret must be set.");
                throw new RuntimeException("Invalid ci360staging.properties file. clientSecret must be set.");
            }

            // The token must exist before callAPI because it goes into the Authorization header of
            // the POST.
            String token = Helper.getToken(clientID.trim(), clientSecret.trim());
            callAPI(apiURL.trim(), token, context);
        } catch (Throwable t) {
            // Every Throwable is wrapped, including the configuration RuntimeExceptions above and
            // the RTDMExceptions thrown inside callAPI, so the engine always receives one
            // RTDMException type.
            throw new RTDMException(t, "Failure in staging code.");
        }
    }


    /**
     * Make update call to staging API
     */
    private void callAPI(String apiURL, String token, ActivityExecutionContext context) throws IOException {
        URL url = new URL(apiURL);

        // Only the first row of Subject_Table is used. Its TYPE, matched without regard to case,
        // picks which column holds the ID.
        RTDMTable subjectTable = (RTDMTable) context.getInputParameters().getConstReference("Subject_Table").getValue();
        List<Object> subjectIDTypes = subjectTable.columnDataGet("TYPE");
        String subjectIDType = (String) subjectIDTypes.get(0);
        String subjectID;
        if (subjectIDType.equalsIgnoreCase("Numeric")) {
            List<Object> subjectIDs = subjectTable.columnDataGet("NUMERIC_VALUE");
            Double subjectIdDouble = (Double) subjectIDs.get(0);
            // The numeric subject ID is cut to a whole number. Any fraction is dropped; values
            // beyond the int range keep their value.
            subjectID = Long.toString(subjectIdDouble.longValue());
        }
        else {
            List<Object> subjectIDs = subjectTable.columnDataGet("STRING_VALUE");
            subjectID = (String) subjectIDs.get(0);
        }


        // Form the JSON object to send


        StringBuffer json = new StringBuffer();
        // The subject ID goes out as a JSON string even when it came from the numeric column. For
        // example, 12345.0 becomes "12345".
        json.append("{ \"subjectId\": \"" + encodeJSON(String.valueOf(subjectID)) + "\",");
        json.append("\"treatments\":[");

        RTDMTable treatmentsTable = (RTDMTable) context.getInputParameters().getConstReference("Treatments").getValue();
        RTDMTable customDetailsTable = (RTDMTable) context.getInputParameters().getConstReference("Treatments_Custom").getValue();
        RTDMTable customDetailListTable = (RTDMTable) context.getInputParameters().getConstReference("Treatments_Custom_List").getValue();

        // Individual treatments variables
        List<Object> treatmentIds = treatmentsTable.columnDataGet("TREATMENT_ID");
        List<Object> treatmentSKs = treatmentsTable.columnDataGet("TREATMENT_SK");
        List<Object> treatmentNames = treatmentsTable.columnDataGet("TREATMENT_NAME");
        List<Object> treatmentCodes = treatmentsTable.columnDataGet("TREATMENT_CODE");
        List<Object> treatmentTargetStartDates = treatmentsTable.columnDataGet("TREATMENT_TARGET_START_DTTM");
        List<Object> treatmentTargetEndDates = treatmentsTable.columnDataGet("TREATMENT_TARGET_END_DTTM");

        // Treatment custom details variables
        List<Object> customDetailTreatmentIds = customDetailsTable.columnDataGet("XREF_TREATMENT_ID");
        List<Object> customDetailNames = customDetailsTable.columnDataGet("NAME");
        List<Object> customDetailTypes = customDetailsTable.columnDataGet("TYPE");
        List<Object> customDetailStringVals = customDetailsTable.columnDataGet("STRING_VALUE");
        List<Object> customDetailNumVals = customDetailsTable.columnDataGet("NUM_VALUE");
        List<Object> customDetailDateVals = customDetailsTable.columnDataGet("DATE_VALUE");
        List<Object> customDetailBooleanVals = customDetailsTable.columnDataGet("BOOLEAN_VALUE");
        List<Object> customDetailLinkVals = customDetailsTable.columnDataGet("LINK_VALUE");
        List<Object> customDetailListIds = customDetailsTable.columnDataGet("XREF_LIST_ID");

        // Treatment custom details list variables
        List<Object> listIds = customDetailListTable.columnDataGet("LIST_ID");
        List<Object> listValues = customDetailListTable.columnDataGet("LIST_VALUE");

        // Holds the TREATMENT_SK values already written, so a repeated treatment row is sent only
        // once.
        List<String> alreadyAdded = new ArrayList<String>();
        int i=0;
        // With no treatment rows the method returns before opening any connection, so nothing is
        // posted.
        if (treatmentCodes.size() == 0) {
            log.debug("no treatments to stage");
            return;
        }
        // The treatment columns are parallel lists indexed by i, so every treatment column needs
        // at least as many rows as TREATMENT_CODE. Skipped duplicates still advance i to keep the
        // columns aligned.
        for (Object treatmentCode: treatmentCodes) {
            String treatmentSK = (String) treatmentSKs.get(i); // store to skip duplicate treatments
            Long treatmentId = (Long) treatmentIds.get(i);
            String treatmentName = (String) treatmentNames.get(i);

            if (alreadyAdded.contains(treatmentSK)) {
                i++;
                continue;
            }
            alreadyAdded.add(treatmentSK);

            // The id sent is the name followed by the code. For example, name "Offer" and code
            // "A1" give "OfferA1".
            String externalId = treatmentName + treatmentCode;
            // if more than one treatment add ","
            if (i != 0) json.append(", ");
            json.append("{ \"id\": \"" + encodeJSON(externalId) + "\",");
            // Target dates go out as epoch milliseconds in a JSON number, or as JSON null when
            // absent.
            GregorianCalendar treatmentTargetStartDate = (GregorianCalendar) treatmentTargetStartDates.get(i);
            if (treatmentTargetStartDate == null)
                json.append(" \"targetStartDate\": null,");
            else
                json.append(" \"targetStartDate\": " + treatmentTargetStartDate.getTimeInMillis() + ",");
            GregorianCalendar treatmentTargetEndDate = (GregorianCalendar) treatmentTargetEndDates.get(i);
            if (treatmentTargetEndDate == null)
                json.append(" \"targetEndDate\": null");
            else
                json.append(" \"targetEndDate\": "+ treatmentTargetEndDate.getTimeInMillis());

			// The customDetails object is opened only at the first matching detail row. A
			// treatment with no details therefore has no customDetails key at all.
			boolean firstCustomDetail = true;
			int j = 0;
			// Every detail row is scanned for every treatment, and j tracks the row index across
			// all the parallel detail columns. The match uses Long.equals, so it holds only when
			// XREF_TREATMENT_ID holds a Long with the same value.
			for (Object customDetailTreatmentId: customDetailTreatmentIds) {
				if (!treatmentId.equals(customDetailTreatmentId)) { j++; continue;}
				if (firstCustomDetail) {
					firstCustomDetail = false;
					json.append(", \"customDetails\" : {");
				} else json.append(",");
				String customDetailName = (String) customDetailNames.get(j);
				json.append("\"" + encodeJSON(customDetailName) + "\":");
				String customDetailType = (String) customDetailTypes.get(j);
				/*
				* S Text
				* N Numbers
				* D Date
				* B True/False
				* U URL
				* A List
				 */
				if (customDetailType.equals("S")){
					String customDetailStringVal = (String) customDetailStringVals.get(j);
					if(customDetailStringVal == null) customDetailStringVal = "";
					json.append("\"" + encodeJSON(customDetailStringVal) + "\"");
				} else if (customDetailType.equals("N")){
					Double customDetailNumVal = (Double) customDetailNumVals.get(j);
					if(customDetailNumVal == null)
						json.append("\".\"");
					else
						json.append("\"" + encodeJSON(customDetailNumVal.toString()) + "\"");

				} else if (customDetailType.equals("D")){
					GregorianCalendar customDetailDateVal = (GregorianCalendar) customDetailDateVals.get(j);
					if(customDetailDateVal == null)
						json.append("\".\"");
					else
						json.append("\"" + customDetailDateVal.getTimeInMillis() + "\"");

				} else if (customDetailType.equals("B")){
					Boolean customDetailBooleanVal = (Boolean) customDetailBooleanVals.get(j);
					if(customDetailBooleanVal == null)
						json.append("\".\"");
					else
						json.append("\"" + encodeJSON(customDetailBooleanVal.toString()) + "\"");

				}  else if (customDetailType.equals("U")){
					String customDetailLinkVal = (String) customDetailLinkVals.get(j);
					if (customDetailLinkVal == null) json.append("\"\"");
					else json.append("\"" + encodeJSON(customDetailLinkVal) + "\"");
				} else if (customDetailType.equals("A")) {
					// For list details, the LIST_VALUE of every list row whose LIST_ID equals this
					// detail's XREF_LIST_ID is joined with commas into one string. For example,
					// rows red and blue give "red,blue", and no matching rows give "".
					String customDetailListId = (String) customDetailListIds.get(j);
					if (customDetailListId == null) json.append("\"\"");
					else {
						json.append("\"");
						boolean firstListItem = true;
						int k = 0;
						for (Object listId: listIds) {
							// k must advance on both paths so that it stays equal to the row index
							// of listId in listValues.
							if (!listId.equals(customDetailListId)) {k++; continue;}
							if(firstListItem) firstListItem = false;
							else json.append(",");
							String listValue = (String) listValues.get(k);
							json.append(encodeJSON(listValue));
							k++;
						}
						json.append("\"");
					}
				} else {
					// unknown type: send an empty value
					json.append("\"\"");
				}
				j++;
			}
			// Closes customDetails only if it was opened. The next append closes the treatment
			// object itself.
			if (!firstCustomDetail) {
				json.append("}");
			}
			json.append("}");
            i++;
        }
        json.append("]}");

        log.debug("JSON: " + json);

        // setDoOutput must be set before getOutputStream can be used to send the body.
        HttpURLConnection uc = (HttpURLConnection) url.openConnection();
        uc.setRequestMethod("POST");
        uc.setDoOutput(true);
        uc.setRequestProperty("Content-Type", "application/json");
        uc.setRequestProperty("Authorization", "Bearer " + token);

        OutputStream out = uc.getOutputStream();
        if (out == null) {
            log.error("call to REST API failed: outputstream null.");
            throw new RTDMException("call to REST API failed: outputstream null.");
        }

        try {
            // The body is sent as UTF-8 bytes to match the encoding the JSON text is built in.
            out.write(json.toString().getBytes(Charset.forName("UTF-8")));
            out.flush();
        } finally {
            close(out);
        }

        // checkResponseCode has the side effect of printing to the log on an error
        boolean fail = checkResponseCode(uc);
        // The reply body is read only on failure or when debug logging is on. On a successful call
        // with debug off, just the status code is checked.
        if (fail || log.isDebugEnabled()) {
            InputStream in = null;
            if (fail) {
                in = uc.getErrorStream();
            }
        else {
                in = uc.getInputStream();
            }
            // On failure the server may send no error body, in which case there is nothing to log
            // and the call fails with this message instead.
            if (in == null) {
            log.error("call to REST API failed: inputstream null.");
            throw new RTDMException("call to REST API failed: inputstream null.");
            }

            // read the response, breaking lines after each comma
            StringBuffer sb = new StringBuffer();
            // The reply is read one byte at a time. A newline is added after each comma so that
            // long JSON replies stay readable in the log.
            try {
                int c;
                while ((c = in.read()) != -1) {
                    sb.append((char) c);
                    if (c == ',')
                        sb.append('\n');
                }
            }
            finally {
                close(in);
            }
            sb.append('\n');
            if (fail) {
                log.error(sb);
                // The error body becomes the exception message. execute then wraps it again with
                // its own message.
                throw new RTDMException(sb.toString());
            } else {
                log.debug(sb);
                log.debug("call to REST API succeeded." + uc.getResponseCode());
            }
        }
        // The call is done: release its connection, whether or not the body was read.
        uc.disconnect();

    }

    /**
     * JSON encode a string
     * For example say "hi" is encoded: say \"hi\"
     */
    private String encodeJSON(String json) {
        // Backslashes and double quotes are escaped, backslashes first so that the backslashes
        // added for quotes are not doubled; control characters become unicode escapes. A null
        // argument throws.
        StringBuilder sb = new StringBuilder();
        for (char c : json.replace("\\", "\\\\").replace("\"","\\\"").toCharArray()) {
            if (c < 0x20)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Returns true and logs an error if the response code is neither 200 nor 201.
     */
    private boolean checkResponseCode(HttpURLConnection uc) throws IOException {
        if (uc != null) {
            // Reading the status code completes the request, so this is where the POST actually
            // takes effect.
            int rc = uc.getResponseCode();
            if (rc != HttpURLConnection.HTTP_OK && rc != HttpURLConnection.HTTP_CREATED) {
                log.error("call to REST API failed: " + rc);
                return true;
            }
        }
        return false;
    }

    /**
     * Close the inputstream, ignore the exceptions.
     */
    private void close(InputStream in) {
        // Any error from closing is dropped so that, when called from a finally block, it cannot
        // replace an exception already in flight.
        if (in != null) {
            try {
                in.close();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Close the outputstream, ignore the exceptions.
     */
    private void close(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (Throwable ignore) {
            }
        }
    }

}
