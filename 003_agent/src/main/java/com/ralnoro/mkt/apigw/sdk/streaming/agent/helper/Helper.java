package com.ralnoro.mkt.apigw.sdk.streaming.agent.helper;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.ApplicationContextProvider;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.ApplicationContext;

/**
 * Common helper functions
 *
 */
public class Helper {

	private static final Logger logger = LoggerFactory.getLogger(Helper.class);	

	private static Properties agentMessagesProps;
	

	/**
	 * Builds an HMAC-signed JWT whose only claim is clientID. The key is the Base64 text of the
	 * secret, not the raw secret bytes, and it must be long enough for the HMAC key-size check or
	 * Keys throws. A null secret throws NullPointerException.
	 */
	public static String getToken(String tenantID, String clientSecret) {
		// Base64-encode the client secret
		String encodedSecret = DatatypeConverter.printBase64Binary(clientSecret.getBytes());

		// Log the tenant ID.
		getLogger().debug("Tenant ID: " + tenantID);

		//Generate an secret key
		SecretKey key = Keys.hmacShaKeyFor(encodedSecret.getBytes());

		// Generate a JSON Web Token (JWT)
		String token = Jwts.builder().claim("clientID", tenantID).signWith(key).compact();

		getLogger().debug("Generated JSON Web Token (JWT)");

		return token;
	}


	/**
	 * Converts a SAS dateTime value (seconds since 1960-01-01T00:00:00Z) into a java.util.Date.
	 * 
	 * @param sasDateTime SAS dateTime value
	 * @return java.util.Date of the same instant
	 */
	public static Date SASDateTimeToDate(long sasDateTime) {
		return new Date((sasDateTime - SAS_EPOCH_OFFSET_SECONDS) * 1000L);
	}

	/** Seconds from 1960-01-01 to 1970-01-01 */
	private static final long SAS_EPOCH_OFFSET_SECONDS = 315619200L;

	/**
	 * Simple parseInt which ensures the value parsed is between min and max
	 *
	 * @param num The string
	 * @param min Minimum acceptable value
	 * @param max Maximum acceptable value
	 * @param useDefault Default value to give back if we have nothing or it's out of bounds
	 * @return the parsedInt or if it can't be parsed (or out of bounds) give back the default
	 */
	public static final int parseInt(String num, int min, int max, int useDefault) {
		// Null, non-numeric and out-of-range input all return useDefault; min and max are
		// inclusive.
		int ret = useDefault;

		try {
			ret = Integer.parseInt(num);
			if (ret < min) {
				getLogger().trace("Value " + ret + " (" + num + ") cannot be lower than " + min + " - using default " + useDefault);
				ret = useDefault;
			} else if (ret > max) {
				getLogger().trace("Value " + ret + " (" + num + ") cannot be higher than " + max + " - using default " + useDefault);
				ret = useDefault;
			}
		}
		catch (Exception e) {
			getLogger().trace("Value is not a valid number (" + num + ") - using default " + useDefault);
			ret = useDefault;
		}
		return ret;
	}

