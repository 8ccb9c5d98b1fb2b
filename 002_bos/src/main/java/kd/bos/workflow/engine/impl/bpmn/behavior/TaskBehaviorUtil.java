package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.AuditPoint;
import kd.bos.workflow.bpmn.model.AuditPointModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoCoordinateModel;
import kd.bos.workflow.bpmn.model.ExpireModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.calculator.BillSubjectCalculatorImpl;
import kd.bos.workflow.engine.impl.calculator.BillSubjectCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * Helpers of the task behaviours: building a node's task from its execution, its subject and bill
 * number, the participant variable, delegation (委托) of participants, auto coordinators and audit
 * points.
 */
public final class TaskBehaviorUtil {

    /** Transient task variable with the node's participants as "1,2,3". */
    public static final String CURRENT_PARTICIPANT = "currentParticipant";
    /** Status of an active delegation setting. */
    public static final String DELEGATE_ACTIVE = "1";

    /**
     * Static helpers only; never instantiated.
     */
    private TaskBehaviorUtil() {
    }

    /** A new (not yet stored) task of the node for the execution. */
    public static TaskEntity buildTaskEntity(DelegateExecution execution, UserTask userTask) {
        CommandContext commandContext = Context.getCommandContext();
        ExecutionEntity executionEntity = (ExecutionEntity)execution;
        // Only created here, and stored by the caller.
        TaskEntity task = commandContext.getTaskEntityManager().create();
        task.setExecution(executionEntity);
        task.setExecutionId(executionEntity.getId());
        task.setProcessInstanceId(executionEntity.getProcessInstanceId());
        task.setProcessDefinitionId(executionEntity.getProcessDefinitionId());
        task.setTaskDefinitionKey(userTask.getId());
        task.setName(new LocaleString(userTask.getName()));
        task.setCategory(userTask.getType());
        task.setBusinessKey(executionEntity.getBusinessKey());
        task.setEntityNumber(executionEntity.getEntityNumber());
        task.setEntityName(executionEntity.getEntraBillName());
        task.setBillNo(executionEntity.getBillNo());
        task.setStarterId(executionEntity.getStartUserId());
        // the bill's type (its entity when it has none) groups the task in the task centre's navigation
        task.getDynamicObject().set("billtype", WfUtils.isNotEmpty(executionEntity.getBillType()) ? executionEntity.getBillType() : executionEntity.getEntityNumber());
        // an engine task: live when made, its source the workflow; the starter's name shows in the lists
        task.getDynamicObject().set("active", Boolean.TRUE);
        task.getDynamicObject().set("source", "wf");
        task.getDynamicObject().set("startName", WfUtils.findUserName(executionEntity.getStartUserId()));
        task.setOrgUnitId(executionEntity.getMainOrgId());
        task.setFormKey(userTask.getEntityNumber());
        task.setProcessingPage(userTask.getProcessingPage());
        task.setProcessingMobilePage(userTask.getProcessingMobilePage());
        // A new task always starts as manual and unhandled. buildTaskEntityWithParticipant may
        // overwrite the execution type.
        task.setExecutionType("byHand");
        task.setHandleState("unhandled");
        // Shown in the task centre unless the node hides it.
        task.setDisplay(!userTask.isHideTaskInCenter());
        task.setCreateDate(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
        // Counted from the create date set just above. The due date is null when no expiry
        // applies.
        task.setDueDate(getExpireDueDate(userTask.getExpireModel(), task.getCreateDate(), execution));
        return task;
    }

    /**
     * The due time of the node's expiry counted from the given time, or null: a fixed time ("30d", "2h", "45m"), or
     * the number an expression or a plug-in (IWorkflowPlugin.getExpireTime) gives for the execution, in the node's
     * time unit.
     */
    public static Date getExpireDueDate(ExpireModel expireModel, Date from, DelegateExecution execution) {
        // Expiry switched off, or no model at all, means no due date.
        String time = expireModel == null || !expireModel.isExpirebtn() ? null : expireModel.getExpireTime();
        // A value not already in the form "30d" is an expression or a plug-in key that must yield
        // a number. The node's time unit is then appended, so 3 with unit "h" gives "3h".
        if (time != null && !time.matches("[0-9]+[dhm]")) {
            Object value = "expression".equals(expireModel.getExpireType())
                ? Context.getProcessEngineConfiguration().getExpressionManager().createExpression(time).getValue(execution)
                : "plugin".equals(expireModel.getExpireType())
                    ? ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.TIMECONTROL, time, execution) : null;
            // longValue drops any fraction, so 2.5 with unit "d" gives "2d". A non-number result,
            // or an expire type that is neither "expression" nor "plugin", gives no due date.
            time = value instanceof Number ? ((Number)value).longValue() + expireModel.getTimeUnit() : null;
        }
        if (time == null || !time.matches("[0-9]+[dhm]")) {
            return null;
        }
        // The unit in milliseconds: "2h" from 10:00 gives 12:00, and "30d" adds 2,592,000,000 ms.
        long unit = time.endsWith("d") ? 86_400_000L : time.endsWith("h") ? 3_600_000L : 60_000L;
        // Digits too many for a long make Long.parseLong throw NumberFormatException.
        return new Date(from.getTime() + Long.parseLong(time.substring(0, time.length() - 1)) * unit);
    }

