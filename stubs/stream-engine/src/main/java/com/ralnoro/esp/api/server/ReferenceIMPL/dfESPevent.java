/*
 * STAND-IN for the event-stream engine's pub/sub client API (stubs/stream-engine), not the real
 * library: only the classes and members the agent calls, over a plain in-process engine (see
 * pubsub/dfESPclientHandler).
 */
package com.ralnoro.esp.api.server.ReferenceIMPL;

import com.ralnoro.esp.api.dfESPException;
import com.ralnoro.esp.api.server.datavar;
import com.ralnoro.esp.api.server.event;
import com.ralnoro.esp.api.server.schema;

import java.util.ArrayList;

/** An event: one typed value per schema field, in schema order, with its opcode. */
public class dfESPevent extends event {

	private final ArrayList<datavar> values;
	private final EventOpcodes opcode;

	public dfESPevent(schema eventSchema, ArrayList<datavar> values, EventOpcodes opcode, int flags) throws dfESPException {
		if (eventSchema == null || values == null || values.size() != ((dfESPschema) eventSchema).getNumFields())
			throw new dfESPException("the values do not match the schema " + eventSchema);
		for (int i = 0; i < values.size(); i++)
			if (values.get(i).getType() != ((dfESPschema) eventSchema).getTypes().get(i))
				throw new dfESPException("value " + i + " is not of the schema's type " + ((dfESPschema) eventSchema).getTypes().get(i));
		this.values = values;
		this.opcode = opcode;
	}

	public EventOpcodes getOpcode() {
		return opcode;
	}

	public int getNumFields() {
		return values.size();
	}

	/** @return the value of field i, read with the given schema */
	public datavar copyByExtID(dfESPschema eventSchema, int i) throws dfESPException {
		if (i < 0 || i >= values.size() || i >= eventSchema.getNumFields())
			throw new dfESPException("no field " + i);
		return values.get(i);
	}
}
