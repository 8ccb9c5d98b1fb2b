// Stand-in for the host platform: array helpers.
package kd.bos.dataentity.utils;

import java.util.Objects;

public class ArrayUtils {
    public static boolean contains(Object[] array, Object value) {
        if (array == null) {
            return false;
        }
        for (Object o : array) {
            if (Objects.equals(o, value)) {
                return true;
            }
        }
        return false;
    }
}
