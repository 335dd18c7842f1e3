/*
 * STAND-IN for the decisioning engine's activity API (stubs/decision-engine), not the real engine:
 * only what the staged-treatments activity (011) and its example host use.
 */
package com.ralnoro.analytics.ph.common.jaxb;

import java.io.Serializable;

/** The definition of an activity in a decision flow, handed to the activity's constructor. */
public class ActivityDefinition implements Serializable {

	private static final long serialVersionUID = 1L;
}
