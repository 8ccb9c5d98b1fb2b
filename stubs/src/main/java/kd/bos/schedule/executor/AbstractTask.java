// Stand-in for the host platform: base of a scheduled task; keeps its progress, result and stop
// request.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractTask {
    private static final Log log = LogFactory.getLog(AbstractTask.class);
    private volatile boolean stopRequested;
    private int progress;
    private String progressDesc;
    private Map<String, Object> customData;

    public abstract void execute(RequestContext ctx, Map<String, Object> param) throws KDException;

    public boolean isStop() {
        return stopRequested;
    }

    /** Asks a running task to stop at its next check. */
    public void requestStop() {
        stopRequested = true;
    }

    public void stop() {
        stopRequested = true;
        log.info(getClass().getName() + " stopped at " + progress + "%");
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        this.progress = progress;
        this.progressDesc = desc;
        log.info(getClass().getName() + " " + progress + "% " + desc);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data;
    }

    public int getProgress() { return progress; }
    public Map<String, Object> getCustomData() { return customData; }
}
