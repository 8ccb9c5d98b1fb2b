package kd.bos.workflow.engine.impl;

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
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.GetApproversMapByBusinessKeysCmd;
import kd.bos.workflow.engine.impl.cmd.execution.AddJointAuditParticipantsCmd;
import kd.bos.workflow.engine.impl.cmd.execution.RemoveJointAuditParticipantsCmd;
import kd.bos.workflow.engine.impl.cmd.startup.AddressProcessCmd;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.BatchDeleteTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.ClearFolderDataCmd;
import kd.bos.workflow.engine.impl.cmd.task.CloseTasksCmd;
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
import kd.bos.workflow.engine.impl.cmd.task.GetOperationLogsByTaskIdOrProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetOperationLogsCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetParticipantInfoByTaskIdAndUserIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetToHandleTasksMessageCmd;
import kd.bos.workflow.engine.impl.cmd.task.JudgeForkTaskCanRejectCmd;
import kd.bos.workflow.engine.impl.cmd.task.ParticipantScope;
import kd.bos.workflow.engine.impl.cmd.task.RevoteCompositeTaskIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.SetDynParticipantVariCmd;
import kd.bos.workflow.engine.impl.cmd.task.SkipTaskAndContinueCmd;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.cmd.task.TaskCirculationCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateRequestCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateRequestWithdrawCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateWithdrawCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCustomHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.TaskRemindersCmd;
import kd.bos.workflow.engine.impl.cmd.task.WithdrawTansferTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.delegatesetting.GetDelegateTaskDataCmd;
import kd.bos.workflow.engine.impl.cmd.task.delegatesetting.GetDelegateTaskDataCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.delegatesetting.GetTaskCenterDelegateCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.delegatesetting.GetTaskCenterDelegateDataCmd;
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
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.ThirdCommentInfo;

/**
 * Facade of the engine: each method runs its work as a command through the command executor.
 */
public class TaskServiceImpl extends ServiceImpl implements TaskService {

    public TaskServiceImpl() {
    }

    public TaskServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public void complete(Long taskId, Long currentUserId, Map<String, Object> params) {
        throw notSupported("complete");
    }

    @Override
    public String completeWithCheck(Long taskId, Long currentUserId, Map<String, Object> params) {
        throw notSupported("completeWithCheck");
    }

    @Override
    public String updateBillAndComplete(Long taskId, Long currentUserId, Map<String, Object> params) {
        throw notSupported("updateBillAndComplete");
    }

    @Override
    public EntityQueryBuilder<TaskEntity> createTaskQuery() {
        throw notSupported("createTaskQuery");
    }

    @Override
    public Comment addComment(Long taskId, Long userId, Long commentId, String message, Map<String, Object> params) {
        throw notSupported("addComment");
    }

    @Override
    public List<CommentEntity> getTaskComments(Long taskId) {
        throw notSupported("getTaskComments");
    }

    @Override
    public List<Map<String, Object>> getNextUserTaskNode(UserTask task, String target, Long ownerId, Map<String, Object> ext) {
        throw notSupported("getNextUserTaskNode");
    }

    @Override
    public List<Map<String, Object>> getNextUserTaskNode(String businessKey) {
        throw notSupported("getNextUserTaskNode");
    }

    @Override
    public List<Map<String, Object>> getNextUserTaskNode(UserTask task, TaskInfo taskInfo, Map<String, Object> assignHistory) {
        throw notSupported("getNextUserTaskNode");
    }

    @Override
    public List<Map<String, Object>> queryTaskListData(int taskShowType, String billModes) {
        throw notSupported("queryTaskListData");
    }

    @Override
    public List<Map<String, Object>> showBillInfo(Long taskId) {
        throw notSupported("showBillInfo");
    }

    @Override
    public TaskInfo findTaskByIdAndType(Long taskId, String processType) {
        return commandExecutor.execute(new FindTaskByIdAndTypeCmd(taskId, processType));
    }

    @Override
    public Map<String, String> getBillForTaskCenter(Long taskId, String processType) {
        throw notSupported("getBillForTaskCenter");
    }

    @Override
    public TaskInfo findTaskByActivityInstanceId(Long activityInstanceId) {
        return commandExecutor.execute(new FindTaskByActivityInstanceIdCmd(activityInstanceId));
    }

    @Override
    public List<IApprovalRecordGroup> queryApprovalRecord(Long processInstId, String userTaskId) {
        throw notSupported("queryApprovalRecord");
    }

    @Override
    public List<IApprovalRecordGroup> queryApprovalRecord(Long processInstId, String userTaskId, String processType) {
        throw notSupported("queryApprovalRecord");
    }

