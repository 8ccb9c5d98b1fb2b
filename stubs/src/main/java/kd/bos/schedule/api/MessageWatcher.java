// Stand-in for the host platform: keeps the handler of each message type and hands messages to it
// in this process, on a scheduler thread of its own (so in its own command context and transaction)
// while the caller waits. A message sent while that thread runs a job waits until the job has ended,
// and a message with no handler yet waits until one is registered.
package kd.bos.schedule.api;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MessageWatcher {
    private static final Log log = LogFactory.getLog(MessageWatcher.class);
    private final Map<MessageType, JobHandler> handlers = new EnumMap<>(MessageType.class);
    private final List<MessageInfo> waiting = new ArrayList<>();
    /** On a scheduler thread: the jobs it runs one after another. */
    private static final ThreadLocal<List<Runnable>> RUNNING = new ThreadLocal<>();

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
        RequestContext rc = RequestContext.get();
        Runnable job = () -> handler.execute(rc, message, message.fetchJobInfo());
        if (RUNNING.get() != null) {
            RUNNING.get().add(job);
            return;
        }
        List<Runnable> jobs = new ArrayList<>(List.of(job));
        RuntimeException[] failure = new RuntimeException[1];
        Thread scheduler = new Thread(() -> {
            RequestContext.set(rc);
            RUNNING.set(jobs);
            try {
                for (int i = 0; i < jobs.size(); i++) {
                    try {
                        jobs.get(i).run();
                    } catch (RuntimeException e) {
                        if (i == 0) {
                            failure[0] = e;
                        } else {
                            log.error("job failed: " + e);
                        }
                    }
                }
            } finally {
                try {
                    DB.connection().close();
                } catch (SQLException e) {
                    log.error("cannot close the scheduler thread's connection: " + e);
                }
            }
        }, "scheduler");
        scheduler.start();
        try {
            scheduler.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
