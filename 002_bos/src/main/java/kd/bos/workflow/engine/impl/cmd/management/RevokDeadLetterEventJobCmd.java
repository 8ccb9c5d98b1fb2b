/*
 * Takes an event job out of the dead-letter store and moves it back to executable event jobs with
 * a recomputed retry count. It returns "sucess" when the dead-letter record exists and "fail" when
 * it does not.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntity;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntityImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.msg.MessageServiceUtil;

/**
 * 从死信箱，撤回事件任务
 * 
 */
public class RevokDeadLetterEventJobCmd implements Command<String> {

    private Long deadLetterJobId;

    public RevokDeadLetterEventJobCmd(Long deadLetterJobId) {
        this.deadLetterJobId = deadLetterJobId;
    }

    @Override
    public String execute(CommandContext commandContext) {

        DynamicObject deadLetterJobData = BusinessDataServiceHelper.loadSingle(deadLetterJobId, "evt_deadletterjob");
        if (deadLetterJobData != null) {
            EvtDeadLetterJobEntity job = new EvtDeadLetterJobEntityImpl(deadLetterJobData);
            // The retry count comes from MessageServiceUtil, given the job and the engine's
            // configured async-executor retry count.
            int retries = MessageServiceUtil.getJobEntityRestries(job, null,
                    commandContext.getProcessEngineConfiguration().getAsyncExecutorNumberOfRetries());
            commandContext.getEvtJobManager().moveDeadLetterJobToExecutableEvtJob(job, retries);

            return "sucess";
        }
        // When the dead-letter record is not found, nothing is moved.
        return "fail";
    }

}