    @Override
    public List<IApprovalRecordGroup> queryApprovalRecord(Long processInstId, String isHisTask, String processType, Boolean isCoordinate) {
        throw notSupported("queryApprovalRecord");
    }

    @Override
    public List<ApprovalRecordItem> queryAllApprovalRecord(Long processInstId, String processType) {
        throw notSupported("queryAllApprovalRecord");
    }

    @Override
    public DynamicObjectCollection getTaskCenterData(int pageIndex, int pageSize, String appId, String entityNumber, String processType, String transProcessType, String keyword, List<Object> orderBy, String filters) {
        throw notSupported("getTaskCenterData");
    }

    @Override
    public long getTaskCenterDataCount(String appId, String entityNumber, String processType, String keyword, List<Object> nativeFilters) {
        throw notSupported("getTaskCenterDataCount");
    }

    @Override
    public DynamicObjectCollection getTasksDataForApi(int pageIndex, int pageSize, String appId, String entityNumber, String isHisTask, List<Object> orderBy, String keyword) {
        throw notSupported("getTasksDataForApi");
    }

    @Override
    public DynamicObjectCollection getHistoryTasksDataForApi(int pageIndex, int pageSize, String appId, String entityNumber, String isHisTask, List<Object> orderBy, String keyword) {
        throw notSupported("getHistoryTasksDataForApi");
    }

    @Override
    public DynamicObjectCollection getTaskCenterCustomData(int pageIndex, int pageSize, long customId, String keyword, String activeTab, List<Object> orderBy, String filters) {
        throw notSupported("getTaskCenterCustomData");
    }

    @Override
    public long getTaskCenterCustomCount(long customId, String type, String keyword, List<Object> nativeFilters) {
        throw notSupported("getTaskCenterCustomCount");
    }

    @Override
    public DynamicObjectCollection getTaskCenterTransferData(int pageIndex, int pageSize, String appId, String entityNumber, String transProcessType, List<Object> orderBy, String filters) {
        throw notSupported("getTaskCenterTransferData");
    }

    @Override
    public int getTaskCenterTransferCount(String appId, String entityNumber, String transProcessType, List<Object> orderBy) {
        throw notSupported("getTaskCenterTransferCount");
    }

    @Override
    public DynamicObjectCollection getTaskCenterDelegateData(int pageIndex, int pageSize, String appId, String entityNumber, String type, List<Object> orderBy, String filters) {
        return commandExecutor.execute(new GetTaskCenterDelegateDataCmd(pageIndex, pageSize, appId, entityNumber, type, orderBy, filters));
    }

    @Override
    public DynamicObjectCollection getTaskCenterDelegateData(int pageIndex, int pageSize, String entityNumber, List<QFilter> filters, String keyword) {
        return commandExecutor.execute(new GetTaskCenterDelegateDataCmd(pageIndex, pageSize, entityNumber, filters, keyword));
    }

    @Override
    public int getTaskCenterDelegateCount(String appId, String entityNumber, String type, List<Object> orderBy) {
        return commandExecutor.execute(new GetTaskCenterDelegateCountCmd(appId, entityNumber, type, orderBy));
    }

    @Override
    public int getTaskCenterDelegateCount(String entityNumber, List<QFilter> nativeFilter) {
        return commandExecutor.execute(new GetTaskCenterDelegateCountCmd(entityNumber, nativeFilter));
    }

    @Override
    public List<TaskCenterNavigationEntity> getTCNavigationTreeData(long currentUserId) {
        throw notSupported("getTCNavigationTreeData");
    }

    @Override
    public Map<String, Object> getTCTaskInfoById(Long userId, String entityNumber) {
        throw notSupported("getTCTaskInfoById");
    }

    @Override
    public void withdrawAbandonTask(Long endcomTaskId, Long userId) {
        throw notSupported("withdrawAbandonTask");
    }

    @Override
    public void withdrawTask(Long previousTaskId, Long userId) {
        throw notSupported("withdrawTask");
    }

    @Override
    public void withdrawProcess(String processInstId, String comment) {
        throw notSupported("withdrawProcess");
    }

    @Override
    public void batchWithdrawProcess(String[] processInstIds, String currentUserId) {
        throw notSupported("batchWithdrawProcess");
    }

    @Override
    public Map<String, List<String>> canWithdraw(DynamicObject[] bills) {
        throw notSupported("canWithdraw");
    }

    @Override
    public Task getTask(Long taskId) {
        throw notSupported("getTask");
    }

    @Override
    public HistoricTaskInstance getHistoricTask(Long taskId) {
        throw notSupported("getHistoricTask");
    }

