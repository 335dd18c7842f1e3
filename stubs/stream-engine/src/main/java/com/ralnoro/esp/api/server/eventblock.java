/*
 * STAND-IN for the event-stream engine's pub/sub client API (stubs/stream-engine), not the real
 * library: only the classes and members the agent calls, over a plain in-process engine (see
 * pubsub/dfESPclientHandler).
 */
package com.ralnoro.esp.api.server;

public abstract class eventblock {

	public enum EventBlockType {
		ebt_NORMAL
	}
}
