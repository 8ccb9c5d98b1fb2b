// Stand-in for the host platform: runs work on a pool thread that carries the caller's request context.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {
    private static final Log LOG = LogFactory.getLog(ThreadPools.class);
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "host-pool");
        t.setDaemon(true);
        return t;
    });

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext rc = RequestContext.get();
        POOL.execute(() -> {
            RequestContext.set(rc);
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.error("task " + name + " failed", e);
            } finally {
                RequestContext.set(null);
            }
        });
    }

    /** Lets running work finish (up to the wait) and takes no more; the start calls it before it ends. */
    public static void shutdown(long waitMillis) {
        POOL.shutdown();
        try {
            POOL.awaitTermination(waitMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void executeOnce(String name, Runnable task) {
        executeOnceIncludeRequestContext(name, task);
    }
}
