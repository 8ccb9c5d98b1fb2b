// Stand-in for the host platform: JSON (de)serialisation of plain objects (Jackson).
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class SerializationUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .registerModule(new com.fasterxml.jackson.databind.module.SimpleModule()
                    .addSerializer(kd.bos.dataentity.entity.DynamicObject.class, new DynamicObjectJson())
                    .addDeserializer(kd.bos.dataentity.entity.DynamicObject.class, new DynamicObjectRead())
                    .addAbstractTypeMapping(kd.bos.dataentity.entity.ILocaleString.class, kd.bos.dataentity.entity.LocaleString.class));

    /** A DynamicObject is written as its property values (entries as lists, references as their id). */
    static final class DynamicObjectJson extends com.fasterxml.jackson.databind.ser.std.StdSerializer<kd.bos.dataentity.entity.DynamicObject> {
        private static final long serialVersionUID = 1L;

        DynamicObjectJson() {
            super(kd.bos.dataentity.entity.DynamicObject.class);
        }

        @Override
        public void serialize(kd.bos.dataentity.entity.DynamicObject o, com.fasterxml.jackson.core.JsonGenerator g,
                com.fasterxml.jackson.databind.SerializerProvider sp) throws IOException {
            g.writeRawValue(DcJsonSerializer.toJson(o));
        }
    }

    /** Reads a DynamicObject written by DynamicObjectJson. */
    static final class DynamicObjectRead extends com.fasterxml.jackson.databind.deser.std.StdDeserializer<kd.bos.dataentity.entity.DynamicObject> {
        private static final long serialVersionUID = 1L;

        DynamicObjectRead() {
            super(kd.bos.dataentity.entity.DynamicObject.class);
        }

        @Override
        public kd.bos.dataentity.entity.DynamicObject deserialize(com.fasterxml.jackson.core.JsonParser p,
                com.fasterxml.jackson.databind.DeserializationContext ctx) throws IOException {
            return DcJsonSerializer.fromJson(p.readValueAsTree().toString());
        }
    }

    public static String toJsonString(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot write JSON: " + e.getMessage(), e);
        }
    }

    public static String toJsonString(Object obj, boolean pretty) {
        if (!pretty) {
            return toJsonString(obj);
        }
        try {
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot write JSON: " + e.getMessage(), e);
        }
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read JSON as " + type.getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    /** A JSON array as a list of elementType (the list's element type follows the caller's target). */
    public static <T> List<T> fromJsonStringToList(String json, Class<? super T> type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read JSON list of " + type.getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    /** Java serialisation of a value, as Base64 text (for page caches). */
    public static String serializeToBase64(Object value) {
        try (java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(out)) {
            oos.writeObject(value);
            oos.flush();
            return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot serialize: " + e.getMessage(), e);
        }
    }

    public static Object deSerializeFromBase64(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(
                new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("cannot deserialize: " + e.getMessage(), e);
        }
    }
}
