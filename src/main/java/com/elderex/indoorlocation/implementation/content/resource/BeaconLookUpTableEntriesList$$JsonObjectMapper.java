/*
 * Maps a wrapper object whose one known field, beaconLookUpTableEntriesList, holds an array of
 * look-up entries, each parsed and written by the BeaconLookUpTableEntry mapper obtained from
 * LoganSquare. parse walks the object's fields and passes each to parseField, which rebuilds the
 * list. serialize writes the array back, or omits the field when the list is null.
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

public final class BeaconLookUpTableEntriesList$$JsonObjectMapper extends JsonMapper<BeaconLookUpTableEntriesList> {
  private static final JsonMapper<BeaconLookUpTableEntry> BEACON_LOOK_UP_TABLE_ENTRY_MAPPER = LoganSquare.mapperFor(BeaconLookUpTableEntry.class);

  @Override
  public BeaconLookUpTableEntriesList parse(JsonParser jsonParser) throws IOException {
    BeaconLookUpTableEntriesList instance = new BeaconLookUpTableEntriesList();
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
      // Skips any other field's nested object or array so the loop resumes at the next field name.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(BeaconLookUpTableEntriesList instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("beaconLookUpTableEntriesList".equals(fieldName)) {
      // Anything other than an array, JSON null included, sets the list to null; otherwise
      // elements are parsed in turn until END_ARRAY.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<BeaconLookUpTableEntry> entries = new ArrayList<BeaconLookUpTableEntry>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          entries.add(BEACON_LOOK_UP_TABLE_ENTRY_MAPPER.parse(jsonParser));
        }
        instance.beaconLookUpTableEntriesList = entries;
      } else {
        instance.beaconLookUpTableEntriesList = null;
      }
    }
  }

  @Override
  public void serialize(BeaconLookUpTableEntriesList object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // writeStartAndEnd is false when a caller has already opened the enclosing object and only
    // wants these fields written into it.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    List<BeaconLookUpTableEntry> lislocal = object.beaconLookUpTableEntriesList;
    if (lislocal != null) {
      jsonGenerator.writeFieldName("beaconLookUpTableEntriesList");
      jsonGenerator.writeStartArray();
      // Null entries are dropped, so the written array can be shorter than the list.
      for (BeaconLookUpTableEntry lisItem : lislocal) {
        if (lisItem != null) {
          BEACON_LOOK_UP_TABLE_ENTRY_MAPPER.serialize(lisItem, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
