/*
 * Reads and writes one geo anchor as a JSON object with the numeric keys lat, lon, x and y. parse
 * fills the four fields through parseField and then calls deriveCoordinates, so a parsed anchor
 * already answers coordinates() and point2D(). serialize writes the four fields back.
 */
package com.elderex.indoorlocation.implementation.coordinates;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class ElderexGeoAnchor$$JsonObjectMapper extends JsonMapper<ElderexGeoAnchor> {
  @Override
  public ElderexGeoAnchor parse(JsonParser jsonParser) throws IOException {
    ElderexGeoAnchor instance = new ElderexGeoAnchor();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Non-object input, JSON null included, is skipped and gives null, and deriveCoordinates is
    // not run.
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
    // Runs once after all keys are read, so any missing key counts as 0 degrees or 0 pixels.
    instance.deriveCoordinates();
    return instance;
  }

  @Override
  public void parseField(ElderexGeoAnchor instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("lat".equals(fieldName)) {
      instance.lat = jsonParser.getValueAsDouble();
    } else if ("lon".equals(fieldName)) {
      instance.lon = jsonParser.getValueAsDouble();
    } else if ("x".equals(fieldName)) {
      instance.x = jsonParser.getValueAsDouble();
    } else if ("y".equals(fieldName)) {
      instance.y = jsonParser.getValueAsDouble();
    }
  }

  @Override
  public void serialize(ElderexGeoAnchor object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
  
    // Only the public fields are written. An anchor built with the two-argument constructor keeps
    // those fields at 0, so it is written as all zeros.
    jsonGenerator.writeNumberField("lat", object.lat);
    jsonGenerator.writeNumberField("lon", object.lon);
    jsonGenerator.writeNumberField("x", object.x);
    jsonGenerator.writeNumberField("y", object.y);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
