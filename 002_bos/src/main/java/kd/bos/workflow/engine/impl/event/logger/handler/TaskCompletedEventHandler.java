/*
 * Handles task completion in two steps. First it removes the rule-task relation records of every
 * participant except the assignee, so other users no longer see the finished task at runtime. Then
 * it builds a log entry from the common task fields plus the task's duration and any variables
 * carried by the event. Both steps use the same command context, and the cleanup runs before the
 * entry is built. Unlike the other handlers, it passes the task id and uses the task definition
 * key as the element id.
 */
package kd.bos.workflow.engine.impl.event.logger.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityWithVariablesEvent;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 任务完成事件日志处理器
 */
public class TaskCompletedEventHandler extends AbstractTaskEventHandler {
    @Override
    public EventLogEntryEntity generateEventLogEntry(CommandContext commandContext) {
        // The unchecked casts assume the event wraps a TaskEntity.
        ActivitiEntityEvent activitiEntityEvent = (ActivitiEntityEvent)event;
        TaskEntity task = (TaskEntity)activitiEntityEvent.getEntity();

        // 当任务被完成后，删除运行时可以看到该任务的参与者，只保留受让人
        List<IdentityLinkEntity> participants = commandContext.getIdentityLinkEntityManager().findIdentityLinksByTaskId(task.getId());
        // A null or empty participant list skips the cleanup entirely.
        if (participants != null && !participants.isEmpty()) {
            Long assigneeId = task.getAssigneeId();
            List<Long> others = new ArrayList<Long>();
            for (IdentityLinkEntity i : participants) {
                Long uid = i.getUserId();
                // Empty user ids and the assignee are skipped. If assigneeId is null, every
                // non-empty uid counts as another participant, and a user linked several times is
                // added several times.
                if (WfUtils.isNotEmpty(uid) && !uid.equals(assigneeId)) {
                    others.add(uid);
                }
            }
            if (!others.isEmpty()) {
                // Participants come from identity links, but deletion targets rule-task relations.
                // For example, users 1, 2 and 3 with assignee 2 delete the relations for [1, 3].
                commandContext.getRuleTaskRelationEntityManager().deleteEntitiesByTaskIdAndUid(task.getId(), others);// 移除所有未受让的参与者与任务的关联记录
            }
        }

        Map<String, Object> data = this.handleCommonTaskFields(task);
        // The duration is in milliseconds from task creation to this handler's timestamp; a task
        // created at 10:00:00.000 and logged at 10:00:05.000 gives 5000.
        long duration = timeStamp.getTime() - task.getCreateDate().getTime();
        this.putInMapIfNotNull(data, "duration", duration);
        if (event instanceof ActivitiEntityWithVariablesEvent) {
            ActivitiEntityWithVariablesEvent activitiEntityWithVariablesEvent = (ActivitiEntityWithVariablesEvent)event;
            if (activitiEntityWithVariablesEvent.getVariables() != null && !activitiEntityWithVariablesEvent.getVariables().isEmpty()) {
                Map<String, Object> variableMap = new HashMap<String, Object>();
                // Variable names are cast to String, so a key of any other type throws
                // ClassCastException.
                for (Object variableName : activitiEntityWithVariablesEvent.getVariables().keySet()) {
                    this.putInMapIfNotNull(variableMap, (String)variableName, activitiEntityWithVariablesEvent.getVariables().get(variableName));
                }
                // Local-scope variables are stored under localVariables and all others under
                // variables; only one of the two keys is written per event.
                if (activitiEntityWithVariablesEvent.isLocalScope()) {
                    this.putInMapIfNotNull(data, "localVariables", variableMap);
                } else {
                    this.putInMapIfNotNull(data, "variables", variableMap);
                }
            }
        }
        EventLogEntryEntity ret = this.createEventLogEntry(task.getProcessDefinitionId(),
                                              task.getProcessInstanceId(), task.getExecutionId(), task.getId(), task.getBusinessKey(), data);
        // The type text is formatted with the event type code and the task id.
        String type = String.format(((ActivitiEntityEvent)event).getType().getName(), ((ActivitiEntityEvent)event).getType().getCode(), task.getId());
        ret.setType(type);
        ret.setElementId(task.getTaskDefinitionKey());
        return ret;
    }
}
