// Stand-in for the host platform: url helpers for the reverse proxy.
package kd.bos.util;

public class RevProxyUtil {
    public static String addSlash(String url) {
        if (url == null) {
            return "/";
        }
        return url.endsWith("/") ? url : url + "/";
    }
}