    @Override
    public HistoricTaskInstance getHisTaskByExecutionAndActivity(Long processInstanceId, String activityId) {
        throw notSupported("getHisTaskByExecutionAndActivity");
    }

    @Override
    public List<TaskEntity> getTasksByProcessInstanceId(Long processInstanceId) {
        throw notSupported("getTasksByProcessInstanceId");
    }

    @Override
    public Map<String, Object> taskReminders(Long taskId, ILocaleString reminderMsg, String userId) {
        return commandExecutor.execute(new TaskRemindersCmd(taskId, reminderMsg, userId));
    }

    @Override
    public Map<String, Object> taskReminders(Long taskId, ILocaleString hisTaskRemindMsg, String userId, Long entUserTaskId) {
        return commandExecutor.execute(new TaskRemindersCmd(taskId, hisTaskRemindMsg, userId, entUserTaskId));
    }

    @Override
    public void taskTransfer(Long taskId, Long userId, ILocaleString transferMsg, Boolean isAllowDelegation, Long toTransUserId, Boolean isAllowCirculate) {
        throw notSupported("taskTransfer");
    }

    @Override
    public Map<String, String> tasksTransfer(List<Long> taskIds, Long userId, ILocaleString transferMsg, Boolean isAllowDelegation, Long toTransUserId) {
        throw notSupported("tasksTransfer");
    }

    @Override
    public Map<String, String> adminTransferTasks(String processId, String transferUserIds, ILocaleString transferMsg, Boolean isAllowDelegation) {
        throw notSupported("adminTransferTasks");
    }

    @Override
    public Map<String, Object> taskCirculation(Long taskId, List<Long> toCirculateUserIds, ILocaleString circulateComment, Long currentUserId) {
        return commandExecutor.execute(new TaskCirculationCmd(taskId, toCirculateUserIds, circulateComment, currentUserId));
    }

    @Override
    public Map<String, Object> getUserInfosByUserId(Long userId) {
        throw notSupported("getUserInfosByUserId");
    }

    @Override
    public void saveFeedbackInfo(Map<String, Object> params) {
        throw notSupported("saveFeedbackInfo");
    }

    @Override
    public List<Map<String, Object>> getFeedbackInfosByProcessInstanceId(String processInstanceId) {
        throw notSupported("getFeedbackInfosByProcessInstanceId");
    }

    @Override
    public List<Map<String, Object>> getTaskCenterOperations() {
        throw notSupported("getTaskCenterOperations");
    }

    @Override
    public void executeFodler(Long currentUserId, Long boId, boolean isSetDefault) {
        throw notSupported("executeFodler");
    }

    @Override
    public void executeTaskRule(Long currentUserId, Long ruleId, boolean isSetDefault) {
        throw notSupported("executeTaskRule");
    }

    @Override
    public void deleteFeedbackInfoById(String feedbackId) {
        throw notSupported("deleteFeedbackInfoById");
    }

    @Override
    public List<TaskCenterRuleEntity> getNoFolderTaskCenterRulesByUserId(Long userId) {
        throw notSupported("getNoFolderTaskCenterRulesByUserId");
    }

    @Override
    public List<IdentityLinkEntity> getIdentityLinksByParentTaskId(Long taskId) {
        throw notSupported("getIdentityLinksByParentTaskId");
    }

    @Override
    public List<String> getUserOpenIdsByIds(List<Long> userIds) {
        throw notSupported("getUserOpenIdsByIds");
    }

    @Override
    public Map<String, Integer> getSignParticipantAndApproverCount(Long taskId) {
        throw notSupported("getSignParticipantAndApproverCount");
    }

    @Override
    public List<HistoricIdentityLinkEntity> getHiParticipantByParentTaskId(Long taskId) {
        throw notSupported("getHiParticipantByParentTaskId");
    }

    @Override
    public List<HistoricIdentityLinkEntity> getHiParticipantByTaskId(Long taskId) {
        throw notSupported("getHiParticipantByTaskId");
    }

    @Override
    public List<Map<String, Object>> getTaskForProcessAssistant(Long currentUserId, Integer pageIndex, Integer pageSize, String entityNumber, String billNo, String sortField, boolean asc, String formId, String appId) {
        throw notSupported("getTaskForProcessAssistant");
    }

    @Override
    public List<Map<String, Object>> getHandledTaskForProcessAssistant(Long currentUserId, Integer pageIndex, Integer pageSize, String entityNumber, String opt, String sortField, String formId, String appId) {
        throw notSupported("getHandledTaskForProcessAssistant");
    }

