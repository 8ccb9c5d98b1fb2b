/*
 * Checks, over 200 rounds, that eight callers running TaskUtils.handledRequest at the same moment
 * for one fresh key leave exactly one of them with a false result. Every round uses a new
 * nanoTime-based key and removes its mark at the end, so no round sees another round's mark.
 */
package kd.bos.workflow.engine.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class TaskUtilsTest {

    /** Callers marking the same request at the same time: only one of them gets to handle it. */
    @Test
    void ofConcurrentCallersOnlyOneHandlesTheRequest() throws Exception {
        Launcher.boot();
        int callers = 8;
        // The pool has one thread per caller, so all eight tasks can wait on the barrier together.
        ExecutorService pool = Executors.newFixedThreadPool(callers);
        // The barrier lets all eight calls through only once every task has called await. It then
        // resets itself, so the same barrier serves every round.
        CyclicBarrier start = new CyclicBarrier(callers);
        try {
            for (int round = 0; round < 200; round++) {
                String key = "r" + System.nanoTime();
                List<Future<Boolean>> handled = new ArrayList<>();
                for (int i = 0; i < callers; i++) {
                    handled.add(pool.submit(() -> {
                        start.await();
                        return TaskUtils.handledRequest("concurrent", key);
                    }));
                }
                int first = 0;
                for (Future<Boolean> f : handled) {
                    // Counts the callers that got false, so one false and seven true results give
                    // 1.
                    first += f.get() ? 0 : 1;
                }
                assertEquals(1, first, "round " + round);
                TaskUtils.removeHandledRequest("concurrent", key);
            }
        } finally {
            pool.shutdownNow();
        }
    }
}
