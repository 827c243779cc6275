/*
 * Maps the named-vertex graph JSON, an object holding an edges array and a vertices array, to and
 * from the graph type. Element objects go to the edge and vertex mappers, which are looked up once
 * through LoganSquare and kept in static fields. After every field is read, parse starts the graph
 * build, which runs on its own thread, so the returned object is not yet ready for queries.
 */
package com.elderex.indoorlocation.implementation.navgraph;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ElderexNavGraphApi3$$JsonObjectMapper extends JsonMapper<ElderexNavGraphApi3> {
  private static final JsonMapper<Edge> COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_NAVGRAPH_EDGE__JSONOBJECTMAPPER = LoganSquare.mapperFor(Edge.class);

  private static final JsonMapper<Vertice> COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_NAVGRAPH_VERTICE__JSONOBJECTMAPPER = LoganSquare.mapperFor(Vertice.class);

  @Override
  public ElderexNavGraphApi3 parse(JsonParser jsonParser) throws IOException {
    ElderexNavGraphApi3 instance = new ElderexNavGraphApi3();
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
      // Skips the value of any unrecognised field, so only edges and vertices are consumed.
      jsonParser.skipChildren();
    }
     // This runs only after both arrays have been read, because the build needs every vertex
     // before it can link any edge.
     instance.buildGraph();
    return instance;
  }

  @Override
  public void parseField(ElderexNavGraphApi3 instance, String fieldName, JsonParser jsonParser) throws IOException {
  if ("edges".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<Edge> collection1 = new ArrayList<Edge>();
        // The edge mapper leaves the parser on each element's closing token, so nextToken lands on
        // the next element or on the array end. A JSON null element is added to the list as null.
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          Edge item1 = COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_NAVGRAPH_EDGE__JSONOBJECTMAPPER.parse(jsonParser);
          collection1.add(item1);
        }
        instance.edges = collection1;
      } else {
        // A non-array value, such as null, leaves the list null rather than empty.
        instance.edges = null;
      }
    } else if ("vertices".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<Vertice> collection2 = new ArrayList<Vertice>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          Vertice item2 = COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_NAVGRAPH_VERTICE__JSONOBJECTMAPPER.parse(jsonParser);
          collection2.add(item2);
        }
        instance.vertices = collection2;
      } else {
        instance.vertices = null;
      }
    }
  }

  @Override
  public void serialize(ElderexNavGraphApi3 object, JsonGenerator generator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      generator.writeStartObject();
    }
    // Once the build thread has finished, both lists have been set to null, so only an empty
    // object is written.
    List<Edge> collection1 = object.edges;
    if (collection1 != null) {
      generator.writeFieldName("edges");
      generator.writeStartArray();
      for (Edge object2 : collection1) {
        // Null elements are dropped, so the written array can be shorter than the list.
        if (object2 != null) {
          COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_NAVGRAPH_EDGE__JSONOBJECTMAPPER.serialize(object2, generator, true);
        }
      }
      generator.writeEndArray();
    }
    List<Vertice> collection2 = object.vertices;
    if (collection2 != null) {
      generator.writeFieldName("vertices");
      generator.writeStartArray();
      for (Vertice object3 : collection2) {
        if (object3 != null) {
          COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_NAVGRAPH_VERTICE__JSONOBJECTMAPPER.serialize(object3, generator, true);
        }
      }
      generator.writeEndArray();
    }
    if (writeStartAndEnd) {
      generator.writeEndObject();
    }
  }
}
