/*
 * Reads and writes an ILBeacon's configuration as JSON: major, minor, pos_x/pos_y, xm/ym/zm,
 * calibration and the uwb flag. parse loops over the keys and delegates each one to parseField,
 * then calls updatePosition so the beacon's ElderexPoint matches the parsed coordinates. serialize
 * writes all nine keys every time.
 */
package com.elderex.indoorlocation.implementation;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class ILBeacon$$JsonObjectMapper extends JsonMapper<ILBeacon> {
  @Override
  public ILBeacon parse(JsonParser jsonParser) throws IOException {
    ILBeacon object = new ILBeacon();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Any input that is not an object is skipped and yields null, not a default beacon.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(object, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    // This runs after the loop because pos_x and pos_y can arrive in any order; without it,
    // getPosition on a parsed beacon would stay null.
    object.updatePosition();
    return object;
  }

  @Override
  public void parseField(ILBeacon object, String fieldName, JsonParser jsonParser) throws IOException {
    if ("calibration".equals(fieldName)) {
      // A missing key leaves the default of 0 or false, and a JSON null is read as 0.0 rather than
      // rejected.
      object.calibration= (double) jsonParser.getValueAsDouble();
    } else if ("major".equals(fieldName)) {
      // Major and minor go through their setters, which would also update a bound UBeacon; a
      // freshly built object has none, so only the field is stored.
      object.setMajor(jsonParser.getValueAsInt());
    } else if ("minor".equals(fieldName)) {
      object.setMinor(jsonParser.getValueAsInt());
    } else if ("pos_x".equals(fieldName)) {
      object.pos_x= (double) jsonParser.getValueAsDouble();
    } else if ("pos_y".equals(fieldName)) {
      object.pos_y= (double) jsonParser.getValueAsDouble();
    } else if ("uwb".equals(fieldName)) {
      object.uwb= jsonParser.getValueAsBoolean();
    } else if ("xm".equals(fieldName)) {
      object.xm= (double) jsonParser.getValueAsDouble();
    } else if ("ym".equals(fieldName)) {
      object.ym= (double) jsonParser.getValueAsDouble();
    } else if ("zm".equals(fieldName)) {
      object.zm= (double) jsonParser.getValueAsDouble();
    }
  }

  @Override
  public void serialize(ILBeacon object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    jsonGenerator.writeNumberField("calibration", object.calibration);
    jsonGenerator.writeNumberField("major", object.getMajor());
    jsonGenerator.writeNumberField("minor", object.getMinor());
    jsonGenerator.writeNumberField("pos_x", object.pos_x);
    jsonGenerator.writeNumberField("pos_y", object.pos_y);
    // Primitive fields are never null, so every key is written; input that lacked "zm" is written
    // back with "zm": 0.0.
    jsonGenerator.writeBooleanField("uwb", object.uwb);
    jsonGenerator.writeNumberField("xm", object.xm);
    jsonGenerator.writeNumberField("ym", object.ym);
    jsonGenerator.writeNumberField("zm", object.zm);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
