/*
 * Converts Venue objects to and from JSON through Jackson streaming tokens, in the form
 * LoganSquare expects. parse walks one JSON object field by field and hands each value to
 * parseField. parseField fills the matching public field of Venue and passes each u_maps element
 * to the Map mapper. Once the object closes, parse calls onParseComplete so the maps arrive
 * already sorted. serialize writes the same keys back, leaving out null strings and a null list.
 */
package com.elderex.indoorlocation.implementation.content.resource;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Venue$$JsonObjectMapper extends JsonMapper<Venue> {
  /**
   * Looked up once from the LoganSquare registry when the class loads, then shared by parse and
   * serialize for every u_maps element.
   */
  private static final JsonMapper<Map> MAP_MAPPER = LoganSquare.mapperFor(Map.class);

  @Override
  public Venue parse(JsonParser jsonParser) throws IOException {
    Venue instance = new Venue();
    // A fresh parser has no current token yet, so it is advanced once; a parser already positioned
    // on a value, as when another mapper nests this one, is used as it is.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Any non-object value, JSON null included, is skipped whole and gives null rather than an
    // empty Venue.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      // Moves from the field name to its value, so parseField reads the value token.
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips the nested content of fields that parseField ignored; after a handled array the
      // parser already sits on END_ARRAY, so this does nothing.
      jsonParser.skipChildren();
    }
    instance.onParseComplete();
    return instance;
  }

  @Override
  public void parseField(Venue instance, String fieldName, JsonParser jsonParser) throws IOException {
    // Unknown keys fall through every branch and leave the instance unchanged.
    // getValueAsString(null) gives null for a JSON null or object value, and id, lat and lng stay
    // 0 when absent or not numeric.
    if ("address".equals(fieldName)) {
      instance.address = jsonParser.getValueAsString(null);
    } else if ("city".equals(fieldName)) {
      instance.city = jsonParser.getValueAsString(null);
    } else if ("country".equals(fieldName)) {
      instance.country = jsonParser.getValueAsString(null);
    } else if ("created_at".equals(fieldName)) {
      instance.created_at = jsonParser.getValueAsString(null);
    } else if ("ext_id".equals(fieldName)) {
      instance.ext_id = jsonParser.getValueAsString(null);
    } else if ("id".equals(fieldName)) {
      instance.id = jsonParser.getValueAsInt();
    } else if ("lat".equals(fieldName)) {
      instance.lat = jsonParser.getValueAsDouble();
    } else if ("lng".equals(fieldName)) {
      instance.lng = jsonParser.getValueAsDouble();
    } else if ("name".equals(fieldName)) {
      instance.name = jsonParser.getValueAsString(null);
    } else if ("street".equals(fieldName)) {
      instance.street = jsonParser.getValueAsString(null);
    } else if ("u_maps".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        List<Map> maps;
        // Each pass advances to the next element and stops at END_ARRAY, and the Map mapper
        // consumes the element before it is added.
        for (maps = new ArrayList<Map>(); jsonParser.nextToken() != JsonToken.END_ARRAY; maps.add(MAP_MAPPER.parse(jsonParser))) {}
  
        instance.u_maps = maps;
      } else {
        // A JSON null or any value that is not an array clears the list.
        instance.u_maps = null;
      }
    } else if ("updated_at".equals(fieldName)) {
      instance.updated_at = jsonParser.getValueAsString(null);
    } else if ("url_link".equals(fieldName)) {
      instance.url_link = jsonParser.getValueAsString(null);
    } else if ("zip_code".equals(fieldName)) {
      instance.zip_code = jsonParser.getValueAsString(null);
    }
  }

  @Override
  public void serialize(Venue object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // Passing false lets a caller write these fields inside an object it opened itself.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
  
    if (object.address != null) {
      jsonGenerator.writeStringField("address", object.address);
    }
    if (object.city != null) {
      jsonGenerator.writeStringField("city", object.city);
    }
    if (object.country != null) {
      jsonGenerator.writeStringField("country", object.country);
    }
    if (object.created_at != null) {
      jsonGenerator.writeStringField("created_at", object.created_at);
    }
    if (object.ext_id != null) {
      jsonGenerator.writeStringField("ext_id", object.ext_id);
    }
    // id, lat and lng are always written, as 0 when unset, while strings appear only when
    // non-null.
    jsonGenerator.writeNumberField("id", object.id);
    jsonGenerator.writeNumberField("lat", object.lat);
    jsonGenerator.writeNumberField("lng", object.lng);
    if (object.name != null) {
      jsonGenerator.writeStringField("name", object.name);
    }
    if (object.street != null) {
      jsonGenerator.writeStringField("street", object.street);
    }
  
    List<Map> llist = object.u_maps;
    if (llist != null) {
      jsonGenerator.writeFieldName("u_maps");
      jsonGenerator.writeStartArray();
      for (Map lObjectListElement : llist) {
        // Null elements are dropped, so the written array can be shorter than the list.
        if (lObjectListElement != null) {
          MAP_MAPPER.serialize(lObjectListElement, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
  
    if (object.updated_at != null) {
      jsonGenerator.writeStringField("updated_at", object.updated_at);
    }
    if (object.url_link != null) {
      jsonGenerator.writeStringField("url_link", object.url_link);
    }
    if (object.zip_code != null) {
      jsonGenerator.writeStringField("zip_code", object.zip_code);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
