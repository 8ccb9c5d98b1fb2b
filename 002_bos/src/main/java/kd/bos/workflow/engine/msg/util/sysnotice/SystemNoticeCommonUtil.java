/*
 * Pushes a system notice to users as a websocket action through PushServiceHelper, building the
 * recipient list from the userId entry of the parameters.
 */
package kd.bos.workflow.engine.msg.util.sysnotice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.pushMessage.PushServiceHelper;

/**
 * 站内通知：经平台的推送服务送到接收人的页面
 */
public class SystemNoticeCommonUtil {
    /** 通知的缺省显示时长（毫秒） */
    public static final long TIMEOUT = 5000L;
    private static final String ACTION = "showSystemNotice";

    /** param 中 userId 为接收人（集合），其余（标题、内容、链接、显示方式、时长）原样随通知推送 */
    public static void sendSystemNoticeMessage(Map<String, Object> param) {
        // userId may be a collection, with each element turned to text, or a single value; when it
        // is missing the list stays empty and the push is still sent.
        List<String> users = new ArrayList<>();
        Object userIds = param.get("userId");
        if (userIds instanceof Collection) {
            for (Object u : (Collection<?>) userIds) {
                users.add(String.valueOf(u));
            }
        } else if (userIds != null) {
            users.add(String.valueOf(userIds));
        }
        PushServiceHelper.sendWebSocketAction(ACTION, param, users);
    }
}
