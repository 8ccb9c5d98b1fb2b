/*
 * Runs jobs on a bounded thread pool that exists only between start and shutdown. executeAsyncJob
 * wraps each job in an ExecuteAsyncRunnable. When the executor is stopped or the pool refuses the
 * job, it returns false instead of failing, and the job is left in storage for later pick-up.
 * start and shutdown are synchronized, and each returns at once when the executor is already in
 * that state.
 */
package kd.bos.workflow.engine.impl.asyncexecutor;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Runs jobs on a small thread pool: each job becomes an ExecuteAsyncRunnable, which runs it in
 * its own command and hands failures to the failed-job handling (retry or dead letter).
 */
public class DefaultAsyncJobExecutor implements AsyncExecutor {

    private static final Log logger = LogFactory.getLog(DefaultAsyncJobExecutor.class);

    /**
     * The pool has 2 core threads and at most 10, extra threads end after 5000 ms idle, and at
     * most 100 jobs wait. A ThreadPoolExecutor adds threads beyond the core only once its queue is
     * full, so a job is rejected only when 10 threads are busy and 100 jobs wait.
     */
    protected int corePoolSize = 2;
    protected int maxPoolSize = 10;
    protected long keepAliveTime = 5000L;
    protected int queueSize = 100;

    protected ThreadPoolExecutor executorService;
    protected boolean isActive;
    /**
     * A random UUID for each instance, unless setLockOwner replaces it.
     */
    protected String lockOwner = UUID.randomUUID().toString();
    protected ProcessEngineConfigurationImpl processEngineConfiguration;

    @Override
    public boolean executeAsyncJob(ExecuteJob job) {
        // isActive is false before start and after shutdown, when executorService is also null, so
        // this check keeps execute from being called on no pool.
        if (!isActive) {
            logger.info(String.format("async executor not active, job[%s] left for the acquire task", job.getId()));
            return false;
        }
        try {
            executorService.execute(new ExecuteAsyncRunnable(job, processEngineConfiguration));
            return true;
        } catch (RejectedExecutionException e) {
            logger.info(String.format("job[%s] rejected by the async executor, left for the acquire task", job.getId()));
            return false;
        }
    }

    @Override
    public synchronized void start() {
        if (isActive) {
            return;
        }
        logger.info(String.format("Starting up the async job executor [%s].", getClass().getName()));
        // A fresh pool is built on each start, because shutdown drops the old one.
        executorService = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(queueSize));
        isActive = true;
    }

    @Override
    public synchronized void shutdown() {
        if (!isActive) {
            return;
        }
        logger.info(String.format("Shutting down the async job executor [%s].", getClass().getName()));
        executorService.shutdown();
        try {
            // Waits up to 60 seconds for running and queued jobs, then interrupts whatever is
            // left.
            if (!executorService.awaitTermination(60L, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            // shutdownNow is still called, and the thread's interrupt flag is set again so callers
            // further up can see the interruption.
            Thread.currentThread().interrupt();
        }
        executorService = null;
        isActive = false;
    }

    @Override
    public boolean isActive() {
        return isActive;
    }

    @Override
    public String getLockOwner() {
        return lockOwner;
    }

    @Override
    public void setLockOwner(String lockOwner) {
        this.lockOwner = lockOwner;
    }

    @Override
    public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
        return processEngineConfiguration;
    }

    @Override
    public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    @Override
    public String toString() {
        return String.format("DefaultAsyncJobExecutor[lockOwner=%s, active=%s]", lockOwner, isActive);
    }
}
