/*
 * Maps the compact graph JSON to and from two lists of boxed arrays. In that JSON, edges is an
 * array of index pairs such as [[0,1],[1,2]] and vertices is an array of coordinate pairs such as
 * [[2.5,4.0]]. parse fills both lists through parseField and then starts the background graph
 * build, so the result is not ready for queries when it is returned.
 */
package com.elderex.indoorlocation.implementation.navgraph;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ElderexNavGraphApi4$$JsonObjectMapper extends JsonMapper<ElderexNavGraphApi4> {
  @Override
  public ElderexNavGraphApi4 parse(JsonParser jsonParser) throws IOException {
    ElderexNavGraphApi4 instance = new ElderexNavGraphApi4();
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
      // Skips the value of any other field, so the loop resumes at the next field name.
      jsonParser.skipChildren();
    }
     instance.buildGraph();
    return instance;
  }

  @Override
  public void parseField(ElderexNavGraphApi4 instance, String fieldName, JsonParser jsonParser) throws IOException {
  if ("edges".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<Integer[]> collection1 = new ArrayList<Integer[]>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          Integer[] item1;
          // Inner arrays may have any length, and a non-array element such as null becomes a null
          // entry.
          if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
            List<Integer> collection2 = new ArrayList<Integer>();
            while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
              // A JSON null keeps its place as a null Integer, so the positions of the indexes
              // inside the pair are preserved.
              Integer item2 = jsonParser.getCurrentToken() != JsonToken.VALUE_NULL ? jsonParser.getValueAsInt() : null;
              collection2.add(item2);
            }
            // Because the target array is sized to the list length, toArray fills it in place.
            item1 = collection2.toArray(new Integer[collection2.size()]);
          } else {
            item1 = null;
          }
          collection1.add(item1);
        }
        instance.edgesVerticesIndexes = collection1;
      } else {
        instance.edgesVerticesIndexes = null;
      }
    } else if ("vertices".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<Double[]> collection3 = new ArrayList<Double[]>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          Double[] item3;
          if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
            List<Double> collection4 = new ArrayList<Double>();
            while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
              // As with the edge indexes, a JSON null stays a null Double, so x and y keep
              // positions 0 and 1.
              Double item4 = jsonParser.getCurrentToken() != JsonToken.VALUE_NULL ? jsonParser.getValueAsDouble() : null;
              collection4.add(item4);
            }
            item3 = collection4.toArray(new Double[collection4.size()]);
          } else {
            item3 = null;
          }
          collection3.add(item3);
        }
        instance.verticesCoords = collection3;
      } else {
        instance.verticesCoords = null;
      }
    }
  }

  @Override
  public void serialize(ElderexNavGraphApi4 object, JsonGenerator generator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      generator.writeStartObject();
    }
    // The index list is written under the key edges and the coordinate list under the key
    // vertices, the same names that parseField reads.
    List<Integer[]> collection1 = object.edgesVerticesIndexes;
    if (collection1 != null) {
      generator.writeFieldName("edges");
      generator.writeStartArray();
      for (Integer[] object2 : collection1) {
        if (object2 != null && object2 != null) {
          generator.writeStartArray();
          for (Integer object3 : object2) {
            // Null entries are skipped, so a stored pair [1,null] is written as [1] and reads back
            // with one element.
            if (object3 != null) {
              generator.writeNumber(object3.intValue());
            }
          }
          generator.writeEndArray();
        }
      }
      generator.writeEndArray();
    }
    List<Double[]> collection4 = object.verticesCoords;
    if (collection4 != null) {
      generator.writeFieldName("vertices");
      generator.writeStartArray();
      for (Double[] object5 : collection4) {
        if (object5 != null && object5 != null) {
          generator.writeStartArray();
          for (Double object6 : object5) {
            // A null coordinate is omitted in the same way, which moves any later value to an
            // earlier position.
            if (object6 != null) {
              generator.writeNumber(object6.doubleValue());
            }
          }
          generator.writeEndArray();
        }
      }
      generator.writeEndArray();
    }
    if (writeStartAndEnd) {
      generator.writeEndObject();
    }
  }
}
