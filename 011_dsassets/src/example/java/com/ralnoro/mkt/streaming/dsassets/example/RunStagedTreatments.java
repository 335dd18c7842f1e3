package com.ralnoro.mkt.streaming.dsassets.example;

import com.ralnoro.analytics.ph.common.RTDMTable;
import com.ralnoro.analytics.ph.common.jaxb.ActivityDefinition;
import com.ralnoro.mkt.streaming.dsassets.DSAddStagedTreatmentsCI360;
import com.ralnoro.rtdm.implementation.activity.ActivityExecutionContext;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Example host: does the engine's part for the staged-treatments activity. It builds the activity
 * from a definition and runs it with input tables that hold one subject and two treatments, the
 * first with a custom detail of each type (text, number, date, true/false, link, list). The
 * activity posts them to the apiURL of ci360staging.properties.
 */
public class RunStagedTreatments {

	public static void main(String[] args) {
		new DSAddStagedTreatmentsCI360(new ActivityDefinition()).execute(context());
		System.out.println("Staged treatments sent");
	}

	public static ActivityExecutionContext context() {
		Map<String, Object> inputs = new LinkedHashMap<>();
		inputs.put("Subject_Table", table("TYPE", List.of("Character"), "STRING_VALUE", List.of("customer-7"), "NUMERIC_VALUE", nulls(1)));
		// Arrays.asList is used because List.of throws on null, and the second treatment has no
		// target dates.
		inputs.put("Treatments", table("TREATMENT_ID", List.of(1L, 2L), "TREATMENT_SK", List.of("sk-1", "sk-2"),
				"TREATMENT_NAME", List.of("Welcome offer", "Reminder"), "TREATMENT_CODE", List.of("W1", "R1"),
				"TREATMENT_TARGET_START_DTTM", Arrays.asList(utc(2026, 12, 1), null), "TREATMENT_TARGET_END_DTTM", Arrays.asList(utc(2026, 12, 31), null)));
		// All six rows belong to treatment 1. Each fills only the value column its type names.
		inputs.put("Treatments_Custom", table("XREF_TREATMENT_ID", List.of(1L, 1L, 1L, 1L, 1L, 1L),
				"NAME", List.of("headline", "discount", "validUntil", "firstOrder", "landingPage", "channels"),
				"TYPE", List.of("S", "N", "D", "B", "U", "A"),
				"STRING_VALUE", Arrays.asList("Say \"hello\"", null, null, null, null, null),
				"NUM_VALUE", Arrays.asList(null, 15.0, null, null, null, null),
				"DATE_VALUE", Arrays.asList(null, null, utc(2027, 1, 31), null, null, null),
				"BOOLEAN_VALUE", Arrays.asList(null, null, null, true, null, null),
				"LINK_VALUE", Arrays.asList(null, null, null, null, "https://example.com/welcome", null),
				"XREF_LIST_ID", Arrays.asList(null, null, null, null, null, "list-1")));
		// The test expects channels to be "email,web": the list-2 value is left out and row order
		// is kept.
		inputs.put("Treatments_Custom_List", table("LIST_ID", List.of("list-1", "list-2", "list-1"), "LIST_VALUE", List.of("email", "sms", "web")));
		return new ActivityExecutionContext(inputs);
	}

	/** @param columns pairs of a column name and its values */
	public static RTDMTable table(Object... columns) {
		Map<String, List<Object>> table = new LinkedHashMap<>();
		for (int i = 0; i < columns.length; i += 2)
			table.put((String) columns[i], Arrays.asList(((List<?>) columns[i + 1]).toArray()));
		return new RTDMTable(table);
	}

	public static List<Object> nulls(int rows) {
		return Arrays.asList(new Object[rows]);
	}

	static GregorianCalendar utc(int year, int month, int day) {
		GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// clear() drops the current time of day and milliseconds. Calendar months start at 0, so
		// utc(2026, 12, 1) is 1796083200000 ms.
		calendar.clear();
		calendar.set(year, month - 1, day);
		return calendar;
	}
}
