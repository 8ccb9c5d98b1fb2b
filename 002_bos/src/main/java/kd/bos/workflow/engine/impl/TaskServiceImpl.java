/*
 * Implements TaskService as a facade over the inherited command executor. Most methods build a
 * command object and hand it to the executor, and the rest pass a lambda that reads or writes
 * through the command context's entity managers. A few methods query the database directly without
 * the executor. The task-center list methods copy their positional arguments into locals named for
 * what callers put there, then choose between the to-do, handled and applied lists by a list-type
 * string. Three private helpers are shared: lastNodeComments picks the comments of a bill's last
 * handled node, applyedProcesses builds paged SQL over ended instances, and fillTrdComment maps a
 * third-party opinion onto a comment entity.
 */
package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.AuditPoint;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.history.HistoricTaskInstance;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.GetAfterPreComputorRecordCmd;
import kd.bos.workflow.engine.impl.cmd.GetApproversMapByBusinessKeysCmd;
import kd.bos.workflow.engine.impl.cmd.execution.AddJointAuditParticipantsCmd;
import kd.bos.workflow.engine.impl.cmd.execution.RemoveJointAuditParticipantsCmd;
import kd.bos.workflow.engine.impl.cmd.startup.AddressProcessCmd;
import kd.bos.workflow.engine.impl.cmd.task.AdminTransferTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.AllTasksAllowCirculateCmd;
import kd.bos.workflow.engine.impl.cmd.task.AllTasksAllowTransferCmd;
import kd.bos.workflow.engine.impl.cmd.task.ApprovalRecordCmd;
import kd.bos.workflow.engine.impl.cmd.task.ApprovalRecordInclCoordinateCmd;
import kd.bos.workflow.engine.impl.cmd.task.BatchDeleteTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.CanWithdrawTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.ClearFolderDataCmd;
import kd.bos.workflow.engine.impl.cmd.task.CloseTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.CompleteTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.ExecuteFolderCmd;
import kd.bos.workflow.engine.impl.cmd.task.FindTaskByActivityInstanceIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.FindTaskByIdAndTypeCmd;
import kd.bos.workflow.engine.impl.cmd.task.FindTaskByProcInstIdAndTaskDefKeyCmd;
import kd.bos.workflow.engine.impl.cmd.task.FindTaskCategorysByTaskIdsCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetApplyTasksDataForApiCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetApprovalDecisionOptionsCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetApprovalRecordItemsByParentTaskIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetAuditAllowModifiedFieldsCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetBillExecutionInBizFlowCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetCommentForPrintByTypeCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetCommentForPrintCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetMCNavigationDataCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetNameFormatByTaskIdAndUserIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetNextUseableUserTaskNodeCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetOperationLogsByTaskIdOrProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetOperationLogsCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetParticipantInfoByTaskIdAndUserIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetSecUserInfoCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTCBillInfoCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetToHandleTasksMessageCmd;
import kd.bos.workflow.engine.impl.cmd.task.JudgeForkTaskCanRejectCmd;
import kd.bos.workflow.engine.impl.cmd.task.ParticipantScope;
import kd.bos.workflow.engine.impl.cmd.task.RevoteCompositeTaskIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.SetDynParticipantVariCmd;
import kd.bos.workflow.engine.impl.cmd.task.SetUpAgentTaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.SkipTaskAndContinueCmd;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.cmd.task.TaskCirculationCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateReplyCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateRequestCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateRequestWithdrawCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateWithdrawCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCustomHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.TaskRemindersCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskTransferCmd;
import kd.bos.workflow.engine.impl.cmd.task.WithdrawTansferCoordinateTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.WithdrawTansferTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.delegatesetting.GetDelegateTaskDataCmd;
import kd.bos.workflow.engine.impl.cmd.task.delegatesetting.GetDelegateTaskDataCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.delegatesetting.GetTaskCenterDelegateCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.delegatesetting.GetTaskCenterDelegateDataCmd;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantApplyedTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantGetApplyTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantGetCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantGetHandledTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.updateTaskInfoAndParticipantCmd;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.IDynamicResourceItem;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.taskrule.VerifyConditionUtils;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.ThirdCommentInfo;

/**
 * Task facade: completing, transferring, coordinating and withdrawing tasks, comments, approval
 * records, task-center folders and rules, and the process assistant. Each call runs as a command
 * through the command executor.
 */
public class TaskServiceImpl extends ServiceImpl implements TaskService {

    /**
     * Leaves the configuration and the executor unset, so the inherited setters must supply both
     * before any method here runs.
     */
    public TaskServiceImpl() {
    }

    /**
     * The executor is taken from the configuration, so every command in this class runs through
     * that configuration's executor.
     */
    public TaskServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public void complete(Long taskId, Long currentUserId, Map<String, Object> params) {
        // Passes false as the check flag and discards the command's answer. completeWithCheck
        // builds the same command with true and returns its string result to the caller.
        commandExecutor.execute(new CompleteTaskCmd(taskId, currentUserId, params, false));
    }

    @Override
    public String completeWithCheck(Long taskId, Long currentUserId, Map<String, Object> params) {
        return commandExecutor.execute(new CompleteTaskCmd(taskId, currentUserId, params, true));
    }

