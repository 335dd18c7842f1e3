/*
 * STAND-IN for the event-stream engine's pub/sub client API (stubs/stream-engine), not the real
 * library: only the classes and members the agent calls, over a plain in-process engine (see
 * pubsub/dfESPclientHandler).
 */
package com.ralnoro.esp.api.server;

/** A typed field value of an event; null until set, or after makeNull. */
public abstract class datavar {

	public enum FieldTypes {
		INT32, INT64, DOUBLE, MONEY, UTF8STR, DATETIME, TIMESTAMP
	}

	protected Object value;

	public abstract FieldTypes getType();

	public Object getValue() {
		return value;
	}

	public void makeNull() {
		value = null;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
