/*
 * Reads and writes one edge as a JSON object with from, to and weight fields, through the
 * LoganSquare mapper interface over a Jackson streaming parser and generator. parse walks the
 * object's fields and hands each one to parseField, and serialize writes them back. The resolved
 * target vertex is never part of the JSON.
 */
package com.elderex.indoorlocation.implementation.navgraph;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class Edge$$JsonObjectMapper extends JsonMapper<Edge> {
  @Override
  public Edge parse(JsonParser jsonParser) throws IOException {
    Edge instance = new Edge();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      // Any value other than an object, such as a JSON null inside the edges array, is skipped
      // whole and yields null.
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Moves past any nested object or array value that parseField ignored, so the loop resumes
      // at the next field name.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(Edge instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("from".equals(fieldName)) {
      instance.from = jsonParser.getValueAsString(null);
    } else if ("to".equals(fieldName)) {
      instance.to = jsonParser.getValueAsString(null);
    } else if ("weight".equals(fieldName)) {
      instance.weight = jsonParser.getValueAsDouble();
    }
  }

  @Override
  public void serialize(Edge object, JsonGenerator generator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      generator.writeStartObject();
    }
    if (object.from != null) {
      generator.writeStringField("from", object.from);
    }
    if (object.to != null) {
      generator.writeStringField("to", object.to);
    }
    generator.writeNumberField("weight", object.weight);
    if (writeStartAndEnd) {
      generator.writeEndObject();
    }
  }
}
