/*
 * Maps a Transform between a JSON object and its six double fields x0, x_res, x_skew, y0, y_res
 * and y_skew. parse checks for an opening object and sends each field to parseField; serialize
 * writes every field in that order regardless of value.
 */
package com.elderex.indoorlocation.implementation.content.resource;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class Transform$$JsonObjectMapper extends JsonMapper<Transform> {

  @Override
  public Transform parse(JsonParser jsonParser) throws IOException {
    Transform instance = new Transform();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      // A non-object value such as JSON null yields null, which the GeoTransform mapper stores
      // as-is.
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
  public void parseField(Transform instance, String fieldName, JsonParser jsonParser) throws IOException {
    // Each field is set independently: an absent key leaves that field as the new Transform had
    // it, and getValueAsDouble turns a value it cannot convert into 0.0.
    if ("x0".equals(fieldName)) {
      instance.x0 = jsonParser.getValueAsDouble();
    } else if ("x_res".equals(fieldName)) {
      instance.x_res = jsonParser.getValueAsDouble();
    } else if ("x_skew".equals(fieldName)) {
      instance.x_skew = jsonParser.getValueAsDouble();
    } else if ("y0".equals(fieldName)) {
      instance.y0 = jsonParser.getValueAsDouble();
    } else if ("y_res".equals(fieldName)) {
      instance.y_res = jsonParser.getValueAsDouble();
    } else if ("y_skew".equals(fieldName)) {
      instance.y_skew = jsonParser.getValueAsDouble();
    }
  }

  @Override
  public void serialize(Transform object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Doubles are never null, so all six fields are always written, and a key missing from the
    // input comes back out as whatever value the field held.
    jsonGenerator.writeNumberField("x0", object.x0);
    jsonGenerator.writeNumberField("x_res", object.x_res);
    jsonGenerator.writeNumberField("x_skew", object.x_skew);
    jsonGenerator.writeNumberField("y0", object.y0);
    jsonGenerator.writeNumberField("y_res", object.y_res);
    jsonGenerator.writeNumberField("y_skew", object.y_skew);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
