/*
 * Translates a GeoTransform between JSON and its fields: integer offsets dx and dy, a projection
 * string and a nested transform object handled by the Transform mapper from LoganSquare. parse and
 * serialize mirror each other, except that a null projection or transform is omitted on output
 * while dx and dy are always written.
 */
package com.elderex.indoorlocation.implementation.content.resource;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class GeoTransform$$JsonObjectMapper extends JsonMapper<GeoTransform> {
  private static final JsonMapper<Transform> TRANSFORM_MAPPER = LoganSquare.mapperFor(com.elderex.indoorlocation.implementation.content.resource.Transform.class);

  @Override
  public GeoTransform parse(JsonParser jsonParser) throws IOException {
    GeoTransform instance = new GeoTransform();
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
  public void parseField(GeoTransform instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("dx".equals(fieldName)) {
      // getValueAsInt truncates a fractional number, so 2.7 becomes 2, and gives 0 for a value it
      // cannot convert.
      instance.dx = jsonParser.getValueAsInt();
    } else if ("dy".equals(fieldName)) {
      instance.dy = jsonParser.getValueAsInt();
    } else if ("projection".equals(fieldName)) {
      instance.projection = jsonParser.getValueAsString(null);
    } else if ("transform".equals(fieldName)) {
      // The nested parse leaves the parser on the transform's END_OBJECT, where the caller's
      // skipChildren does nothing; a non-object value makes transform null.
      instance.transform = TRANSFORM_MAPPER.parse(jsonParser);
    }
  }

  @Override
  public void serialize(GeoTransform object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    jsonGenerator.writeNumberField("dx", object.dx);
    jsonGenerator.writeNumberField("dy", object.dy);
    if (object.projection != null) {
      jsonGenerator.writeStringField("projection", object.projection);
    }
    if (object.transform != null) {
      // The field name is written here, and the nested mapper is told to write its own braces.
      jsonGenerator.writeFieldName("transform");
      TRANSFORM_MAPPER.serialize(object.transform, jsonGenerator, true);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
