package com.welviro.oetouch.ud;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

import java.io.IOException;

/**
 * Jackson mapping of a DynArray: one JSON string holding the record in its delimited form.
 */
public class JsonMapping {

    public static class DynArraySerializer extends JsonSerializer<DynArray> {
        @Override
        public void serialize(DynArray value, JsonGenerator generator, SerializerProvider provider) throws IOException {
            generator.writeString(value.toString());
        }
    }

    public static class DynArrayDeserializer extends JsonDeserializer<DynArray> {
        @Override
        public DynArray deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            return new DynArray(parser.getText());
        }
    }
}
