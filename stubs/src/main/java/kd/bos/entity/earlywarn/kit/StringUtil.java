// Stand-in for the host platform: string helpers of the early-warning kit.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {
    public static String toString(Object o) {
        return o == null ? null : o.toString();
    }

    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }

    public static boolean isEmpty(Object s) {
        return s == null || s.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object s) {
        return !isEmpty(s);
    }
}
