/*
 * Converts a Map record to and from a JSON object holding scalar metadata fields, a nested
 * geo_transform delegated to the GeoTransform mapper, and lat_lng_bound, a list of numeric arrays
 * read and written inline. parse checks for an opening object, then feeds each field to
 * parseField, whose branches assign the matching public field and ignore unknown names. serialize
 * writes the fields in alphabetical order, always writing primitives and writing object, string
 * and list fields only when they are non-null.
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

public final class Map$$JsonObjectMapper extends JsonMapper<Map> {
  private static final JsonMapper<GeoTransform> GEO_TRANSFORM_MAPPER = LoganSquare.mapperFor(com.elderex.indoorlocation.implementation.content.resource.GeoTransform.class);

  @Override
  public Map parse(JsonParser jsonParser) throws IOException {
    Map instance = new Map();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Returns null for a top-level value that is not an object, such as a JSON null.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips the contents of an ignored object or array value; after geo_transform or
      // lat_lng_bound the parser already sits on a closing token, where this does nothing.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(Map instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("created_at".equals(fieldName)) {
      instance.created_at = jsonParser.getValueAsString(null);
    } else if ("floor_map_configuration".equals(fieldName)) {
      instance.floor_map_configuration = jsonParser.getValueAsString(null);
    } else if ("floor_map_geo_features".equals(fieldName)) {
      instance.floor_map_geo_features = jsonParser.getValueAsString(null);
    } else if ("geo_transform".equals(fieldName)) {
      // Delegates to the GeoTransform mapper, which in turn reads the nested transform object.
      instance.geo_transform = GEO_TRANSFORM_MAPPER.parse(jsonParser);
    } else if ("height".equals(fieldName)) {
      // getValueAsDouble also parses numeric strings and falls back to 0.0 for values it cannot
      // convert.
      instance.height = jsonParser.getValueAsDouble();
    } else if ("id".equals(fieldName)) {
      instance.id = jsonParser.getValueAsInt();
    } else if ("lat_lng_bound".equals(fieldName)) {
      // Reads an array of arrays, so [[1.5, 2.0], null] becomes a list holding {1.5, 2.0} and a
      // null entry; a non-array value for the whole field sets it to null.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<Double[]> bounds = new ArrayList<Double[]>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          Double[] bound;
          if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
            ArrayList<Double> values = new ArrayList<Double>();
            while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
              // JSON nulls inside an inner array are kept as null Double elements, so positions
              // within the array are preserved on read.
              if (jsonParser.getCurrentToken() == JsonToken.VALUE_NULL) {
                values.add(null);
              } else {
                values.add((double) jsonParser.getValueAsDouble());
              }
            }
            bound = values.toArray(new Double[values.size()]);
          } else {
            bound = null;
          }
          bounds.add(bound);
        }
        instance.lat_lng_bound = bounds;
      } else {
        instance.lat_lng_bound = null;
      }
    } else if ("level".equals(fieldName)) {
      instance.level = jsonParser.getValueAsInt();
    } else if ("map_original_url".equals(fieldName)) {
      instance.map_original_url = jsonParser.getValueAsString(null);
    } else if ("rectified_status".equals(fieldName)) {
      instance.rectified_status = jsonParser.getValueAsBoolean();
    } else if ("updated_at".equals(fieldName)) {
      instance.updated_at = jsonParser.getValueAsString(null);
    } else if ("uuid".equals(fieldName)) {
      instance.uuid = jsonParser.getValueAsString(null);
    } else if ("width".equals(fieldName)) {
      instance.width = jsonParser.getValueAsDouble();
    }
  }

  @Override
  public void serialize(Map object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.created_at != null) {
      jsonGenerator.writeStringField("created_at", object.created_at);
    }
    if (object.floor_map_configuration != null) {
      jsonGenerator.writeStringField("floor_map_configuration", object.floor_map_configuration);
    }
    if (object.floor_map_geo_features != null) {
      jsonGenerator.writeStringField("floor_map_geo_features", object.floor_map_geo_features);
    }
    if (object.geo_transform != null) {
      jsonGenerator.writeFieldName("geo_transform");
      GEO_TRANSFORM_MAPPER.serialize(object.geo_transform, jsonGenerator, true);
    }
    // height, id, level and width are primitives and always appear, as 0 when they were never set.
    jsonGenerator.writeNumberField("height", object.height);
    jsonGenerator.writeNumberField("id", object.id);
    // Null outer entries and null inner elements are both skipped on output, so the list [{1.0,
    // null, 2.0}, null] is written as [[1.0,2.0]], moving later elements left.
    List<Double[]> lislocal = object.lat_lng_bound;
    if (lislocal != null) {
      jsonGenerator.writeFieldName("lat_lng_bound");
      jsonGenerator.writeStartArray();
      for (Double[] lisItem : lislocal) {
        if (lisItem != null) {
          if (lisItem != null) {
            jsonGenerator.writeStartArray();
            for (Double _item : lisItem) {
              if (_item != null) {
                jsonGenerator.writeNumber(_item.doubleValue());
              }
            }
            jsonGenerator.writeEndArray();
          }
        }
      }
      jsonGenerator.writeEndArray();
    }
    jsonGenerator.writeNumberField("level", object.level);
    if (object.map_original_url != null) {
      jsonGenerator.writeStringField("map_original_url", object.map_original_url);
    }
    jsonGenerator.writeBooleanField("rectified_status", object.rectified_status);
    if (object.updated_at != null) {
      jsonGenerator.writeStringField("updated_at", object.updated_at);
    }
    if (object.uuid != null) {
      jsonGenerator.writeStringField("uuid", object.uuid);
    }
    jsonGenerator.writeNumberField("width", object.width);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
