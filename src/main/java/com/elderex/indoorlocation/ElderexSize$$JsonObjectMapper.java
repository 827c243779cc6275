/*
 * Converts ElderexSize to and from JSON through Jackson's streaming parser and generator, as a
 * LoganSquare JsonMapper. parse walks the object's keys and passes each one to parseField, which
 * fills height or width. serialize writes only the fields that are non-null, so a missing value
 * stays an absent key across a round trip.
 */
package com.elderex.indoorlocation;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class ElderexSize$$JsonObjectMapper extends JsonMapper<ElderexSize> {
  @Override
  public ElderexSize parse(JsonParser jsonParser) throws IOException {
    ElderexSize object = new ElderexSize();
    // A parser that has not been advanced yet is moved onto its first token, so the START_OBJECT
    // check sees real input.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Any value that is not an object, such as an array, a scalar or null, is skipped whole and
    // yields null rather than an empty ElderexSize.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(object, fieldName, jsonParser);
      // For an unknown key holding an object or array, this consumes the whole value so the loop
      // resumes at the next key name; on a scalar it does nothing.
      jsonParser.skipChildren();
    }
    return object;
  }

  @Override
  public void parseField(ElderexSize object, String fieldName, JsonParser jsonParser) throws IOException {
    if ("height".equals(fieldName)) {
      // A JSON null leaves the field null; any other token is read with getValueAsDouble, so the
      // string "2.5" becomes 2.5.
      object.height = jsonParser.getCurrentToken() != JsonToken.VALUE_NULL ? Double.valueOf(jsonParser.getValueAsDouble()) : null;
    } else if ("width".equals(fieldName)) {
      object.width = jsonParser.getCurrentToken() != JsonToken.VALUE_NULL ? Double.valueOf(jsonParser.getValueAsDouble()) : null;
    }
  }

  @Override
  public void serialize(ElderexSize object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // Passing false lets a caller write these fields into an object it has already opened.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getHeight() != null) {
      jsonGenerator.writeNumberField("height", object.getHeight());
    }
    if (object.getWidth() != null) {
      jsonGenerator.writeNumberField("width", object.getWidth());
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
