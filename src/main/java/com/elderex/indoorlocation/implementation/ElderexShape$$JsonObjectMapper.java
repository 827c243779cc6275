/*
 * LoganSquare mapper between JSON objects and ElderexShape, reading and writing the "coordinates"
 * array of number arrays and the "type" string. parse walks the object field by field through
 * parseField and then builds the shape's derived point arrays. serialize writes the same two
 * fields back and leaves out nulls.
 */
package com.elderex.indoorlocation.implementation;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ElderexShape$$JsonObjectMapper extends JsonMapper<ElderexShape> {

  public ElderexShape parse(JsonParser jsonParser) throws IOException {
    ElderexShape instance = new ElderexShape();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Any non-object value, JSON null included, is skipped whole and yields null.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Steps past any nested value that parseField left unread, so unknown fields holding objects
      // or arrays do not derail the loop.
      jsonParser.skipChildren();
    }
    // Must run after the field loop so that points, xs and ys reflect the parsed coordinates.
    instance.buildCoordinateArrays();
    return instance;
  }

  public void parseField(ElderexShape instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("coordinates".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<Double[]> list1 = new ArrayList<Double[]>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          Double[] list1Item = null;
          // An inner element that is not an array is stored as a null pair. JSON nulls inside a
          // pair stay as null entries.
          if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
            ArrayList<Double> list1Item1 = new ArrayList<Double>();
            while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
              list1Item1.add(jsonParser.getCurrentToken() == JsonToken.VALUE_NULL ? null : jsonParser.getValueAsDouble());
            }
            list1Item = list1Item1.toArray(new Double[list1Item1.size()]);
          }
          list1.add(list1Item);
        }
        instance.coordinates = list1;
      } else {
        instance.coordinates = null;
      }
    } else if ("type".equals(fieldName)) {
      // Other field names are ignored.
      instance.type = jsonParser.getValueAsString(null);
    }
  }

  public void serialize(ElderexShape object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // With false, the fields are written into an object the caller has already opened.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }

    List<Double[]> lcoordinates = object.coordinates;
    if (lcoordinates != null) {
      jsonGenerator.writeFieldName("coordinates");
      jsonGenerator.writeStartArray();
      for (Double[] element : lcoordinates) {
        if (element != null) {
          if (element != null) {
          jsonGenerator.writeStartArray();

          for (Double _item : element) {
            // Null pairs and null numbers are dropped, so a pair holding a null is written shorter
            // than it was read.
            if (_item != null) {
            jsonGenerator.writeNumber(_item);
            }
          }

          jsonGenerator.writeEndArray();
          }
        }

      }

      jsonGenerator.writeEndArray();
    }

    String ltype = object.type;
    if (ltype != null) {
      jsonGenerator.writeStringField("type", ltype);
    }

    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
