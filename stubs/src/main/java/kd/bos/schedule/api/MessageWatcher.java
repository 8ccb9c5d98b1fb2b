// Stand-in for the host platform: keeps the handler of each message type and hands messages to it
// in this process, on a scheduler thread of its own (so in its own command context and transaction)
// while the caller waits. Messages handed on together (by one transaction) run in their order on one
// such thread; a message sent while that thread runs a job waits until the job has ended, and a
// message with no handler yet waits until one is registered.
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
        deliver(ready);
    }

    /** Hands the messages on in order, on one scheduler run. */
    public void deliver(List<MessageInfo> messages) {
        RequestContext rc = RequestContext.get();
        List<Runnable> jobs = new ArrayList<>();
        synchronized (this) {
            for (MessageInfo message : messages) {
                JobHandler handler = handlers.get(message.getMessageType());
                if (handler == null) {
                    log.info("no handler for " + message.getMessageType() + ", message " + message.getTaskId() + " waits");
                    waiting.add(message);
                } else {
                    jobs.add(() -> handler.execute(rc, message, message.fetchJobInfo()));
                }
            }
        }
        if (jobs.isEmpty()) {
            return;
        }
        if (RUNNING.get() != null) {
            RUNNING.get().addAll(jobs);
            return;
        }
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
