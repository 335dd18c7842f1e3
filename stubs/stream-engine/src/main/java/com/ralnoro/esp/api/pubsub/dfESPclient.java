/*
 * STAND-IN for the event-stream engine's pub/sub client API (stubs/stream-engine), not the real
 * library: only the classes and members the agent calls, over a plain in-process engine (see
 * pubsub/dfESPclientHandler).
 */
package com.ralnoro.esp.api.pubsub;

/** A publisher or subscriber of one window, made by dfESPclientHandler. */
public class dfESPclient {

	final String window;
	final boolean subscriber;
	final clientCallbacks callbacks;
	final Object ctx;
	boolean connected;

	dfESPclient(String window, boolean subscriber, clientCallbacks callbacks, Object ctx) {
		this.window = window;
		this.subscriber = subscriber;
		this.callbacks = callbacks;
		this.ctx = ctx;
	}
}
