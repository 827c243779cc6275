/*
 * Converts between JSON and ElderexMap with Jackson streaming calls under LoganSquare. parse walks
 * one object's fields and hands each to parseField, which assigns public fields directly or
 * delegates nested objects and arrays to per-type mappers. parse then calls onParsed, so the map
 * sets up geo-referencing with every field in place. serialize writes the same field names back
 * and leaves out null references.
 */
package com.elderex.indoorlocation.implementation.map;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elderex.indoorlocation.ElderexSize;
import com.elderex.indoorlocation.implementation.ILBeacon;
import com.elderex.indoorlocation.implementation.ElderexPoi;
import com.elderex.indoorlocation.implementation.ElderexZone;
import com.elderex.indoorlocation.implementation.coordinates.ElderexGeoAnchorPair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * LoganSquare mapper for ElderexMap. JSON "anchors" maps to anchorPair and "zones_polygons" maps to
 * zones. mapUuid, timeStamp and the projection are never written, so after a round trip setUuid
 * must be called again.
 */
public final class ElderexMap$$JsonObjectMapper extends JsonMapper<ElderexMap> {
  /**
   * The nested mappers are looked up once, when the class loads; the ElderexZone mapper serves
   * both non_walkable_zones and zones_polygons.
   */
  private static final JsonMapper<ElderexGeoAnchorPair> COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_COORDINATES_UBUDUGEOANCHORPAIR__JSONOBJECTMAPPER = LoganSquare.mapperFor(ElderexGeoAnchorPair.class);
  private static final JsonMapper<ILBeacon> COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_ILBEACON__JSONOBJECTMAPPER = LoganSquare.mapperFor(ILBeacon.class);
  private static final JsonMapper<ElderexSize> COM_ELDEREX_INDOORLOCATION_UBUDUSIZE__JSONOBJECTMAPPER = LoganSquare.mapperFor(ElderexSize.class);
  private static final JsonMapper<ElderexPoi> COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_UBUDUPOI__JSONOBJECTMAPPER = LoganSquare.mapperFor(ElderexPoi.class);
  private static final JsonMapper<ElderexZone> COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_UBUDUZONE__JSONOBJECTMAPPER = LoganSquare.mapperFor(ElderexZone.class);

