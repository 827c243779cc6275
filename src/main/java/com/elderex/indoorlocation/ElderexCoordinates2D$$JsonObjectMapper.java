/*
 * Converts ElderexCoordinates2D to and from JSON for LoganSquare. parse walks the object's fields
 * and hands each value to parseField, and serialize writes the three fields back.
 */
package com.elderex.indoorlocation;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Reads and writes latitude, longitude and radians of ElderexCoordinates2D as one flat JSON object.
 */
public final class ElderexCoordinates2D$$JsonObjectMapper extends JsonMapper<ElderexCoordinates2D>
{
    @Override
    public ElderexCoordinates2D parse(JsonParser jsonParser) throws IOException
    {
        ElderexCoordinates2D instance = new ElderexCoordinates2D();
        // A parser that has not been advanced yet has no current token, so it is moved to the
        // first one.
        if (jsonParser.getCurrentToken() == null)
        {
            jsonParser.nextToken();
        }
        // Any value that is not an object, such as a JSON null or an array, is skipped whole and
        // yields null instead of an instance.
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT)
        {
            jsonParser.skipChildren();
            return null;
        }
        while (jsonParser.nextToken() != JsonToken.END_OBJECT)
        {
            String fieldName = jsonParser.getCurrentName();
            // Moves from the field name to its value so parseField reads the value.
            jsonParser.nextToken();
            parseField(instance, fieldName, jsonParser);
            // If the value was an object or array, this skips past its end, so the loop resumes at
            // the next field name. Unknown keys are dropped this way.
            jsonParser.skipChildren();
        }
        return instance;
    }

    @Override
    public void parseField(ElderexCoordinates2D instance, String fieldName, JsonParser jsonParser) throws IOException
    {
        if ("latitude".equals(fieldName))
        {
            // getValueAsDouble gives 0.0 for a value it cannot convert. A missing key leaves the
            // field at its constructor value.
            instance.latitude = (double)jsonParser.getValueAsDouble();
        }
        else if ("longitude".equals(fieldName))
        {
            instance.longitude = (double)jsonParser.getValueAsDouble();
        }
        else if ("radians".equals(fieldName))
        {
            // A value that cannot be read as a boolean becomes false. A missing radians key keeps
            // the class default of true.
            instance.radians = (boolean)jsonParser.getValueAsBoolean();
        }
    }

    @Override
    public void serialize(ElderexCoordinates2D object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException
    {
        // With writeStartAndEnd false, only the fields are written, so a caller can place them
        // inside an object it has already opened.
        if (writeStartAndEnd)
        {
            jsonGenerator.writeStartObject();
        }
        jsonGenerator.writeNumberField("latitude", (double)object.getLatitude());
        jsonGenerator.writeNumberField("longitude", (double)object.getLongitude());
        jsonGenerator.writeBooleanField("radians", object.radians);
        if (writeStartAndEnd)
        {
            jsonGenerator.writeEndObject();
        }
    }
}
