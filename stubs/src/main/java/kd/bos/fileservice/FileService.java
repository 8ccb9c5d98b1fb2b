// Stand-in for the host platform: the file service; keeps files in a local folder, the path is
// the file's url.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileService {
    private final Path root;

    public FileService(Path root) {
        this.root = root;
    }

    public String upload(FileItem item) {
        Path target = resolve(item.getPath());
        try (InputStream in = item.getInputStream()) {
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }

    public void download(String url, OutputStream out, String userAgent) {
        try {
            Files.copy(resolve(url), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void delete(String url) {
        try {
            Files.deleteIfExists(resolve(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path resolve(String url) {
        Path p = root.resolve(url.replaceFirst("^/+", "")).normalize();
        if (!p.startsWith(root)) {
            throw new IllegalArgumentException("path outside the file store: " + url);
        }
        return p;
    }
}
