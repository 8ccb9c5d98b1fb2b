package kd.bos.workflow.engine.impl.cmd.job;

import java.io.Serializable;

/**
 * The outcome of handling failed jobs again: how many ran, how many failed and why the last one failed.
 */
public class HandleFailedJobResult implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Renaming this field changes the bean property "successed" and the serialized form while
     * serialVersionUID stays 1L, so results already stored would lose the count.
     */
    private int successed;
    private int failed;
    private String reason;

    public int getSuccessed() {
        return successed;
    }

    public void setSuccessed(int successed) {
        this.successed = successed;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
