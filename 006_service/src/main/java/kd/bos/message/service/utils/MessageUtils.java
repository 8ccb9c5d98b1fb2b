/*
 * Turns a plain description into the result map of the message service, with a localized prefix
 * for success or failure.
 */
package kd.bos.message.service.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MessageUtils {

    private static Log logger = LogFactory.getLog(MessageUtils.class);

    public MessageUtils() {
    }

    /**
     * Only the exact, case-sensitive string "success" counts as success. wrapResult("success")
     * gives result true, code "0" and description 発送成功！success. wrapResult("timeout") gives false,
     * "400" and 発送失敗！timeout. A null description also takes the failure branch.
     */
    public static Map<String, Object> wrapResult(String description) {
        Map<String, Object> sendResult = new HashMap<>();
        if ("success".equals(description)) {
            sendResult.put("result", true);
            sendResult.put("code", "0");
            sendResult.put("description", ResManager.loadKDString("发送成功！","MessageUtils_2","bos-mservice-message") + description);
        } else {
            sendResult.put("result", false);
            sendResult.put("code", "400");
            sendResult.put("description", ResManager.loadKDString("发送失败！","MessageUtils_3","bos-mservice-message") + description);
        }

        logger.info("MessageUtils--result: " + description);
        return sendResult;
    }

}