    /** The task a node would get next, with its participants, used to look ahead. */
    public static TaskEntity buildTaskEntityForNextNode(ExecutionEntity execution, UserTask userTask) {
        TaskEntity task = buildTaskEntity(execution, userTask);
        ParticipantCalculator calculator = Context.getProcessEngineConfiguration().getParticipantCalculator();
        List<Long> userIds = calculator.getUserIds(execution.getProcessInstanceId(), userTask.getId(),
            execution.getBusinessKey(), execution, true);
        // A node without a participant setting counts as not allowing an empty participant list.
        updateParticipantVariable(task, userIds,
            userTask.getParticipant() != null && userTask.getParticipant().isAllowNoneParticipant());
        return task;
    }

    /**
     * The task a node would get next when simulating the flow: the decisions, approvers, last
     * assignee and execution types chosen so far for the nodes are put on it as transient data.
     */
    public static TaskEntity buildTaskEntityWithParticipant(ExecutionEntity execution, UserTask userTask,
        Map<String, String> nodeIdMapAuditNumber, Map<String, String> nodeIdMapAgreePersonId, String lastAssign,
        Map<String, String> nodeIdMapExecutionType) {
        TaskEntity task = buildTaskEntityForNextNode(execution, userTask);
        String nodeId = userTask.getId();
        // Only nodes with an entry get the value. A null map or a null value leaves the task as
        // built.
        if (nodeIdMapAuditNumber != null && nodeIdMapAuditNumber.get(nodeId) != null) {
            task.setTransientVariableLocal("auditNumber", nodeIdMapAuditNumber.get(nodeId));
        }
        if (nodeIdMapAgreePersonId != null && nodeIdMapAgreePersonId.get(nodeId) != null) {
            task.setTransientVariableLocal("agreePersonId", nodeIdMapAgreePersonId.get(nodeId));
        }
        if (nodeIdMapExecutionType != null && nodeIdMapExecutionType.get(nodeId) != null) {
            task.setExecutionType(nodeIdMapExecutionType.get(nodeId));
        }
        if (WfUtils.isNotEmpty(lastAssign)) {
            task.setTransientVariableLocal("lastAssign", lastAssign);
        }
        return task;
    }

    /** Puts the participants on the task as "1,2,3" (transient "currentParticipant"). */
    public static void updateParticipantVariable(TaskEntity task, List<Long> userIds, boolean allowNoneParticipant) {
        if (userIds == null || userIds.isEmpty()) {
            // No participants gives an empty string if the node allows none, and null otherwise.
            // This keeps the two cases distinguishable for whoever reads the variable.
            task.setTransientVariable(CURRENT_PARTICIPANT, allowNoneParticipant ? "" : null);
            return;
        }
        // For example, [1, 2, 3] gives "1,2,3".
        task.setTransientVariable(CURRENT_PARTICIPANT, WfUtils.listToString(userIds, ","));
    }

    /** The task subject: the node's own subjects first, else the bill subject rule of the entity, evaluated for the task. */
    public static ILocaleString getTaskSubject(UserTask userTask, TaskEntity task, String businessKey,
        String entityNumber) {
        CommandContext commandContext = Context.getCommandContext();
        // The node's own subject is used when present and not empty. Otherwise the entity's bill
        // subject model is used.
        if (userTask != null && userTask.getSubject() != null && !userTask.getSubject().isEmpty()) {
            return new BillSubjectCalculatorImpl(commandContext.getProcessEngineConfiguration())
                .getSubjectByBillSubjectModel(userTask.getSubject(), businessKey, entityNumber, task);
        }
        return BillSubjectCalculatorUtil.getSubjectValue(businessKey, entityNumber, task,
            commandContext.getBillSubjectModelEntityManager(), Boolean.TRUE);
    }

