/*
 * Converts ElderexPoint to and from a JSON object with keys x and y for LoganSquare. parse steps
 * through the fields one at a time and passes each value to parseField.
 */
package com.elderex.indoorlocation;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class ElderexPoint$$JsonObjectMapper extends JsonMapper<ElderexPoint>
{
    @Override
    public ElderexPoint parse(JsonParser jsonParser) throws IOException
    {
        ElderexPoint instance = new ElderexPoint();
        if (jsonParser.getCurrentToken() == null)
        {
            jsonParser.nextToken();
        }
        // A value that is not an object is skipped whole and null is returned.
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT)
        {
            jsonParser.skipChildren();
            return null;
        }
        while (jsonParser.nextToken() != JsonToken.END_OBJECT)
        {
            String fieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();
            parseField(instance, fieldName, jsonParser);
            // This steps over a nested object or array value, so the next loop pass starts at a
            // field name.
            jsonParser.skipChildren();
        }
        return instance;
    }

    @Override
    public void parseField(ElderexPoint instance, String fieldName, JsonParser jsonParser) throws IOException
    {
        if ("x".equals(fieldName))
        {
            // A value that is not numeric becomes 0.0. A missing x or y stays 0 from the
            // no-argument constructor.
            instance.x = (double)jsonParser.getValueAsDouble();
        }
        else if ("y".equals(fieldName))
        {
            instance.y = (double)jsonParser.getValueAsDouble();
        }
    }

    @Override
    public void serialize(ElderexPoint object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException
    {
        if (writeStartAndEnd)
        {
            jsonGenerator.writeStartObject();
        }
        jsonGenerator.writeNumberField("x", (double)object.x);
        jsonGenerator.writeNumberField("y", (double)object.y);
        // The closing brace is written only when this call also wrote the opening one.
        if (writeStartAndEnd)
        {
            jsonGenerator.writeEndObject();
        }
    }
}
