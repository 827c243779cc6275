/*
 * Parses and writes ElderexPoiPayload JSON for LoganSquare. It uses the same field-by-field walk
 * as the other mappers and turns the poi_tags array into a String array. serialize omits null
 * strings and a null tag array but always writes id.
 */
package com.elderex.indoorlocation;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps description, id, link, name and poi_tags of ElderexPoiPayload. The JSON key poi_tags fills
 * the field poiTags.
 */
public final class ElderexPoiPayload$$JsonObjectMapper extends JsonMapper<ElderexPoiPayload>
{
    @Override
    public ElderexPoiPayload parse(JsonParser jsonParser) throws IOException
    {
        ElderexPoiPayload instance = new ElderexPoiPayload();
        if (jsonParser.getCurrentToken() == null)
        {
            jsonParser.nextToken();
        }
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT)
        {
            // A non-object value is skipped and the result is null, not an empty payload.
            jsonParser.skipChildren();
            return null;
        }
        while (jsonParser.nextToken() != JsonToken.END_OBJECT)
        {
            String fieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();
            parseField(instance, fieldName, jsonParser);
            jsonParser.skipChildren();
        }
        return instance;
    }

    @Override
    public void parseField(ElderexPoiPayload instance, String fieldName, JsonParser jsonParser) throws IOException
    {
        if ("description".equals(fieldName))
        {
            // getValueAsString(null) yields null for a JSON null, an object or an array.
            instance.description = (String)jsonParser.getValueAsString(null);
        }
        else if ("id".equals(fieldName))
        {
            // A value that is not numeric becomes 0.
            instance.id = (int)jsonParser.getValueAsInt();
        }
        else if ("link".equals(fieldName))
        {
            instance.link = (String)jsonParser.getValueAsString(null);
        }
        else if ("name".equals(fieldName))
        {
            instance.name = (String)jsonParser.getValueAsString(null);
        }
        else if ("poi_tags".equals(fieldName))
        {
            // Only an array fills poiTags. Any other value, for example "poi_tags": "cafe", sets
            // it to null.
            if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY){
                List<String> list = new ArrayList<String>();
                // Reads until the closing bracket. A JSON null element is added as a null entry.
                while(jsonParser.nextToken() != JsonToken.END_ARRAY){
                    list.add((String) jsonParser.getValueAsString(null));
                }
                // For example, ["cafe", null] becomes a two-element array whose second entry is
                // null.
                instance.poiTags = (String[])list.toArray(new String[list.size()]);
            }else{
                instance.poiTags = null;
            }
        }
    }

    @Override
    public void serialize(ElderexPoiPayload object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException
    {
        if (writeStartAndEnd)
        {
            jsonGenerator.writeStartObject();
        }
        if (object.getDescription() != null)
        {
            jsonGenerator.writeStringField("description", object.getDescription());
        }
        // id is written even when it was never set, in which case it is 0.
        jsonGenerator.writeNumberField("id", (int)object.getId());
        if (object.getLink() != null)
        {
            jsonGenerator.writeStringField("link", object.getLink());
        }
        if (object.getName() != null)
        {
            jsonGenerator.writeStringField("name", object.getName());
        }
        String[] lslist = object.getPoiTags();
        // A null array omits the key entirely, while an empty array is written as [].
        if (lslist != null) {
        jsonGenerator.writeFieldName("poi_tags");
        jsonGenerator.writeStartArray();
        for(String lstmp : lslist){
            // Null entries are dropped, so ["cafe", null] is written back as ["cafe"] and does not
            // survive a round trip unchanged.
            if (lstmp != null){
             jsonGenerator.writeString(lstmp);
            }
        }
        jsonGenerator.writeEndArray();
    }
        if (writeStartAndEnd)
        {
            jsonGenerator.writeEndObject();
        }
    }
}
