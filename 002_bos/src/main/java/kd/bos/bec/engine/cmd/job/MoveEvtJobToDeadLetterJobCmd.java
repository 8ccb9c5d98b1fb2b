/*
 * Pairs a failed event job with the error that ended it. When run, it hands both to the command
 * context's event job manager to move the job into dead-letter storage, and returns the resulting
 * dead-letter entity.
 */
package kd.bos.bec.engine.cmd.job;

import java.io.Serializable;

import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class MoveEvtJobToDeadLetterJobCmd implements Command<EvtDeadLetterJobEntity>, Serializable {

    private static final long serialVersionUID = 1L;
    protected static Log log = LogFactory.getLog(MoveEvtJobToDeadLetterJobCmd.class);

    /**
     * The failure recorded with the job, passed on unchanged to the manager.
     */
    protected Throwable e;
    protected EvtJobEntity job;

    public MoveEvtJobToDeadLetterJobCmd(EvtJobEntity job, Throwable e) {
        this.e = e;
        this.job = job;
    }

    @Override
    public EvtDeadLetterJobEntity execute(CommandContext commandContext) {
        return commandContext.getEvtJobManager().moveEvtJobToDeadLetterJob(job, e);
    }
}
