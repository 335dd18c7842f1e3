/*
 * Runs the staged-treatments activity against a local GatewayServer that is started once for the
 * whole class. A temporary ci360staging.properties points apiURL at that server and carries its
 * secret, and a system property names the file to the activity. Each test executes the activity
 * and reads back the JSON the gateway received under "stagedTreatments". The last test changes the
 * Properties object returned by Helper.properties() and puts the values back in a finally block,
 * so later runs still authenticate.
 */
package com.ralnoro.mkt.streaming.dsassets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnoro.analytics.ph.RTDMException;
import com.ralnoro.analytics.ph.common.jaxb.ActivityDefinition;
import com.ralnoro.mkt.streaming.dsassets.example.RunStagedTreatments;
import com.ralnoro.rtdm.implementation.activity.ActivityExecutionContext;
import com.ralnoro.stubs.gateway.GatewayServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The activity run by the example host against the gateway stand-in. */
class DSAddStagedTreatmentsCI360Test {

	static GatewayServer gateway;
	static final ObjectMapper mapper = new ObjectMapper();

	@BeforeAll
	static void start() throws Exception {
		Properties settings = GatewayServer.defaultSettings();
		// Port 0 lets the system pick a free port, so the file can only be written after start(),
		// once getPort() knows that port.
		settings.setProperty("port", "0");
		gateway = new GatewayServer(settings);
		gateway.start();
		Path file = Files.createTempFile("ci360staging", ".properties");
		Files.writeString(file, "apiURL=https://localhost:" + gateway.getPort() + "/marketingGateway/stagedTreatments\nclientID=tenant01\nclientSecret="
				+ settings.getProperty("secret") + "\n");
		System.setProperty("sas.mkt.ci360staging.properties.location", file.toString());
	}

	@AfterAll
	static void stop() throws Exception {
		gateway.stop();
	}

	JsonNode run(ActivityExecutionContext context) throws Exception {
		// Counting first lets each call find its own post by index even after earlier tests have
		// posted, and it checks that one execute sends exactly one request.
		int before = gateway.getReceived("stagedTreatments").size();
		new DSAddStagedTreatmentsCI360(new ActivityDefinition()).execute(context);
		assertEquals(before + 1, gateway.getReceived("stagedTreatments").size());
		return mapper.readTree(gateway.getReceived("stagedTreatments").get(before));
	}

	@Test
	void theTreatmentsOfTheExampleReachTheGatewayWithTheirCustomDetails() throws Exception {
		JsonNode staged = run(RunStagedTreatments.context());
		assertEquals("customer-7", staged.get("subjectId").asText());
		JsonNode welcome = staged.get("treatments").get(0);
		assertEquals("Welcome offerW1", welcome.get("id").asText());
		// The epoch milliseconds of the example's UTC calendar, which utc() clears so that it
		// falls at midnight.
		assertEquals(1796083200000L, welcome.get("targetStartDate").asLong());
		assertEquals(1798675200000L, welcome.get("targetEndDate").asLong());
		// Every detail arrives as a string: 15.0 becomes "15.0", and the list detail joins the
		// list-1 values in table order ("email,web") and skips list-2.
		assertEquals(mapper.readTree("{\"headline\":\"Say \\\"hello\\\"\",\"discount\":\"15.0\",\"validUntil\":\"1801353600000\","
				+ "\"firstOrder\":\"true\",\"landingPage\":\"https://example.com/welcome\",\"channels\":\"email,web\"}"), welcome.get("customDetails"));
		// No custom row refers to treatment 2, so it has no customDetails key and its null dates
		// are sent as JSON null.
		assertEquals(mapper.readTree("{\"id\":\"ReminderR1\",\"targetStartDate\":null,\"targetEndDate\":null}"), staged.get("treatments").get(1));
	}

