// Stand-in for the host platform: the host's door to the product's message centre service,
// reached through the product's ServiceFactory.
package kd.bos.servicehelper.workflow;

import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.service.MessageCenterService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class MessageCenterServiceHelper {

    private static MessageCenterService service() {
        return ServiceFactory.getService(MessageCenterService.class);
    }

    public static Long sendMessage(MessageInfo message) {
        return service().sendMessage(message);
    }

    public static long getTohandleTaskCountByType(String type, String category) {
        return service().getTohandleTaskCountByType(type, category);
    }

    public static long getUnReadMessageCount(String type) {
        return service().getUnReadMessageCount(type);
    }

    public static String getChannelsOfMsgType(String msgType) {
        return service().getChannelsOfMsgType(msgType);
    }
}
