package kd.bos.workflow.engine.impl.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

/**
 * Writes the operation log of process handling (transfer, add-sign, coordinate, withdraw, jump,
 * suspend, ...). Missing time and operator are taken from the engine clock and the request.
 */
public class WfOperationLogUtil {

    private WfOperationLogUtil() {
    }

    public static void recordOperationLog(CommandContext commandContext, OperationLogEntity operationLog) {
        // A date the caller set is kept. Otherwise the engine clock is used, not the system time,
        // so a fixed clock fixes the log time too.
        if (operationLog.getCreateDate() == null) {
            operationLog.setCreateDate(now(commandContext));
        }
        // The request user fills the owner only when the caller set none. A user id that is not
        // numeric throws NumberFormatException from Long.valueOf.
        if (operationLog.getOwnerId() == null && RequestContext.get() != null && WfUtils.isNotEmpty(RequestContext.get().getUserId())) {
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            operationLog.setOwnerId(userId);
            // An owner name the caller already set is kept, even when the id comes from the
            // request.
            if (operationLog.getOwner() == null) {
                operationLog.setOwner(WfUtils.findUserName(userId));
            }
        }
        commandContext.getOperationLogEntityManager().insert(operationLog);
    }

    /** Logs an operation of the given type on a whole process instance. */
    public static void recordOperationLogByIdAndType(CommandContext commandContext, OperationLogEntity operationLog,
            Long processInstanceId, String type) {
        // This overwrites any instance id and type already on the log.
        operationLog.setProcInstId(processInstanceId);
        operationLog.setType(type);
        recordOperationLog(commandContext, operationLog);
    }

    /**
     * Logs a task handling (transfer, circulate, coordinate, ...) from its handle log; note and
     * type replace the handle log's when given.
     */
    public static void recordOperationLogFromTaskHandle(CommandContext commandContext, TaskHandleLogEntity handleLog,
            ILocaleString note, String type) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        operationLog.setTaskId(handleLog.getTaskId());
        operationLog.setProcInstId(handleLog.getProcessInstanceId());
        operationLog.setType(type != null ? type : handleLog.getType());
        // A null owner id is filled from the request user later. The owner name set on the next
        // line is not replaced then.
        operationLog.setOwnerId(handleLog.getOwnerId());
        // the handle log's owner text, else the name of the user it names (an administrator's transfer sets only the id)
        operationLog.setOwner(WfUtils.isNotEmpty(handleLog.getOwnerFormat()) ? handleLog.getOwnerFormat() : WfUtils.findUserName(handleLog.getOwnerId()));
        operationLog.setAssignee(handleLog.getAssignee());
        operationLog.setAssigneeId(handleLog.getAssigneeid() == null ? null : String.valueOf(handleLog.getAssigneeid()));
        operationLog.setOpinion(handleLog.getOpinion());
        operationLog.setNote(note);
        // The handle log's time comes first, so the operation log dates from the handling, not
        // from the moment of writing.
        operationLog.setCreateDate(handleLog.getCreateDate() != null ? handleLog.getCreateDate() : now(commandContext));
        recordOperationLog(commandContext, operationLog);
    }

    private static Date now(CommandContext commandContext) {
        return commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
    }
}