    /** The bill's number (a base data's number), or the key when the entity has none. */
    public static String getTaskBillNo(String entityNumber, String businessKey) {
        // With no entity or no key there is nothing to look up, and the key itself is returned,
        // even if null.
        if (WfUtils.isEmpty(entityNumber) || WfUtils.isEmpty(businessKey)) {
            return businessKey;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        String field = null;
        // Bills use their configured bill-number field and base data the "number" field. Any other
        // entity type falls back to the key.
        if (type instanceof BillEntityType) {
            field = ((BillEntityType)type).getBillNo();
        } else if (type instanceof BasedataEntityType) {
            field = "number";
        }
        if (WfUtils.isEmpty(field)) {
            return businessKey;
        }
        DynamicObject bill = QueryServiceHelper.queryOne(entityNumber, field,
            new QFilter[] {new QFilter("id", "=", WfUtils.getBusinessKeyFromEntityType(businessKey, entityNumber))});
        // A bill that is not found gives the key back.
        return bill == null ? businessKey : bill.getString(field);
    }

    /** The number of a bill held in memory (not saved yet), read from the bill itself. */
    public static String getTaskBillNo(String entityNumber, DynamicObject bill) {
        // The key comes from the bill's primary key, and it is returned when no number field
        // applies.
        String businessKey = bill == null || bill.getPkValue() == null ? null : bill.getPkValue().toString();
        MainEntityType type = WfUtils.isEmpty(entityNumber) ? null : EntityMetadataCache.getDataEntityType(entityNumber);
        String field = type instanceof BillEntityType ? ((BillEntityType)type).getBillNo()
            : (type instanceof BasedataEntityType ? "number" : null);
        // The field must exist on the object. A bill loaded without it falls back to the key.
        if (bill == null || WfUtils.isEmpty(field) || !bill.containsProperty(field)) {
            return businessKey;
        }
        return bill.getString(field);
    }

    /** The operation's name on the entity, or the default when the entity has no such name. */
    public static ILocaleString getOperationName(String entityNumber, String operation, ILocaleString defaultValue) {
        if (WfUtils.isEmpty(operation)) {
            return defaultValue;
        }
        ILocaleString name = WfUtils.getOperationLocaleName(entityNumber, operation);
        // A missing name, an empty one, or one equal to the operation code itself all count as
        // having no name.
        if (name == null || WfUtils.isEmpty(name.getLocaleValue()) || operation.equals(name.getLocaleValue())) {
            return defaultValue;
        }
        return name;
    }

    /**
     * Each participant who delegated his tasks (an active delegation setting) also gets the trustees
     * as participants of the task; auto coordinators are not given delegates.
     */
    public static void taskDelegate(TaskEntity task, List<Long> nodeParticipantIds, List<Long> autoCoordinatorIds) {
        // With no participants there is nobody to delegate for.
        if (nodeParticipantIds == null || nodeParticipantIds.isEmpty()) {
            return;
        }
        CommandContext commandContext = Context.getCommandContext();
        DelegateSettingEntityManager manager = commandContext.getDelegateSettingEntityManager();
        // Holds everyone already on the task. A trustee who is already a participant, or who is
        // reached through two participants, gets only one link.
        Set<Long> existing = new HashSet<>(nodeParticipantIds);
        for (Long participantId : new ArrayList<>(nodeParticipantIds)) {
            // Auto coordinators' delegations are not followed.
            if (autoCoordinatorIds != null && autoCoordinatorIds.contains(participantId)) {
                continue;
            }
            // A fresh map for each participant, so each link gets the setting from this
            // participant's own chain.
            Map<Long, Long> delegateIds = new java.util.HashMap<>();
            for (Long trusteeId : findTrustParticipants(manager, participantId, task, delegateIds)) {
                if (existing.add(trusteeId)) {
                    // The owner is the node participant at the start of the chain. For A to B to
                    // C, C's link has owner A and the setting that named C.
                    IdentityLinkEntity link = task.addUserIdentityLink(trusteeId, "participant");
                    link.setDelegateId(delegateIds.get(trusteeId));
                    link.setOwnerId(participantId);
                }
            }
        }
    }

    /**
     * The trustees of a participant, following delegation chains (A to B, B to C gives B and C);
     * the map receives for each trustee the delegation setting that made him one.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Set<Long> findTrustParticipants(DelegateSettingEntityManager manager, Long participantId,
        TaskEntity task, Map delegateIds) {
        // Keeps the trustees in the order they were found.
        Set<Long> trustees = new LinkedHashSet<>();
        List<Long> todo = new ArrayList<>();
        todo.add(participantId);
        // The seen set ends cycles: A to B plus B to A stops after B. The participant himself is
        // never returned.
        Set<Long> seen = new HashSet<>();
        seen.add(participantId);
        while (!todo.isEmpty()) {
            // Taken from the front, so the chain is walked breadth-first: direct trustees come
            // before their own trustees.
            Long assignorId = todo.remove(0);
            List<DelegateSettingEntity> settings = manager.findByQueryFilters(new QFilter[] {
                new QFilter("status", "=", DELEGATE_ACTIVE), new QFilter("assignorid", "=", assignorId)});
            for (DelegateSettingEntity setting : settings) {
                Long trusteeId = setting.getTrusteeId();
                // A trustee reached twice keeps the first setting found.
                if (trusteeId != null && seen.add(trusteeId)) {
                    trustees.add(trusteeId);
                    delegateIds.put(trusteeId, setting.getId());
                    todo.add(trusteeId);
                }
            }
        }
        return trustees;
    }

    /** The users the node's auto-coordinate setting names for the task. */
    public static List<Long> calcAutoCoordinatorIds(CommandContext commandContext, ExecutionEntity execution,
        TaskEntity task, UserTask userTask) {
        AutoCoordinateModel model = userTask.getAutoCoordinateModel();
        // When no auto-coordinate participants are configured, the result is an empty list that
        // can be modified.
        if (model == null || model.getAutoCoordinate() == null || model.getAutoCoordinate().getParticipant() == null
            || model.getAutoCoordinate().getParticipant().isEmpty()) {
            return new ArrayList<>();
        }
        ParticipantCalculator calculator = commandContext.getProcessEngineConfiguration().getParticipantCalculator();
        // Evaluated against the task when there is one, otherwise against the execution.
        List<Long> userIds = calculator.getUserIds(userTask.getId(), task != null ? task : execution,
            model.getAutoCoordinate().getParticipant());
        // Returned as a copy, so callers may change it.
        return userIds == null ? new ArrayList<>() : new ArrayList<>(userIds);
    }

    /** Records for the task each audit point of the node whose rule holds (or that has none). */
    public static void calculateAuditPoint(DelegateExecution execution, AuditTask auditTask) {
        AuditPointModel model = auditTask.getAuditPointModel();
        if (model == null || model.getAuditPoints() == null || model.getAuditPoints().isEmpty()) {
            return;
        }
        CommandContext commandContext = Context.getCommandContext();
        ExecutionEntity executionEntity = (ExecutionEntity)execution;
        TaskEntity task = executionEntity.getCurrentTask();
        // seq is the point's 1-based position in the model and is counted for every point, so
        // skipped points leave gaps. If points 1 and 3 match but 2 does not, the records get seq 1
        // and 3.
        int seq = 0;
        for (AuditPoint point : model.getAuditPoints()) {
            seq++;
            // A point without a rule always matches. A rule is evaluated against the task when
            // there is one.
            boolean match = point.getBizrule() == null
                || ConditionUtil.hasTrueCondition(point.getBizrule(), task != null ? task : execution,
                    ConditionUtil.getConInstKey(point.getId(), "auditPoint"));
            if (!match) {
                continue;
            }
            AuditPointInstanceEntity instance = commandContext.getAuditPointInstanceEntityManager().create();
            instance.setAuditPointSeq(seq);
            instance.setProcessInstanceId(executionEntity.getProcessInstanceId());
            instance.setExecutionId(executionEntity.getId());
            instance.setActivityInstanceId(executionEntity.getCurrentActInstId());
            // Without a current task, the record has no task id.
            instance.setTaskId(task == null ? null : task.getId());
            instance.setActId(auditTask.getId());
            instance.setBusinessKey(executionEntity.getBusinessKey());
            instance.setEntityNumber(executionEntity.getEntityNumber());
            instance.setType(point.getId());
            instance.setCondition(point.getBizrule() == null ? null : point.getBizrule().getExpression());
            commandContext.getAuditPointInstanceEntityManager().insert(instance);
        }
    }
}
