// Stand-in for the host platform: adds the session to a download url (no session here: the url is kept).
package kd.bos.session;

public class EncreptSessionUtils {
    public static String encryptSession(String url) {
        return url;
    }
}
