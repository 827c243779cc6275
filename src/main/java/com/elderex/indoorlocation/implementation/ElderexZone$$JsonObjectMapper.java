package com.elderex.indoorlocation.implementation;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ElderexZone$$JsonObjectMapper extends JsonMapper<ElderexZone> {

  /**
   * Looked up once, when the class loads.
   */
  private static final JsonMapper<ElderexShape> COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_UBUDUSHAPE__JSONOBJECTMAPPER = LoganSquare.mapperFor(ElderexShape.class);

  /**
   * Returns null for a value that is not an object.
   */
  public ElderexZone parse(JsonParser jsonParser) throws IOException {
    ElderexZone instance = new ElderexZone();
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
      // After a nested shape parse the current token is END_OBJECT, so nothing more is skipped.
      jsonParser.skipChildren();
    }
    return instance;
  }

  public void parseField(ElderexZone instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("rgb_color".equals(fieldName)) {
      instance.color = jsonParser.getValueAsString(null);
    } else if ("id".equals(fieldName)) {
      // A missing or non-numeric id leaves 0.
      instance.id = jsonParser.getValueAsInt();
    } else if ("name".equals(fieldName)) {
      instance.name = jsonParser.getValueAsString(null);
    } else if ("shape".equals(fieldName)) {
      // The nested parser builds the shape's derived arrays. A shape value that is not an object
      // gives a null shape.
      instance.shape = COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_UBUDUSHAPE__JSONOBJECTMAPPER.parse(jsonParser);
    } else if ("tags".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<String> list1 = new ArrayList<String>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          // A JSON null item becomes a null entry.
          String list1Item = jsonParser.getValueAsString(null);
          list1.add(list1Item);
        }
        instance.tags = list1;
      } else {
        // Any value that is not an array clears tags.
        instance.tags = null;
      }
    }
  }

  /**
   * The id is always written. The other fields are written only when non-null, and null tags are
   * dropped. The color uses the same "rgb_color" key that parse reads.
   */
  public void serialize(ElderexZone object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }

    String lcolor = object.color;
    if (lcolor != null) {
      jsonGenerator.writeStringField("rgb_color", lcolor);
    }

    jsonGenerator.writeNumberField("id", object.getId());
    if (object.getName() != null) {
    jsonGenerator.writeStringField("name", object.getName());
    }

    if (object.shape != null) {
    jsonGenerator.writeFieldName("shape");
    COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_UBUDUSHAPE__JSONOBJECTMAPPER.serialize(object.shape, jsonGenerator, true);
    }

    List<String> ltags = object.getTags();
    if (ltags != null) {
      jsonGenerator.writeFieldName("tags");
      jsonGenerator.writeStartArray();
      for (String element : ltags) {
        if (element != null) {
        jsonGenerator.writeString(element);
        }
      }

      jsonGenerator.writeEndArray();
    }

    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
