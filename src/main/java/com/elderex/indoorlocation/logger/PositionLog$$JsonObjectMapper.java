/*
 * Reads and writes a PositionLog as a flat JSON object, delegating the nested device_info object
 * to the DeviceInfo mapper. parse steps through field names and lets parseField assign each value
 * by name, with zones read into an int array. serialize emits strings and the device_info object
 * only when non-null, while the numeric lat, lon and origin are always written.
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

public final class PositionLog$$JsonObjectMapper extends JsonMapper<PositionLog> {

	/**
	 * Looked up once when the class loads and shared by parse and serialize for the nested object.
	 */
	private static final JsonMapper<DeviceInfo> DEVICE_INFO__JSONOBJECTMAPPER = LoganSquare.mapperFor(DeviceInfo.class);

	@Override
	public PositionLog parse(JsonParser jsonParser) throws IOException {
		PositionLog instance = new PositionLog();
		if (jsonParser.getCurrentToken() == null) {
			jsonParser.nextToken();
		}
		// A non-object input, including JSON null, is skipped and returns null.
		if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
			jsonParser.skipChildren();
			return null;
		}
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jsonParser.getCurrentName();
			// Moves from the field name onto its value so parseField reads the value token.
			jsonParser.nextToken();
			parseField(instance, fieldName, jsonParser);
			jsonParser.skipChildren();
		}
		return instance;
	}

	@Override
	public void parseField(PositionLog instance, String fieldName, JsonParser jsonParser) throws IOException {
		if ("app_namespace".equals(fieldName)) {
			instance.app_namespace = jsonParser.getValueAsString(null);
		} else if ("device_info".equals(fieldName)) {
			// The parser sits on the nested START_OBJECT here, so the DeviceInfo mapper consumes
			// the whole object; a JSON null value gives a null device_info.
			instance.device_info = DEVICE_INFO__JSONOBJECTMAPPER.parse(jsonParser);
		} else if ("il_sdk_ver".equals(fieldName)) {
			instance.il_sdk_ver = jsonParser.getValueAsString(null);
		} else if ("lat".equals(fieldName)) {
			instance.lat = jsonParser.getValueAsDouble();
		} else if ("lon".equals(fieldName)) {
			instance.lon = jsonParser.getValueAsDouble();
		} else if ("map_uuid".equals(fieldName)) {
			instance.map_uuid = jsonParser.getValueAsString(null);
		} else if ("origin".equals(fieldName)) {
			instance.origin = jsonParser.getValueAsInt();
		} else if ("timestamp".equals(fieldName)) {
			instance.timestamp = jsonParser.getValueAsString(null);
		} else if ("user_name".equals(fieldName)) {
			instance.user_name = jsonParser.getValueAsString(null);
		} else if ("user_uuid".equals(fieldName)) {
			instance.user_uuid = jsonParser.getValueAsString(null);
		} else if ("zones".equals(fieldName)) {
            // Collects into a list first because the element count is unknown until END_ARRAY; for
            // example [3, 7] becomes an int array of length 2 holding 3 and 7.
            if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                List<Integer> values = new ArrayList<Integer>();
                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                    // Elements that cannot be read as an int, such as true or a non-numeric
                    // string, become 0.
                    values.add(jsonParser.getValueAsInt());
                }
                instance.zones = new int[values.size()];
                int index = 0;
                for (int value : values) {
                    instance.zones[index] = value;
                    index++;
                }
            } else {
                // A JSON null or any non-array value clears zones instead of failing.
                instance.zones = null;
            }
		}
	}

	@Override
	public void serialize(PositionLog object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
		if (writeStartAndEnd) {
			jsonGenerator.writeStartObject();
		}
		if (object.app_namespace != null) {
			jsonGenerator.writeStringField("app_namespace", object.app_namespace);
		}
		if (object.device_info != null) {
			jsonGenerator.writeFieldName("device_info");
			// true makes the nested mapper write its own braces after the field name.
			DEVICE_INFO__JSONOBJECTMAPPER.serialize(object.device_info, jsonGenerator, true);
		}
		if (object.il_sdk_ver != null) {
			jsonGenerator.writeStringField("il_sdk_ver", object.il_sdk_ver);
		}
		jsonGenerator.writeNumberField("lat", object.lat);
		jsonGenerator.writeNumberField("lon", object.lon);
		if (object.map_uuid != null) {
			jsonGenerator.writeStringField("map_uuid", object.map_uuid);
		}
		jsonGenerator.writeNumberField("origin", object.origin);
		if (object.timestamp != null) {
			jsonGenerator.writeStringField("timestamp", object.timestamp);
		}
		if (object.user_name != null) {
			jsonGenerator.writeStringField("user_name", object.user_name);
		}
		if (object.user_uuid != null) {
			jsonGenerator.writeStringField("user_uuid", object.user_uuid);
		}
		// A null zones is omitted, while an empty array is written as [].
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
