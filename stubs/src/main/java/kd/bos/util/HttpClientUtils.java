// Stand-in for the host platform: HTTP calls to outside servers. This host reaches no network: every call fails.
package kd.bos.util;

import java.io.IOException;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HttpClientUtils {
    private static final Log LOG = LogFactory.getLog(HttpClientUtils.class);

    private static IOException offline(String method, String url) {
        LOG.warn("HTTP " + method + " " + url + " not sent: this host has no network");
        return new IOException("no network in this host: " + method + " " + url);
    }

    public static String postjson(String url, Map<String, String> header, String body) throws IOException {
        throw offline("POST", url);
    }

    public static String get(String url, Map<String, String> header, Map<String, Object> body) throws IOException {
        throw offline("GET", url);
    }
}
