// Stand-in for the host platform: gives the file service; files live under the folder named by
// the system property kd.fileservice.root (default: kd-files in the temp folder).
package kd.bos.fileservice;

import java.nio.file.Path;
import java.nio.file.Paths;

public class FileServiceFactory {
    private static final FileService ATTACHMENT = new FileService(root().resolve("attachment"));

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    private static Path root() {
        String dir = System.getProperty("kd.fileservice.root");
        return (dir != null ? Paths.get(dir) : Paths.get(System.getProperty("java.io.tmpdir"), "kd-files")).toAbsolutePath().normalize();
    }
}
