// Stand-in for the host platform: maps document element names to classes for a serializer.
package kd.bos.dataentity.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public class DcBinder {
    private final Map<String, Class<?>> types = new LinkedHashMap<>();

    public DcBinder() {
    }

    public DcBinder(Class<?>... classes) {
        for (Class<?> c : classes) {
            register(c);
        }
    }

    public void register(Class<?> c) {
        types.put(c.getSimpleName(), c);
    }

    public Class<?> bindToType(String name) {
        return types.get(name);
    }

    public Map<String, Class<?>> getTypes() {
        return types;
    }
}
