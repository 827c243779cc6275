/*
 * Converts DeviceInfo to and from a JSON object with Jackson's streaming parser and generator.
 * parse walks the object's fields and hands each value to parseField, which fills the matching
 * field and ignores unknown names; serialize writes the fields back, leaving out null strings.
 */
package com.elderex.indoorlocation.logger;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class DeviceInfo$$JsonObjectMapper extends JsonMapper<DeviceInfo> {

	@Override
	public DeviceInfo parse(JsonParser jsonParser) throws IOException {
		DeviceInfo instance = new DeviceInfo();
		// A fresh parser has no current token yet, so it is advanced once; a nested call already
		// sits on START_OBJECT and skips this step.
		if (jsonParser.getCurrentToken() == null) {
			jsonParser.nextToken();
		}
		// Anything other than an object, such as a JSON null, is skipped and yields null instead
		// of a DeviceInfo.
		if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
			jsonParser.skipChildren();
			return null;
		}
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jsonParser.getCurrentName();
			jsonParser.nextToken();
			parseField(instance, fieldName, jsonParser);
			// Skips any array or object value that parseField did not consume, so the loop resumes
			// at the next field name.
			jsonParser.skipChildren();
		}
		return instance;
	}

	@Override
	public void parseField(DeviceInfo instance, String fieldName, JsonParser jsonParser) throws IOException {
		if ("model".equals(fieldName)) {
			instance.model = jsonParser.getValueAsString(null);
		} else if ("system_api_id".equals(fieldName)) {
			instance.system_api_id = jsonParser.getValueAsInt();
		} else if ("system_build_number".equals(fieldName)) {
			instance.system_build_number = jsonParser.getValueAsString(null);
		} else if ("system_name".equals(fieldName)) {
			instance.system_name = jsonParser.getValueAsString(null);
		} else if ("system_version".equals(fieldName)) {
			instance.system_version = jsonParser.getValueAsString(null);
		}
	}

	@Override
	public void serialize(DeviceInfo object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
		if (writeStartAndEnd) {
			jsonGenerator.writeStartObject();
		}
		if (object.model != null) {
			jsonGenerator.writeStringField("model", object.model);
		}
		// The int is written even when zero, since a primitive has no null state.
		jsonGenerator.writeNumberField("system_api_id", object.system_api_id);
		if (object.system_build_number != null) {
			jsonGenerator.writeStringField("system_build_number", object.system_build_number);
		}
		if (object.system_name != null) {
			jsonGenerator.writeStringField("system_name", object.system_name);
		}
		if (object.system_version != null) {
			jsonGenerator.writeStringField("system_version", object.system_version);
		}
		if (writeStartAndEnd) {
			jsonGenerator.writeEndObject();
		}
	}
}
