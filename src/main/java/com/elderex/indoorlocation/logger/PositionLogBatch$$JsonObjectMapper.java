/*
 * Maps a PositionLogBatch to and from JSON, where shared metadata such as app, user, map, SDK
 * version and device sit once at the top and the individual fixes live in the position_history
 * array. Nested objects are handed to the DeviceInfo and SinglePosition mappers, each obtained
 * once from LoganSquare. Null strings, a null device_info and a null history are left out when
 * writing.
 */
package com.elderex.indoorlocation.logger;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class PositionLogBatch$$JsonObjectMapper extends JsonMapper<PositionLogBatch> {

	private static final JsonMapper<DeviceInfo> DEVICE_INFO__JSONOBJECTMAPPER = LoganSquare.mapperFor(DeviceInfo.class);

	/**
	 * Used for every element of position_history in both directions.
	 */
	private static final JsonMapper<PositionLogBatch.SinglePosition> SINGLEPOSITION__JSONOBJECTMAPPER = LoganSquare.mapperFor(PositionLogBatch.SinglePosition.class);

	@Override
	public PositionLogBatch parse(JsonParser jsonParser) throws IOException {
		PositionLogBatch instance = new PositionLogBatch();
		if (jsonParser.getCurrentToken() == null) {
			jsonParser.nextToken();
		}
		if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
			jsonParser.skipChildren();
			return null;
		}
		// Each pass reads one field name, steps to its value and dispatches it; skipChildren then
		// passes over any nested value left unread.
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jsonParser.getCurrentName();
			jsonParser.nextToken();
			parseField(instance, fieldName, jsonParser);
			jsonParser.skipChildren();
		}
		return instance;
	}

	@Override
	public void parseField(PositionLogBatch instance, String fieldName, JsonParser jsonParser) throws IOException {
		if ("app_namespace".equals(fieldName)) {
			instance.app_namespace = jsonParser.getValueAsString(null);
		} else if ("device_info".equals(fieldName)) {
			// Returns null when the value is a JSON null rather than an object.
			instance.device_info = DEVICE_INFO__JSONOBJECTMAPPER.parse(jsonParser);
		} else if ("il_sdk_ver".equals(fieldName)) {
			instance.il_sdk_ver = jsonParser.getValueAsString(null);
		} else if ("map_uuid".equals(fieldName)) {
			instance.map_uuid = jsonParser.getValueAsString(null);
		} else if ("position_history".equals(fieldName)) {
            // The history is built as an ArrayList, so addPositionToHistory can keep appending
            // after a parse.
            if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                List<PositionLogBatch.SinglePosition> positions = new ArrayList<PositionLogBatch.SinglePosition>();
                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                    // Each element is parsed from its START_OBJECT; a null element yields a null
                    // entry, so [null, {...}] gives a list of two with the first null.
                    PositionLogBatch.SinglePosition position = SINGLEPOSITION__JSONOBJECTMAPPER.parse(jsonParser);
                    positions.add(position);
                }
                instance.position_history = positions;
            } else {
                // Anything but an array, such as JSON null, leaves the history null rather than
                // empty.
                instance.position_history = null;
            }
		} else if ("timestamp".equals(fieldName)) {
			instance.timestamp = jsonParser.getValueAsString(null);
		} else if ("user_uuid".equals(fieldName)) {
			instance.user_uuid = jsonParser.getValueAsString(null);
		}
	}

	@Override
	public void serialize(PositionLogBatch object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
		if (writeStartAndEnd) {
			jsonGenerator.writeStartObject();
		}
		if (object.app_namespace != null) {
			jsonGenerator.writeStringField("app_namespace", object.app_namespace);
		}
		if (object.device_info != null) {
			jsonGenerator.writeFieldName("device_info");
			DEVICE_INFO__JSONOBJECTMAPPER.serialize(object.device_info, jsonGenerator, true);
		}
		if (object.il_sdk_ver != null) {
			jsonGenerator.writeStringField("il_sdk_ver", object.il_sdk_ver);
		}
		if (object.map_uuid != null) {
			jsonGenerator.writeStringField("map_uuid", object.map_uuid);
		}
		if (object.position_history != null) {
            jsonGenerator.writeFieldName("position_history");
            jsonGenerator.writeStartArray();
            for (PositionLogBatch.SinglePosition element : object.position_history) {
                // Null entries are dropped when writing, so the two-entry list above is written
                // back with one element.
                if (element != null) {
                    SINGLEPOSITION__JSONOBJECTMAPPER.serialize(element, jsonGenerator, true);
                }
            }
            jsonGenerator.writeEndArray();
        }
		if (object.timestamp != null) {
			jsonGenerator.writeStringField("timestamp", object.timestamp);
		}
		if (object.user_uuid != null) {
			jsonGenerator.writeStringField("user_uuid", object.user_uuid);
		}
		if (writeStartAndEnd) {
			jsonGenerator.writeEndObject();
		}
	}
}