    @Override
    public List<Map<String, Object>> getApplyTaskForProcessAssistant(Long currentUserId, Integer pageIndex, Integer pageSize, String entityNumber, String opt, String sortField, String formId, String appId) {
        throw notSupported("getApplyTaskForProcessAssistant");
    }

    @Override
    public List<Map<String, Object>> getApplyedTaskForProcessAssistant(Long currentUserId, Integer pageIndex, Integer pageSize, String entityNumber, String opt, String sortField, String formId, String appId, String hisType) {
        throw notSupported("getApplyedTaskForProcessAssistant");
    }

    @Override
    public List<Map<String, Object>> getApprovalRecordItemsByParentTaskId(Long taskId) {
        return commandExecutor.execute(new GetApprovalRecordItemsByParentTaskIdCmd(taskId));
    }

    @Override
    public List<CommentEntity> findCommentsByProcessInstanceIdAndActivityId(Long procInstId, String activityId) {
        throw notSupported("findCommentsByProcessInstanceIdAndActivityId");
    }

    @Override
    public kd.bos.workflow.bpmn.model.Task getBPMNTaskInfoByProcessInstanceIdAndActId(Long taskId, Long procInstId, String nodeId) {
        throw notSupported("getBPMNTaskInfoByProcessInstanceIdAndActId");
    }

    @Override
    public Map<String, Integer> getTaskCountForProcessAssistant(String currentUserId) {
        throw notSupported("getTaskCountForProcessAssistant");
    }

    @Override
    public List<Long> getApproverByBusinessKey(String businesskey) {
        throw notSupported("getApproverByBusinessKey");
    }

    @Override
    public Map<String, List<Long>> getApproversMapByBusinessKeys(String[] businesskeys) {
        return commandExecutor.execute(new GetApproversMapByBusinessKeysCmd(businesskeys));
    }

    @Override
    public List<Comment> getGetLastNodesCommentsByBusinesskey(String businesskey) {
        throw notSupported("getGetLastNodesCommentsByBusinesskey");
    }

    @Override
    public DynamicObjectCollection getCommentsByTaskId(Long taskId) {
        throw notSupported("getCommentsByTaskId");
    }

    @Override
    public void updateTaskInfoAndParticipant(TaskInfo taskInfo, List<Long> newParticipantList) {
        commandExecutor.execute(new updateTaskInfoAndParticipantCmd(taskInfo, newParticipantList));
    }

    @Override
    public Map<String, Object> withdrawTansferTask(Long taskId, Long userId) {
        return commandExecutor.execute(new WithdrawTansferTaskCmd(taskId, userId));
    }

    @Override
    public void withdrawTransferCoordinateTask(Long transferTaskId, Long userId) {
        throw notSupported("withdrawTransferCoordinateTask");
    }

    @Override
    public void addComment(Comment comment) {
        throw notSupported("addComment");
    }

    @Override
    public void addTrdComment(ThirdCommentInfo thirdCommentInfo) {
        throw notSupported("addTrdComment");
    }

    @Override
    public void updateTrdComment(ThirdCommentInfo thirdCommentInfo) {
        throw notSupported("updateTrdComment");
    }

    @Override
    public TaskInfo findTaskByProcInstIdAndTaskDefKey(Long procInstId, String activityId) {
        return commandExecutor.execute(new FindTaskByProcInstIdAndTaskDefKeyCmd(procInstId, activityId));
    }

    @Override
    public void skipTaskAndContinue(ExecutionEntity execution, Long variables, Map<String, Object> task, boolean event) {
        commandExecutor.execute(new SkipTaskAndContinueCmd(execution, variables, task, event));
    }

    @Override
    public String updateBillAndCompleteForBatch(String appId, ILocaleString preBillMap) {
        throw notSupported("updateBillAndCompleteForBatch");
    }

    @Override
    public String updateBillAndCompleteForBatch(String appId, ILocaleString preBillMap, Map<String, Object> ext) {
        throw notSupported("updateBillAndCompleteForBatch");
    }

    @Override
    public List<Map<String, Object>> getToHandleTasksMessage(Long userId, Integer size) {
        return commandExecutor.execute(new GetToHandleTasksMessageCmd(userId, size));
    }

    @Override
    public Long getTaskIdByBusinessKeyAndUserId(String businesskey, Long userId) {
        throw notSupported("getTaskIdByBusinessKeyAndUserId");
    }

    @Override
    public DynamicObjectCollection findTaskCategorysByTaskIds(Long[] taskIdarray) {
        return commandExecutor.execute(new FindTaskCategorysByTaskIdsCmd(taskIdarray));
    }

