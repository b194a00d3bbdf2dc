/*
 * Jackson serializer that writes EventOperations as a JSON string, using the text its serialize
 * method returns.
 */
package com.e1c.g5rt.eventlog.embedded.batching.internal.json;

import com.e1c.g5rt.eventlog.clientapi.EventOperations;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public final class EventOperationsSerializer extends StdSerializer<EventOperations> {

	public EventOperationsSerializer() {
		// The no-argument form is the one the file task's mapper module registers.
		this(null);
	}

	public EventOperationsSerializer(Class<EventOperations> t) {
		super(t);
	}

	@Override
	public void serialize(EventOperations value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		jgen.writeString(value.serialize());
	}
}
