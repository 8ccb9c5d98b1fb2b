/*
 * Suspends a process instance and records when this happened. The inherited state change runs
 * first. The command then loads the instance and stores the reason text and the suspension type as
 * its variables, each only when given. Finally it inserts a duration detail that holds the
 * instance id and the suspend time.
 */
package kd.bos.workflow.engine.impl.cmd;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Suspends a process instance, keeping why (reason and exception type) on the instance and
 * opening a suspension record that activation closes.
 */
public class SuspendProcessInstanceCmd extends AbstractSetProcessInstanceStateCmd {

    private static final long serialVersionUID = 1L;
    private ILocaleString suspendReason;
    private String suspendType;

    /**
     * Without a reason or type, no variables are set; only the suspension record is written.
     */
    public SuspendProcessInstanceCmd(Long processInstanceId) {
        super(processInstanceId);
    }

    /** suspendReason is kept (in the current language) as the instance's "suspendReason" variable. */
    public SuspendProcessInstanceCmd(Long processInstanceId, ILocaleString suspendReason, String suspendType) {
        super(processInstanceId);
        this.suspendReason = suspendReason;
        this.suspendType = suspendType;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        super.execute(commandContext);
        ExecutionEntity processInstance = commandContext.getExecutionEntityManager().findById(processInstanceId);
        // A reason with no text in the current language is skipped, so any earlier "suspendReason"
        // variable stays as it was.
        if (suspendReason != null && suspendReason.getLocaleValue() != null) {
            processInstance.setVariable("suspendReason", suspendReason.getLocaleValue());
        }
        if (suspendType != null) {
            processInstance.setVariable("suspendType", suspendType);
        }
        // Only the instance id and the suspend time are filled in here; the class comment says
        // activation closes this record.
        DurationDetailEntity detail = commandContext.getDurationDetailEntityManager().create();
        detail.setProcessInstanceId(processInstanceId);
        detail.setSuspendTime(WfUtils.now());
        commandContext.getDurationDetailEntityManager().insert(detail);
        return null;
    }

    /**
     * Supplies SUSPENDED to the inherited state-change logic.
     */
    @Override
    protected SuspensionState getNewState() {
        return ManagementConstants.SUSPENDED;
    }
}
