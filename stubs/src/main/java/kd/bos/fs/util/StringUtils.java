// Stand-in for the host platform: string helpers of the file service.
package kd.bos.fs.util;

public class StringUtils {
    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