  @Override
  public ElderexMap parse(JsonParser jsonParser) throws IOException {
    ElderexMap instance = new ElderexMap();
    // A fresh parser has no current token yet, so it is advanced onto the first one; a parser
    // already positioned by an enclosing mapper is used as it is.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Anything but an object, such as JSON null or an array, is skipped whole and yields null, and
    // onParsed is not called.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      // Moves from the field name onto its value, which is where parseField expects the parser to
      // be.
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Values of unrecognised fields that are objects or arrays are skipped here. After a
      // recognised array the parser already sits on END_ARRAY, where skipChildren does nothing.
      jsonParser.skipChildren();
    }
    // Runs only after the loop, so geo-referencing sees anchors, beacons and pois whatever their
    // order in the JSON.
    instance.onParsed();
    return instance;
  }

  /**
   * Unrecognised names are ignored, and no name here sets navigation_graph, so it stays null after
   * parsing.
   */
  @Override
  public void parseField(ElderexMap instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("anchors".equals(fieldName)) {
      instance.anchorPair = COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_COORDINATES_UBUDUGEOANCHORPAIR__JSONOBJECTMAPPER.parse(jsonParser);
    } else if ("beacons".equals(fieldName)) {
      // A non-array value, including JSON null, sets the list to null rather than to an empty
      // list. Elements are added in JSON order, exactly as the element mapper returns them.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<ILBeacon> collection0 = new ArrayList<ILBeacon>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          ILBeacon value = COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_ILBEACON__JSONOBJECTMAPPER.parse(jsonParser);
          collection0.add(value);
        }
        instance.beacons = collection0;
      } else {
        instance.beacons = null;
      }
    } else if ("ext_level".equals(fieldName)) {
      // getValueAsString(null) gives null when the value is JSON null, an object or an array.
      instance.ext_level = jsonParser.getValueAsString(null);
    } else if ("level".equals(fieldName)) {
      // A value that cannot be converted becomes 0, and a missing field also leaves level at 0.
      instance.level = jsonParser.getValueAsInt();
    } else if ("map_original_url".equals(fieldName)) {
      instance.map_original_url = jsonParser.getValueAsString(null);
    } else if ("map_size".equals(fieldName)) {
      instance.map_size = COM_ELDEREX_INDOORLOCATION_UBUDUSIZE__JSONOBJECTMAPPER.parse(jsonParser);
    } else if ("non_walkable_zones".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<ElderexZone> collection0 = new ArrayList<ElderexZone>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          ElderexZone value = COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_UBUDUZONE__JSONOBJECTMAPPER.parse(jsonParser);
          collection0.add(value);
        }
        instance.nonWalkableZones = collection0;
      } else {
        instance.nonWalkableZones = null;
      }
    } else if ("pois".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        List<ElderexPoi> collection0 = new ArrayList<ElderexPoi>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          ElderexPoi value = COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_UBUDUPOI__JSONOBJECTMAPPER.parse(jsonParser);
          collection0.add(value);
        }
        // Elements are gathered in a list first because their count is unknown until END_ARRAY,
        // then copied into the array that the field holds.
        instance.pois = collection0.toArray(new ElderexPoi[collection0.size()]);
      } else {
        instance.pois = null;
      }
    } else if ("proximity_UUID".equals(fieldName)) {
      instance.proximity_UUID = jsonParser.getValueAsString(null);
    } else if ("switchable_to_outdoor".equals(fieldName)) {
      // Non-boolean values convert by Jackson's rules, with false as the fallback.
      instance.switchable_to_outdoor = jsonParser.getValueAsBoolean();
    } else if ("tiles_url_base".equals(fieldName)) {
      instance.tiles_url_base = jsonParser.getValueAsString(null);
    } else if ("zones_polygons".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<ElderexZone> collection0 = new ArrayList<ElderexZone>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          ElderexZone value = COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_UBUDUZONE__JSONOBJECTMAPPER.parse(jsonParser);
          collection0.add(value);
        }
        instance.zones = collection0;
      } else {
        instance.zones = null;
      }
    }
  }

  /**
   * With writeStartAndEnd false only the fields are written, so a caller can embed them in an
   * object it has already opened. Nested values are always written as complete objects.
   */
  @Override
  public void serialize(ElderexMap object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Null references are left out entirely rather than written as JSON null.
    if (object.anchorPair != null) {
      jsonGenerator.writeFieldName("anchors");
      COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_COORDINATES_UBUDUGEOANCHORPAIR__JSONOBJECTMAPPER.serialize(object.anchorPair, jsonGenerator, true);
    }

    List<ILBeacon> lslist = object.beacons;
    if (lslist != null) {
      jsonGenerator.writeFieldName("beacons");
      jsonGenerator.writeStartArray();
      for (ILBeacon l : lslist) {
        // Null elements are dropped, so serialising and then re-parsing can shorten the list.
        if (l != null) {
          COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_ILBEACON__JSONOBJECTMAPPER.serialize(l, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }

    String lext_level = object.ext_level;
    if (lext_level != null) {
      jsonGenerator.writeStringField("ext_level", lext_level);
    }
    // level and switchable_to_outdoor are primitives and are written on every call, so a parsed
    // map always carries them even when the source JSON lacked them.
    jsonGenerator.writeNumberField("level", object.getLevel());
    String lmap_original_url = object.map_original_url;
    if (lmap_original_url != null) {
      jsonGenerator.writeStringField("map_original_url", lmap_original_url);
    }
    if (object.map_size != null) {
      jsonGenerator.writeFieldName("map_size");
      COM_ELDEREX_INDOORLOCATION_UBUDUSIZE__JSONOBJECTMAPPER.serialize(object.map_size, jsonGenerator, true);
    }

    List<ElderexZone> lslist2 = object.nonWalkableZones;
    if (lslist2 != null) {
      jsonGenerator.writeFieldName("non_walkable_zones");
      jsonGenerator.writeStartArray();
      for (ElderexZone l2 : lslist2) {
        if (l2 != null) {
          COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_UBUDUZONE__JSONOBJECTMAPPER.serialize(l2, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }

    ElderexPoi[] lslist3 = object.pois;
    if (lslist3 != null) {
      jsonGenerator.writeFieldName("pois");
      jsonGenerator.writeStartArray();
      for (ElderexPoi l3 : lslist3) {
        if (l3 != null) {
          COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_UBUDUPOI__JSONOBJECTMAPPER.serialize(l3, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }

    String lproximity_UUID = object.proximity_UUID;
    if (lproximity_UUID != null) {
      jsonGenerator.writeStringField("proximity_UUID", lproximity_UUID);
    }
    jsonGenerator.writeBooleanField("switchable_to_outdoor", object.switchable_to_outdoor);
    String ltiles_url_base = object.tiles_url_base;
    if (ltiles_url_base != null) {
      jsonGenerator.writeStringField("tiles_url_base", ltiles_url_base);
    }

    List<ElderexZone> lslist4 = object.zones;
    if (lslist4 != null) {
      jsonGenerator.writeFieldName("zones_polygons");
      jsonGenerator.writeStartArray();
      for (ElderexZone l4 : lslist4) {
        if (l4 != null) {
          COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_UBUDUZONE__JSONOBJECTMAPPER.serialize(l4, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
