/*
 * Removes an add-sign dynamic process of a given type from a task's current activity. It always
 * logs a withdraw operation first, then looks up dynamic resources matching the execution's
 * process instance, current activity instance and the requested type. An empty list yields
 * noresource without clearing; otherwise the result of DynProcessProcessorHelper.clearDynProcess
 * is returned.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;

/**
 * 清除加签任务
 */
public class TaskAddSignClearCmd extends TaskAddSignValidate implements Command<String>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long taskId;

    /**
     * Dynamic process type to clear, matched against the type column, such as addsignafter.
     */
    private String type;

    public TaskAddSignClearCmd(Long taskId, String type) {
        this.taskId = taskId;
        this.type = type;
    }

    @Override
    public String execute(CommandContext commandContext) {
        // The log is written before the lookup, so a call that ends in noresource still leaves a
        // withdraw entry.
        saveOperationLog(commandContext, taskId);
        ExecutionEntity execution = getExecutionEntity(commandContext, taskId);

        // 获取动态动态资源
        QFilter qInstanceId = new QFilter("processinstanceid", "=", execution.getProcessInstanceId());
        QFilter qActInstId = new QFilter("activityinstanceid", "=", execution.getCurrentActInstId());
        QFilter qType = new QFilter("type", "=", type);
        QFilter[] qFilters = new QFilter[] {qInstanceId, qActInstId, qType};

        List<DynamicResourceEntity> dynamicResourceEntities =
            commandContext.getDynamicResourceEntityManager().findByQueryFilters(qFilters);
        // Only an empty list stops here; a non-empty result goes on to clearDynProcess for the
        // same type.
        if (dynamicResourceEntities != null && dynamicResourceEntities.isEmpty()) {
            return "noresource";
        }
        return DynProcessProcessorHelper.clearDynProcess(execution, type);
    }

    private void saveOperationLog(CommandContext commandContext, Long taskId) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setTaskId(taskId);
        operationLog.setCreateDate(date);
        // Logged as type withdraw with no opinion, unlike the add-sign commands, which log type
        // addsign with the sign note.
        operationLog.setType("withdraw");
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        operationLog.setNote(WfUtils.getPromptWordLocaleString("清除加签", "TaskAddSignClearCmd_0", "bos-wf-engine"));
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }
}
