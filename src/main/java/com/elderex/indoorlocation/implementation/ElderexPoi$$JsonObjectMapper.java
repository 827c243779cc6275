/*
 * Converts ElderexPoi to and from JSON through Jackson's streaming parser and generator,
 * delegating the nested position, geographical position and payload objects to LoganSquare mappers
 * for their own types. Parsing walks the fields of one JSON object, handing each value to
 * parseField and then skipping whatever that value left unread. Serialising writes only the
 * non-null fields, optionally wrapped in the object's braces.
 */
package com.elderex.indoorlocation.implementation;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexPoiPayload;
import com.elderex.indoorlocation.ElderexPoint;

import java.io.IOException;

/**
 * Used for JSON Serialisation
 */
public final class ElderexPoi$$JsonObjectMapper extends JsonMapper<ElderexPoi> {
  private static final JsonMapper<ElderexPoiPayload> COM_ELDEREX_INDOORLOCATION_UBUDUPOIPAYLOAD__JSONOBJECTMAPPER = LoganSquare.mapperFor(ElderexPoiPayload.class);
  private static final JsonMapper<ElderexPoint> COM_ELDEREX_INDOORLOCATION_UBUDUPOINT__JSONOBJECTMAPPER = LoganSquare.mapperFor(ElderexPoint.class);
  private static final JsonMapper<ElderexCoordinates2D> COM_ELDEREX_INDOORLOCATION_UBUDUCOORDINATES2D__JSONOBJECTMAPPER = LoganSquare.mapperFor(ElderexCoordinates2D.class);

  public ElderexPoi parse(JsonParser jsonParser) throws IOException {
    ElderexPoi instance = new ElderexPoi();
    // A fresh parser has no current token yet, so it is advanced to the first one.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      // Any value that is not an object is skipped and gives null instead of a partly filled
      // instance.
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips nested content the field parser did not consume, including values of unknown fields.
      jsonParser.skipChildren();
    }
    return instance;
  }

  public void parseField(ElderexPoi instance, String fieldName, JsonParser jsonParser) throws IOException {
    // Names are matched exactly; any other field is ignored.
    if ("geographicalPosition".equals(fieldName)) {
      instance.setGeographicalPosition(COM_ELDEREX_INDOORLOCATION_UBUDUCOORDINATES2D__JSONOBJECTMAPPER.parse(jsonParser));
    } else if ("payload".equals(fieldName)) {
      instance.payload = COM_ELDEREX_INDOORLOCATION_UBUDUPOIPAYLOAD__JSONOBJECTMAPPER.parse(jsonParser);
    } else if ("position".equals(fieldName)) {
      instance.position = COM_ELDEREX_INDOORLOCATION_UBUDUPOINT__JSONOBJECTMAPPER.parse(jsonParser);
    } else if ("type".equals(fieldName)) {
      // A non-string value that cannot be turned into text gives null.
      instance.type = jsonParser.getValueAsString(null);
    }
  }

  public void serialize(ElderexPoi object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // False lets a caller write these fields into an object it has already opened.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Null fields are left out, so parsing that output leaves them null.
    if (object.getGeographicalPosition() != null) {
      jsonGenerator.writeFieldName("geographicalPosition");
      COM_ELDEREX_INDOORLOCATION_UBUDUCOORDINATES2D__JSONOBJECTMAPPER.serialize(object.getGeographicalPosition(), jsonGenerator, true);
    }
    if (object.getPayload() != null) {
      jsonGenerator.writeFieldName("payload");
      COM_ELDEREX_INDOORLOCATION_UBUDUPOIPAYLOAD__JSONOBJECTMAPPER.serialize(object.getPayload(), jsonGenerator, true);
    }
    if (object.getPosition() != null) {
      jsonGenerator.writeFieldName("position");
      COM_ELDEREX_INDOORLOCATION_UBUDUPOINT__JSONOBJECTMAPPER.serialize(object.getPosition(), jsonGenerator, true);
    }
    if (object.getType() != null) {
      jsonGenerator.writeStringField("type", object.getType());
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
