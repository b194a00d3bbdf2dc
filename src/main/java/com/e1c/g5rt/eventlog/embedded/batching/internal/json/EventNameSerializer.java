/*
 * Jackson serializer that writes an EventName as a JSON string taken from its toString result.
 */
package com.e1c.g5rt.eventlog.embedded.batching.internal.json;

import com.e1c.g5rt.eventlog.clientapi.EventName;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public final class EventNameSerializer extends StdSerializer<EventName> {

	public EventNameSerializer() {
		// The no-argument form is the one the file task's mapper module registers.
		this(null);
	}

	public EventNameSerializer(Class<EventName> t) {
		super(t);
	}

	@Override
	public void serialize(EventName value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		jgen.writeString(value.toString());
	}
}
