// Stand-in for the host platform: pushes to users' browsers; there is no push server here, the
// push only logs.
package kd.bos.servicehelper.pushMessage;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PushServiceHelper {
    private static final Log log = LogFactory.getLog(PushServiceHelper.class);

    public static void sendWebSocketAction(String action, Object param, List<String> userIds) {
        log.info("push " + action + " to " + userIds + ": " + param);
    }
}
