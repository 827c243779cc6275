/*
 * Converts one PositionLogBatch.SinglePosition to and from a JSON object with keys lat, lng,
 * origin, time_offset and zones. parse advances to the object, then loops over its fields and
 * leaves each assignment to parseField; serialize always writes the four numbers and adds zones
 * only when it is non-null.
 */
package com.elderex.indoorlocation.logger;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class PositionLogBatch$SinglePosition$$JsonObjectMapper extends JsonMapper<PositionLogBatch.SinglePosition> {

	@Override
	public PositionLogBatch.SinglePosition parse(JsonParser jsonParser) throws IOException {
		PositionLogBatch.SinglePosition instance = new PositionLogBatch.SinglePosition();
		// When called from the batch mapper the parser already sits on START_OBJECT, so this only
		// advances a parser that has not started.
		if (jsonParser.getCurrentToken() == null) {
			jsonParser.nextToken();
		}
		if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
			jsonParser.skipChildren();
			// A null element in position_history arrives here and comes back as null.
			return null;
		}
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jsonParser.getCurrentName();
			jsonParser.nextToken();
			parseField(instance, fieldName, jsonParser);
			jsonParser.skipChildren();
		}
		return instance;
	}

	@Override
	public void parseField(PositionLogBatch.SinglePosition instance, String fieldName, JsonParser jsonParser) throws IOException {
		if ("lat".equals(fieldName)) {
			instance.lat = jsonParser.getValueAsDouble();
		} else if ("lng".equals(fieldName)) {
			instance.lng = jsonParser.getValueAsDouble();
		} else if ("origin".equals(fieldName)) {
			instance.origin = jsonParser.getValueAsInt();
		} else if ("time_offset".equals(fieldName)) {
			// Read as a long to match the field; number strings are converted and other values
			// become 0.
			instance.time_offset = jsonParser.getValueAsLong();
		} else if ("zones".equals(fieldName)) {
            if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                List<Integer> values = new ArrayList<Integer>();
                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                    values.add(jsonParser.getValueAsInt());
                }
                // The list is copied into a primitive array sized to its element count, so [4]
                // gives an array of length one.
                instance.zones = new int[values.size()];
                int index = 0;
                for (int value : values) {
                    instance.zones[index] = value;
                    index++;
                }
            } else {
                instance.zones = null;
            }
		}
	}

	@Override
	public void serialize(PositionLogBatch.SinglePosition object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
		if (writeStartAndEnd) {
			jsonGenerator.writeStartObject();
		}
		jsonGenerator.writeNumberField("lat", object.lat);
		jsonGenerator.writeNumberField("lng", object.lng);
		jsonGenerator.writeNumberField("origin", object.origin);
		// Written even when 0, so a position with no offset set still carries the key.
		jsonGenerator.writeNumberField("time_offset", object.time_offset);
		if (object.zones != null) {
            jsonGenerator.writeFieldName("zones");
            jsonGenerator.writeStartArray();
            for (int element : object.zones) {
                jsonGenerator.writeNumber(element);
            }
            jsonGenerator.writeEndArray();
        }
		if (writeStartAndEnd) {
			jsonGenerator.writeEndObject();
		}
	}
}
