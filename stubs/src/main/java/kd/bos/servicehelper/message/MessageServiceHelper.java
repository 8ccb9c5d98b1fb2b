// Stand-in for the host platform: the host's message gateways (DingTalk, WeChat Work). A WeChat Work
// message is logged and answered as a server that took it (there is no such server here, as for the
// push stand-in); the DingTalk calls go to the product's own message service, which reaches DingTalk
// at message.dd.domain. The message configuration tag of an account is kept until the configuration
// changes.
package kd.bos.servicehelper.message;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.WeixinqyMessageInfo;
import kd.bos.message.service.handler.DingdingHandler;

public class MessageServiceHelper {
    private static final Log log = LogFactory.getLog(MessageServiceHelper.class);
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
        return DingdingHandler.updateDingProcessInstanceState(state, dingProcessInstanceId);
    }

    public static Map<String, Object> queryDDTask(String openId, long offset, long count, long status) {
        return DingdingHandler.queryDDTask(openId, offset, count, status);
    }
}
