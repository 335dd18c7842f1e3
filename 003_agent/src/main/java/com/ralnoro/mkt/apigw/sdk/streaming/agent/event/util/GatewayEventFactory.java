/*
 * Translates between the text frames exchanged with the gateway and agent event objects. A frame
 * is either bare JSON or a type name, ":" and a payload. convertToAgentMessage tests the kinds in
 * a fixed order and builds the matching event, while the to...Message methods build outgoing
 * frames. Direct-marketing payloads travel as UTF-8 JSON that is gzipped and then Z85-encoded
 * (encode/decode), whereas health-status and version-info payloads are plain JSON. All members are
 * static and share only the logger and the constants.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.event.util;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.AgentVersionInfoEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.ConfigurationEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.DirectMarketingEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.DirectMarketingResponse;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.HealthStatusEvent;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.HealthStatusResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayEventFactory {

	public static final String PING_MESSAGE = "ping";
	public static final String ACK_MESSAGE = "ack";

	public static final String DIRECT_MARKETING_MSG = "DIRECT_MARKETING";
	public static final String AGENT_CONFIGURATION_MSG = "CFG";
	public static final String AGENT_VERSION_INFO_MSG = "VERSION_INFO";
	public static final String AGENT_COMMAND_MSG = "CMD";
	public static final String AGENT_HEALTH_STATUS_MSG = "AGENT_HEALTH_STATUS";
	public static final String AGENT_TASK_STATUS_MSG = "AGENT_TASK_STATUS";

	// Note: This is the first character for any json. It can have white-spaces
	// as well that needs to be stripped off before Factory checks for '{'.
	public static final String JSON_OPENING_BRACE = "{";

	/**
	 * Four entries: three type names plus the JSON brace, so VERSION_INFO, CMD and task-status
	 * prefixes are not in this list.
	 */
	public static final String PLUGIN_MESSAGE_PREFIXES[] = { DIRECT_MARKETING_MSG, AGENT_CONFIGURATION_MSG, AGENT_HEALTH_STATUS_MSG, JSON_OPENING_BRACE };
	/**
	 * The is...Message checks require the name followed by this delimiter, so "CFG:" matches but a
	 * bare "CFG" does not.
	 */
	public static final String PREFIX_DELIMITER = ":";

	private static final Logger logger = LoggerFactory.getLogger(GatewayEventFactory.class);

	/*
	 * Converts agent sent message into proper JSON object
	 *
	 * @param textMessage
	 * @return
	 * @throws Exception
	 */
	public static Object convertToAgentMessage(String textMessage) throws Exception {
		// Runs first and ignores leading whitespace, so "  {...}" becomes a JSONObject. Anything
		// matching no branch, including ping, ack and CMD: frames, yields null.
		if(isJson(textMessage)) {
			return new JSONObject(textMessage);
		}
		else if(isAgentConfigurationMessage(textMessage)) {
			// Only the prefix matters; whatever follows "CFG:" is not read.
			return new ConfigurationEvent();
		}
		else if(isAgentVersionInfoMessage(textMessage)) {
			AgentVersionInfoEvent agentVersionInfoEvent = new AgentVersionInfoEvent();
			// Skips the 13 characters of "VERSION_INFO:" and parses the rest as plain JSON; a
			// malformed payload throws JSONException out of this method.
			agentVersionInfoEvent.setJsonObject(new JSONObject(textMessage.substring((AGENT_VERSION_INFO_MSG.length() + 1))));
			return agentVersionInfoEvent;
		}
		else if(isDirectMarketingMessage(textMessage)) {
			return toDirectMarketingEvent(textMessage);
		}
		else if(isHealthStatusMessage(textMessage)) {
			return toHealthStatusEvent(textMessage);
		}

		return null;
	}

	public static String toTextMessage(DirectMarketingResponse response) throws JSONException {
		if(response == null)
			return null;

		StringBuilder sb = new StringBuilder();
		sb.append(DIRECT_MARKETING_MSG).append(PREFIX_DELIMITER);

		JSONObject jo = response.getJsonObject();
		if(jo == null)
			jo = new JSONObject();

		// Keys named message, level and type are overwritten in the response's own JSON object
		// when it has one; level must be non-null because toString is called on it.
		jo.put("message", response.message);
		jo.put("level", response.level.toString());
		jo.put("type", response.type);
		// If encoding fails, encode returns the raw JSON text, so the frame then carries unencoded
		// JSON after the prefix.
		sb.append(GatewayEventFactory.encode(jo.toString()));

		return sb.toString();
	}

	public static DirectMarketingEvent toDirectMarketingEvent(String message) throws JSONException {
		if(message == null)
			return null;

		if (message.startsWith(DIRECT_MARKETING_MSG + PREFIX_DELIMITER)) {
			// Because the prefix check passed, the first ":" is the delimiter, so pos is 17 and
			// the substring is exactly the encoded payload.
			int pos = message.indexOf(PREFIX_DELIMITER) + 1;
			if(pos != 0) {
				String encodedMessageText = message.substring(pos);
				// "DIRECT_MARKETING:" with nothing after it yields null instead of a decode
				// attempt.
				if(encodedMessageText.isEmpty()) {
					return null;
				}
				// decodeToJSONObject returns null on any failure, so a corrupt payload still
				// yields an event, holding a null JSON object.
				JSONObject json = GatewayEventFactory.decodeToJSONObject(encodedMessageText);
				DirectMarketingEvent dme = new DirectMarketingEvent();
				dme.setJsonObject(json);
				return dme;
			}
		}

		return null;
	}

	public static String toHealthStatusMessage(HealthStatusResponse response) throws JSONException {
		if(response == null)
			return null;

		StringBuilder sb = new StringBuilder();
		sb.append(AGENT_HEALTH_STATUS_MSG).append(PREFIX_DELIMITER);

		JSONObject jo = response.getJsonObject();
		if(jo == null)
			jo = new JSONObject();

		// Plain JSON, matching toHealthStatusEvent, which parses without decoding.
		sb.append(jo.toString()); //No Base64 encoding

		return sb.toString();
	}

	public static HealthStatusEvent toHealthStatusEvent(String message) throws JSONException {

		if(message == null)
			return null;

		if (message.startsWith(AGENT_HEALTH_STATUS_MSG + PREFIX_DELIMITER)) {
			// Keeps everything from the first '{'; the prefix holds none, so text such as spaces
			// after the colon is dropped. With no brace the result is null, and malformed JSON
			// throws JSONException.
			int pos = message.indexOf(JSON_OPENING_BRACE);
			if(pos != -1) {
				message = message.substring(pos);
				JSONObject json = new JSONObject(message);
				HealthStatusEvent hse = new HealthStatusEvent();
				hse.setJsonObject(json);
				return hse;
			}
		}

		return null;
	}

	public static boolean isAgentConfigurationMessage(String message) {
		if(message == null)
			return false;

		if (message.startsWith(AGENT_CONFIGURATION_MSG + PREFIX_DELIMITER)) {
			return true;
		}

		return false;
	}

	public static boolean isAgentVersionInfoMessage(String message) {
		if(message == null)
			return false;

		if (message.startsWith(AGENT_VERSION_INFO_MSG + PREFIX_DELIMITER)) {
			return true;
		}

		return false;
	}

	public static boolean isAgentCommandMessage(String message) {
		if(message == null)
			return false;

		if (message.startsWith(AGENT_COMMAND_MSG + PREFIX_DELIMITER)) {
			return true;
		}

		return false;
	}

	public static boolean isDirectMarketingMessage(String message) {

		if(message == null)
			return false;

		if (message.startsWith(DIRECT_MARKETING_MSG + PREFIX_DELIMITER)) {
			return true;
		}

		return false;
	}

	public static boolean isPing(String textMessage) {
		if(textMessage == null) {
			return false;
		}

		if(textMessage.isEmpty()){
			return false;
		}

		// Trimmed and case-insensitive, so " PING\n" counts as a ping.
		return textMessage.trim().equalsIgnoreCase(PING_MESSAGE);
	}

	public static boolean isHealthStatusMessage(String message) {
		if(message == null) {
			return false;
		}

		if (message.startsWith(AGENT_HEALTH_STATUS_MSG + PREFIX_DELIMITER)) {
			return true;
		}

		return false;
	}

	public static boolean isJson(String textMessage) {
		if(textMessage == null) {
			return false;
		}

		if(textMessage.isEmpty()){
			return false;
		}

		// Only the first non-blank character is checked; the rest is validated when a JSONObject
		// is built from it.
		return textMessage.trim().startsWith(JSON_OPENING_BRACE);
	}

	/**
	 * Helper method to go from a z85 encoded string in memory to a JSONObject.
	 *
	 * @see GatewayEventFactory#encode(String)
	 *
	 * @param z85EncodedJSON
	 * @return
	 */
	public static JSONObject decodeToJSONObject(String z85EncodedJSON) {
		try {
			// decode hands back its input unchanged on failure; parsing that text then fails too,
			// so this catch turns every failure into null.
			String jsonString = GatewayEventFactory.decode(z85EncodedJSON);
			return new JSONObject(jsonString);
		} catch (Throwable t) {
			logger.error("Returning default.  Failed to deserialize z85(gzip(json-string)): " + z85EncodedJSON, t);
			return null;
		}
	}

	/**
	 * Helper method to convert an z85 encode string in memory back to a regular JSON string.
	 *  This String can then be converted into a JSONObject via the regular: new JSONObject(String) call.
	 *
	 * @param z85EncodedJSON
	 * @return
	 */
	public static String decode(String z85EncodedJSON) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Reverse of encode: Z85 text to gzip bytes, inflated in 2048-byte chunks, then read
			// as UTF-8.
			ByteArrayInputStream bais = new ByteArrayInputStream(Z85.decoder.decodeBytes(z85EncodedJSON));
			GZIPInputStream gzis = new GZIPInputStream(bais);
			copy(gzis, baos, 2048);
			// Closing a ByteArrayOutputStream has no effect, so its bytes are still readable on
			// the next line.
			closeQuietly(gzis, bais, baos);
			byte[] hashableBytes = baos.toByteArray();
			String jsonString = fromHashableBytes(hashableBytes);

			logger.info("decode - z85EncodedJSON length: " + z85EncodedJSON.length() + ", decoded jsonString length: " + jsonString.length());
			return jsonString;
		} catch (Throwable t) {
			logger.error("Returning default.  Failed to deserialize z85(gzip(json-string)): " + z85EncodedJSON, t);
			// On any failure, such as input that is not Z85 or not gzip, the input itself is
			// returned, so the caller gets a string either way.
			return z85EncodedJSON;
		}
	}

	/**
	 * Helper method to convert a plain JSON string into a z85 encoded String.
	 *
	 * @param toEncode
	 * @return
	 */
	public static String encode(String toEncode) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gzos = new GZIPOutputStream(baos);
			// A null input is written as zero bytes.
			gzos.write(toHashableBytes(toEncode));
			// The gzip stream must be closed before toByteArray so it writes its final block and
			// trailer; reading earlier gives a truncated gzip that decode cannot inflate.
			closeQuietly(gzos, baos);
			String encoded = Z85.encoder.encodeBytes(baos.toByteArray());
			logger.info("encode - toEncode length: " + toEncode.length() + ", encoded length: " + encoded.length());
			return encoded;
		} catch (Throwable t) {
			logger.error("Returning default.  Failed to serialize gzip(z85(json-string)): " + toEncode, t);
			return toEncode;
		}
	}

	/**
	 * Closes in argument order and swallows every error, so one failed close never stops the rest.
	 */
	private static void closeQuietly(Closeable... closeables) {
		for (Closeable c : closeables) {
			if (c != null) {
				try {
					c.close();
				} catch (Throwable ignore) {
					// Ignore all errors during this close.
				}
			}
		}
	}

	private static String fromHashableBytes(byte[] b) {
		return new String(b, Charset.forName("UTF-8"));
	}

	private static void copy(InputStream input, OutputStream output, int bufferSize) throws IOException {
		byte[] buf = new byte[bufferSize];
		int bytesRead = input.read(buf);
		// Writes only the bytes actually read each pass and stops when read returns -1 at end of
		// stream.
		while (bytesRead != -1) {
			output.write(buf, 0, bytesRead);
			bytesRead = input.read(buf);
		}
		output.flush();
	}

	private static byte[] toHashableBytes(String s) {
		try {
			if (null == s) {
				s = "";
			}
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Should never occur, UTF-8 is part of all default charset implementations.
			throw new RuntimeException(e);
		}
	}

}
