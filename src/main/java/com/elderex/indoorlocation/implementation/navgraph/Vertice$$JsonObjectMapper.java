/*
 * Reads and writes one vertex as a JSON object with name, x and y fields, for the LoganSquare
 * mapper interface. After the fields are read, parse calls initialize, which builds the position
 * point from x and y and creates an empty edge map.
 */
package com.elderex.indoorlocation.implementation.navgraph;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class Vertice$$JsonObjectMapper extends JsonMapper<Vertice> {
  @Override
  public Vertice parse(JsonParser jsonParser) throws IOException {
    Vertice instance = new Vertice();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      // A non-object value, such as a JSON null in the vertices array, is skipped and yields null.
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
     // Without this call, location and addEdge would find a null position and a null edge map.
     instance.initialize();
    return instance;
  }

  @Override
  public void parseField(Vertice instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("name".equals(fieldName)) {
      instance.name = jsonParser.getValueAsString(null);
    } else if ("x".equals(fieldName)) {
      instance.x = jsonParser.getValueAsDouble();
    } else if ("y".equals(fieldName)) {
      instance.y = jsonParser.getValueAsDouble();
    }
  }

  @Override
  public void serialize(Vertice object, JsonGenerator generator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      generator.writeStartObject();
    }
    if (object.name != null) {
      generator.writeStringField("name", object.name);
    }
    // x and y are written from the fields, not from the position point, and the edge map is never
    // written.
    generator.writeNumberField("x", object.x);
    generator.writeNumberField("y", object.y);
    if (writeStartAndEnd) {
      generator.writeEndObject();
    }
  }
}
