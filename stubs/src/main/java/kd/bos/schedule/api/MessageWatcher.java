// Stand-in for the host platform: keeps the handler of each message type and hands messages to it
// in this process. A message with no handler yet waits until one is registered.
package kd.bos.schedule.api;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MessageWatcher {
    private static final Log log = LogFactory.getLog(MessageWatcher.class);
    private final Map<MessageType, JobHandler> handlers = new EnumMap<>(MessageType.class);
    private final List<MessageInfo> waiting = new ArrayList<>();

    public void registHandler(MessageType type, JobHandler handler) {
        List<MessageInfo> ready = new ArrayList<>();
        synchronized (this) {
            handlers.put(type, handler);
            for (MessageInfo m : new ArrayList<>(waiting)) {
                if (m.getMessageType() == type) {
                    waiting.remove(m);
                    ready.add(m);
                }
            }
        }
        for (MessageInfo m : ready) {
            deliver(m);
        }
    }

    public void deliver(MessageInfo message) {
        JobHandler handler;
        synchronized (this) {
            handler = handlers.get(message.getMessageType());
            if (handler == null) {
                log.info("no handler for " + message.getMessageType() + ", message " + message.getTaskId() + " waits");
                waiting.add(message);
                return;
            }
        }
        handler.execute(RequestContext.get(), message, message.fetchJobInfo());
    }
}