	public String getCompatibility() {

		// Loaded once, lazily, without locking; concurrent first calls may each load the file, and
		// other threads see it only once filled.
		if (agentMessagesProps == null) {
			Properties props = new Properties();
			try (InputStream is = getResourceAsStream("/AgentMessages.properties")) {
				props.load(is);
			} catch (IOException e) {
				logger.error("Can't load AgentMessages.properties");
			}
			agentMessagesProps = props;
		}

		String agentRelease = getAgentRelease();
		StringBuffer sb = new StringBuffer();

		// A missing system property falls back to the unknown-version message text, so the check
		// below compares against that same text.
		String gatewayVersion = getSystemProperty("GATEWAY_VERSIONS", agentMessagesProps.getProperty("agent.version.unknown"));
		String supportedVersions = getSystemProperty("GATEWAY_SUPPORTED_AGENT_VERSIONS", agentMessagesProps.getProperty("agent.version.unknown"));
		String warningVersions = getSystemProperty("GATEWAY_WARNING_AGENT_VERSIONS", agentMessagesProps.getProperty("agent.version.unknown"));

		sb.append(agentMessagesProps.getProperty("agent.version")).append(" ").append(agentRelease).append("\n");
		sb.append(agentMessagesProps.getProperty("gateway.version")).append(" ").append(gatewayVersion).append("\n");
		sb.append(agentMessagesProps.getProperty("agent.supported.versions")).append(" ").append(supportedVersions).append("\n");
		sb.append(agentMessagesProps.getProperty("agent.warning.versions")).append(" ").append(warningVersions).append("\n");

		String compatibility = "";
		if (gatewayVersion.equals(agentMessagesProps.getProperty("agent.version.unknown"))) {
			compatibility = agentMessagesProps.getProperty("agent.version.unknown");
		} else if (("," + supportedVersions + ",").indexOf("," + agentRelease + ",") !=-1) {
			compatibility = agentMessagesProps.getProperty("agent.version.status.supported");
		} else if (("," + warningVersions + ",").indexOf("," + agentRelease + ",") != -1) {
			compatibility = agentMessagesProps.getProperty("agent.version.status.warning");
		} else {
			compatibility = agentMessagesProps.getProperty("agent.version.status.unsupported");
		}

		sb.append(agentMessagesProps.getProperty("agent.version.compatibility")).append(" ").append(compatibility).append("\n");

		return sb.toString();
	}

	public boolean isAgentVersionFullySupported() {
		// Matches whole entries of the gateway's comma-separated list; an unset property reads as
		// "null" and matches no release.
		if (("," + getSystemProperty("GATEWAY_SUPPORTED_AGENT_VERSIONS") + ",").indexOf("," + getAgentRelease() + ",") != -1) {
			return true;
		}

		return false;
	}

	public boolean isAgentVersionWarning() {
		// No warning until the gateway's VERSION_INFO has set the property.
		if (("," + getSystemProperty("GATEWAY_WARNING_AGENT_VERSIONS", "") + ",").indexOf("," + getAgentRelease() + ",") != -1) {
			return true;
		}

		return false;
	}

	public String getAgentRelease() {
		// The overrideAgentRelease system property takes precedence over the build properties.
		if (getSystemProperty("overrideAgentRelease") != null) {
			return getSystemProperty("overrideAgentRelease");
		}

		ApplicationContext ctx = getApplicationContext();
		BuildProperties buildProperties = ctx.getBean(BuildProperties.class);

		return buildProperties.get("release");
	}

	public String getAgentBuildVersion() {
		ApplicationContext ctx = getApplicationContext();
		BuildProperties buildProperties = ctx.getBean(BuildProperties.class);

		return buildProperties.get("version");
	}

	/**
	 *
	 * @param st
	 * @return ensure string is not null (if it is, return an empty string "")
	 */
	public static String nonNullString(String st) {
		return (st == null) ? "" : st;
	}

	public static Logger getLogger() {
		return logger;
	}

	public String getSystemProperty(String key) {
		return System.getProperty(key);
	}

	public String getSystemProperty(String key, String def) {
		return System.getProperty(key, def);
	}

	public ApplicationContext getApplicationContext() {
		return ApplicationContextProvider.getApplicationContext();
	}

	public static Counter getCounter(MeterRegistry meterRegistry, String counterName) {
		Counter counter = meterRegistry.counter(counterName);

		// Registering by name returns the existing counter, so this branch only runs if counter
		// returns null.
		if (counter == null) {
			counter = Counter.builder(counterName).register(meterRegistry);
		}

		return counter;
	}

	public static void resetCounter(MeterRegistry meterRegistry, String counterName) {
		Counter counter = meterRegistry.counter(counterName);
		
		if (counter != null) {
			// Removing and registering again gives a fresh counter at zero. Older Counter
			// references no longer report to the registry.
			meterRegistry.remove(counter);
		}
		
		counter = Counter.builder(counterName).register(meterRegistry);
	}
	
	public InputStream getResourceAsStream(String resource) {
		return Helper.class.getResourceAsStream(resource);
	}
}
