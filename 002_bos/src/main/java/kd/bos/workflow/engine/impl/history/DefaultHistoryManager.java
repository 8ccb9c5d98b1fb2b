/*
 * Writes workflow history rows through the command context's entity managers, gated by the history
 * level. Creating an activity record links it back to the execution's current record and that
 * record forward to it. The new record then becomes the execution's current record, which
 * recordActivityEnd, recordTaskCreated and recordActivityExecutionType later look up. A task row
 * is created with the task and then updated field by field. Each task update does nothing when the
 * level is below AUDIT or no row exists. Process instance rows are written at start and closed
 * once at the end.
 */
package kd.bos.workflow.engine.impl.history;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricFeedbackEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * History kept in the wf_hi* tables: an activity instance per pass through a node or sequence flow
 * (linked to the one it came from), a task instance per task, and the end of the process instance.
 */
public class DefaultHistoryManager implements HistoryManager {

    private static final Log logger = LogFactory.getLog(DefaultHistoryManager.class);

    /**
     * A field is copied only when both the runtime and the history object have that property, so a
     * name missing on either side is skipped.
     */
    protected static final String[] FEEDBACK_FIELDS = {"id", "processInstanceId", "businessKey", "feedbackMsg",
        "feedbackImg", "feedbackAttach", "creatorId", "createDate", "modifierId", "modifyDate"};

    protected ProcessEngineConfigurationImpl processEngineConfiguration;
    /**
     * Stays AUDIT when the one-argument constructor is used.
     */
    protected HistoryLevel historyLevel = HistoryLevel.AUDIT;

    public DefaultHistoryManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    public DefaultHistoryManager(ProcessEngineConfigurationImpl processEngineConfiguration, HistoryLevel historyLevel) {
        this(processEngineConfiguration);
        this.historyLevel = historyLevel;
    }

    @Override
    public boolean isHistoryEnabled() {
        // Only NONE turns history off; the process instance start and end test this rather than a
        // level, so their rows are kept at every other level.
        return historyLevel != HistoryLevel.NONE;
    }

    @Override
    public boolean isHistoryLevelAtLeast(HistoryLevel level) {
        return historyLevel.isAtLeast(level);
    }

    protected CommandContext getCommandContext() {
        // Reads the thread's current command context on each call, so every method here must run
        // inside a command.
        return Context.getCommandContext();
    }

    protected Date now() {
        // All times and durations here come from the engine clock rather than the system time.
        return processEngineConfiguration.getClock().getCurrentTime();
    }

