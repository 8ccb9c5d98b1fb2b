// Stand-in for the host platform: the host's message gateways (DingTalk, WeChat Work). There are
// no outside servers here: a WeChat Work message is logged and answered as a server that took it
// (as the push stand-in does); the DingTalk calls only log and answer that they did not go out. The
// message configuration tag of an account is kept until the configuration changes.
package kd.bos.servicehelper.message;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.WeixinqyMessageInfo;

public class MessageServiceHelper {
    private static final Log log = LogFactory.getLog(MessageServiceHelper.class);
    private static final String NO_GATEWAY = "no gateway to the outside server in this host";
    private static final Map<String, String> TAGS = new ConcurrentHashMap<>();

    public static String getHashTag(String accountId) {
        return TAGS.computeIfAbsent(String.valueOf(accountId), k -> UUID.randomUUID().toString());
    }

    public static Map<String, Object> sendWeixinqyMessage(WeixinqyMessageInfo info) {
        log.info("WeChat Work message to " + info.getUserIds() + " taken: " + info.getTitle());
        Map<String, Object> ret = new HashMap<>();
        ret.put("result", Boolean.TRUE);
        return ret;
    }

    public static Map<String, Object> dingdingUpdateProcessInstanceState(String state, String dingProcessInstanceId) {
        log.info("DingTalk process " + dingProcessInstanceId + " state " + state + " not sent (" + NO_GATEWAY + ")");
        Map<String, Object> ret = new HashMap<>();
        ret.put("code", "-1");
        ret.put("message", NO_GATEWAY);
        return ret;
    }

    public static Map<String, Object> queryDDTask(String openId, long offset, long count, long status) {
        log.info("DingTalk task query for " + openId + " not sent (" + NO_GATEWAY + ")");
        Map<String, Object> ret = new HashMap<>();
        ret.put("errcode", -1L);
        ret.put("errmsg", NO_GATEWAY);
        return ret;
    }
}