    @Override
    public List<Map<String, Object>> processAssisantGetEntityNumbers(Long currentUserId, String appId) {
        throw notSupported("processAssisantGetEntityNumbers");
    }

    @Override
    public List<Map<String, String>> getCommentForPrint(String printId) {
        return commandExecutor.execute(new GetCommentForPrintCmd(printId));
    }

    @Override
    public String taskCoordinateRequest(Long taskId, Boolean isAuto, List<Long> coordinateUserIds, ILocaleString coordinateMsg, Long type, Boolean isReply) {
        return commandExecutor.execute(new TaskCoordinateRequestCmd(taskId, isAuto, coordinateUserIds, coordinateMsg, type, isReply));
    }

    @Override
    public List<TaskHandleLogEntity> getTaskHandleLogEntitiesByTaskIdAndType(Long hisTaskId, String typeTransfer) {
        throw notSupported("getTaskHandleLogEntitiesByTaskIdAndType");
    }

    @Override
    public List<TaskHandleLogEntity> getTaskHandleLogs(Long hisTaskId, String... types) {
        throw notSupported("getTaskHandleLogs");
    }

    @Override
    public List<TaskHandleLogEntity> getUserTaskTransferLogs(Long taskId, Long userId) {
        throw notSupported("getUserTaskTransferLogs");
    }

    @Override
    public List<IdentityLinkEntity> getIdentityLinkEntitiesByTaskIdUserIdType(Long taskId, Long userId, String isPermRun) {
        return commandExecutor.execute(new GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd(taskId, userId, isPermRun));
    }

    @Override
    public List<IdentityLinkEntity> getIdentityLinkEntitiesByTaskIdUserIdType(Long taskId, Long userId, String idtype, String isPermRun) {
        throw notSupported("getIdentityLinkEntitiesByTaskIdUserIdType");
    }

    @Override
    public void taskCoordinateReply(Long coordinateTaskId, ILocaleString commentContent, List<HistoricAttachmentEntity> operationAttachments) {
        throw notSupported("taskCoordinateReply");
    }

    @Override
    public String taskCoordinateWithdraw(Long coordinateTaskId) {
        return commandExecutor.execute(new TaskCoordinateWithdrawCmd(coordinateTaskId));
    }

    @Override
    public void taskCoordinateReply(Long coordinateTaskId, ILocaleString comment, String authorCategory, Map<String, Object> taskVariables) {
        throw notSupported("taskCoordinateReply");
    }

    @Override
    public List<IApprovalRecordItem> getCoordinatorRecordCmd(Long userId) {
        throw notSupported("getCoordinatorRecordCmd");
    }

    @Override
    public List<IApprovalRecordItem> getAutoCoordinateRecordCmd(Long userId) {
        throw notSupported("getAutoCoordinateRecordCmd");
    }

    @Override
    public HashMap<String, List<TaskCenterNavigationEntity>> getMCNavigationData(long currentCustomId) {
        return commandExecutor.execute(new GetMCNavigationDataCmd(currentCustomId));
    }

    @Override
    public List<TaskEntity> findTasksByFilter(QFilter[] taskSchemeFilters) {
        throw notSupported("findTasksByFilter");
    }

    @Override
    public Boolean judgeForkTaskCanReject(Long taskId, String targetActivityId) {
        return commandExecutor.execute(new JudgeForkTaskCanRejectCmd(taskId, targetActivityId));
    }

    @Override
    public DynamicObjectCollection getApplyTasksDataForApi(int pageIndex, int pageSize, String appId, String entityNumber, List<Object> orderBy) {
        return commandExecutor.execute(new GetApplyTasksDataForApiCmd(pageIndex, pageSize, appId, entityNumber, orderBy));
    }

    @Override
    public ILocaleString getSubjectValue(String processDefKey, String businessKey, Boolean isRealName) {
        throw notSupported("getSubjectValue");
    }

    @Override
    public List<String> getAuditPointValue(List<AuditPoint> auditPointList, String businessKey, String processDefKey, VariableScope execution) {
        throw notSupported("getAuditPointValue");
    }

    @Override
    public Map<String, List<Comment>> getGetLastNodesCommentsByBusinesskeys(List<String> businesskeys) {
        throw notSupported("getGetLastNodesCommentsByBusinesskeys");
    }

    @Override
    public IPreComputorRecord precomputationProcess(Long userId) {
        throw notSupported("precomputationProcess");
    }

    @Override
    public IPreComputorRecord precomputationProcess(Long userId, String activityId) {
        throw notSupported("precomputationProcess");
    }

    @Override
    public IPreComputorRecord precomputationProcess(Long procId, DynamicObject entityObj) {
        throw notSupported("precomputationProcess");
    }

