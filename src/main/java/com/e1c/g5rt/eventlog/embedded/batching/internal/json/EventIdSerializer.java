/*
 * Jackson serializer that writes an EventId as one JSON string, the base64 form that the value
 * itself produces.
 */
package com.e1c.g5rt.eventlog.embedded.batching.internal.json;

import com.e1c.g5rt.eventlog.clientapi.EventId;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class EventIdSerializer extends StdSerializer<EventId> {

	public EventIdSerializer() {
		// The no-argument form is the one the file task's mapper module registers.
		this(null);
	}

	public EventIdSerializer(Class<EventId> t) {
		super(t);
	}

	@Override
	public void serialize(EventId value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		jgen.writeString(value.serializeToBase64String());
	}
}
