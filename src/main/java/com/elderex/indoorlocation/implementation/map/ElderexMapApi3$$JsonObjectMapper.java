/*
 * Reads and writes ElderexMapApi3 objects as JSON using LoganSquare mappers over Jackson's
 * streaming parser and generator. parse walks one JSON object key by key and passes each value to
 * parseField. parseField sends the "navigation_graph" key to the ElderexNavGraphApi3 mapper and
 * every other key to the ElderexMap mapper, so the inherited fields are handled by the base
 * mapper. When the closing brace is reached, onParsed runs on the finished instance. serialize
 * writes the graph key first and then the base fields, all inside one object.
 */
package com.elderex.indoorlocation.implementation.map;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elderex.indoorlocation.implementation.navgraph.ElderexNavGraphApi3;

import java.io.IOException;

public final class ElderexMapApi3$$JsonObjectMapper extends JsonMapper<ElderexMapApi3> {
  /**
   * Mapper for the base class; it fills and writes the inherited fields of the same instance.
   */
  private static final JsonMapper<ElderexMap> parentObjectMapper = LoganSquare.mapperFor(ElderexMap.class);
  private static final JsonMapper<ElderexNavGraphApi3> COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_NAVGRAPH_UBUDUNAVGRAPHAPI3__JSONOBJECTMAPPER = LoganSquare.mapperFor(ElderexNavGraphApi3.class);

  @Override
  public ElderexMapApi3 parse(JsonParser jsonParser) throws IOException {
    ElderexMapApi3 instance = new ElderexMapApi3();
    // A parser that has not been advanced yet has no current token, so it is moved once to reach
    // the opening token.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Any other value, such as a JSON null or an array, is skipped whole and gives null instead of
    // a partly filled instance.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // If a field's value was an object or array that was not read, this jumps past its end so
      // the loop resumes at the next key; a fully read value leaves nothing to skip.
      jsonParser.skipChildren();
    }
    // Runs only after every key is read, because it copies nav_graph into the inherited
    // navigation_graph field.
    instance.onParsed();
    return instance;
  }

  @Override
  public void parseField(ElderexMapApi3 instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("navigation_graph".equals(fieldName)) {
      instance.nav_graph = COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_NAVGRAPH_UBUDUNAVGRAPHAPI3__JSONOBJECTMAPPER.parse(jsonParser);
    } else {
      parentObjectMapper.parseField(instance, fieldName, jsonParser);
    }
  }

  @Override
  public void serialize(ElderexMapApi3 object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }

    if (object.nav_graph != null) {
      jsonGenerator.writeFieldName("navigation_graph");
      COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_NAVGRAPH_UBUDUNAVGRAPHAPI3__JSONOBJECTMAPPER.serialize(object.nav_graph, jsonGenerator, true);
    }

    // Passing false keeps the base mapper from opening a second object, so its fields land in the
    // object opened above.
    parentObjectMapper.serialize(object, jsonGenerator, false);

    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