    /**
     * Wraps the single id in a one-element array so the batch command serves one task. The params
     * are copied, and null becomes an empty map, so the command can add entries without touching
     * the caller's map. The false flag differs from the true that updateBillAndCompleteForBatch
     * passes.
     */
    @Override
    public String updateBillAndComplete(Long taskId, Long currentUserId, Map<String, Object> params) {
        // the bill's changes come with the params; the answer is the completion's JSON (success, result, message)
        return commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.task.BatchCompleteTask(new Long[] { taskId }, currentUserId, false,
                params == null ? new HashMap<>() : new HashMap<>(params)));
    }

    @Override
    public EntityQueryBuilder<TaskEntity> createTaskQuery() {
        // Not run through the executor: it returns a query builder from the task entity manager
        // bound to this configuration, so it needs processEngineConfiguration set, not only
        // commandExecutor.
        return processEngineConfiguration.getTaskEntityManager().createQueryBuilder(processEngineConfiguration);
    }

    @Override
    public Comment addComment(Long taskId, Long userId, Long commentId, String message, Map<String, Object> params) {
        // Loading the task, building the variables and writing the comment all happen in one
        // command context. The task is read only to learn its process instance, so an unknown task
        // id still produces a comment, with a null instance id.
        return commandExecutor.execute(ctx -> {
            TaskEntity task = ctx.getTaskEntityManager().findById(taskId);
            // The copy keeps the caller's map unchanged when auditMessage is added below, and null
            // params start from an empty map.
            Map<String, Object> variables = params == null ? new HashMap<>() : new HashMap<>(params);
            // An auditMessage already in params wins over the message argument, and a null message
            // adds nothing. Example: params {auditMessage: "ok"} with message "fine" keeps "ok",
            // while params {} with message "fine" stores "fine".
            if (message != null && !variables.containsKey("auditMessage")) {
                variables.put("auditMessage", message);
            }
            Long processInstanceId = task != null ? task.getProcessInstanceId() : null;
            return ctx.getProcessEngineConfiguration().getTaskHelper().addComment(taskId, processInstanceId, userId, null, variables);
        });
    }

    @Override
    public List<CommentEntity> getTaskComments(Long taskId) {
        return commandExecutor.execute(ctx -> ctx.getCommentEntityManager().findCommentsByTaskId(taskId));
    }

    @Override
    public List<Map<String, Object>> getNextUserTaskNode(UserTask task, String target, Long ownerId, Map<String, Object> ext) {
        // The three getNextUserTaskNode overloads each delegate to one command. This overload and
        // the third use GetNextUseableUserTaskNodeCmd with different constructor inputs, and the
        // second looks the next node up by business key.
        return commandExecutor.execute(new GetNextUseableUserTaskNodeCmd(task, target, ownerId, ext));
    }

    @Override
    public List<Map<String, Object>> getNextUserTaskNode(String businessKey) {
        return commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.task.GetNextNodeByBusinesskeyCmd(businessKey));
    }

    @Override
    public List<Map<String, Object>> getNextUserTaskNode(UserTask task, TaskInfo taskInfo, Map<String, Object> assignHistory) {
        return commandExecutor.execute(new GetNextUseableUserTaskNodeCmd(task, taskInfo, assignHistory));
    }

    @Override
    public List<Map<String, Object>> queryTaskListData(int taskShowType, String billModes) {
        // Always throws the localized not-supported WFException, naming this operation.
        throw notSupported("queryTaskListData");
    }

    @Override
    public List<Map<String, Object>> showBillInfo(Long taskId) {
        // the bill of the to-do task as the task center opens it
        List<Map<String, Object>> info = new ArrayList<>();
        // The list type is fixed to toHandle, so this always shows the to-do view of the bill. A
        // null answer gives an empty list instead of a list holding null, and the
        // Map<String,String> is copied into a new HashMap to fit the list's element type.
        Map<String, String> bill = commandExecutor.execute(new GetTCBillInfoCmd(taskId, "toHandle"));
        if (bill != null) {
            info.add(new HashMap<>(bill));
        }
        return info;
    }

    @Override
    public TaskInfo findTaskByIdAndType(Long taskId, String processType) {
        return commandExecutor.execute(new FindTaskByIdAndTypeCmd(taskId, processType));
    }

    @Override
    public Map<String, String> getBillForTaskCenter(Long taskId, String processType) {
        return commandExecutor.execute(new GetTCBillInfoCmd(taskId, processType));
    }

    @Override
    public TaskInfo findTaskByActivityInstanceId(Long activityInstanceId) {
        return commandExecutor.execute(new FindTaskByActivityInstanceIdCmd(activityInstanceId));
    }

    @Override
    public List<IApprovalRecordGroup> queryApprovalRecord(Long processInstId, String userTaskId) {
        // Both this overload and the next pass the instance id and user-task id to
        // ApprovalRecordCmd. The processType argument of the next overload does not reach the
        // command, so the two give the same answer for equal ids.
        return commandExecutor.execute(new ApprovalRecordCmd(processInstId, userTaskId));
    }

    @Override
    public List<IApprovalRecordGroup> queryApprovalRecord(Long processInstId, String userTaskId, String processType) {
        return commandExecutor.execute(new ApprovalRecordCmd(processInstId, userTaskId));
    }

    @Override
    public List<IApprovalRecordGroup> queryApprovalRecord(Long processInstId, String isHisTask, String processType, Boolean isCoordinate) {
        // Only a coordinate request without an instance id goes to
        // ApprovalRecordInclCoordinateCmd, keyed by the isHisTask argument. Every other
        // combination passes isHisTask as the user-task id to ApprovalRecordCmd. Example: (null,
        // "k", any type, TRUE) takes the first branch, while (5, "k", any type, TRUE) and (null,
        // "k", any type, null) take the second.
        if (Boolean.TRUE.equals(isCoordinate) && processInstId == null) {
            return commandExecutor.execute(new ApprovalRecordInclCoordinateCmd(isHisTask));
        }
        return commandExecutor.execute(new ApprovalRecordCmd(processInstId, isHisTask));
    }

    @Override
    public List<ApprovalRecordItem> queryAllApprovalRecord(Long processInstId, String processType) {
        List<ApprovalRecordItem> items = new ArrayList<>();
        // Flattens every group's children in group order, then child order. Only
        // ApprovalRecordItem instances are kept, so any other IApprovalRecordItem kind is dropped
        // from the result. The user-task id passed to the command is null.
        for (IApprovalRecordGroup group : commandExecutor.execute(new ApprovalRecordCmd(processInstId, null))) {
            for (kd.bos.workflow.component.approvalrecord.IApprovalRecordItem item : group.getChildren()) {
                if (item instanceof ApprovalRecordItem) {
                    items.add((ApprovalRecordItem) item);
                }
            }
        }
        return items;
    }

    @Override
    public DynamicObjectCollection getTaskCenterData(int pageIndex, int pageSize, String appId, String entityNumber, String processType, String transProcessType, String keyword, List<Object> orderBy, String filters) {
        // the task center passes: user id, bill type, entity number, list type ("toHandle", "handled",
        // "applyed"), filter sql, its parameters and the order
        final String userId = appId;
        // Copying into final locals lets the lambda capture them and names each position by what
        // the task center puts there.
        final String billType = entityNumber;
        final String entity = processType;
        final String listType = transProcessType;
        final String filterSql = keyword;
        final List<Object> params = orderBy;
        final String order = filters;
        // listType selects the source. "handled" reads historic tasks assigned to the user,
        // "applyed" runs the SQL in applyedProcesses, and any other value, including null and
        // "toHandle", reads the participant's to-do tasks. Comparison is exact and case-sensitive.
        return commandExecutor.execute(ctx -> {
            if ("handled".equals(listType)) {
                return ctx.getHistoricTaskInstanceEntityManager().getHandledTasksByAssigneeid(userId, billType, entity, pageIndex,
                        pageSize, filterSql, params, order);
            }
            if ("applyed".equals(listType)) {
                return applyedProcesses(userId, entity, pageIndex, pageSize, filterSql, params, order);
            }
            return ctx.getTaskEntityManager().getToHandleTasksByParticipantId(userId, billType, entity, pageIndex, pageSize, filterSql,
                    null, params, order);
        });
    }

    @Override
    public long getTaskCenterDataCount(String appId, String entityNumber, String processType, String keyword, List<Object> nativeFilters) {
        // the task center passes: user id, list type, entity number, filter sql and its parameters
        final String userId = appId;
        // The count takes its list type from the second position, while getTaskCenterData reads it
        // from the fourth.
        final String listType = entityNumber;
        final String entity = processType;
        final String filterSql = keyword;
        return commandExecutor.execute(ctx -> {
            if ("handled".equals(listType)) {
                // The bill type passed is null, unlike the data call, and nativeFilters carries
                // the filter's parameters.
                return ctx.getHistoricTaskInstanceEntityManager().getHandledTasksCountByAssigneeid(userId, null, entity, filterSql, nativeFilters);
            }
            if ("applyed".equals(listType)) {
                // No count query exists for the applied list, so this fetches every row from
                // offset 0 and counts them. The limit is one below Integer.MAX_VALUE so that start
                // + limit in applyedProcesses stays positive: 0 + 2147483646 fits in an int. The
                // order is null, so only the default end-time order applies.
                return (long) applyedProcesses(userId, entity, 0, Integer.MAX_VALUE - 1, filterSql, nativeFilters, null).size();
            }
            return ctx.getTaskEntityManager().getToHandleTasksCountByParticipantId(userId, null, entity, filterSql, nativeFilters);
        });
    }

    /**
     * The seven arguments go to GetTasksForApiCmd unchanged and in order; the command reads them
     * by the positions given in the comment below.
     */
    @Override
    public DynamicObjectCollection getTasksDataForApi(int pageIndex, int pageSize, String appId, String entityNumber, String isHisTask, List<Object> orderBy, String keyword) {
        // the api passes: user id, filter sql, show type, parameters and order
        return commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.task.GetTasksForApiCmd(pageIndex, pageSize, appId, entityNumber,
                isHisTask, orderBy, keyword));
    }

    /**
     * appId is the assignee, and bill type and entity are null. The last four arguments fill the
     * remaining slots of a nine-argument getHandledTasksByAssigneeid, a different overload from
     * the eight-argument one getTaskCenterData calls.
     */
    @Override
    public DynamicObjectCollection getHistoryTasksDataForApi(int pageIndex, int pageSize, String appId, String entityNumber, String isHisTask, List<Object> orderBy, String keyword) {
        // the api passes: user id, filter sql, show type, parameters and order
        return commandExecutor.execute(ctx -> ctx.getHistoricTaskInstanceEntityManager().getHandledTasksByAssigneeid(appId, null, null,
                pageIndex, pageSize, entityNumber, isHisTask, orderBy, keyword));
    }

    @Override
    public DynamicObjectCollection getTaskCenterCustomData(int pageIndex, int pageSize, long customId, String keyword, String activeTab, List<Object> orderBy, String filters) {
        // the folder list passes: folder id, list type ("toHandle"/"handled"), filter sql, parameters, order
        final String listType = keyword;
        // Any list type other than "handled", null included, reads the to-do tasks filed in folder
        // customId.
        final String filterSql = activeTab;
        final List<Object> params = orderBy;
        final String order = filters;
        return commandExecutor.execute(ctx -> "handled".equals(listType)
                ? ctx.getHistoricTaskInstanceEntityManager().getHandledTaskByFolderId(customId, pageIndex, pageSize, filterSql, params, order)
                : ctx.getTaskEntityManager().getToHandleTaskByFolderId(customId, pageIndex, pageSize, filterSql, params, order));
    }

    @Override
    public long getTaskCenterCustomCount(long customId, String type, String keyword, List<Object> nativeFilters) {
        // Here the list type arrives directly as type, and keyword with nativeFilters carry the
        // filter SQL and its parameters.
        return commandExecutor.execute(ctx -> "handled".equals(type)
                ? ctx.getHistoricTaskInstanceEntityManager().getHandledTaskCountByFolderId(customId, keyword, nativeFilters)
                : ctx.getTaskEntityManager().getToHandleTaskCountByFolderId(customId, keyword, nativeFilters));
    }

    @Override
    public DynamicObjectCollection getTaskCenterTransferData(int pageIndex, int pageSize, String appId, String entityNumber, String transProcessType, List<Object> orderBy, String filters) {
        // the transfer list passes: user id, list type ("toHandle"/"handled"), filter sql, parameters, order
        final String userId = appId;
        // The transfer list takes user id, list type and filter SQL from three string positions,
        // and anything but "handled" gives the to-do transfers.
        final String listType = entityNumber;
        final String filterSql = transProcessType;
        final List<Object> params = orderBy;
        final String order = filters;
        return commandExecutor.execute(ctx -> "handled".equals(listType)
                ? ctx.getHistoricTaskInstanceEntityManager().getTransferHandledTask(userId, pageIndex, pageSize, filterSql, params, order)
                : ctx.getTaskEntityManager().getTransferToHandleTask(userId, pageIndex, pageSize, filterSql, params, order));
    }

    @Override
    public int getTaskCenterTransferCount(String appId, String entityNumber, String transProcessType, List<Object> orderBy) {
        final String userId = appId;
        final String listType = entityNumber;
        final String filterSql = transProcessType;
        final List<Object> params = orderBy;
        // orderBy carries the filter's parameters here, not an order, and the count passes no
        // order at all.
        return commandExecutor.execute(ctx -> "handled".equals(listType)
                ? ctx.getHistoricTaskInstanceEntityManager().getTransferHandledTaskCount(userId, filterSql, params)
                : ctx.getTaskEntityManager().getTransferToHandleTaskCount(userId, filterSql, params));
    }

    @Override
    public DynamicObjectCollection getTaskCenterDelegateData(int pageIndex, int pageSize, String appId, String entityNumber, String type, List<Object> orderBy, String filters) {
        // The two getTaskCenterDelegateData overloads feed one command through different
        // constructors: positional strings and a parameter list here, a QFilter list and a keyword
        // in the next.
        return commandExecutor.execute(new GetTaskCenterDelegateDataCmd(pageIndex, pageSize, appId, entityNumber, type, orderBy, filters));
    }

    @Override
    public DynamicObjectCollection getTaskCenterDelegateData(int pageIndex, int pageSize, String entityNumber, List<QFilter> filters, String keyword) {
        return commandExecutor.execute(new GetTaskCenterDelegateDataCmd(pageIndex, pageSize, entityNumber, filters, keyword));
    }

    @Override
    public int getTaskCenterDelegateCount(String appId, String entityNumber, String type, List<Object> orderBy) {
        // The delegate count likewise has two constructors: positional strings here, and an entity
        // number with native QFilters in the next overload.
        return commandExecutor.execute(new GetTaskCenterDelegateCountCmd(appId, entityNumber, type, orderBy));
    }

    @Override
    public int getTaskCenterDelegateCount(String entityNumber, List<QFilter> nativeFilter) {
        return commandExecutor.execute(new GetTaskCenterDelegateCountCmd(entityNumber, nativeFilter));
    }

    @Override
    public List<TaskCenterNavigationEntity> getTCNavigationTreeData(long currentUserId) {
        // The navigation tree of the user, read through the navigation entity manager inside one
        // command.
        return commandExecutor.execute(ctx -> ctx.getTaskCenterNavigationEntityManager().getNavigationByUserid(currentUserId));
    }

    @Override
    public Map<String, Object> getTCTaskInfoById(Long userId, String entityNumber) {
        // the id is a row of entityNumber (task, execution or their history): its process instance
        DynamicObject row = kd.bos.servicehelper.QueryServiceHelper.queryOne(entityNumber, "processInstanceId", new QFilter[] { new QFilter("id", "=", userId) });
        // Runs directly through QueryServiceHelper, not through the executor. The userId argument
        // is matched against the id column of entityNumber. The processInstanceId key is always
        // present, with value null when no row matches.
        Map<String, Object> info = new HashMap<>();
        info.put("processInstanceId", row == null ? null : row.getLong("processInstanceId"));
        return info;
    }

    @Override
    public void withdrawAbandonTask(Long endcomTaskId, Long userId) {
        // Only the task id is passed on, so this fails the same ways as the task-id path of
        // withdrawTask.
        withdraw(endcomTaskId);
    }

    @Override
    public void withdrawTask(Long previousTaskId, Long userId) {
        if (previousTaskId == null && userId != null) {
            // the running application's caller passes (null, executionId): the whole process is withdrawn
            withdrawProcess(String.valueOf(userId), null);
            // A null task id with a null user id does not return here; it reaches withdraw(null),
            // which throws the not-found error naming null.
            return;
        }
        withdraw(previousTaskId);
    }

    private void withdraw(Long previousTaskId) {
        // 撤回: the handled task's node becomes the current node again; the nodes reached since are left
        commandExecutor.execute(ctx -> {
            // The id is looked up in history first, and a null id skips the lookup and is reported
            // as not found.
            kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity hiTask =
                    previousTaskId == null ? null : ctx.getHistoricTaskInstanceEntityManager().findById(previousTaskId);
            if (hiTask == null) {
                throw new kd.bos.workflow.exception.WFObjectNotFoundException(String.format(kd.bos.dataentity.resource.ResManager
                        .loadKDString("任务[%s]不存在，不能撤回。", "TaskServiceImpl_1", "bos-wf-engine"), previousTaskId));
            }
            // When the execution manager has no row for the task's instance, the process counts as
            // ended and processend is raised.
            ExecutionEntity processInstance = ctx.getExecutionEntityManager().findById(hiTask.getProcessInstanceId());
            if (processInstance == null) {
                throw new kd.bos.workflow.exception.WFTaskException(kd.bos.workflow.exception.WFErrorCode.processend());
            }
            // A task still present among running tasks has not been handled yet. This check comes
            // after the instance check, so for an ended process processend is reported first.
            if (ctx.getTaskEntityManager().findById(previousTaskId) != null) {
                // not handled yet: nothing to take back
                throw new kd.bos.workflow.exception.WFTaskException(kd.bos.workflow.exception.WFErrorCode.canNotWithdraw(),
                        kd.bos.dataentity.resource.ResManager.loadKDString("任务尚未处理。", "TaskServiceImpl_4", "bos-wf-engine"));
            }
            // JumpToNodeCmd runs in the same command context instead of through the executor, so
            // the checks and the jump share one context. The target is the handled task's
            // definition key and the reason string is "withdraw".
            return new kd.bos.workflow.engine.impl.cmd.management.JumpToNodeCmd(hiTask.getProcessInstanceId(), null,
                    hiTask.getTaskDefinitionKey(), false, "withdraw").execute(ctx);
        });
    }

    @Override
    public void withdrawProcess(String processInstId, String comment) {
        // 撤销: the running application ends as withdrawn, with the comment as its cause
        commandExecutor.execute(ctx -> {
            // Long.valueOf throws NumberFormatException for a non-numeric id before any lookup.
            ExecutionEntity execution = ctx.getExecutionEntityManager().findById(Long.valueOf(processInstId));
            if (execution == null) {
                throw new kd.bos.workflow.exception.WFTaskException(kd.bos.workflow.exception.WFErrorCode.processend());
            }
            // A child execution is widened to its process instance so the whole instance is
            // abandoned. A comment, when given, is passed both as a LocaleString and as plain
            // text. The reason "process instance withdraw" is the one applyedProcesses excludes,
            // so withdrawn instances never appear in the applied list.
            ctx.getAgenda().planAbandonProcessOperation(execution.getProcessInstance() == null ? execution : execution.getProcessInstance(),
                    comment == null ? null : new kd.bos.dataentity.entity.LocaleString(comment), "process instance withdraw", comment);
            return null;
        });
    }

    @Override
    public void batchWithdrawProcess(String[] processInstIds, String currentUserId) {
        // Each id runs in its own command, so an exception stops the loop and leaves the instances
        // before it withdrawn. No comment is recorded, and a null array throws
        // NullPointerException.
        for (String processInstId : processInstIds) {
            withdrawProcess(processInstId, null);
        }
    }

    @Override
    public Map<String, List<String>> canWithdraw(DynamicObject[] bills) {
        return commandExecutor.execute(new CanWithdrawTaskCmd(bills));
    }

    @Override
    public Task getTask(Long taskId) {
        // A null id returns null without querying, as getHistoricTask does below.
        return commandExecutor.execute(ctx -> taskId == null ? null : ctx.getTaskEntityManager().findById(taskId));
    }

    @Override
    public HistoricTaskInstance getHistoricTask(Long taskId) {
        return commandExecutor.execute(ctx -> taskId == null ? null : ctx.getHistoricTaskInstanceEntityManager().findById(taskId));
    }

    @Override
    public HistoricTaskInstance getHisTaskByExecutionAndActivity(Long processInstanceId, String activityId) {
        return commandExecutor.execute(ctx -> {
            // Sorting by createdate descending and taking the first row means that, when a node
            // ran several rounds, only its newest historic task is returned. No match gives null.
            List<kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity> tasks = ctx
                    .getHistoricTaskInstanceEntityManager().findByQueryFilters(new QFilter[] {
                            new QFilter("processinstanceid", "=", processInstanceId), new QFilter("taskdefinitionkey", "=", activityId) },
                            ctx.getHistoricTaskInstanceEntityManager().getSelectFields(), "createdate desc");
            return tasks == null || tasks.isEmpty() ? null : tasks.get(0);
        });
    }

    @Override
    public List<TaskEntity> getTasksByProcessInstanceId(Long processInstanceId) {
        return commandExecutor.execute(ctx -> ctx.getTaskEntityManager().findTasksByProcessInstanceId(processInstanceId));
    }

    @Override
    public Map<String, Object> taskReminders(Long taskId, ILocaleString reminderMsg, String userId) {
        // Both taskReminders overloads build TaskRemindersCmd, and the second adds the id of the
        // ended user task.
        return commandExecutor.execute(new TaskRemindersCmd(taskId, reminderMsg, userId));
    }

    @Override
    public Map<String, Object> taskReminders(Long taskId, ILocaleString hisTaskRemindMsg, String userId, Long entUserTaskId) {
        return commandExecutor.execute(new TaskRemindersCmd(taskId, hisTaskRemindMsg, userId, entUserTaskId));
    }

    @Override
    public void taskTransfer(Long taskId, Long userId, ILocaleString transferMsg, Boolean isAllowDelegation, Long toTransUserId, Boolean isAllowCirculate) {
        // The circulate flag comes from the caller, and the command's last flag is FALSE, as in
        // every TaskTransferCmd call in this class.
        commandExecutor.execute(new TaskTransferCmd(taskId, userId, transferMsg, isAllowDelegation, toTransUserId, isAllowCirculate, Boolean.FALSE));
    }

    @Override
    public Map<String, String> tasksTransfer(List<Long> taskIds, Long userId, ILocaleString transferMsg, Boolean isAllowDelegation, Long toTransUserId) {
        // each task is transferred on its own; the result tells how many went and why others did not
        Map<String, String> result = new HashMap<>();
        // Each task is transferred in its own command, so a failure in one does not stop the loop
        // or affect the tasks already handled.
        int success = 0;
        StringBuilder failures = new StringBuilder();
        if (taskIds != null) {
            for (Long taskId : taskIds) {
                try {
                    // Batch transfers pass TRUE for the circulate flag, unlike taskTransfer, which
                    // takes it from its caller.
                    commandExecutor.execute(new TaskTransferCmd(taskId, userId, transferMsg, isAllowDelegation, toTransUserId, Boolean.TRUE, Boolean.FALSE));
                    success++;
                } catch (RuntimeException e) {
                    failures.append(taskId).append(": ").append(e.getMessage()).append("\r\n");
                }
            }
        }
        // Example: five ids with two failures give 5, 3 and 2 in the title. A null list gives 0, 0
        // and 0 with empty details.
        int total = taskIds == null ? 0 : taskIds.size();
        result.put("title", String.format(kd.bos.dataentity.resource.ResManager.loadKDString("转交%s条任务，成功%s条，失败%s条", "TaskServiceImpl_2",
                "bos-wf-engine"), total, success, total - success));
        result.put("details", failures.toString());
        return result;
    }

    @Override
    public Map<String, String> adminTransferTasks(String processId, String transferUserIds, ILocaleString transferMsg, Boolean isAllowDelegation) {
        // The administrator transfer of a whole process is left to AdminTransferTaskCmd, which
        // builds the result map itself.
        return commandExecutor.execute(new AdminTransferTaskCmd(processId, transferUserIds, transferMsg, isAllowDelegation));
    }

    @Override
    public Map<String, Object> taskCirculation(Long taskId, List<Long> toCirculateUserIds, ILocaleString circulateComment, Long currentUserId) {
        return commandExecutor.execute(new TaskCirculationCmd(taskId, toCirculateUserIds, circulateComment, currentUserId));
    }

    @Override
    public Map<String, Object> getUserInfosByUserId(Long userId) {
        // Runs outside the executor with a fresh cache for each call. A null answer becomes an
        // empty map, and any other answer is copied with its values widened to Object.
        Map<String, String> info = kd.bos.workflow.engine.WfUtils.getUserInfo(new HashMap<>(), userId, null, false);
        return info == null ? new HashMap<>() : new HashMap<>(info);
    }

    @Override
    public void saveFeedbackInfo(Map<String, Object> params) {
        // Nothing is written for null or empty params.
        if (params == null || params.isEmpty()) {
            return;
        }
        commandExecutor.execute(ctx -> {
            kd.bos.workflow.engine.impl.persistence.entity.Entity feedback = ctx.getFeedbackEntityManager().create();
            DynamicObject row = feedback.getDynamicObject();
            // Only keys that match a property of the feedback row are copied, and unknown keys are
            // skipped without error.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (row.containsProperty(entry.getKey())) {
                    row.set(entry.getKey(), entry.getValue());
                }
            }
            // The audit columns are set after the copy, so createDate, modifyDate, creatorId or
            // modifierId given in params are overwritten. The time comes from the engine clock and
            // the user from the request context.
            java.util.Date now = ctx.getProcessEngineConfiguration().getClock().getCurrentTime();
            // Long.valueOf throws if the request context's user id is not numeric, and the row is
            // then not inserted.
            Long userId = Long.valueOf(kd.bos.context.RequestContext.get().getUserId());
            row.set("createDate", now);
            row.set("modifyDate", now);
            row.set("creatorId", userId);
            row.set("modifierId", userId);
            ctx.getFeedbackEntityManager().insert((kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntity) feedback);
            return null;
        });
    }

    @Override
    public List<Map<String, Object>> getFeedbackInfosByProcessInstanceId(String processInstanceId) {
        List<Map<String, Object>> infos = new ArrayList<>();
        // Only a run of digits after trimming is accepted; values such as "12a" or " " give an
        // empty list without a query.
        if (processInstanceId == null || !processInstanceId.trim().matches("\\d+")) {
            return infos;
        }
        // The same users map is handed to every getUserInfo call, so repeated creators share one
        // lookup map.
        Map<Long, Map<String, String>> users = new HashMap<>();
        // The command's result is ignored; the rows reach infos through the lambda's capture of
        // that list.
        commandExecutor.execute(ctx -> {
            for (kd.bos.workflow.engine.impl.persistence.entity.Entity feedback : ctx.getFeedbackEntityManager().findByQueryFilters(
                    new QFilter[] { new QFilter("processinstanceid", "=", Long.valueOf(processInstanceId.trim())) },
                    ctx.getFeedbackEntityManager().getSelectFields(), "createdate desc")) {
                DynamicObject row = feedback.getDynamicObject();
                Map<String, Object> info = new HashMap<>();
                Long creator = row.getLong("creatorId");
                // Missing user info leaves username and avatar null instead of skipping the
                // feedback, and rows stay newest first.
                Map<String, String> user = kd.bos.workflow.engine.WfUtils.getUserInfo(users, creator, null, false);
                info.put("id", row.getPkValue());
                info.put("createdate", row.get("createDate"));
                info.put("feedbackmsg", row.get("feedbackMsg"));
                info.put("creatorid", creator);
                info.put("username", user == null ? null : user.get("ftruename"));
                info.put("avatar", user == null ? null : user.get("imgsrc"));
                infos.add(info);
            }
            return null;
        });
        return infos;
    }

    @Override
    public List<Map<String, Object>> getTaskCenterOperations() {
        // Read from the OperationsRegister singleton without going through the executor.
        return kd.bos.workflow.engine.task.center.operation.OperationsRegister.getInstance().getOperationMetas();
    }

    @Override
    public void executeFodler(Long currentUserId, Long boId, boolean isSetDefault) {
        commandExecutor.execute(new ExecuteFolderCmd(currentUserId, boId, isSetDefault));
    }

    @Override
    public void executeTaskRule(Long currentUserId, Long ruleId, boolean isSetDefault) {
        commandExecutor.execute(ctx -> {
            // The rule is loaded by entity number. An id that finds nothing, or finds an entity of
            // another type, ends the command without error.
            Object found = ctx.getEntityManagerByEntityNumber("wf_taskcenterrule").findById(ruleId);
            kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity rule =
                    found instanceof kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity
                            ? (kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity) found : null;
            if (rule == null) {
                return null;
            }
            // Walks each identity link of the user whose task id is not 0. Links whose task is no
            // longer running are skipped, and each remaining task is checked against this one
            // rule.
            for (IdentityLinkEntity link : ctx.getIdentityLinkEntityManager().findByQueryFilters(new QFilter[] {
                    new QFilter("userid", "=", currentUserId), new QFilter("taskid", "!=", 0L) })) {
                TaskEntity task = ctx.getTaskEntityManager().findById(link.getTaskId());
                if (task != null) {
                    VerifyConditionUtils.verifyOneRuleAndExecute(currentUserId, task.getId(), ctx, rule, task);
                }
            }
            return null;
        });
    }

    @Override
    public void deleteFeedbackInfoById(String feedbackId) {
        // Same digits-only guard as getFeedbackInfosByProcessInstanceId, and any other id is
        // ignored without error.
        if (feedbackId == null || !feedbackId.trim().matches("\\d+")) {
            return;
        }
        commandExecutor.execute(ctx -> {
            ctx.getFeedbackEntityManager().delete(Long.valueOf(feedbackId.trim()));
            return null;
        });
    }

    @Override
    public List<TaskCenterRuleEntity> getNoFolderTaskCenterRulesByUserId(Long userId) {
        // Rules kept for a user outside any folder; where the rule entity records no owner there are none.
        return commandExecutor.execute(ctx -> {
            // Returns an empty list for a null user id or when the rule type has no userid
            // property.
            List<TaskCenterRuleEntity> rules = new ArrayList<>();
            kd.bos.workflow.engine.impl.persistence.entity.EntityManager<kd.bos.workflow.engine.impl.persistence.entity.Entity> manager =
                    ctx.getEntityManagerByEntityNumber("wf_taskcenterrule");
            // A new entity is created only to inspect which properties the rule type has, and it
            // is never passed to insert.
            DynamicObject probe = manager.create().getDynamicObject();
            if (userId == null || probe == null || !probe.containsProperty("userid")) {
                return rules;
            }
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("userid", "=", userId));
            // folderid 0 marks a rule outside any folder. When the type lacks that property, every
            // rule of the user is returned.
            if (probe.containsProperty("folderid")) {
                filters.add(new QFilter("folderid", "=", 0L));
            }
            for (Object rule : manager.findByQueryFilters(filters.toArray(new QFilter[0]))) {
                rules.add((TaskCenterRuleEntity) rule);
            }
            return rules;
        });
    }

    @Override
    public List<IdentityLinkEntity> getIdentityLinksByParentTaskId(Long taskId) {
        // The running identity links whose parent task is the given task.
        return commandExecutor.execute(ctx -> ctx.getIdentityLinkEntityManager().findByQueryFilters(
                new QFilter[] { new QFilter("parenttaskid", "=", taskId) }));
    }

    @Override
    public List<String> getUserOpenIdsByIds(List<Long> userIds) {
        // A null list gives an empty result. Users without info or without fopenid are skipped, so
        // the result can be shorter than the input and its positions need not match the ids.
        List<String> openIds = new ArrayList<>();
        if (userIds == null) {
            return openIds;
        }
        Map<Long, Map<String, String>> cache = new HashMap<>();
        for (Long id : userIds) {
            Map<String, String> info = kd.bos.workflow.engine.WfUtils.getUserInfo(cache, id, null, false);
            if (info != null && info.get("fopenid") != null) {
                openIds.add(info.get("fopenid"));
            }
        }
        return openIds;
    }

    @Override
    public Map<String, Integer> getSignParticipantAndApproverCount(Long taskId) {
        // Participants come from the running identity links of type participant. Approvers are the
        // historic tasks approved under this task as parent within its instance.
        return commandExecutor.execute(ctx -> {
            Map<String, Integer> counts = new HashMap<>();
            TaskEntity task = ctx.getTaskEntityManager().findById(taskId);
            List<IdentityLinkEntity> participants = ctx.getIdentityLinkEntityManager().findIdentityLinkByTaskIdAndType(taskId, "participant");
            int approvers = 0;
            // An unknown task still reports its participant count, with zero approvers.
            if (task != null) {
                approvers = ctx.getHistoricTaskInstanceEntityManager().findApprovedTaskByParentTaskId(task.getProcessInstanceId(), taskId).size();
            }
            // A null participant list counts as 0.
            counts.put("participant", participants == null ? 0 : participants.size());
            counts.put("approver", approvers);
            return counts;
        });
    }

    @Override
    public List<HistoricIdentityLinkEntity> getHiParticipantByParentTaskId(Long taskId) {
        // The historic participant links whose parent task is this one; getHiParticipantByTaskId
        // reads the links of the task itself.
        return commandExecutor.execute(ctx -> ctx.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByParentTaskId(taskId));
    }

    @Override
    public List<HistoricIdentityLinkEntity> getHiParticipantByTaskId(Long taskId) {
        return commandExecutor.execute(ctx -> ctx.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByTaskId(taskId));
    }

    @Override
    public List<Map<String, Object>> getTaskForProcessAssistant(Long currentUserId, Integer pageIndex, Integer pageSize, String entityNumber, String billNo, String sortField, boolean asc, String formId, String appId) {
        // the user's to-do tasks, of the entity and bill number when given, one page in the chosen order
        StringBuilder filterSql = new StringBuilder();
        // The filter SQL and its parameters are built together, so each ? added to filterSql has
        // its value at the same position in params.
        List<Object> params = new ArrayList<>();
        // The bill number matches as a substring through a bound parameter: billNo "001" binds
        // "%001%", and an empty billNo adds no filter.
        if (billNo != null && !billNo.isEmpty()) {
            filterSql.append("and a.fbillno like ?");
            params.add("%" + billNo + "%");
        }
        // Only word characters are accepted as the sort field, and the a.f prefix turns it into a
        // column. "createdate" with asc false gives "a.fcreatedate desc", while "name, x" fails
        // the check and leaves the order null.
        String order = sortField == null || !sortField.matches("\\w+") ? null : "a.f" + sortField + (asc ? " asc" : " desc");
        // pageIndex is a zero-based page turned into a row offset: page 2 of size 10 starts at row
        // 20. A null page counts as 0 and a null size as 10.
        int start = (pageIndex == null ? 0 : pageIndex) * (pageSize == null ? 10 : pageSize);
        DynamicObjectCollection rows = commandExecutor.execute(ctx -> ctx.getTaskEntityManager().getToHandleTasksByParticipantId(String.valueOf(currentUserId),
                null, entityNumber, start, pageSize == null ? 10 : pageSize, filterSql.toString(), null, params, order));
        List<Map<String, Object>> tasks = new ArrayList<>();
        // Each row becomes a map of every property of its type by property name, so the keys
        // follow the columns the query returns.
        for (DynamicObject row : rows) {
            Map<String, Object> task = new HashMap<>();
            for (kd.bos.dataentity.metadata.IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                task.put(property.getName(), row.get(property.getName()));
            }
            tasks.add(task);
        }
        return tasks;
    }

    @Override
    public List<Map<String, Object>> getHandledTaskForProcessAssistant(Long currentUserId, Integer pageIndex, Integer pageSize, String entityNumber, String opt, String sortField, String formId, String appId) {
        // The handled, applied and applyed process-assistant lists each hand all their arguments
        // to their own command.
        return commandExecutor.execute(new ProcessAssistantGetHandledTasksCmd(currentUserId, pageIndex, pageSize, entityNumber, opt, sortField, formId, appId));
    }

    @Override
    public List<Map<String, Object>> getApplyTaskForProcessAssistant(Long currentUserId, Integer pageIndex, Integer pageSize, String entityNumber, String opt, String sortField, String formId, String appId) {
        return commandExecutor.execute(new ProcessAssistantGetApplyTasksCmd(currentUserId, pageIndex, pageSize, entityNumber, opt, sortField, formId, appId));
    }

    @Override
    public List<Map<String, Object>> getApplyedTaskForProcessAssistant(Long currentUserId, Integer pageIndex, Integer pageSize, String entityNumber, String opt, String sortField, String formId, String appId, String hisType) {
        return commandExecutor.execute(new ProcessAssistantApplyedTasksCmd(currentUserId, pageIndex, pageSize, entityNumber, opt, sortField, formId, appId, hisType));
    }

    @Override
    public List<Map<String, Object>> getApprovalRecordItemsByParentTaskId(Long taskId) {
        // The approval record items under the given parent task, built by their command.
        return commandExecutor.execute(new GetApprovalRecordItemsByParentTaskIdCmd(taskId));
    }

    @Override
    public List<CommentEntity> findCommentsByProcessInstanceIdAndActivityId(Long procInstId, String activityId) {
        // The comments of one node of one process instance, through the comment entity manager.
        return commandExecutor.execute(ctx -> ctx.getCommentEntityManager().findCommentsByProcessInstanceIdAndActivityId(procInstId, activityId));
    }

    @Override
    public kd.bos.workflow.bpmn.model.Task getBPMNTaskInfoByProcessInstanceIdAndActId(Long taskId, Long procInstId, String nodeId) {
        // the node of the instance's model (its dynamic changes included), found through the task when no instance is given
        return commandExecutor.execute(ctx -> {
            // procInstId wins, and the task is consulted only when no instance id is given.
            Long instanceId = procInstId;
            if (instanceId == null && taskId != null) {
                TaskEntity task = ctx.getTaskEntityManager().findById(taskId);
                instanceId = task == null ? null : task.getProcessInstanceId();
            }
            ExecutionEntity instance = instanceId == null ? null : ctx.getExecutionEntityManager().findById(instanceId);
            Long procDefId = instance != null ? instance.getProcessDefinitionId() : null;
            // When no running execution is found, the definition id is taken from the historic
            // instance.
            if (procDefId == null && instanceId != null) {
                HistoricProcessInstanceEntity hi = ctx.getHistoricProcessInstanceEntityManager().findById(instanceId);
                procDefId = hi == null ? null : hi.getProcessDefinitionId();
            }
            // The model is loaded with the instance id so the instance's own changes are included.
            // A missing node, or one that is not a Task, gives null.
            Object element = procDefId == null ? null : ProcessDefinitionUtil.getBpmnModel(procDefId, instanceId).getFlowElement(nodeId);
            return element instanceof kd.bos.workflow.bpmn.model.Task ? (kd.bos.workflow.bpmn.model.Task) element : null;
        });
    }

    @Override
    public Map<String, Integer> getTaskCountForProcessAssistant(String currentUserId) {
        // The process-assistant counts are computed by ProcessAssistantGetCountCmd for the given
        // user.
        return commandExecutor.execute(new ProcessAssistantGetCountCmd(currentUserId));
    }

    @Override
    public List<Long> getApproverByBusinessKey(String businesskey) {
        // Collects the participant user ids of all running tasks of the bill in first-seen order.
        // Duplicates and null ids are left out.
        return commandExecutor.execute(ctx -> {
            List<Long> approvers = new ArrayList<>();
            for (TaskEntity task : ctx.getTaskEntityManager().findTasksByBusinessKey(businesskey)) {
                for (IdentityLinkEntity link : ctx.getIdentityLinkEntityManager().findIdentityLinkByTaskIdAndType(task.getId(), "participant")) {
                    if (link.getUserId() != null && !approvers.contains(link.getUserId())) {
                        approvers.add(link.getUserId());
                    }
                }
            }
            return approvers;
        });
    }

    @Override
    public Map<String, List<Long>> getApproversMapByBusinessKeys(String[] businesskeys) {
        // The batch variant keyed by business key is computed by its own command, not by looping
        // this method.
        return commandExecutor.execute(new GetApproversMapByBusinessKeysCmd(businesskeys));
    }

    @Override
    public List<Comment> getGetLastNodesCommentsByBusinesskey(String businesskey) {
        // Shares lastNodeComments with getGetLastNodesCommentsByBusinesskeys, so both select the
        // same node's comments.
        return commandExecutor.execute(ctx -> lastNodeComments(ctx, businesskey));
    }

    @Override
    public DynamicObjectCollection getCommentsByTaskId(Long taskId) {
        // A direct query of wf_hicomment outside the executor, returning every field of the task's
        // comments, oldest first.
        return kd.bos.servicehelper.QueryServiceHelper.query("wf_hicomment", "*", new QFilter[] { new QFilter("taskid", "=", taskId) }, "time asc");
    }

    @Override
    public void updateTaskInfoAndParticipant(TaskInfo taskInfo, List<Long> newParticipantList) {
        // The task's data and its new participant list are changed together in one command.
        commandExecutor.execute(new updateTaskInfoAndParticipantCmd(taskInfo, newParticipantList));
    }

    @Override
    public Map<String, Object> withdrawTansferTask(Long taskId, Long userId) {
        // The command's outcome is not returned; the empty map below is returned whenever the
        // command does not throw.
        commandExecutor.execute(new WithdrawTansferTaskCmd(taskId, userId));
        // an empty result means the transfer was taken back
        return new HashMap<>();
    }

    @Override
    public void withdrawTransferCoordinateTask(Long transferTaskId, Long userId) {
        // Withdraws a transfer of a coordinate task, identified by the transfer task id.
        commandExecutor.execute(new WithdrawTansferCoordinateTaskCmd(transferTaskId, userId));
    }

    @Override
    public void addComment(Comment comment) {
        // Only an actual CommentEntity can be inserted; any other Comment implementation, or null,
        // raises WFIllegalArgumentException.
        commandExecutor.execute(ctx -> {
            if (comment instanceof CommentEntity) {
                ctx.getCommentEntityManager().insert((CommentEntity) comment);
                return null;
            }
            throw new kd.bos.workflow.exception.WFIllegalArgumentException("comment must be a CommentEntity");
        });
    }

    @Override
    public void addTrdComment(ThirdCommentInfo thirdCommentInfo) {
        // an opinion given in another system, recorded as the task's comment
        commandExecutor.execute(ctx -> {
            // The comment is created, filled, then inserted in one context.
            CommentEntity comment = ctx.getCommentEntityManager().create();
            fillTrdComment(ctx, comment, thirdCommentInfo);
            ctx.getCommentEntityManager().insert(comment);
            // The generated id is written back into thirdCommentInfo, which is what lets
            // updateTrdComment find this comment later.
            thirdCommentInfo.setId(comment.getId());
            return null;
        });
    }

    @Override
    public void updateTrdComment(ThirdCommentInfo thirdCommentInfo) {
        commandExecutor.execute(ctx -> {
            // A missing id and an id with no stored comment both fail as not found.
            CommentEntity comment = thirdCommentInfo.getId() == null ? null : ctx.getCommentEntityManager().findById(thirdCommentInfo.getId());
            if (comment == null) {
                throw new kd.bos.workflow.exception.WFObjectNotFoundException(String.format(kd.bos.dataentity.resource.ResManager
                        .loadKDString("审批意见[%s]不存在。", "TaskServiceImpl_2", "bos-wf-engine"), thirdCommentInfo.getId()));
            }
            // fillTrdComment replaces task id, user, names, decision, message and type even when
            // they are null in info. Entity number and activity id change only when the task is
            // found, and a missing time becomes now.
            fillTrdComment(ctx, comment, thirdCommentInfo);
            ctx.getCommentEntityManager().update(comment);
            return null;
        });
    }

    @Override
    public TaskInfo findTaskByProcInstIdAndTaskDefKey(Long procInstId, String activityId) {
        // The running task of the instance at the given node, found by its command.
        return commandExecutor.execute(new FindTaskByProcInstIdAndTaskDefKeyCmd(procInstId, activityId));
    }

    @Override
    public void skipTaskAndContinue(ExecutionEntity execution, Long variables, Map<String, Object> task, boolean event) {
        // Skips the task at the given execution and lets the process go on, in one command.
        commandExecutor.execute(new SkipTaskAndContinueCmd(execution, variables, task, event));
    }

    @Override
    public String updateBillAndCompleteForBatch(String appId, ILocaleString preBillMap) {
        // Delegates with null ext.
        return updateBillAndCompleteForBatch(appId, preBillMap, null);
    }

    /**
     * ext is copied when present and stays null otherwise. updateBillAndComplete instead turns
     * null into an empty map, and it passes false where this passes true.
     */
    @Override
    public String updateBillAndCompleteForBatch(String appId, ILocaleString preBillMap, Map<String, Object> ext) {
        // the callers pass the comma separated task ids and the approval opinion; the answer is the
        // batch's JSON (success, successCount, failedCount, result, message)
        return commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.task.BatchCompleteTask(appId, preBillMap, true,
                ext == null ? null : new HashMap<>(ext)));
    }

    @Override
    public List<Map<String, Object>> getToHandleTasksMessage(Long userId, Integer size) {
        // The to-do messages of the user, limited by size, built by their command.
        return commandExecutor.execute(new GetToHandleTasksMessageCmd(userId, size));
    }

    @Override
    public Long getTaskIdByBusinessKeyAndUserId(String businesskey, Long userId) {
        // Returns the first running task of the bill that is shown (isDisplay) and in which the
        // user is a participant. Hidden tasks are skipped even for participants, and no match
        // gives null.
        return commandExecutor.execute(ctx -> {
            for (TaskEntity task : ctx.getTaskEntityManager().findTasksByBusinessKey(businesskey)) {
                List<IdentityLinkEntity> links = ctx.getIdentityLinkEntityManager().findIdentityLinkByTaskUserAndType(task.getId(), userId, "participant");
                if (task.isDisplay() && links != null && !links.isEmpty()) {
                    return task.getId();
                }
            }
            return null;
        });
    }

    @Override
    public DynamicObjectCollection findTaskCategorysByTaskIds(Long[] taskIdarray) {
        // The categories of the given tasks, read by their command.
        return commandExecutor.execute(new FindTaskCategorysByTaskIdsCmd(taskIdarray));
    }

    @Override
    public List<Map<String, Object>> processAssisantGetEntityNumbers(Long currentUserId, String appId) {
        // the bills of the user's workflow items: tasks to handle, tasks handled, processes started
        String sql = "select a.fentitynumber entitynumber from t_wf_task a inner join t_wf_participant b on a.fid = b.ftaskid where b.fuserid = ?"
                + " union select fentitynumber entitynumber from t_wf_hitaskinst where fassigneeid = ?"
                + " union select fentitynumber entitynumber from t_wf_hiprocinst where fcreatorid = ?";
        // The TreeSet sorts the numbers and drops duplicates. The SQL union already removes exact
        // duplicates, but trimming can make new ones, and blank numbers are skipped.
        java.util.Set<String> numbers = new java.util.TreeSet<>();
        // Runs directly on the workflow route outside the executor. The same user id binds all
        // three placeholders, and try-with-resources closes the DataSet.
        try (kd.bos.algo.DataSet ds = kd.bos.db.DB.queryDataSet("wf.processAssisantGetEntityNumbers", kd.bos.db.DBRoute.workflow, sql,
                new Object[] { currentUserId, currentUserId, currentUserId })) {
            for (kd.bos.algo.Row row : ds) {
                String number = row.getString("entitynumber");
                if (number != null && !number.trim().isEmpty()) {
                    numbers.add(number.trim());
                }
            }
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (String number : numbers) {
            // When the entity name is not an ILocaleString, the number itself is shown as the
            // name.
            Object name = kd.bos.workflow.engine.WfUtils.getEntityProperties(number, (String) null).get("entityName");
            Map<String, Object> item = new HashMap<>();
            item.put("entityNumber", number);
            item.put("entityName", name instanceof ILocaleString ? ((ILocaleString) name).getLocaleValue() : number);
            result.add(item);
        }
        return result;
    }

    @Override
    public List<Map<String, String>> getCommentForPrint(String printId) {
        // The print comments for printId, built by their command.
        return commandExecutor.execute(new GetCommentForPrintCmd(printId));
    }

    @Override
    public String taskCoordinateRequest(Long taskId, Boolean isAuto, List<Long> coordinateUserIds, ILocaleString coordinateMsg, Long type, Boolean isReply) {
        // Starts a coordinate request on the task with the given users and message.
        return commandExecutor.execute(new TaskCoordinateRequestCmd(taskId, isAuto, coordinateUserIds, coordinateMsg, type, isReply));
    }

    @Override
    public List<TaskHandleLogEntity> getTaskHandleLogEntitiesByTaskIdAndType(Long hisTaskId, String typeTransfer) {
        // The handle logs of a historic task with one type, such as a transfer.
        return commandExecutor.execute(ctx -> ctx.getTaskHandleLogEntityManager().findEntitiesByTaskIdAndType(hisTaskId, typeTransfer));
    }

    @Override
    public List<TaskHandleLogEntity> getTaskHandleLogs(Long hisTaskId, String... types) {
        // Passes null as the user, while getUserTaskTransferLogs below passes one and fixes the
        // type to "transfer".
        return commandExecutor.execute(ctx -> ctx.getTaskHandleLogEntityManager().getTaskHandleLogs(hisTaskId, null, types));
    }

    @Override
    public List<TaskHandleLogEntity> getUserTaskTransferLogs(Long taskId, Long userId) {
        return commandExecutor.execute(ctx -> ctx.getTaskHandleLogEntityManager().getTaskHandleLogs(taskId, userId, new String[] { "transfer" }));
    }

    @Override
    public List<IdentityLinkEntity> getIdentityLinkEntitiesByTaskIdUserIdType(Long taskId, Long userId, String isPermRun) {
        // This overload always asks for participant links. Neither overload passes isPermRun to
        // the command.
        return commandExecutor.execute(new GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd(taskId, userId, "participant"));
    }

    @Override
    public List<IdentityLinkEntity> getIdentityLinkEntitiesByTaskIdUserIdType(Long taskId, Long userId, String idtype, String isPermRun) {
        return commandExecutor.execute(new GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd(taskId, userId, idtype));
    }

    @Override
    public void taskCoordinateReply(Long coordinateTaskId, ILocaleString commentContent, List<HistoricAttachmentEntity> operationAttachments) {
        // All three taskCoordinateReply overloads pass null as the command's third argument. They
        // differ in whether attachments fill the fourth or a variable map the fifth.
        commandExecutor.execute(new TaskCoordinateReplyCmd(coordinateTaskId, commentContent, null, operationAttachments, null));
    }

    @Override
    public String taskCoordinateWithdraw(Long coordinateTaskId) {
        // Withdraws the coordinate request of the task and returns the command's string answer.
        return commandExecutor.execute(new TaskCoordinateWithdrawCmd(coordinateTaskId));
    }

    @Override
    public void taskCoordinateReply(Long coordinateTaskId, ILocaleString comment, String authorCategory, Map<String, Object> taskVariables) {
        commandExecutor.execute(new TaskCoordinateReplyCmd(coordinateTaskId, comment, null, null, taskVariables));
    }

    @Override
    public List<IApprovalRecordItem> getCoordinatorRecordCmd(Long userId) {
        // Wraps the single argument in a one-element, modifiable list for the command that takes
        // task ids.
        return commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.task.GetCoordinatorRecordByTaskIdsCmd(
                new ArrayList<>(java.util.Collections.singletonList(userId))));
    }

    @Override
    public List<IApprovalRecordItem> getAutoCoordinateRecordCmd(Long userId) {
        // The automatic coordination records, built by their command.
        return commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.task.GetAutoCoordinatorRecordCmd(userId));
    }

    @Override
    public HashMap<String, List<TaskCenterNavigationEntity>> getMCNavigationData(long currentCustomId) {
        // The navigation data for the custom id, grouped in a map by the command.
        return commandExecutor.execute(new GetMCNavigationDataCmd(currentCustomId));
    }

    @Override
    public List<TaskEntity> findTasksByFilter(QFilter[] taskSchemeFilters) {
        // Running tasks matching the given filters, with no extra conditions added.
        return commandExecutor.execute(ctx -> ctx.getTaskEntityManager().findByQueryFilters(taskSchemeFilters));
    }

    @Override
    public Boolean judgeForkTaskCanReject(Long taskId, String targetActivityId) {
        // Whether the forked task can be rejected to the target node, decided by its command.
        return commandExecutor.execute(new JudgeForkTaskCanRejectCmd(taskId, targetActivityId));
    }

    @Override
    public DynamicObjectCollection getApplyTasksDataForApi(int pageIndex, int pageSize, String appId, String entityNumber, List<Object> orderBy) {
        // The applied tasks for the api, one page, built by the command.
        return commandExecutor.execute(new GetApplyTasksDataForApiCmd(pageIndex, pageSize, appId, entityNumber, orderBy));
    }

    @Override
    public ILocaleString getSubjectValue(String processDefKey, String businessKey, Boolean isRealName) {
        // the bill subject rule of the definition's bill, evaluated on the bill (and its running instance when there is one)
        return commandExecutor.execute(ctx -> {
            // Only the latest enabled definition of the key is used.
            kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity definition =
                    ctx.getProcessDefinitionEntityManager().findLatestEnableProcessDefinitionByKey(processDefKey);
            // Without that definition the answer is an empty LocaleString, not null.
            if (definition == null) {
                return new kd.bos.dataentity.entity.LocaleString();
            }
            // inProcess gives the running instance id as a string, or null; when there is one, its
            // execution becomes the scope of the evaluation.
            String procInstId = ctx.getExecutionEntityManager().inProcess(businessKey);
            ExecutionEntity scope = procInstId == null ? null : ctx.getExecutionEntityManager().findById(Long.valueOf(procInstId));
            // The subject is computed for the definition's entry bill and this business key with
            // the fixed TRUE flag.
            return kd.bos.workflow.engine.impl.calculator.BillSubjectCalculatorUtil.getSubjectValue(businessKey, definition.getEntraBill(), scope,
                    ctx.getBillSubjectModelEntityManager(), Boolean.TRUE);
        });
    }

    @Override
    public List<String> getAuditPointValue(List<AuditPoint> auditPointList, String businessKey, String processDefKey, VariableScope execution) {
        // the audit points of the node whose rule holds for the bill (or that have none), by id
        return commandExecutor.execute(ctx -> {
            // The ids are kept in list order; a null list gives an empty result.
            List<String> points = new ArrayList<>();
            if (auditPointList != null) {
                for (AuditPoint point : auditPointList) {
                    // A point without a bizrule is always included, and otherwise its rule is
                    // evaluated on execution under a key built from the point id and "auditPoint".
                    // Example: A without a rule and B whose rule is false give ["A"].
                    if (point.getBizrule() == null || kd.bos.workflow.engine.impl.util.condition.ConditionUtil.hasTrueCondition(point.getBizrule(),
                            execution, kd.bos.workflow.engine.impl.util.condition.ConditionUtil.getConInstKey(point.getId(), "auditPoint"))) {
                        points.add(point.getId());
                    }
                }
            }
            return points;
        });
    }

    @Override
    public Map<String, List<Comment>> getGetLastNodesCommentsByBusinesskeys(List<String> businesskeys) {
        // All keys are handled in one command context. A null list gives an empty map, and a
        // repeated key is computed again and overwrites its entry.
        return commandExecutor.execute(ctx -> {
            Map<String, List<Comment>> result = new HashMap<>();
            if (businesskeys != null) {
                for (String key : businesskeys) {
                    result.put(key, lastNodeComments(ctx, key));
                }
            }
            return result;
        });
    }

    @Override
    public IPreComputorRecord precomputationProcess(Long userId) {
        // The five precomputationProcess overloads differ only in which DefaultPrecomputatorCmd
        // constructor they call, and each runs through the executor.
        return commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.precomputation.impl.DefaultPrecomputatorCmd(userId));
    }

    @Override
    public IPreComputorRecord precomputationProcess(Long userId, String activityId) {
        return commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.precomputation.impl.DefaultPrecomputatorCmd(userId, activityId));
    }

    @Override
    public IPreComputorRecord precomputationProcess(Long procId, DynamicObject entityObj) {
        return commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.precomputation.impl.DefaultPrecomputatorCmd(procId, entityObj));
    }

    @Override
    public IPreComputorRecord precomputationProcess(Long procId, Long userId, DynamicObject entityObj) {
        return commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.precomputation.impl.DefaultPrecomputatorCmd(procId, userId, entityObj));
    }

    @Override
    public IPreComputorRecord precomputationProcess(Long userId, DynamicObject entityObj, String activityId) {
        return commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.precomputation.impl.DefaultPrecomputatorCmd(userId, entityObj, activityId));
    }

    @Override
    public List<Map<String, Object>> getProcessWindow(String businessKey) {
        // Both getProcessWindow overloads throw the not-supported error naming "getProcessWindow".
        throw notSupported("getProcessWindow");
    }

    @Override
    public List<Map<String, Object>> getProcessWindow(Long userId, DynamicObject entityObj) {
        throw notSupported("getProcessWindow");
    }

    /**
     * Uses the single-Long constructor of DefaultPrecomputatorCmd with the instance id.
     */
    @Override
    public IPreComputorRecord fullViewFlowchar(Long processInstanceId, Boolean isShowOpinion) {
        // the whole flow of the instance: the nodes passed and those still to come
        return commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.precomputation.impl.DefaultPrecomputatorCmd(processInstanceId));
    }

    @Override
    public void repairComment(Date startTime, Date endTime) {
        // Always throws the not-supported error naming "repairComment".
        throw notSupported("repairComment");
    }

    @Override
    public Collection<Map<String, String>> getBizIdentifyKeyByEntityNumber(String entityNumber) {
        // the business identification keys of the nodes in the entity's enabled process definitions
        return commandExecutor.execute(ctx -> {
            // The LinkedHashMap keyed by bizIdentifyKey keeps first-seen order and keeps the first
            // node found for each key across all definitions; later nodes with the same key are
            // dropped.
            Map<String, Map<String, String>> keys = new java.util.LinkedHashMap<>();
            for (kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity definition : ctx
                    .getProcessDefinitionEntityManager().findByQueryFilters(new QFilter[] { new QFilter("entrabill", "=", entityNumber),
                            new QFilter("enable", "=", "enable") })) {
                // Each model is loaded without an instance, so only the definition's design
                // counts, and only user tasks of the main process are scanned.
                for (UserTask node : ProcessDefinitionUtil.getBpmnModel(definition.getId(), null).getMainProcess().findFlowElementsOfType(UserTask.class)) {
                    // Null and empty keys are skipped.
                    if (node.getBizIdentifyKey() != null && !node.getBizIdentifyKey().isEmpty() && !keys.containsKey(node.getBizIdentifyKey())) {
                        Map<String, String> key = new HashMap<>();
                        key.put("bizIdentifyKey", node.getBizIdentifyKey());
                        key.put("activityId", node.getId());
                        key.put("activityName", node.getName());
                        keys.put(node.getBizIdentifyKey(), key);
                    }
                }
            }
            return new ArrayList<>(keys.values());
        });
    }

    @Override
    public Collection<Map<String, String>> getCommentForPrintByType(String type, String entityNumber) {
        // The command receives entityNumber first and type second, the reverse of this method's
        // parameter order.
        return commandExecutor.execute(new GetCommentForPrintByTypeCmd(entityNumber, type));
    }

    @Override
    public Collection<Map<String, String>> getPrintCommentWithParam(String entityNumber, String messageFlowCode, Map<String, Object> currentParams) {
        // The same command with a message flow code and the caller's parameters in place of the
        // type.
        return commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.task.GetCommentForPrintByTypeCmd(entityNumber, messageFlowCode, currentParams));
    }

    @Override
    public void completeUserTaskById(Long taskId, String assigneeId) {
        // A null or blank assignee completes with a null user, and a non-numeric one throws
        // NumberFormatException before the command runs. Variables are an empty map and the check
        // flag is false.
        Long userId = assigneeId == null || assigneeId.trim().isEmpty() ? null : Long.valueOf(assigneeId.trim());
        commandExecutor.execute(new CompleteTaskCmd(taskId, userId, new HashMap<>(), false));
    }

    @Override
    public TaskHandleContext setUpTaskHandleContext(TashHandleParam param) {
        // The agent loader fills the context first. When the task has a definition, the model with
        // the instance's changes is attached, and the flow element is set only when the task's key
        // names a UserTask.
        return commandExecutor.execute(ctx -> {
            TaskHandleContext context = new TaskHandleContext();
            new SetUpAgentTaskHandleContext().getAgentTaskHandleContextData(ctx, param, context);
            TaskInfo task = context.getTask();
            if (task != null && task.getProcessDefinitionId() != null) {
                kd.bos.workflow.bpmn.model.BpmnModel model = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId());
                context.setBpmnModel(model);
                if (model != null && task.getTaskDefinitionKey() != null && model.getFlowElement(task.getTaskDefinitionKey()) instanceof UserTask) {
                    context.setFlowElement((UserTask) model.getFlowElement(task.getTaskDefinitionKey()));
                }
            }
            return context;
        });
    }

    @Override
    public TaskCustomHandleContext setUpTaskCustomHandleContext(TashHandleParam param) {
        return commandExecutor.execute(ctx -> {
            TaskCustomHandleContext context = new TaskCustomHandleContext();
            // The custom and agent variants use the same loader but attach no model or flow
            // element.
            new SetUpAgentTaskHandleContext().getAgentTaskHandleContextData(ctx, param, context);
            return context;
        });
    }

    @Override
    public AgentTaskHandleContext setUpAgentTaskHandleContext(TashHandleParam param) {
        return commandExecutor.execute(ctx -> {
            AgentTaskHandleContext context = new AgentTaskHandleContext();
            new SetUpAgentTaskHandleContext().getAgentTaskHandleContextData(ctx, param, context);
            return context;
        });
    }

    @Override
    public Map<String, Object> getParticipantInfoByTaskIdAndUserId(Long taskId, Long userId) {
        // The participant record of the user on the task, as a map built by its command.
        return commandExecutor.execute(new GetParticipantInfoByTaskIdAndUserIdCmd(taskId, userId));
    }

    @Override
    public Boolean isAllTasksAllowTransfer(List<Long> taskIds) {
        // Whether every given task allows transfer, or circulation for the next method, decided by
        // their commands.
        return commandExecutor.execute(new AllTasksAllowTransferCmd(taskIds));
    }

    @Override
    public Boolean isAllTasksAllowCirculate(List<Long> taskIds) {
        return commandExecutor.execute(new AllTasksAllowCirculateCmd(taskIds));
    }

    @Override
    public void revoteCompositeTaskId(Collection<Long> taskIds) {
        // Recomputes the composite task ids of the given tasks in one command.
        commandExecutor.execute(new RevoteCompositeTaskIdCmd(taskIds));
    }

    @Override
    public void batchCompleteCompositeTasks(Map<Long, Map<String, Object>> compositeTaskParams) {
        // A null map does nothing.
        if (compositeTaskParams == null) {
            return;
        }
        // The user is read once from the request context and used for every task.
        Long userId = Long.valueOf(kd.bos.context.RequestContext.get().getUserId());
        // Each entry is its own command and runs in the map's iteration order, so a failure stops
        // the remaining entries and leaves earlier ones completed.
        for (Map.Entry<Long, Map<String, Object>> entry : compositeTaskParams.entrySet()) {
            // A null variable map becomes an empty one, and a non-null one is copied so the
            // command does not change the caller's map.
            Map<String, Object> variables = entry.getValue() == null ? new HashMap<>() : new HashMap<>(entry.getValue());
            commandExecutor.execute(new CompleteTaskCmd(entry.getKey(), userId, variables, false));
        }
    }

    @Override
    public void clearFolderData(String parameter) {
        // Clears folder data as the command reads the parameter string.
        commandExecutor.execute(new ClearFolderDataCmd(parameter));
    }

    @Override
    public List<AuditPointInstanceEntity> getAuditPointInstancesByTaskId(Long taskId) {
        // The audit point instances recorded for the task.
        return commandExecutor.execute(ctx -> ctx.getAuditPointInstanceEntityManager().findAuditPointInstancesByTaskId(taskId));
    }

    @Override
    public VariableScope getTaskExecutionById(long taskId) {
        return commandExecutor.execute(ctx -> {
            // The task's execution is returned as the variable scope, and an unknown task gives
            // null.
            TaskEntity task = ctx.getTaskEntityManager().findById(taskId);
            return task == null ? null : task.getExecution();
        });
    }

    @Override
    public void setDynParticipantVari(Long taskId, List<Map<String, String>> participantList) {
        // Stores the dynamic participants of the task through their command.
        commandExecutor.execute(new SetDynParticipantVariCmd(taskId, participantList));
    }

    @Override
    public List<Long> GetTaskIdsByCellIdAndProcInstId(String cellSetId, String processInstanceId) {
        // the tasks (handled or open) of the instance at the flowchart's cells (node ids, comma separated)
        return commandExecutor.execute(ctx -> {
            // Long.valueOf throws for a non-numeric instance id, and a null cellSetId throws on
            // split. Example: "a,b" filters taskDefinitionKey in [a, b]; parts are not trimmed, so
            // "a, b" looks for " b".
            List<Long> ids = new ArrayList<>();
            for (kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity task : ctx.getHistoricTaskInstanceEntityManager()
                    .findByQueryFilters(new QFilter[] { new QFilter("processInstanceId", "=", Long.valueOf(processInstanceId)),
                            new QFilter("taskDefinitionKey", "in", Arrays.asList(cellSetId.split(","))) })) {
                ids.add(task.getId());
            }
            return ids;
        });
    }

    @Override
    public List<IApprovalRecordItem> getCoordinatorRecordByTaskIdsCmd(List<Long> hisTaskId) {
        // The coordinator records for the given historic task ids.
        return commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.task.GetCoordinatorRecordByTaskIdsCmd(hisTaskId));
    }

    @Override
    public Long findCurTaskByBusinessKeyAndNodeId(String businessKey, String activityId, Long OrgId, boolean returnTask) {
        return commandExecutor.execute(ctx -> {
            // Only the first task in the manager's order is returned, and none found gives null.
            List<TaskEntity> tasks = ctx.getTaskEntityManager().findTaskIdByBusinessKeyAndNodeId(businessKey, activityId);
            return tasks == null || tasks.isEmpty() ? null : tasks.get(0).getId();
        });
    }

    @Override
    public String getWebPageUrlByTaskId(Long taskId, String appId) {
        // the address of the task's handling page, as the to-do messages give it
        return commandExecutor.execute(ctx -> {
            // Without a task there is no page address and the answer is null.
            TaskEntity task = taskId == null ? null : ctx.getTaskEntityManager().findById(taskId);
            if (task == null) {
                return null;
            }
            String url = kd.bos.workflow.engine.msg.MessageServiceUtil.buildWebPageUrlForTaskEntity(task);
            // A non-empty appId is appended as "&appId=" followed by the value; a null or empty
            // one leaves the address as built.
            return appId == null || appId.isEmpty() ? url : url + "&appId=" + appId;
        });
    }

    @Override
    public String addSignClear(Long taskId, String userId) {
        // Clears the added signs of the task for the given user, and the next method adds one;
        // both return their command's string answer.
        return commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.task.TaskAddSignClearCmd(taskId, userId));
    }

    @Override
    public String addSign(Long taskId, AddSignInfo addSignInfo) {
        return commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.task.TaskAddSignCmd(taskId, addSignInfo));
    }

    @Override
    public List<IDynamicResourceItem> getDynProcessContent(Long processInstanceId, String businessKey) {
        // the dynamic changes (add sign, jump, terminate ...) of the instance, of the bill's latest instance when none is given
        return commandExecutor.execute(ctx -> {
            // With no instance id, the bill's latest historic instance is used.
            Long instanceId = processInstanceId;
            if (instanceId == null && businessKey != null) {
                HistoricProcessInstanceEntity hi = ctx.getHistoricProcessInstanceEntityManager().findLatestHistoricProcessInstanceByBusinessKey(businessKey);
                instanceId = hi == null ? null : hi.getId();
            }
            List<IDynamicResourceItem> items = new ArrayList<>();
            // Neither argument given, or no instance found, gives an empty list; results are added
            // to a fresh list the caller may change.
            if (instanceId != null) {
                items.addAll(ctx.getHistoricDynamicResourceEntityManager().findByProcessInstanceId(instanceId));
            }
            return items;
        });
    }

    @Override
    public String findVariableInstancesByExecutionAndNames(Long procInstId, String string) {
        // Looks for variables named string on the given execution id and takes the first match.
        // Its value becomes text through String.valueOf, and an absent variable or a null value
        // gives null.
        return commandExecutor.execute(ctx -> {
            List<VariableInstanceEntity> variables = ctx.getVariableInstanceEntityManager().findByQueryFilters(new QFilter[] {
                    new QFilter("executionid", "=", procInstId), new QFilter("name", "=", string) });
            if (variables == null || variables.isEmpty() || variables.get(0).getValue() == null) {
                return null;
            }
            return String.valueOf(variables.get(0).getValue());
        });
    }

    @Override
    public List<IApprovalRecordGroup> queryApprovalRecordForApi(Long processInstId, String userTaskId) {
        // The api variant builds the same ApprovalRecordCmd as the two-argument
        // queryApprovalRecord.
        return commandExecutor.execute(new ApprovalRecordCmd(processInstId, userTaskId));
    }

    @Override
    public void addJointAuditParticipants(String businessKey, String processDefKey, List<Long> userIds, Map<String, String> dynProperties) {
        // Adds joint-audit participants to the bill's process; the next method removes them, each
        // through its own command.
        commandExecutor.execute(new AddJointAuditParticipantsCmd(businessKey, processDefKey, userIds, dynProperties));
    }

    @Override
    public void removeJointAuditParticipants(String businessKey, String processDefKey, List<Long> userIds) {
        commandExecutor.execute(new RemoveJointAuditParticipantsCmd(businessKey, processDefKey, userIds));
    }

    @Override
    public Map<String, Object> getWfAssignPersons(String businessKey, String processDefKey, DynamicObject entityObj) {
        // Delegates with null ext.
        return getWfAssignPersons(businessKey, processDefKey, entityObj, null);
    }

    @Override
    public Map<String, Object> getWfAssignPersons(String businessKey, String processDefKey, DynamicObject entityObj, Map<String, Object> ext) {
        // the persons the bill's process gives each node (node id to user ids), as the precomputation finds them
        return commandExecutor.execute(ctx -> {
            // The LinkedHashMap keeps node order as the precomputation lists the nodes.
            Map<String, Object> persons = new java.util.LinkedHashMap<>();
            kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity definition =
                    ctx.getProcessDefinitionEntityManager().findLatestEnableProcessDefinitionByKey(processDefKey);
            String procInstId = ctx.getExecutionEntityManager().inProcess(businessKey);
            // Runs the precomputation inside this context with MODEL_DEFAULT, using the latest
            // enabled definition and the running instance if there is one. Without a definition
            // the record is null and the map stays empty.
            IPreComputorRecord record = definition == null ? null : new kd.bos.workflow.engine.impl.cmd.precomputation.impl.DefaultPrecomputatorCmd(
                    definition.getId(), procInstId == null ? null : Long.valueOf(procInstId), entityObj,
                    kd.bos.workflow.engine.impl.cmd.precomputation.impl.DefaultPrecomputatorCmd.MODEL_DEFAULT).execute(ctx);
            if (record != null && record.getPcrData() != null) {
                for (kd.bos.workflow.engine.precomputor.IPreComputorRecordItem item : record.getPcrData()) {
                    // Nodes without assignees are left out. A node listed twice keeps the later
                    // item's assignees but stays at its first position.
                    if (item.getNodeId() != null && item.getAssignee() != null && !item.getAssignee().isEmpty()) {
                        persons.put(item.getNodeId(), item.getAssignee());
                    }
                }
            }
            return persons;
        });
    }

    @Override
    public Long getToHandelGroupByCount() {
        // The user is read from the request context before the command. With null filters and an
        // empty parameter list, this counts every to-do task of the user.
        String userId = kd.bos.context.RequestContext.get().getUserId();
        return commandExecutor.execute(ctx -> ctx.getTaskEntityManager().getToHandleTasksCountByParticipantId(userId, null, null, null, new ArrayList<>()));
    }

    @Override
    public ConvertOpParameter buildConvertOpParameter(List<Long> taskIds) {
        throw notSupported("buildConvertOpParameter");
    }

    @Override
    public List<HistoricProcessInstanceEntity> getChildProcessInstancesByProcessInstanceId(Long processInstanceId) {
        // The historic child instances whose super process instance is the given id.
        return commandExecutor.execute(ctx -> ctx.getHistoricProcessInstanceEntityManager().findByQueryFilters(
                new QFilter[] { new QFilter("superProcessInstanceId", "=", processInstanceId) }));
    }

    @Override
    public Long addressProcess(String businessKey, DynamicObject info) {
        // Addresses the bill's process with the given info and returns the id the command answers.
        return commandExecutor.execute(new AddressProcessCmd(businessKey, info));
    }

    @Override
    public String getTaskSuspensionState(Long taskId) {
        return commandExecutor.execute(ctx -> {
            // A null id, an unknown task or a task without execution gives null; otherwise the
            // answer is the execution's suspension state.
            TaskEntity task = taskId == null ? null : ctx.getTaskEntityManager().findById(taskId);
            return task == null || task.getExecution() == null ? null : task.getExecution().getSuspensionState();
        });
    }

    @Override
    public List<HistoricActivityInstanceEntity> calcultorCircle(Long processInstanceId) {
        // The historic activity instances the cycle command computes for the instance.
        return commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.procinst.CalculateProcInstCycleCmd(processInstanceId));
    }

    @Override
    public void addCommentWithAttachment(Comment comment, Map<String, Object> params) {
        commandExecutor.execute(ctx -> {
            // Same type rule as addComment(Comment): anything but a CommentEntity raises
            // WFIllegalArgumentException.
            if (!(comment instanceof CommentEntity)) {
                throw new kd.bos.workflow.exception.WFIllegalArgumentException("comment must be a CommentEntity");
            }
            CommentEntity entity = (CommentEntity) comment;
            // The comment is inserted first so its id exists when the attachments are linked to
            // it.
            ctx.getCommentEntityManager().insert(entity);
            Object attachments = params == null ? null : params.get("attachments");
            // Attachments come from params under "attachments" and must be a Collection. Items
            // that are not HistoricAttachmentEntity are skipped.
            if (attachments instanceof java.util.Collection) {
                for (Object attachment : (java.util.Collection<?>) attachments) {
                    if (attachment instanceof HistoricAttachmentEntity) {
                        DynamicObject row = ((HistoricAttachmentEntity) attachment).getDynamicObject();
                        // contentId is set to the comment id only when the row has that property,
                        // and the attachment is inserted either way.
                        if (row != null && row.containsProperty("contentId")) {
                            row.set("contentId", entity.getId());
                        }
                        ctx.getHistoricAttachmentEntityManager().insert((HistoricAttachmentEntity) attachment);
                    }
                }
            }
            return null;
        });
    }

    @Override
    public void taskTransfer(Long taskId, Long userId, ILocaleString transferMsg, Boolean isAllowDelegation, Long toTransUserId, Boolean isCirculate, Map<String, Object> modifyRights) {
        // Builds the same command as the six-argument taskTransfer, with the circulate flag taken
        // from isCirculate.
        commandExecutor.execute(new TaskTransferCmd(taskId, userId, transferMsg, isAllowDelegation, toTransUserId, isCirculate, Boolean.FALSE));
    }

    @Override
    public String taskCoordinateRequest(Long taskId, Boolean isAuto, List<Long> coordinateUserIds, ILocaleString comment, Long type, Boolean isReply, Map<String, Object> modifyRights) {
        // Unlike the six-argument overload, this one passes modifyRights on to
        // TaskCoordinateRequestCmd.
        return commandExecutor.execute(new TaskCoordinateRequestCmd(taskId, isAuto, coordinateUserIds, comment, type, isReply, modifyRights));
    }

    @Override
    public String taskCoordinateRequestWithdraw(Long coordinateTaskId, List<Long> coordinateUserIds) {
        // Withdraws the coordinate request from the listed users only.
        return commandExecutor.execute(new TaskCoordinateRequestWithdrawCmd(coordinateTaskId, coordinateUserIds));
    }

    @Override
    public void taskCoordinateReply(Long coordinateTaskId, ILocaleString comment, Map<String, Object> ext) {
        // The third taskCoordinateReply overload: ext fills the command's fifth argument, as
        // taskVariables does in the second.
        commandExecutor.execute(new TaskCoordinateReplyCmd(coordinateTaskId, comment, null, null, ext));
    }

    @Override
    public ILocaleString getProcessSubjectByBusinessKey(String businessKey) {
        // The subject of the bill's latest historic instance; no instance gives null.
        return commandExecutor.execute(ctx -> {
            kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity instance =
                    ctx.getHistoricProcessInstanceEntityManager().findLatestHistoricProcessInstanceByBusinessKey(businessKey);
            return instance == null ? null : instance.getSubject();
        });
    }

    @Override
    public List<OperationLogEntity> getOperationLogs(Long processInstanceId, String activityId) {
        // The operation logs of an instance's node, or of one task in the next method.
        return commandExecutor.execute(new GetOperationLogsCmd(processInstanceId, activityId));
    }

    @Override
    public List<OperationLogEntity> getOperationLogByTaskId(Long taskId) {
        // Uses the combined command with only the task id, leaving instance and activity null.
        return commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.task.GetOperationLogsByTaskIdOrProcessInstanceIdCmd(taskId, null, null));
    }

    @Override
    public String contentParser(String content, DynamicObject entityObj, VariableScope execution, boolean activityStart) {
        // The expression parser runs inside a command context rather than on its own.
        return commandExecutor.execute(ctx -> ExpressionCalculatorUtil.contentParser(content, entityObj, execution, activityStart));
    }

    @Override
    public DynamicObjectCollection getDelegateTaskData(int pageIndex, int pageSize, String entityNumber, List<Object> orderBy, String keyword) {
        // The delegated tasks page and count, each built by its own command.
        return commandExecutor.execute(new GetDelegateTaskDataCmd(pageIndex, pageSize, entityNumber, orderBy, keyword));
    }

    @Override
    public long getDelegateTaskDataCount(String entityNumber, List<Object> nativeFilters) {
        return commandExecutor.execute(new GetDelegateTaskDataCountCmd(entityNumber, nativeFilters));
    }

    @Override
    public void abandonBizFlowByBusinessKey(String businesskey) {
        // Abandons, in this context, every execution with the business key that is a process
        // instance, each through AbandonProcessCmd. Other executions are skipped.
        commandExecutor.execute(ctx -> {
            for (ExecutionEntity execution : ctx.getExecutionEntityManager().findByQueryFilters(
                    new QFilter[] { new QFilter("businesskey", "=", businesskey) })) {
                if (execution.isProcessInstanceType()) {
                    new kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd(execution.getId()).execute(ctx);
                }
            }
            return null;
        });
    }

    @Override
    public List<OperationLogEntity> getOperationLogsByTaskIdOrProcessInstanceId(Long taskId, Long processInstId, String activityId) {
        // The combined log command with all three keys as given.
        return commandExecutor.execute(new GetOperationLogsByTaskIdOrProcessInstanceIdCmd(taskId, processInstId, activityId));
    }

    /**
     * This method and getAfterPreComputorRecordItem build the same command with a null second
     * argument, so equal inputs give equal answers.
     */
    @Override
    public Map<String,Object> getNextPreComputorRecordItem(Long userId, Long procInstId, DynamicObject entityObj, String activityId) {
        // the node the precomputation finds after the given one
        return commandExecutor.execute(new GetAfterPreComputorRecordCmd(procInstId, null, entityObj, activityId));
    }

    @Override
    public Map<String,Object> getAfterPreComputorRecordItem(Long userId, Long procInstId, DynamicObject entityObj, String activityId) {
        return commandExecutor.execute(new GetAfterPreComputorRecordCmd(procInstId, null, entityObj, activityId));
    }

    @Override
    public ParticipantScope getNodeParticipant(String processDefKey, String activityId, String bizFlowId, Long userId, Long OrgId, Long procInstId, DynamicObject entityObj) {
        // the users the node's participant settings give for the bill (the running instance when given)
        return commandExecutor.execute(ctx -> {
            // Only the latest enabled definition of the key is consulted.
            kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity definition =
                    ctx.getProcessDefinitionEntityManager().findLatestEnableProcessDefinitionByKey(processDefKey);
            // The running execution is the scope when procInstId finds one; otherwise a non-null
            // bill is wrapped as a BusinessModelVariableScope, and else the scope stays null.
            VariableScope scope = procInstId == null ? null : ctx.getExecutionEntityManager().findById(procInstId);
            if (scope == null && entityObj != null) {
                scope = new kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope(entityObj);
            }
            ParticipantScope participantScope = new ParticipantScope();
            participantScope.setActivityId(activityId);
            // Without an enabled definition only the activity id is set and the user ids stay
            // unset.
            if (definition != null) {
                participantScope.setUserIds(ctx.getProcessEngineConfiguration().getParticipantCalculator().getUserIds(definition.getId(),
                        activityId, null, scope, false));
            }
            return participantScope;
        });
    }

    @Override
    public Long getLatestHiTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
        return commandExecutor.execute(ctx -> {
            // Selects only id and createdate, newest first, so the answer is the user's most
            // recently created historic task on the bill, or null.
            List<kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity> tasks = ctx
                    .getHistoricTaskInstanceEntityManager().findByQueryFilters(new QFilter[] {
                            new QFilter("businesskey", "=", businessKey), new QFilter("assigneeid", "=", userId) },
                            "id,createdate", "createdate desc");
            return tasks == null || tasks.isEmpty() ? null : tasks.get(0).getId();
        });
    }

    @Override
    public List<WFDecisionOption> getApprovalDecisionOptions(Long hisTaskId) {
        // The decision options of the historic task, built by their command.
        return commandExecutor.execute(new GetApprovalDecisionOptionsCmd(hisTaskId));
    }

    @Override
    public List<WFRejectNodesModel> getRejectNode(Long currentUserId, String activityId) {
        // the nodes the node can be rejected to; the id names the task (else the process instance) whose model counts
        return commandExecutor.execute(ctx -> {
            // The list stays empty when no model or node can be found.
            List<WFRejectNodesModel> nodes = new ArrayList<>();
            // currentUserId is first looked up as a running task id; when no task has that id, it
            // is passed to getBpmnModelByProcInstId as a process instance id.
            TaskEntity task = currentUserId == null ? null : ctx.getTaskEntityManager().findById(currentUserId);
            kd.bos.workflow.bpmn.model.BpmnModel model = task != null
                    ? ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId())
                    : (currentUserId == null ? null : ProcessDefinitionUtil.getBpmnModelByProcInstId(currentUserId));
            // activityId wins over the task's own node key.
            String nodeId = activityId != null ? activityId : (task == null ? null : task.getTaskDefinitionKey());
            if (model == null || nodeId == null) {
                return nodes;
            }
            for (kd.bos.workflow.bpmn.model.FlowElement element : kd.bos.workflow.engine.impl.util.BpmnModelUtil.getRejectNodes(model, nodeId)) {
                WFRejectNodesModel node = new WFRejectNodesModel();
                node.setItemId(element.getId());
                // A node without a name is listed by its id.
                node.setName(element.getName() == null ? element.getId() : element.getName());
                nodes.add(node);
            }
            return nodes;
        });
    }

    @Override
    public List<IApprovalRecordGroup> getAllApprovalRecordInclCoordinate(String businesskey) {
        // The approval records of the bill with coordinate records included.
        return commandExecutor.execute(new ApprovalRecordInclCoordinateCmd(businesskey));
    }

    @Override
    public List<Long> getAutoCoorinateUsers(Long hisTaskId) {
        // The users automatically asked to coordinate on the historic task.
        return commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.task.GetAutoCoorinateUsersBytaskIdCmd(hisTaskId));
    }

    @Override
    public Map<String, Object> getPageVariables(Long taskId) {
        // the variables the task's page sees: its own and its execution's
        return commandExecutor.execute(ctx -> {
            // An unknown task or a null id gives an empty map.
            TaskEntity task = taskId == null ? null : ctx.getTaskEntityManager().findById(taskId);
            // A copy of the task's variables, so changes by the caller do not reach the task.
            return task == null ? new HashMap<String, Object>() : new HashMap<>(task.getVariables());
        });
    }

    @Override
    public List<Map<String, String>> getAuditAllowModifiedFields(Long hitaskId, String nextNodeId) {
        // The fields the task may change at audit, toward the given next node.
        return commandExecutor.execute(new GetAuditAllowModifiedFieldsCmd(hitaskId, nextNodeId));
    }

    @Override
    public Map<String, Map<String, List<Long>>> getNextUseableUserAndScope(Long currentTaskId, String nextNodeId) {
        // Always throws the not-supported error naming "getNextUseableUserAndScope".
        throw notSupported("getNextUseableUserAndScope");
    }

    @Override
    public void assignNextParticipant(Long hitaskId, Map<String, List<String>> dynParticipants) {
        // the participants chosen on the task for the nodes after it ("<node>assignparticipant": {node: {next node: [users]}}),
        // read when the process leaves the node
        commandExecutor.execute(ctx -> {
            // Although named hitaskId, the id is looked up among running tasks, so an ended task
            // throws not found.
            TaskEntity task = hitaskId == null ? null : ctx.getTaskEntityManager().findById(hitaskId);
            if (task == null) {
                throw new kd.bos.workflow.exception.WFObjectNotFoundException(String.format(kd.bos.dataentity.resource.ResManager
                        .loadKDString("任务[%s]不存在。", "TaskServiceImpl_3", "bos-wf-engine"), hitaskId));
            }
            Map<String, Object> assign = new HashMap<>();
            // The value is keyed by the task's own node as {taskKey: dynParticipants} and stored
            // as JSON.
            assign.put(task.getTaskDefinitionKey(), dynParticipants);
            // The variable name is the lower-cased node id plus "assignparticipant": node
            // UserTask_1 writes usertask_1assignparticipant. A later call on the same node
            // replaces the earlier choice.
            task.getExecution().setVariable(task.getTaskDefinitionKey().toLowerCase() + "assignparticipant",
                    kd.bos.dataentity.serialization.SerializationUtils.toJsonString(assign));
            return null;
        });
    }

    @Override
    public List<ExeConversionEntity> getExeConversionRecords(Long processInstId, String activityId) {
        // the bill conversions made at the instance's node
        return commandExecutor.execute(ctx -> {
            // The node filter is added only for a non-empty activityId, so without one every
            // conversion of the instance is returned.
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("processInstanceId", "=", processInstId));
            if (activityId != null && !activityId.isEmpty()) {
                filters.add(new QFilter("activityId", "=", activityId));
            }
            return ctx.getExeConversionEntityManager().findByQueryFilters(filters.toArray(new QFilter[0]));
        });
    }

    @Override
    public void closeTasks(List<Long> historicallCurTaskIds) {
        // Closes the given tasks in one command.
        commandExecutor.execute(new CloseTasksCmd(historicallCurTaskIds));
    }

    @Override
    public List<ExecutionEntity> getBillExecutionInBizFlow(Long billId) {
        // The executions of the bill in its business flow.
        return commandExecutor.execute(new GetBillExecutionInBizFlowCmd(billId));
    }

    @Override
    public ILocaleString getNameFormatByTaskIdAndUserId(Long hisTaskId, Long userId) {
        // The user's name format for the historic task.
        return commandExecutor.execute(new GetNameFormatByTaskIdAndUserIdCmd(hisTaskId, userId));
    }

    @Override
    public Boolean existTaskCenterRuleEntity(QFilter[] extendFilters) {
        // Counts rule ids matching the filters; a null count or zero gives false.
        Long count = commandExecutor.execute(ctx -> ctx.getEntityManagerByEntityNumber("wf_taskcenterrule").countByFilter("id", extendFilters, false));
        return count != null && count > 0L;
    }

    @Override
    public Map<String, Object> createTask(TaskEntityInfo taskInfo) {
        // Always throws the not-supported error naming "createTask".
        throw notSupported("createTask");
    }

    @Override
    public String batchCompleteCustomTask(List<Long> customTaskIds, Long userId, ILocaleString opinion, boolean isAllowStart, Map<String, Object> variables) {
        // Completes the custom tasks in one batch command and returns its string answer.
        return commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.task.BatchComplateCustomTasksCmd(customTaskIds, userId, opinion,
                isAllowStart, variables));
    }

    @Override
    public Map<String, Object> batchDeleteTasks(List<Long> customTaskIds) {
        // Deletes the custom tasks and returns the command's result map.
        return commandExecutor.execute(new BatchDeleteTasksCmd(customTaskIds));
    }

    /** The comments of the last node handled in the bill's latest process instance. */
    private static List<Comment> lastNodeComments(kd.bos.workflow.engine.impl.interceptor.CommandContext ctx, String businessKey) {
        // Needs an open command context, so callers invoke it from inside their lambdas.
        List<Comment> result = new ArrayList<>();
        kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity instance =
                ctx.getHistoricProcessInstanceEntityManager().findLatestHistoricProcessInstanceByBusinessKey(businessKey);
        // A bill without any historic instance gives an empty list.
        if (instance == null) {
            return result;
        }
        // Copied into a new list so removeIf and sort do not change the list the manager returned.
        List<CommentEntity> comments = new ArrayList<>(ctx.getCommentEntityManager().findCommentsByProcessInstanceId(instance.getId()));
        // Comments without a time cannot be ordered, and coordinate comments are left out of the
        // choice, so both are removed before the last node is picked.
        comments.removeIf(c -> c.getTime() == null || "coordinate".equals(c.getType()));
        if (comments.isEmpty()) {
            return result;
        }
        // Newest first, and the newest comment's activity is taken as the last node. Example:
        // 10:00 at A, 10:05 at B and 10:07 at B give B, and the result holds both B comments,
        // newest first.
        comments.sort((a, b) -> b.getTime().compareTo(a.getTime()));
        String lastActivity = comments.get(0).getActivityId();
        for (CommentEntity comment : comments) {
            // When the newest comment has a null activity, nothing matches and the result is
            // empty.
            if (lastActivity != null && lastActivity.equals(comment.getActivityId())) {
                result.add(comment);
            }
        }
        return result;
    }

    /**
     * 已办申请: the user's ended process instances (as the task center navigation counts them), of
     * the entity when one is given, with the list's filter (columns of a = the history instance,
     * b = its texts) and order.
     */
    private static DynamicObjectCollection applyedProcesses(String userId, String entityNumber, int start, int limit, String filterSql,
            List<Object> params, String orderBy) {
        // TOP start+limit fetches every row up to the page's end, and start and limit are then
        // passed to toPlainDynamicObjectCollection to cut out the page. Example: start 20 with
        // limit 10 gives TOP 30.
        StringBuilder sql = new StringBuilder("SELECT TOP ").append(start + limit)
                .append(" a.fid id, a.fprocinstid processinstanceid, a.fbusinesskey businesskey, a.fentitynumber entitynumber, a.fbillno billno,")
                .append(" b.fentrabillname entrabillnameshow, b.fsubject subjectshow, a.fcreatedate createdate, a.fendtime endtime,")
                .append(" a.fdurationinmillis totalhandleduration, a.fprocdefid processdefinitionid FROM T_WF_HIPROCINST a")
                .append(" LEFT JOIN T_WF_HIPROCINST_L b ON a.fid = b.fid AND b.flocaleid = ?")
                .append(" WHERE a.FCREATORID = ? AND a.FENDTIME IS NOT NULL AND a.FDELETEREASON != 'process instance withdraw'");
        // Values are bound in SQL order: the language for the text join first, then the creator,
        // then the optional entity number, then the caller's params for filterSql.
        List<Object> values = new ArrayList<>();
        values.add(kd.bos.context.RequestContext.get().getLang().toString());
        // Long.valueOf throws for a non-numeric user id before any query runs.
        values.add(Long.valueOf(userId));
        if (entityNumber != null && !entityNumber.isEmpty()) {
            sql.append(" AND a.FENTITYNUMBER = ?");
            values.add(entityNumber);
        }
        // filterSql is inserted as text after the WHERE conditions, so it has to start with a
        // connective such as "and", with its own ? placeholders matched by params.
        if (filterSql != null && !filterSql.trim().isEmpty()) {
            sql.append(' ').append(filterSql);
        }
        if (params != null) {
            values.addAll(params);
        }
        // The caller's order comes first and a.fendtime desc always follows: order "a.fbillno"
        // gives "ORDER BY a.fbillno, a.fendtime desc", and no order gives "ORDER BY  a.fendtime
        // desc".
        sql.append(" ORDER BY ").append(orderBy == null || orderBy.trim().isEmpty() ? "" : orderBy + ",").append(" a.fendtime desc");
        // The DataSet is closed by try-with-resources once the plain collection has been built
        // from it.
        try (kd.bos.algo.DataSet ds = kd.bos.db.DB.queryDataSet("wf.applyedProcesses", kd.bos.db.DBRoute.workflow, sql.toString(),
                values.toArray())) {
            return kd.bos.orm.ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
        }
    }

    private static void fillTrdComment(kd.bos.workflow.engine.impl.interceptor.CommandContext ctx, CommentEntity comment, ThirdCommentInfo info) {
        // The task is only a fallback source. An explicit instance id and business key in info
        // win, while entity number and activity id come from the task alone.
        TaskEntity task = info.getTaskId() == null ? null : ctx.getTaskEntityManager().findById(info.getTaskId());
        comment.setTaskId(info.getTaskId());
        comment.setProcessInstanceId(info.getProcessInstanceId() != null ? info.getProcessInstanceId() : task == null ? null : task.getProcessInstanceId());
        comment.setBusinessKey(info.getBusinessKey() != null ? info.getBusinessKey() : task == null ? null : task.getBusinessKey());
        if (task != null) {
            comment.setEntityNumber(task.getEntityNumber());
            comment.setActivityId(task.getTaskDefinitionKey());
        }
        comment.setUserId(info.getUserId());
        comment.setUserNameFormatter(info.getUserName());
        comment.setDecisionType(info.getDecisionType());
        comment.setResultName(info.getDecisionName());
        comment.setMessage(info.getMessage());
        // A missing time is stamped with the JVM's current time rather than the engine clock that
        // saveFeedbackInfo uses.
        comment.setTime(info.getTime() == null ? new Date() : info.getTime());
        // The type is always "comment", so lastNodeComments, which drops only coordinate comments,
        // counts these opinions.
        comment.setType("comment");
    }
}
