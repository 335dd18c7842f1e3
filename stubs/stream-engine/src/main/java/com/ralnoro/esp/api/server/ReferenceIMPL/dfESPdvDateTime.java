/*
 * STAND-IN for the event-stream engine's pub/sub client API (stubs/stream-engine), not the real
 * library: only the classes and members the agent calls, over a plain in-process engine (see
 * pubsub/dfESPclientHandler).
 */
package com.ralnoro.esp.api.server.ReferenceIMPL;

import com.ralnoro.esp.api.server.datavar;

public class dfESPdvDateTime extends datavar {

	public void setValue(java.util.Date value) {
		this.value = value;
	}

	@Override
	public FieldTypes getType() {
		return FieldTypes.DATETIME;
	}
}