    @Override
    public HistoricActivityInstanceEntity createHistoricActivityInstanceEntity(ExecutionEntity execution) {
        // No history-level check here; recordActivityStart is the caller shown that checks the
        // level before calling.
        HistoricActivityInstanceEntityManager manager = getCommandContext().getHistoricActivityInstanceEntityManager();
        HistoricActivityInstanceEntity actInst = manager.create();
        FlowElement element = execution.getCurrentFlowElement();
        if (element != null) {
            actInst.setActivityId(element.getId());
            actInst.setActivityName(new LocaleString(element.getName()));
            actInst.setActivityType(element.getType() != null ? element.getType() : element.getClass().getSimpleName());
            // A join carries its pair as "<fork id>$<cycle>$<join id>" and reads it back to count the branches that
            // arrived; every other record a blank, as the readers walking a branch (the reject's cycle) look for that
            // pair in each record they pass and take only the join's arrivals as one node.
            NodeForkJoinModel model = element instanceof FlowNode ? ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(),
                execution.getProcessInstanceId()).getForkJoinModels().get(element.getId()) : null;
            String forkNodeId = model == null || !model.isJoinNode() ? null : model.getPairForkNodeId();
            // For example, fork F1 entered in cycle 2 paired with join J1 gives "F1$2$J1"; a
            // non-FlowNode element such as a sequence flow skips the model lookup.
            actInst.setJoinFlag(WfUtils.isEmpty(forkNodeId) ? " "
                : forkNodeId + "$" + ForkJoinUtils.getEnterForkCycle(forkNodeId, execution.getProcessInstance()) + "$" + element.getId());
        } else {
            // With no current element, only the activity id is copied; name, type and join flag
            // stay unset.
            actInst.setActivityId(execution.getCurrentActivityId());
        }
        actInst.setExecutionId(execution.getId());
        actInst.setProcessInstanceId(execution.getProcessInstanceId());
        actInst.setProcessDefinitionId(execution.getProcessDefinitionId());
        actInst.setBusinessKey(execution.getBusinessKey());
        actInst.setEntityNumber(execution.getEntityNumber());
        // The instance the execution comes from is its source; that one points forward to this.
        Long previousId = execution.getCurrentActInstId();
        actInst.setSourceElementId(previousId);
        actInst.setCreateDate(now());
        manager.insert(actInst);
        // The previous record gets a forward link only once: if it already points at a record, for
        // example when a second execution leaves it, the first link is kept.
        if (WfUtils.isNotEmpty(previousId)) {
            HistoricActivityInstanceEntity previous = manager.findById(previousId);
            if (previous != null && previous.getTargetElementId() == null) {
                previous.setTargetElementId(actInst.getId());
                manager.update(previous);
            }
        }
        // The new record becomes the execution's current one, so the next created record links
        // back to it and recordActivityEnd closes it.
        execution.setCurrentActInstId(actInst.getId());
        return actInst;
    }

    @Override
    public void recordActivityStart(ExecutionEntity execution) {
        // Below ACTIVITY level, or with no current element, no row is made and the execution's
        // current record id stays as it was.
        if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY) || execution.getCurrentFlowElement() == null) {
            return;
        }
        HistoricActivityInstanceEntity actInst = createHistoricActivityInstanceEntity(execution);
        if (execution.getParent() != null && !execution.getParent().isProcessInstanceType()) {
            // A parent that is not the process instance also points at the new record, so ending
            // that parent closes the same row.
            execution.getParent().setCurrentActInstId(actInst.getId());
        }
        // a business flow's bill relation row follows its bill into the node
        getCommandContext().getCirculateRelationEntityManager().updateCriculateRelation(actInst);
    }

    @Override
    public void recordActivityEnd(ExecutionEntity execution, String deleteReason) {
        // Without a current record there is nothing to close.
        if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY) || WfUtils.isEmpty(execution.getCurrentActInstId())) {
            return;
        }
        HistoricActivityInstanceEntityManager manager = getCommandContext().getHistoricActivityInstanceEntityManager();
        HistoricActivityInstanceEntity actInst = manager.findById(execution.getCurrentActInstId());
        // An already ended row is left alone, so a second end keeps the first end time and reason.
        if (actInst == null || actInst.getEndTime() != null) {
            return;
        }
        Date endTime = now();
        actInst.setEndTime(endTime);
        if (actInst.getCreateDate() != null) {
            // The span from create to end in milliseconds; for example, create at t=1000 ms and
            // end at t=3500 ms gives 2500. calRealDuration is a separate value computed by the
            // entity.
            actInst.setDurationInMillis(Long.valueOf(endTime.getTime() - actInst.getCreateDate().getTime()));
        }
        actInst.calRealDuration();
        // A null reason keeps any reason already stored, for example one set by
        // recordActivityExecutionType.
        if (deleteReason != null) {
            actInst.setDeleteReason(deleteReason);
        }
        // the user who handled the node's task; a reject back to this node gives the task to that user again
        HistoricTaskInstanceEntity hiTask = WfUtils.isEmpty(actInst.getTaskId()) ? null : findHistoricTask(actInst.getTaskId());
        // With no task history, whether below AUDIT or not found, the assignee is left as it was.
        if (hiTask != null) {
            actInst.setAssigneeId(hiTask.getAssigneeId());
        }
        manager.update(actInst);
        // A join is passed once for all the branches that reached it: the others wait there inactive, and their records
        // of it (the same join flag) end with the pass.
        if (WfUtils.isNotEmpty(actInst.getJoinFlag())) {
            for (HistoricActivityInstanceEntity arrival : manager.findByProInstIdAndJoinFlag(actInst.getProcessInstanceId(),
                    actInst.getJoinFlag(), execution.getId())) {
                // Arrivals already ended keep their time; the others take this pass's end time,
                // but no millisecond duration or delete reason.
                if (arrival.getEndTime() == null) {
                    arrival.setEndTime(endTime);
                    arrival.calRealDuration();
                    manager.update(arrival);
                }
            }
        }
    }

    @Override
    public void recordActivityExecutionType(ExecutionEntity execution, String executionType, String reason) {
        // Written at any history level, as long as the execution has a current record.
        if (WfUtils.isEmpty(execution.getCurrentActInstId())) {
            return;
        }
        HistoricActivityInstanceEntityManager manager = getCommandContext().getHistoricActivityInstanceEntityManager();
        HistoricActivityInstanceEntity actInst = manager.findById(execution.getCurrentActInstId());
        if (actInst == null) {
            return;
        }
        actInst.setExecutionType(executionType);
        // The reason goes into the delete-reason field, and a null reason keeps the one already
        // there.
        if (reason != null) {
            actInst.setDeleteReason(reason);
        }
        manager.update(actInst);
    }

    @Override
    public void recordProcessInstanceStart(ExecutionEntity processInstance) {
        if (!isHistoryEnabled()) {
            return;
        }
        HistoricProcessInstanceEntityManager manager = getCommandContext().getHistoricProcessInstanceEntityManager();
        HistoricProcessInstanceEntity hiProcInst = manager.create();
        DynamicObject data = hiProcInst.getDynamicObject();
        // The history row takes the instance's id as its own, which is how
        // recordProcessInstanceEnd finds it by id.
        data.set("id", processInstance.getId());
        data.set("processInstanceId", processInstance.getId());
        data.set("processDefinitionId", processInstance.getProcessDefinitionId());
        data.set("schemeId", processInstance.getSchemeId());
        data.set("businessKey", processInstance.getBusinessKey());
        data.set("entitynumber", processInstance.getEntityNumber());
        data.set("billNo", processInstance.getBillNo());
        data.set("bizTraceNo", processInstance.getBizTraceNo());
        data.set("startUserId", processInstance.getStartUserId());
        // The starter is also recorded as the row's creator.
        data.set("creatorid", processInstance.getStartUserId());
        if (WfUtils.isNotEmpty(processInstance.getStartUserId())) {
            // The starter's name is looked up only when a start user is set.
            data.set("startName", WfUtils.findUserName(processInstance.getStartUserId()));
        }
        data.set("entraBillName", processInstance.getEntraBillName());
        // The bill name fills both entraBillName and entityname.
        data.set("entityname", processInstance.getEntraBillName());
        data.set("subject", processInstance.getDynamicObject().get("subject"));
        data.set("processType", processInstance.getDynamicObject().get("processtype"));
        data.set("testingPlanId", processInstance.getTestingPlanId());
        if (WfUtils.isNotEmpty(processInstance.getSuperExecutionId())) {
            ExecutionEntity superExecution = getCommandContext().getExecutionEntityManager()
                .findById(processInstance.getSuperExecutionId());
            // For a sub-process, the parent's process instance id comes from the super execution;
            // if that execution cannot be found, the field is set to null.
            data.set("superProcessInstanceId", superExecution == null ? null : superExecution.getProcessInstanceId());
        }
        // Falls back to the engine clock when the instance has no create date; modifyDate takes
        // the same value.
        data.set("createDate", processInstance.getCreateDate() != null ? processInstance.getCreateDate() : now());
        data.set("modifyDate", data.get("createDate"));
        manager.insert(hiProcInst);
    }

    @Override
    public void recordProcessInstanceEnd(ExecutionEntity processInstance, String deleteReason, String activityId) {
        if (!isHistoryEnabled()) {
            return;
        }
        HistoricProcessInstanceEntity hiProcInst =
            getCommandContext().getHistoricProcessInstanceEntityManager().findById(processInstance.getId());
        // Closed once: a missing row, or one that already has an end time, makes later calls do
        // nothing.
        if (hiProcInst == null || hiProcInst.getEndTime() != null) {
            return;
        }
        Date endTime = now();
        hiProcInst.setEndTime(endTime);
        hiProcInst.setEndActivityId(activityId);
        // A null reason is stored as null here, unlike the activity end, which keeps an existing
        // reason.
        hiProcInst.setDeleteReason(deleteReason);
        // the end type's code (DynamicFlowUtil.getEndTypeByDynType): of the reason the instance is deleted for, else the
        // one a termination left on the instance, else "10" (normal)
        Object endType = processInstance.getVariable(VariableConstants.ENDTYPE);
        // A delete reason is mapped even when the variable is set, so a deletion overrides the
        // type a termination left.
        hiProcInst.setEndType(deleteReason != null ? DynamicFlowUtil.getEndTypeByDynType(deleteReason) : endType != null ? endType : "10");
        if (hiProcInst.getCreateDate() != null) {
            hiProcInst.setDurationInMillis(Long.valueOf(endTime.getTime() - hiProcInst.getCreateDate().getTime()));
        }
        getCommandContext().getHistoricProcessInstanceEntityManager().update(hiProcInst);
    }

    @Override
    public void recordTaskCreated(TaskEntity task, ExecutionEntity execution) {
        // Task history needs at least AUDIT level.
        if (!isHistoryLevelAtLeast(HistoryLevel.AUDIT)) {
            return;
        }
        HistoricTaskInstanceEntityManager manager = getCommandContext().getHistoricTaskInstanceEntityManager();
        HistoricTaskInstanceEntity hiTask = manager.create(task, execution);
        manager.insert(hiTask);
        // Only this link is guarded against a null execution or one with no current activity
        // record.
        if (execution != null && WfUtils.isNotEmpty(execution.getCurrentActInstId())) {
            HistoricActivityInstanceEntity actInst =
                getCommandContext().getHistoricActivityInstanceEntityManager().findById(execution.getCurrentActInstId());
            if (actInst != null) {
                // The activity record gets this task's id, which recordActivityEnd later uses to
                // copy the task's assignee onto the activity.
                actInst.setTaskId(task.getId());
                getCommandContext().getHistoricActivityInstanceEntityManager().update(actInst);
            }
        }
    }

    @Override
    public void recordTaskId(TaskEntity task) {
        if (!isHistoryLevelAtLeast(HistoryLevel.AUDIT)) {
            return;
        }
        HistoricTaskInstanceEntityManager manager = getCommandContext().getHistoricTaskInstanceEntityManager();
        // Inserts a row only when none exists for the task id, so repeated calls do not duplicate
        // it; unlike recordTaskCreated, it links no activity record.
        if (manager.findById(task.getId()) == null) {
            manager.insert(manager.create(task, task.getExecution()));
        }
    }

    @Override
    public void recordTaskAssignment(TaskEntity task) {
        // Like the task updates below, this relies on findHistoricTask for the AUDIT check and
        // does nothing when no row is found.
        HistoricTaskInstanceEntity hiTask = findHistoricTask(task.getId());
        if (hiTask != null) {
            hiTask.setAssigneeId(task.getAssigneeId());
            hiTask.setAssignee(task.getAssignee());
            updateHistoricTask(hiTask);
        }
    }

    @Override
    public void recordTaskAssigneeChange(Long taskId, Long assigneeId, ILocaleString assigneeName) {
        HistoricTaskInstanceEntity hiTask = findHistoricTask(taskId);
        if (hiTask != null) {
            hiTask.setAssigneeId(assigneeId);
            // Stores the name's locale value; a null name clears it.
            hiTask.setAssignee(assigneeName == null ? null : assigneeName.getLocaleValue());
            updateHistoricTask(hiTask);
        }
    }

    @Override
    public void recordTaskOwnerChange(Long taskId, Long ownerId, String ownerName) {
        HistoricTaskInstanceEntity hiTask = findHistoricTask(taskId);
        if (hiTask != null) {
            hiTask.setOwnerId(ownerId);
            hiTask.setOwner(ownerName);
            updateHistoricTask(hiTask);
        }
    }

    @Override
    public void recordTaskEnd(Long taskId, String deleteReason) {
        // Each call sets a new end time and reason even on a row that already ended; there is no
        // end-time test as there is for activities.
        HistoricTaskInstanceEntity hiTask = findHistoricTask(taskId);
        if (hiTask == null) {
            return;
        }
        Date endTime = now();
        hiTask.setEndTime(endTime);
        hiTask.setDeleteReason(deleteReason);
        if (hiTask.getCreateDate() != null) {
            hiTask.setDurationInMillis(Long.valueOf(endTime.getTime() - hiTask.getCreateDate().getTime()));
        }
        updateHistoricTask(hiTask);
    }

    @Override
    public void recordTaskExecutionTypeChange(Long taskId, String executionType) {
        HistoricTaskInstanceEntity hiTask = findHistoricTask(taskId);
        if (hiTask != null) {
            hiTask.setExecutionType(executionType);
            updateHistoricTask(hiTask);
        }
    }

    @Override
    public void recordTaskExecutionIdChange(Long taskId, Long executionId) {
        HistoricTaskInstanceEntity hiTask = findHistoricTask(taskId);
        if (hiTask != null) {
            hiTask.setExecutionId(executionId);
            updateHistoricTask(hiTask);
        }
    }

    @Override
    public void recordTaskParentTaskIdChange(Long taskId, Long parentTaskId) {
        HistoricTaskInstanceEntity hiTask = findHistoricTask(taskId);
        if (hiTask != null) {
            hiTask.setParentTaskId(parentTaskId);
            updateHistoricTask(hiTask);
        }
    }

    /** Each participant gets a history link to the task, naming the owner it acts for. */
    @Override
    public void recordTaskParticipant(Long taskId, Long ownerId, List<Long> participantIds) {
        // A null list writes nothing, and an empty one writes no links.
        if (!isHistoryLevelAtLeast(HistoryLevel.AUDIT) || participantIds == null) {
            return;
        }
        // Looked up once for all participants; without it the links are still inserted, just
        // without process instance and definition ids.
        HistoricTaskInstanceEntity hiTask = findHistoricTask(taskId);
        for (Long userId : participantIds) {
            // One new link per participant, for example two ids give two rows, with no check for
            // an existing link.
            HistoricIdentityLinkEntity link = getCommandContext().getHistoricIdentityLinkEntityManager().create();
            link.setTaskId(taskId);
            link.setUserId(userId);
            link.setType("participant");
            link.setOwnerId(ownerId);
            if (hiTask != null) {
                link.setProcessInstanceId(hiTask.getProcessInstanceId());
                link.setProcessDefId(hiTask.getProcessDefinitionId());
            }
            getCommandContext().getHistoricIdentityLinkEntityManager().insert(link);
        }
    }

    @Override
    public void recordFeedbackEntityCreated(FeedbackEntity feedback) {
        if (!isHistoryLevelAtLeast(HistoryLevel.AUDIT)) {
            return;
        }
        // The history row takes the feedback's own fields (same id, same values).
        HistoricFeedbackEntity hiFeedback = getCommandContext().getHistoricFeedbackEntityManager().create();
        DynamicObject source = feedback.getDynamicObject();
        DynamicObject target = hiFeedback.getDynamicObject();
        for (String field : FEEDBACK_FIELDS) {
            if (source.containsProperty(field) && target.containsProperty(field)) {
                target.set(field, source.get(field));
            }
        }
        getCommandContext().getHistoricFeedbackEntityManager().insert(hiFeedback);
    }

    @Override
    public void recordFeedbackEntityDelete(Long feedbackId) {
        if (!isHistoryLevelAtLeast(HistoryLevel.AUDIT)) {
            return;
        }
        // Deletes by the feedback's id, which the copy made equal to the history row's id.
        getCommandContext().getHistoricFeedbackEntityManager().delete(feedbackId);
    }

    protected HistoricTaskInstanceEntity findHistoricTask(Long taskId) {
        // Guard shared by the task updates: below AUDIT or with an empty id, it returns null
        // without querying.
        if (!isHistoryLevelAtLeast(HistoryLevel.AUDIT) || WfUtils.isEmpty(taskId)) {
            return null;
        }
        HistoricTaskInstanceEntity hiTask = getCommandContext().getHistoricTaskInstanceEntityManager().findById(taskId);
        if (hiTask == null) {
            // A missing row is only logged at info level, and callers treat null as nothing to
            // update.
            logger.info(String.format("no task history for task[%s]", taskId));
        }
        return hiTask;
    }

    @Override
    public void recordVariableUpdate(VariableInstanceEntity variable) {
        // Variables without an id are skipped, since the history row shares the variable's id.
        if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY) || WfUtils.isEmpty(variable.getId())) {
            return;
        }
        HistoricVariableInstanceEntityManager manager = getCommandContext().getHistoricVariableInstanceEntityManager();
        HistoricVariableInstanceEntity hiVar = manager.findById(variable.getId());
        if (hiVar == null) {
            hiVar = manager.create();
            hiVar.setId(variable.getId());
        }
        Object value = variable.getValue();
        hiVar.setName(variable.getName());
        hiVar.setType(variable.getType());
        hiVar.setTextValue(variable.getTextValue());
        // Long and Integer go into the long field, Double and BigDecimal into the double field
        // (BigDecimal 12.50 becomes 12.5), and any other value, such as Float or Short, sets both
        // fields to null.
        hiVar.setLongValue(value instanceof Long || value instanceof Integer ? Long.valueOf(((Number) value).longValue()) : null);
        hiVar.setDoubleValue(value instanceof Double || value instanceof java.math.BigDecimal ? Double.valueOf(((Number) value).doubleValue()) : null);
        hiVar.setTaskId(variable.getTaskId());
        hiVar.setExecutionId(variable.getExecutionId());
        hiVar.setProcessInstanceId(variable.getProcessInstanceId());
        manager.insert(hiVar); // saved by id: a new row or the update of the existing one
    }

    protected void updateHistoricTask(HistoricTaskInstanceEntity hiTask) {
        getCommandContext().getHistoricTaskInstanceEntityManager().update(hiTask);
    }

    public HistoryLevel getHistoryLevel() {
        return historyLevel;
    }

    public void setHistoryLevel(HistoryLevel historyLevel) {
        // Each method reads the level when it runs, so a change applies to every later call.
        this.historyLevel = historyLevel;
    }
}
