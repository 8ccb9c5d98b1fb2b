// Stand-in for the host platform: collection helpers of the organisation service.
package kd.bos.org.utils;

import java.util.List;

public class Utils {
    public static boolean isListNotEmpty(List<?> list) {
        return list != null && !list.isEmpty();
    }
}
