/*
 * STAND-IN for the decisioning engine's activity API (stubs/decision-engine), not the real engine:
 * only what the staged-treatments activity (011) and its example host use.
 */
package com.ralnoro.rtdm.implementation.activity;

import com.ralnoro.analytics.ph.RTDMException;
import com.ralnoro.analytics.ph.common.jaxb.ActivityDefinition;

import java.io.Serializable;

/** An activity that the engine builds from its definition and runs with a context. */
public abstract class ExecutableActivity implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ActivityDefinition definition;

	protected ExecutableActivity(ActivityDefinition definition) {
		this.definition = definition;
	}

	public abstract void execute(ActivityExecutionContext context) throws RTDMException;
}
