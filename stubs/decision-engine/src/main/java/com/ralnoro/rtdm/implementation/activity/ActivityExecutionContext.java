/*
 * STAND-IN for the decisioning engine's activity API (stubs/decision-engine), not the real engine:
 * only what the staged-treatments activity (011) and its example host use.
 */
package com.ralnoro.rtdm.implementation.activity;

import com.ralnoro.analytics.ph.RTDMException;

import java.util.LinkedHashMap;
import java.util.Map;

/** What an activity is run with: its input parameters by name. */
public class ActivityExecutionContext {

	private final Parameters inputParameters;

	public ActivityExecutionContext(Map<String, Object> inputs) {
		inputParameters = new Parameters(new LinkedHashMap<>(inputs));
	}

	public Parameters getInputParameters() {
		return inputParameters;
	}

	/** The input parameters of an activity. */
	public static class Parameters {

		private final Map<String, Object> values;

		Parameters(Map<String, Object> values) {
			this.values = values;
		}

		/** @throws RTDMException when the activity has no such input */
		public Reference getConstReference(String name) {
			if (!values.containsKey(name))
				throw new RTDMException("No input parameter " + name);
			return new Reference(values.get(name));
		}
	}

	/** A read-only reference to a parameter's value. */
	public static class Reference {

		private final Object value;

		Reference(Object value) {
			this.value = value;
		}

		public Object getValue() {
			return value;
		}
	}
}