	@Test
	void missingValuesAreSentByTheirTypeAndRepeatedTreatmentsOnce() throws Exception {
		Map<String, Object> inputs = new LinkedHashMap<>();
		// 12345678901.9 is cut to 12345678901, not rounded, although it does not fit an int.
		inputs.put("Subject_Table", RunStagedTreatments.table("TYPE", List.of("Numeric"), "NUMERIC_VALUE", List.of(12345678901.9), "STRING_VALUE", RunStagedTreatments.nulls(1)));
		// Two identical rows must yield a single treatment.
		inputs.put("Treatments", RunStagedTreatments.table("TREATMENT_ID", List.of(5L, 5L), "TREATMENT_SK", List.of("sk-5", "sk-5"),
				"TREATMENT_NAME", List.of("T\n", "T\n"), "TREATMENT_CODE", List.of("5", "5"), "TREATMENT_TARGET_START_DTTM", RunStagedTreatments.nulls(2),
				"TREATMENT_TARGET_END_DTTM", RunStagedTreatments.nulls(2)));
		List<Object> none = RunStagedTreatments.nulls(7);
		inputs.put("Treatments_Custom", RunStagedTreatments.table("XREF_TREATMENT_ID", List.of(5L, 5L, 5L, 5L, 5L, 5L, 5L),
				"NAME", List.of("s", "n", "d", "b", "u", "a", "x"), "TYPE", List.of("S", "N", "D", "B", "U", "A", "Z"), "STRING_VALUE", none,
				"NUM_VALUE", none, "DATE_VALUE", none, "BOOLEAN_VALUE", none, "LINK_VALUE", none, "XREF_LIST_ID", none));
		inputs.put("Treatments_Custom_List", RunStagedTreatments.table("LIST_ID", List.of(), "LIST_VALUE", List.of()));
		JsonNode staged = run(new ActivityExecutionContext(inputs));
		assertEquals("12345678901", staged.get("subjectId").asText(), "a whole number beyond the int range keeps its value");
		assertEquals(1, staged.get("treatments").size());
		// The id joins name and code, "T\n" + "5"; the newline survives the JSON round trip.
		assertEquals("T\n5", staged.get("treatments").get(0).get("id").asText(), "a control character is escaped");
		// With every value null, types S, U, A and the unknown Z give "" while N, D and B give
		// ".".
		assertEquals(mapper.readTree("{\"s\":\"\",\"n\":\".\",\"d\":\".\",\"b\":\".\",\"u\":\"\",\"a\":\"\",\"x\":\"\"}"),
				staged.get("treatments").get(0).get("customDetails"));
	}

	@Test
	void aRejectedCallAndMissingSettingsEndInTheActivitysException() throws Exception {
		// The test relies on the activity reading this same Properties object, so the finally
		// block restores the real secret.
		Properties properties = Helper.properties();
		String secret = properties.getProperty("clientSecret");
		try {
			properties.setProperty("clientSecret", "a-secret-that-the-gateway-does-not-know");
			RTDMException rejected = assertThrows(RTDMException.class,
					() -> new DSAddStagedTreatmentsCI360(new ActivityDefinition()).execute(RunStagedTreatments.context()));
			assertEquals("Failure in staging code.", rejected.getMessage());
			// The gateway's rejection is kept as the cause under the activity's generic message.
			assertTrue(rejected.getCause().getMessage().contains("Invalid or missing token"), rejected.getCause().getMessage());

			for (String setting : Arrays.asList("apiURL", "clientID", "clientSecret")) {
				String value = properties.getProperty(setting);
				// A blank value counts as unset. Each setting is restored before the next one is
				// blanked, so only one is missing at a time.
				properties.setProperty(setting, " ");
				RTDMException missing = assertThrows(RTDMException.class,
						() -> new DSAddStagedTreatmentsCI360(new ActivityDefinition()).execute(RunStagedTreatments.context()));
				assertEquals("Invalid ci360staging.properties file. " + setting + " must be set.", missing.getCause().getMessage());
				properties.setProperty(setting, value == null ? secret : value);
			}
		} finally {
			properties.setProperty("clientSecret", secret);
		}
	}
}
