// Stand-in for the host platform: the message queue of this process. A published message goes
// straight to the consumer subscribed to its queue (the host's queue configuration of this
// product is the table below); with no consumer it waits in the queue until one subscribes.
package kd.bos.mq;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MQFactory {
    private static final Log log = LogFactory.getLog(MQFactory.class);
    private static final MQFactory INSTANCE = new MQFactory();

    /** Queue name to consumer class, as the host's queue configuration of this product names them. */
    private static final String[][] CONFIGURED = {
        {"kd.bos.workflow.message.center_queue", "kd.bos.workflow.message.service.impl.MessageCenterConsumer"},
        {"kd.bos.workflow.message.bussiness_queue", "kd.bos.workflow.message.service.impl.MessageBussinessConsumer"},
        {"kd.bos.bec.engine.job_queue", "kd.bos.bec.engine.consumer.EvtJobConsumer"},
    };

    private final Map<String, MessageConsumer> consumers = new HashMap<>();
    private final Map<String, Deque<Object>> waiting = new HashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            public void publish(Object message) {
                deliver(queue, message);
            }

            public void close() {
            }
        };
    }

    /** Subscribes a consumer to a queue; messages already waiting there reach it at once. */
    public void subscribe(String queue, MessageConsumer consumer) {
        Deque<Object> pending;
        synchronized (this) {
            consumers.put(queue, consumer);
            pending = waiting.remove(queue);
        }
        if (pending != null) {
            for (Object m : pending) {
                deliver(queue, m);
            }
        }
    }

    private void deliver(String queue, Object message) {
        MessageConsumer consumer = consumerOf(queue);
        if (consumer == null) {
            synchronized (this) {
                waiting.computeIfAbsent(queue, k -> new ArrayDeque<>()).add(message);
            }
            log.info("queue " + queue + " has no consumer, message waits");
            return;
        }
        String messageId = UUID.randomUUID().toString();
        consumer.onMessage(message, messageId, false, new MessageAcker() {
            public void ack(String id) {
                log.info("queue " + queue + " message " + id + " consumed");
            }

            public void discard(String id) {
                log.info("queue " + queue + " message " + id + " discarded");
            }
        });
    }

    private synchronized MessageConsumer consumerOf(String queue) {
        MessageConsumer consumer = consumers.get(queue);
        if (consumer == null) {
            for (String[] c : CONFIGURED) {
                if (c[0].equals(queue)) {
                    try {
                        consumer = (MessageConsumer) Class.forName(c[1]).getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("consumer " + c[1] + " of queue " + queue + " cannot be made", e);
                    }
                    consumers.put(queue, consumer);
                }
            }
        }
        return consumer;
    }
}
