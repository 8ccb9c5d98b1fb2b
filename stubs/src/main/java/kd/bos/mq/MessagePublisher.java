// Stand-in for the host platform: puts messages on one queue.
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);

    void close();
}