    @Override
    public IPreComputorRecord precomputationProcess(Long procId, Long userId, DynamicObject entityObj) {
        throw notSupported("precomputationProcess");
    }

    @Override
    public IPreComputorRecord precomputationProcess(Long userId, DynamicObject entityObj, String activityId) {
        throw notSupported("precomputationProcess");
    }

    @Override
    public List<Map<String, Object>> getProcessWindow(String businessKey) {
        throw notSupported("getProcessWindow");
    }

    @Override
    public List<Map<String, Object>> getProcessWindow(Long userId, DynamicObject entityObj) {
        throw notSupported("getProcessWindow");
    }

    @Override
    public IPreComputorRecord fullViewFlowchar(Long processInstanceId, Boolean isShowOpinion) {
        throw notSupported("fullViewFlowchar");
    }

    @Override
    public void repairComment(Date startTime, Date endTime) {
        throw notSupported("repairComment");
    }

    @Override
    public Collection<Map<String, String>> getBizIdentifyKeyByEntityNumber(String entityNumber) {
        throw notSupported("getBizIdentifyKeyByEntityNumber");
    }

    @Override
    public Collection<Map<String, String>> getCommentForPrintByType(String type, String entityNumber) {
        return commandExecutor.execute(new GetCommentForPrintByTypeCmd(type, entityNumber));
    }

    @Override
    public Collection<Map<String, String>> getPrintCommentWithParam(String entityNumber, String messageFlowCode, Map<String, Object> currentParams) {
        throw notSupported("getPrintCommentWithParam");
    }

    @Override
    public void completeUserTaskById(Long taskId, String assigneeId) {
        throw notSupported("completeUserTaskById");
    }

    @Override
    public TaskHandleContext setUpTaskHandleContext(TashHandleParam param) {
        throw notSupported("setUpTaskHandleContext");
    }

    @Override
    public TaskCustomHandleContext setUpTaskCustomHandleContext(TashHandleParam param) {
        throw notSupported("setUpTaskCustomHandleContext");
    }

    @Override
    public AgentTaskHandleContext setUpAgentTaskHandleContext(TashHandleParam param) {
        throw notSupported("setUpAgentTaskHandleContext");
    }

    @Override
    public Map<String, Object> getParticipantInfoByTaskIdAndUserId(Long taskId, Long userId) {
        return commandExecutor.execute(new GetParticipantInfoByTaskIdAndUserIdCmd(taskId, userId));
    }

    @Override
    public Boolean isAllTasksAllowTransfer(List<Long> taskIds) {
        throw notSupported("isAllTasksAllowTransfer");
    }

    @Override
    public Boolean isAllTasksAllowCirculate(List<Long> taskIds) {
        throw notSupported("isAllTasksAllowCirculate");
    }

    @Override
    public void revoteCompositeTaskId(Collection<Long> taskIds) {
        commandExecutor.execute(new RevoteCompositeTaskIdCmd(taskIds));
    }

    @Override
    public void batchCompleteCompositeTasks(Map<Long, Map<String, Object>> compositeTaskParams) {
        throw notSupported("batchCompleteCompositeTasks");
    }

    @Override
    public void clearFolderData(String parameter) {
        commandExecutor.execute(new ClearFolderDataCmd(parameter));
    }

    @Override
    public List<AuditPointInstanceEntity> getAuditPointInstancesByTaskId(Long taskId) {
        throw notSupported("getAuditPointInstancesByTaskId");
    }

    @Override
    public VariableScope getTaskExecutionById(long taskId) {
        throw notSupported("getTaskExecutionById");
    }

    @Override
    public void setDynParticipantVari(Long taskId, List<Map<String, String>> participantList) {
        commandExecutor.execute(new SetDynParticipantVariCmd(taskId, participantList));
    }

    @Override
    public List<Long> GetTaskIdsByCellIdAndProcInstId(String cellSetId, String processInstanceId) {
        throw notSupported("GetTaskIdsByCellIdAndProcInstId");
    }

    @Override
    public List<IApprovalRecordItem> getCoordinatorRecordByTaskIdsCmd(List<Long> hisTaskId) {
        throw notSupported("getCoordinatorRecordByTaskIdsCmd");
    }

    @Override
    public Long findCurTaskByBusinessKeyAndNodeId(String businessKey, String activityId, Long OrgId, boolean returnTask) {
        throw notSupported("findCurTaskByBusinessKeyAndNodeId");
    }

    @Override
    public String getWebPageUrlByTaskId(Long taskId, String appId) {
        throw notSupported("getWebPageUrlByTaskId");
    }

