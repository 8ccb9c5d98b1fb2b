// Stand-in for the host platform: temporary files kept for download (in memory here).
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    String saveAsUrl(String fileName, InputStream in, int timeoutSeconds);

    InputStream getInputStream(String url);
}
