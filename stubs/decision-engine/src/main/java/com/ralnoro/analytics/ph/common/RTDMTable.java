/*
 * STAND-IN for the decisioning engine's activity API (stubs/decision-engine), not the real engine:
 * only what the staged-treatments activity (011) and its example host use.
 */
package com.ralnoro.analytics.ph.common;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A table handed to an activity: its rows as one list of values per column. */
public class RTDMTable {

	private final Map<String, List<Object>> columns;

	public RTDMTable(Map<String, List<Object>> columns) {
		this.columns = new LinkedHashMap<>(columns);
	}

	/** @return the column's values, one per row; an unknown column has none */
	public List<Object> columnDataGet(String column) {
		return columns.getOrDefault(column, List.of());
	}
}
