/*
 * STAND-IN for the decisioning engine's activity API (stubs/decision-engine), not the real engine:
 * only what the staged-treatments activity (011) and its example host use.
 */
package com.ralnoro.analytics.ph;

/** A failure of an activity, reported to the engine. */
public class RTDMException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RTDMException(String message) {
		super(message);
	}

	public RTDMException(Throwable cause, String message) {
		super(message, cause);
	}
}