    @Override
    public String addSignClear(Long taskId, String userId) {
        throw notSupported("addSignClear");
    }

    @Override
    public String addSign(Long taskId, AddSignInfo addSignInfo) {
        throw notSupported("addSign");
    }

    @Override
    public List<IDynamicResourceItem> getDynProcessContent(Long processInstanceId, String businessKey) {
        throw notSupported("getDynProcessContent");
    }

    @Override
    public String findVariableInstancesByExecutionAndNames(Long procInstId, String string) {
        throw notSupported("findVariableInstancesByExecutionAndNames");
    }

    @Override
    public List<IApprovalRecordGroup> queryApprovalRecordForApi(Long processInstId, String userTaskId) {
        throw notSupported("queryApprovalRecordForApi");
    }

    @Override
    public void addJointAuditParticipants(String businessKey, String processDefKey, List<Long> userIds, Map<String, String> dynProperties) {
        commandExecutor.execute(new AddJointAuditParticipantsCmd(businessKey, processDefKey, userIds, dynProperties));
    }

    @Override
    public void removeJointAuditParticipants(String businessKey, String processDefKey, List<Long> userIds) {
        commandExecutor.execute(new RemoveJointAuditParticipantsCmd(businessKey, processDefKey, userIds));
    }

    @Override
    public Map<String, Object> getWfAssignPersons(String businessKey, String processDefKey, DynamicObject entityObj) {
        throw notSupported("getWfAssignPersons");
    }

    @Override
    public Map<String, Object> getWfAssignPersons(String businessKey, String processDefKey, DynamicObject entityObj, Map<String, Object> ext) {
        throw notSupported("getWfAssignPersons");
    }

    @Override
    public Long getToHandelGroupByCount() {
        throw notSupported("getToHandelGroupByCount");
    }

    @Override
    public ConvertOpParameter buildConvertOpParameter(List<Long> taskIds) {
        throw notSupported("buildConvertOpParameter");
    }

    @Override
    public List<HistoricProcessInstanceEntity> getChildProcessInstancesByProcessInstanceId(Long processInstanceId) {
        throw notSupported("getChildProcessInstancesByProcessInstanceId");
    }

    @Override
    public Long addressProcess(String businessKey, DynamicObject info) {
        return commandExecutor.execute(new AddressProcessCmd(businessKey, info));
    }

    @Override
    public String getTaskSuspensionState(Long taskId) {
        throw notSupported("getTaskSuspensionState");
    }

    @Override
    public List<HistoricActivityInstanceEntity> calcultorCircle(Long processInstanceId) {
        throw notSupported("calcultorCircle");
    }

    @Override
    public void addCommentWithAttachment(Comment comment, Map<String, Object> params) {
        throw notSupported("addCommentWithAttachment");
    }

    @Override
    public void taskTransfer(Long taskId, Long userId, ILocaleString transferMsg, Boolean isAllowDelegation, Long toTransUserId, Boolean isCirculate, Map<String, Object> modifyRights) {
        throw notSupported("taskTransfer");
    }

    @Override
    public String taskCoordinateRequest(Long taskId, Boolean isAuto, List<Long> coordinateUserIds, ILocaleString comment, Long type, Boolean isReply, Map<String, Object> modifyRights) {
        return commandExecutor.execute(new TaskCoordinateRequestCmd(taskId, isAuto, coordinateUserIds, comment, type, isReply, modifyRights));
    }

    @Override
    public String taskCoordinateRequestWithdraw(Long coordinateTaskId, List<Long> coordinateUserIds) {
        return commandExecutor.execute(new TaskCoordinateRequestWithdrawCmd(coordinateTaskId, coordinateUserIds));
    }

    @Override
    public void taskCoordinateReply(Long coordinateTaskId, ILocaleString comment, Map<String, Object> ext) {
        throw notSupported("taskCoordinateReply");
    }

    @Override
    public ILocaleString getProcessSubjectByBusinessKey(String businessKey) {
        throw notSupported("getProcessSubjectByBusinessKey");
    }

    @Override
    public List<OperationLogEntity> getOperationLogs(Long processInstanceId, String activityId) {
        return commandExecutor.execute(new GetOperationLogsCmd(processInstanceId, activityId));
    }

    @Override
    public List<OperationLogEntity> getOperationLogByTaskId(Long taskId) {
        throw notSupported("getOperationLogByTaskId");
    }

    @Override
    public String contentParser(String content, DynamicObject entityObj, VariableScope execution, boolean activityStart) {
        throw notSupported("contentParser");
    }

