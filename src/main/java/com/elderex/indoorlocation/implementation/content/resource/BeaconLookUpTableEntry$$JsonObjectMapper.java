/*
 * Converts a look-up entry between a flat JSON object and its fields: a boolean isRectified,
 * integer major and minor, and a map_uuid string. parse reads field by field through parseField;
 * serialize writes all four, leaving out map_uuid only when it is null.
 */
package com.elderex.indoorlocation.implementation.content.resource;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class BeaconLookUpTableEntry$$JsonObjectMapper extends JsonMapper<BeaconLookUpTableEntry> {

  @Override
  public BeaconLookUpTableEntry parse(JsonParser jsonParser) throws IOException {
    BeaconLookUpTableEntry instance = new BeaconLookUpTableEntry();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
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
  public void parseField(BeaconLookUpTableEntry instance, String fieldName, JsonParser jsonParser) throws IOException {
    // Jackson's getValueAs methods coerce rather than fail: a numeric string such as "12" reads as
    // 12, a non-numeric major or minor reads as 0, and a value that cannot become a boolean reads
    // as false.
    if ("isRectified".equals(fieldName)) {
      instance.isRectified = jsonParser.getValueAsBoolean();
    } else if ("major".equals(fieldName)) {
      instance.major = jsonParser.getValueAsInt();
    } else if ("map_uuid".equals(fieldName)) {
      instance.map_uuid = jsonParser.getValueAsString(null);
    } else if ("minor".equals(fieldName)) {
      instance.minor = jsonParser.getValueAsInt();
    }
  }

  @Override
  public void serialize(BeaconLookUpTableEntry object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Primitive fields are written unconditionally, so an entry read and written again always has
    // isRectified, major and minor even if the input lacked them.
    jsonGenerator.writeBooleanField("isRectified", object.isRectified);
    jsonGenerator.writeNumberField("major", object.major);
    if (object.map_uuid != null) {
      jsonGenerator.writeStringField("map_uuid", object.map_uuid);
    }
    jsonGenerator.writeNumberField("minor", object.minor);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
