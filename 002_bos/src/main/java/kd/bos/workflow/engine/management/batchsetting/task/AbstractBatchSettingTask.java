package kd.bos.workflow.engine.management.batchsetting.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * A background task that sets properties on many processes: it reports its progress and, at the
 * end, its result to whoever started it.
 */
public abstract class AbstractBatchSettingTask extends AbstractTask {

    /**
     * The last reported percent, sent again with the final result.
     */
    private int progress;

    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
        // The request context is not passed on; executeTask gets only the params.
        executeTask(params);
    }

    public abstract void executeTask(Map<String, Object> params);

    /** Reports how far the task is (percent) and what it is doing. */
    public void updateProgress(int progress, String description) {
        this.progress = progress;
        feedbackProgress(progress, description, null);
    }

    /** Reports that the task has finished. */
    public void feedbackResult() {
        Map<String, Object> result = new HashMap<>();
        // Success is always reported here.
        result.put("success", Boolean.TRUE);
        result.put("progress", progress);
        feedbackCustomdata(result);
    }
}
