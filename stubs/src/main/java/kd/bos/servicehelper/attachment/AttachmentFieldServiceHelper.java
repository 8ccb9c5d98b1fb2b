// Stand-in for the host platform: attachment fields. Uploads here are stored at once, so a page
// holds no temporary attachments to save; the call only logs.
package kd.bos.servicehelper.attachment;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AttachmentFieldServiceHelper {
    private static final Log log = LogFactory.getLog(AttachmentFieldServiceHelper.class);

    public static void saveTempAttachments(String pageId) {
        log.info("no temporary attachments to save for page " + pageId);
    }
}
