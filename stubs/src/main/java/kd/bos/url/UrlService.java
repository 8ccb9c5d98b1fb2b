// Stand-in for the host platform: the host's public addresses; the base is the system property
// domain.contextUrl (default http://localhost:8080/ierp).
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }

    public static String getAttachmentFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }

    public static String getImageFullUrl(String path) {
        return getDomainContextUrl() + "/fs/image/" + path;
    }
}
