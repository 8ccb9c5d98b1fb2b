// Stand-in for the host platform: the scheduler's object factory.
package kd.bos.schedule.api;

public class ObjectFactory {
    private final MessageWatcher messageWatcher = new MessageWatcher();

    public MessageWatcher getMessageWatcher() {
        return messageWatcher;
    }
}
