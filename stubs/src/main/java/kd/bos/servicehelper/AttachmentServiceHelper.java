// Stand-in for the host platform: attachment helpers.
package kd.bos.servicehelper;

public class AttachmentServiceHelper {

    /** Drops the version parameter ("?v=..." or "&v=...") from an attachment url. */
    public static String removeUrlVersion(String url) {
        return url == null ? null : url.replaceAll("([?&])v=[^&]*&?", "$1").replaceAll("[?&]$", "");
    }
}
