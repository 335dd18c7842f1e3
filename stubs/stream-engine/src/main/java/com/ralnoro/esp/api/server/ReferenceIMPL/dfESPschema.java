/*
 * STAND-IN for the event-stream engine's pub/sub client API (stubs/stream-engine), not the real
 * library: only the classes and members the agent calls, over a plain in-process engine (see
 * pubsub/dfESPclientHandler).
 */
package com.ralnoro.esp.api.server.ReferenceIMPL;

import com.ralnoro.esp.api.dfESPException;
import com.ralnoro.esp.api.server.datavar.FieldTypes;
import com.ralnoro.esp.api.server.schema;

import java.util.ArrayList;
import java.util.Map;

/** A window's schema, parsed from the engine's text form, e.g. "id*:int64,name:string,amount:double". */
public class dfESPschema extends schema {

	private static final Map<String, FieldTypes> TYPES = Map.of("int32", FieldTypes.INT32, "int64", FieldTypes.INT64, "double",
			FieldTypes.DOUBLE, "money", FieldTypes.MONEY, "string", FieldTypes.UTF8STR, "date", FieldTypes.DATETIME, "stamp",
			FieldTypes.TIMESTAMP);

	private final String text;
	private final ArrayList<String> names = new ArrayList<>();
	private final ArrayList<FieldTypes> types = new ArrayList<>();

	public dfESPschema(String text) throws dfESPException {
		if (text == null || text.isBlank())
			throw new dfESPException("empty schema");
		this.text = text.trim();
		for (String field : this.text.split(",")) {
			String[] nameAndType = field.trim().split(":");
			FieldTypes type = nameAndType.length == 2 ? TYPES.get(nameAndType[1].trim().toLowerCase()) : null;
			if (type == null)
				throw new dfESPException("bad schema field: " + field);
			names.add(nameAndType[0].trim().replace("*", ""));
			types.add(type);
		}
	}

	public ArrayList<String> getNames() {
		return names;
	}

	public ArrayList<FieldTypes> getTypes() {
		return types;
	}

	public int getNumFields() {
		return names.size();
	}

	@Override
	public String toString() {
		return text;
	}
}
