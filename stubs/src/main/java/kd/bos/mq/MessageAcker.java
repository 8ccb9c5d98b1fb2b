// Stand-in for the host platform: a consumer confirms or drops a queue message through this.
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);

    void discard(String messageId);
}
