/*
 * Reads and writes an anchor pair as a JSON object whose topLeft and bottomRight keys hold the
 * from and to anchors. Each nested object goes to the anchor mapper, which also derives that
 * anchor's radian coordinates and pixel point. A parsed pair can therefore go straight to
 * AnchorPairProjection.
 */
package com.elderex.indoorlocation.implementation.coordinates;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class ElderexGeoAnchorPair$$JsonObjectMapper extends JsonMapper<ElderexGeoAnchorPair> {
  /**
   * Shared by parse and serialize, and fetched once from the LoganSquare registry.
   */
  private static final JsonMapper<ElderexGeoAnchor> GEO_ANCHOR_MAPPER = LoganSquare.mapperFor(ElderexGeoAnchor.class);

  @Override
  public ElderexGeoAnchorPair parse(JsonParser jsonParser) throws IOException {
    ElderexGeoAnchorPair instance = new ElderexGeoAnchorPair();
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
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(ElderexGeoAnchorPair instance, String fieldName, JsonParser jsonParser) throws IOException {
    // A nested value that is not an object makes the anchor mapper return null for that end; all
    // other keys are ignored.
    if ("topLeft".equals(fieldName)) {
      instance.fromAnchor = GEO_ANCHOR_MAPPER.parse(jsonParser);
    } else if ("bottomRight".equals(fieldName)) {
      instance.toAnchor = GEO_ANCHOR_MAPPER.parse(jsonParser);
    }
  }

  @Override
  public void serialize(ElderexGeoAnchorPair object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
  
    // A null anchor drops its key, so the output may hold only one corner or none.
    if (object.fromAnchor != null) {
      jsonGenerator.writeFieldName("topLeft");
      GEO_ANCHOR_MAPPER.serialize(object.fromAnchor, jsonGenerator, true);
    }
    if (object.toAnchor != null) {
      jsonGenerator.writeFieldName("bottomRight");
      GEO_ANCHOR_MAPPER.serialize(object.toAnchor, jsonGenerator, true);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
