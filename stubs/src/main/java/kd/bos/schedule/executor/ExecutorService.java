// Stand-in for the host platform: the scheduler of this process.
package kd.bos.schedule.executor;

import kd.bos.schedule.api.ObjectFactory;

public class ExecutorService {
    private static final ExecutorService INSTANCE = new ExecutorService();
    private final ObjectFactory objectFactory = new ObjectFactory();

    public static ExecutorService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }
}
