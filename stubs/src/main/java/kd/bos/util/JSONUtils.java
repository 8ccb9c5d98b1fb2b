// Stand-in for the host platform: JSON helpers (Jackson).
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class JSONUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    public static String toString(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }

    public static String toString(Object value, boolean pretty) throws IOException {
        return pretty ? MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value) : toString(value);
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        if (type.getName().startsWith("com.alibaba.fastjson.")) {
            return com.alibaba.fastjson.JSON.parseObject(json, type);
        }
        return MAPPER.readValue(json, type);
    }
}
