// Stand-in for the host platform: receives the messages of the queue it is subscribed to.
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object body, String messageId, boolean resend, MessageAcker acker);
}
