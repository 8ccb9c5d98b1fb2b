// Stand-in for the host platform: the registry of control types.
package kd.bos.form;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ControlTypes {
    private static final Set<Class<?>> TYPES = ConcurrentHashMap.newKeySet();

    private ControlTypes() {
    }

    public static void register(Class<?> type) {
        TYPES.add(type);
    }

    public static boolean isRegistered(Class<?> type) {
        return TYPES.contains(type);
    }
}
