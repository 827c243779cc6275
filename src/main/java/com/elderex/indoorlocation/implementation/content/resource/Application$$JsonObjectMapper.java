/*
 * Reads and writes an Application as a JSON object through Jackson's streaming parser and
 * generator, following the LoganSquare mapper contract. parse checks that the input opens an
 * object, then walks its fields one at a time and hands each value to parseField, which fills the
 * matching public field. Venue entries are delegated to the mapper LoganSquare holds for Venue.
 * serialize emits the same names in a fixed order and omits null strings and a null venue list.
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

public final class Application$$JsonObjectMapper extends JsonMapper<Application> {
  /**
   * Looked up once when the class loads and shared by parse and serialize, so every element of
   * u_venues goes through the same Venue mapper.
   */
  private static final JsonMapper<Venue> VENUE_MAPPER = LoganSquare.mapperFor(com.elderex.indoorlocation.implementation.content.resource.Venue.class);

  @Override
  public Application parse(JsonParser jsonParser) throws IOException {
    Application instance = new Application();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Any value that is not an object, such as a JSON null or a number, gives null rather than an
    // empty Application; skipChildren steps over it if it is an array.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Steps past an unrecognized object or array value so the next nextToken lands on a field
      // name; after a scalar, or an array already read to its END_ARRAY, it does nothing.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(Application instance, String fieldName, JsonParser jsonParser) throws IOException {
    // Names not matched by any branch are ignored.
    if ("anti_hacking_protocol".equals(fieldName)) {
      instance.anti_hacking_protocol = jsonParser.getValueAsString(null);
    } else if ("namespace_uid".equals(fieldName)) {
      instance.namespace_uid = jsonParser.getValueAsString(null);
    } else if ("normal_proximity_uuid".equals(fieldName)) {
      instance.normal_proximity_uuid = jsonParser.getValueAsString(null);
    } else if ("secure_proximity_uuid".equals(fieldName)) {
      instance.secure_proximity_uuid = jsonParser.getValueAsString(null);
    } else if ("service_proximity_uuid".equals(fieldName)) {
      instance.service_proximity_uuid = jsonParser.getValueAsString(null);
    } else if ("u_venues".equals(fieldName)) {
      // A u_venues value that is not an array, JSON null included, sets the list to null, while an
      // empty array gives an empty list.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<Venue> venues = new ArrayList<Venue>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          venues.add(VENUE_MAPPER.parse(jsonParser));
        }
        instance.u_venues = venues;
      } else {
        instance.u_venues = null;
      }
    } else if ("verification_key".equals(fieldName)) {
      instance.verification_key = jsonParser.getValueAsString(null);
    }
  }

  @Override
  public void serialize(Application object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.anti_hacking_protocol != null) {
      jsonGenerator.writeStringField("anti_hacking_protocol", object.anti_hacking_protocol);
    }
    if (object.namespace_uid != null) {
      jsonGenerator.writeStringField("namespace_uid", object.namespace_uid);
    }
    if (object.normal_proximity_uuid != null) {
      jsonGenerator.writeStringField("normal_proximity_uuid", object.normal_proximity_uuid);
    }
    if (object.secure_proximity_uuid != null) {
      jsonGenerator.writeStringField("secure_proximity_uuid", object.secure_proximity_uuid);
    }
    if (object.service_proximity_uuid != null) {
      jsonGenerator.writeStringField("service_proximity_uuid", object.service_proximity_uuid);
    }
    // Null list entries are skipped, so a list of three venues with one null is written as a
    // two-element array.
    List<Venue> lislocal = object.u_venues;
    if (lislocal != null) {
      jsonGenerator.writeFieldName("u_venues");
      jsonGenerator.writeStartArray();
      for (Venue lisItem : lislocal) {
        if (lisItem != null) {
          VENUE_MAPPER.serialize(lisItem, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (object.verification_key != null) {
      jsonGenerator.writeStringField("verification_key", object.verification_key);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
