// Stand-in for the host platform: string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static String getEmpty() {
        return "";
    }

    public static boolean isEmpty(Object s) {
        return s == null || s.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }

    public static String trimToEmpty(Object s) {
        return s == null ? "" : s.toString().trim();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String join(Object[] items, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            sb.append(i == 0 ? "" : sep).append(items[i]);
        }
        return sb.toString();
    }

    public static String join(Iterable<?> items, String sep) {
        StringBuilder sb = new StringBuilder();
        for (Object o : items) {
            sb.append(sb.length() == 0 ? "" : sep).append(o);
        }
        return sb.toString();
    }

    public static String substring(String s, int start, int end) {
        return org.apache.commons.lang.StringUtils.substring(s, start, end);
    }

    public static String[] split(String s, String sep) {
        return org.apache.commons.lang.StringUtils.split(s, sep);
    }

    public static boolean isNumeric(String s) {
        return org.apache.commons.lang.StringUtils.isNumeric(s);
    }
}
