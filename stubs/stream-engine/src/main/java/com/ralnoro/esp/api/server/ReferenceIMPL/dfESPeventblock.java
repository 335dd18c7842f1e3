/*
 * STAND-IN for the event-stream engine's pub/sub client API (stubs/stream-engine), not the real
 * library: only the classes and members the agent calls, over a plain in-process engine (see
 * pubsub/dfESPclientHandler).
 */
package com.ralnoro.esp.api.server.ReferenceIMPL;

import com.ralnoro.esp.api.server.eventblock;

import java.util.ArrayList;

public class dfESPeventblock extends eventblock {

	private final ArrayList<dfESPevent> events;

	public dfESPeventblock(ArrayList<dfESPevent> events, EventBlockType type) {
		this.events = events;
	}

	public int getSize() {
		return events.size();
	}

	public dfESPevent getEvent(int i) {
		return events.get(i);
	}
}
