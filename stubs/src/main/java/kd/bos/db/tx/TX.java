// Stand-in for the host platform: transaction scopes on the thread's connection (the outermost one commits,
// then runs what waits for its commit).
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TX {
    private static final Log log = LogFactory.getLog(TX.class);
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);
    private static final ThreadLocal<boolean[]> ROLLBACK = ThreadLocal.withInitial(() -> new boolean[1]);
    private static final ThreadLocal<List<Runnable>> AFTER_COMMIT = ThreadLocal.withInitial(ArrayList::new);
    private static final ThreadLocal<Map<Object, Object>> RESOURCES = ThreadLocal.withInitial(HashMap::new);

    public static TXHandle required() {
        return begin();
    }

    /**
     * The host platform opens a separate transaction here; this stub joins the thread's open one,
     * so a rollback marked inside rolls back the outer scope too.
     */
    public static TXHandle requiresNew() {
        return begin();
    }

    public static TXHandle beginNew() {
        return begin();
    }

    public static TXHandle notSupported() {
        return begin();
    }

    public static boolean isInTX() {
        return DEPTH.get()[0] > 0;
    }

    /**
     * Runs the action once the thread's outermost transaction has committed (not if it rolls back; a failure is logged,
     * the transaction stands); at once outside one.
     */
    public static void afterCommit(Runnable action) {
        if (isInTX()) {
            AFTER_COMMIT.get().add(action);
        } else {
            action.run();
        }
    }

    /** What the thread's outermost transaction keeps under the key (made at the first ask); dropped as it ends. */
    @SuppressWarnings("unchecked")
    public static <T> T resource(Object key, Supplier<T> make) {
        return (T) RESOURCES.get().computeIfAbsent(key, k -> make.get());
    }

    private static TXHandle begin() {
        int[] d = DEPTH.get();
        boolean outer = d[0] == 0;
        if (outer) {
            ROLLBACK.get()[0] = false;
            try {
                DB.connection().setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        d[0]++;
        return new TXHandle(outer);
    }

    /** Ends what a finished request left open on this thread: an unclosed transaction is rolled back. */
    public static void resetThread() {
        if (DEPTH.get()[0] == 0) {
            return;
        }
        DEPTH.get()[0] = 0;
        ROLLBACK.get()[0] = false;
        AFTER_COMMIT.remove();
        RESOURCES.remove();
        try {
            Connection c = DB.connection();
            c.rollback();
            c.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    static void markRollbackOnly() {
        ROLLBACK.get()[0] = true;
    }

    static void end(TXHandle h, boolean outermost) {
        int[] d = DEPTH.get();
        d[0] = Math.max(0, d[0] - 1);
        if (!outermost) {
            return;
        }
        Connection c = DB.connection();
        boolean committed = !ROLLBACK.get()[0];
        List<Runnable> actions = AFTER_COMMIT.get();
        AFTER_COMMIT.remove();
        RESOURCES.remove();
        try {
            if (!committed) {
                c.rollback();
            } else {
                c.commit();
            }
            c.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            ROLLBACK.get()[0] = false;
        }
        if (!committed) {
            return;
        }
        for (Runnable action : actions) {
            try {
                action.run();
            } catch (RuntimeException e) {
                // the transaction stands: what waited for it fails on its own
                log.error("after commit: " + e);
            }
        }
    }
}