    @Override
    public DynamicObjectCollection getDelegateTaskData(int pageIndex, int pageSize, String entityNumber, List<Object> orderBy, String keyword) {
        return commandExecutor.execute(new GetDelegateTaskDataCmd(pageIndex, pageSize, entityNumber, orderBy, keyword));
    }

    @Override
    public long getDelegateTaskDataCount(String entityNumber, List<Object> nativeFilters) {
        return commandExecutor.execute(new GetDelegateTaskDataCountCmd(entityNumber, nativeFilters));
    }

    @Override
    public void abandonBizFlowByBusinessKey(String businesskey) {
        throw notSupported("abandonBizFlowByBusinessKey");
    }

    @Override
    public List<OperationLogEntity> getOperationLogsByTaskIdOrProcessInstanceId(Long taskId, Long processInstId, String activityId) {
        return commandExecutor.execute(new GetOperationLogsByTaskIdOrProcessInstanceIdCmd(taskId, processInstId, activityId));
    }

    @Override
    public Map<String,Object> getNextPreComputorRecordItem(Long userId, Long procInstId, DynamicObject entityObj, String activityId) {
        throw notSupported("getNextPreComputorRecordItem");
    }

    @Override
    public Map<String,Object> getAfterPreComputorRecordItem(Long userId, Long procInstId, DynamicObject entityObj, String activityId) {
        throw notSupported("getAfterPreComputorRecordItem");
    }

    @Override
    public ParticipantScope getNodeParticipant(String processDefKey, String activityId, String bizFlowId, Long userId, Long OrgId, Long procInstId, DynamicObject entityObj) {
        throw notSupported("getNodeParticipant");
    }

    @Override
    public Long getLatestHiTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
        throw notSupported("getLatestHiTaskIdByBusinessKeyAndUserId");
    }

    @Override
    public List<WFDecisionOption> getApprovalDecisionOptions(Long hisTaskId) {
        return commandExecutor.execute(new GetApprovalDecisionOptionsCmd(hisTaskId));
    }

    @Override
    public List<WFRejectNodesModel> getRejectNode(Long currentUserId, String activityId) {
        throw notSupported("getRejectNode");
    }

    @Override
    public List<IApprovalRecordGroup> getAllApprovalRecordInclCoordinate(String businesskey) {
        throw notSupported("getAllApprovalRecordInclCoordinate");
    }

    @Override
    public List<Long> getAutoCoorinateUsers(Long hisTaskId) {
        throw notSupported("getAutoCoorinateUsers");
    }

    @Override
    public Map<String, Object> getPageVariables(Long taskId) {
        throw notSupported("getPageVariables");
    }

    @Override
    public List<Map<String, String>> getAuditAllowModifiedFields(Long hitaskId, String nextNodeId) {
        return commandExecutor.execute(new GetAuditAllowModifiedFieldsCmd(hitaskId, nextNodeId));
    }

    @Override
    public Map<String, Map<String, List<Long>>> getNextUseableUserAndScope(Long currentTaskId, String nextNodeId) {
        throw notSupported("getNextUseableUserAndScope");
    }

    @Override
    public void assignNextParticipant(Long hitaskId, Map<String, List<String>> dynParticipants) {
        throw notSupported("assignNextParticipant");
    }

    @Override
    public List<ExeConversionEntity> getExeConversionRecords(Long processInstId, String activityId) {
        throw notSupported("getExeConversionRecords");
    }

    @Override
    public void closeTasks(List<Long> historicallCurTaskIds) {
        commandExecutor.execute(new CloseTasksCmd(historicallCurTaskIds));
    }

    @Override
    public List<ExecutionEntity> getBillExecutionInBizFlow(Long billId) {
        return commandExecutor.execute(new GetBillExecutionInBizFlowCmd(billId));
    }

    @Override
    public ILocaleString getNameFormatByTaskIdAndUserId(Long hisTaskId, Long userId) {
        return commandExecutor.execute(new GetNameFormatByTaskIdAndUserIdCmd(hisTaskId, userId));
    }

    @Override
    public Boolean existTaskCenterRuleEntity(QFilter[] extendFilters) {
        throw notSupported("existTaskCenterRuleEntity");
    }

    @Override
    public Map<String, Object> createTask(TaskEntityInfo taskInfo) {
        throw notSupported("createTask");
    }

    @Override
    public String batchCompleteCustomTask(List<Long> customTaskIds, Long userId, ILocaleString opinion, boolean isAllowStart, Map<String, Object> variables) {
        throw notSupported("batchCompleteCustomTask");
    }

    @Override
    public Map<String, Object> batchDeleteTasks(List<Long> customTaskIds) {
        return commandExecutor.execute(new BatchDeleteTasksCmd(customTaskIds));
    }
}
