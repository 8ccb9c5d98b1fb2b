/*
 * Declares one interface with no fields, state or default methods, so every operation here is a
 * contract that an implementation must supply in full. Most identifiers are passed as boxed Long
 * values, so a null is possible at the type level. Some operations take process instance ids, user
 * ids or business keys as String or String[], so a caller has to pick the exact overload. Results
 * come back as engine entity types, as platform DynamicObjectCollection rows, or as loosely typed
 * Map<String, Object> structures whose keys only the implementation defines.
 */
package kd.bos.workflow.engine;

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
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.history.HistoricTaskInstance;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.ParticipantScope;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.cmd.task.TaskCustomHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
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

public interface TaskService {

	/**
	 * complete, completeWithCheck and updateBillAndComplete take the same parameters: a task id,
	 * the acting user id and a free-form parameter map. complete returns nothing, while the other
	 * two return a String.
	 */
	void complete(Long taskId, Long currentUserId, Map<String, Object> params);

	String completeWithCheck(Long taskId, Long currentUserId, Map<String, Object> params);
	
	String updateBillAndComplete(Long taskId, Long currentUserId, Map<String, Object> params);

	/**
	 * Returns a builder typed to TaskEntity rather than a finished list, so the caller gets
	 * results through the builder's own API.
	 */
	EntityQueryBuilder<TaskEntity> createTaskQuery();

	/**
	 * The overload of addComment at the Comment-only signature further down takes a whole Comment
	 * and returns nothing. This one takes separate ids and a message and hands back a Comment.
	 */
	Comment addComment(Long taskId, Long userId, Long commentId, String message, Map<String, Object> params);

	List<CommentEntity> getTaskComments(Long taskId);

	/**
	 * All three getNextUserTaskNode overloads return the same list-of-maps shape. They differ only
	 * in input: a UserTask with a target, owner and extension map; a business key alone; or a
	 * UserTask with a TaskInfo and an assignment-history map.
	 */
	List<Map<String, Object>> getNextUserTaskNode(UserTask task, String target, Long ownerId, Map<String, Object> ext);

	List<Map<String, Object>> getNextUserTaskNode(String businessKey);

	List<Map<String, Object>> getNextUserTaskNode(UserTask task, TaskInfo taskInfo, Map<String, Object> assignHistory);

	List<Map<String, Object>> queryTaskListData(int taskShowType, String billModes);

	List<Map<String, Object>> showBillInfo(Long taskId);

	TaskInfo findTaskByIdAndType(Long taskId, String processType);

	Map<String, String> getBillForTaskCenter(Long taskId, String processType);

	TaskInfo findTaskByActivityInstanceId(Long activityInstanceId);

	/**
	 * In the four-argument overload below, a String named isHisTask takes the place of userTaskId.
	 * A call with (Long, String, String) binds to the three-argument version, and the Boolean must
	 * be passed to reach the four-argument one.
	 */
	List<IApprovalRecordGroup> queryApprovalRecord(Long processInstId, String userTaskId);

	List<IApprovalRecordGroup> queryApprovalRecord(Long processInstId, String userTaskId, String processType);

	List<IApprovalRecordGroup> queryApprovalRecord(Long processInstId, String isHisTask, String processType,
			Boolean isCoordinate);

	List<ApprovalRecordItem> queryAllApprovalRecord(Long processInstId, String processType);

	/**
	 * The data methods in this group take pageIndex and pageSize and return
	 * DynamicObjectCollection rows. The matching count methods take no paging, and they return
	 * long for some groups and int for others, so callers must not assume one count type.
	 */
	DynamicObjectCollection getTaskCenterData(int pageIndex, int pageSize, String appId, String entityNumber,
			String processType, String transProcessType, String keyword, List<Object> orderBy, String filters);
	
	long getTaskCenterDataCount(String appId, String entityNumber, String processType, String keyword, List<Object> nativeFilters);
	
	DynamicObjectCollection getTasksDataForApi(int pageIndex, int pageSize, String appId, String entityNumber,
			String isHisTask, List<Object> orderBy, String keyword);

	DynamicObjectCollection getHistoryTasksDataForApi(int pageIndex, int pageSize, String appId, String entityNumber,
			String isHisTask, List<Object> orderBy, String keyword);
	
	DynamicObjectCollection getTaskCenterCustomData(int pageIndex, int pageSize, long customId, String keyword,
			String activeTab, List<Object> orderBy, String filters);
	
	long getTaskCenterCustomCount(long customId, String type, String keyword, List<Object> nativeFilters);

	DynamicObjectCollection getTaskCenterTransferData(int pageIndex, int pageSize, String appId, String entityNumber,
			String transProcessType, List<Object> orderBy, String filters);

	int getTaskCenterTransferCount(String appId, String entityNumber, String transProcessType, List<Object> orderBy);

	DynamicObjectCollection getTaskCenterDelegateData(int pageIndex, int pageSize, String appId, String entityNumber,
			String type, List<Object> orderBy, String filters);
	
	/**
	 * This overload replaces appId, type, orderBy and the String filters with a list of QFilter
	 * plus a keyword. Its count partner two methods down takes the same List<QFilter>.
	 */
	DynamicObjectCollection getTaskCenterDelegateData(int pageIndex, int pageSize, String entityNumber,
			List<QFilter> filters, String keyword);

	int getTaskCenterDelegateCount(String appId, String entityNumber, String type, List<Object> orderBy);
	
	int getTaskCenterDelegateCount(String entityNumber, List<QFilter> nativeFilter);
	
	List<TaskCenterNavigationEntity> getTCNavigationTreeData(long currentUserId);

	Map<String, Object> getTCTaskInfoById(Long userId, String entityNumber);

	/**
	 * Task withdrawal takes Long ids. Process withdrawal takes the instance id as a String. The
	 * batch form takes a String[] of instance ids and the user id as a String.
	 */
	void withdrawAbandonTask(Long endcomTaskId, Long userId);

	void withdrawTask(Long previousTaskId, Long userId);

	void withdrawProcess(String processInstId, String comment);

	void batchWithdrawProcess(String[] processInstIds, String currentUserId);

	/**
	 * Takes an array of bills and returns a map from String keys to lists of String. The meaning
	 * of the keys is left to the implementation.
	 */
	Map<String, List<String>> canWithdraw(DynamicObject[] bills);

	Task getTask(Long taskId);
	
	HistoricTaskInstance getHistoricTask(Long taskId);
	
	HistoricTaskInstance getHisTaskByExecutionAndActivity(Long processInstanceId, String activityId);

	List<TaskEntity> getTasksByProcessInstanceId(Long processInstanceId);

	/**
	 * The second taskReminders overload adds a Long entUserTaskId, and the user id is a String in
	 * both forms.
	 */
	Map<String, Object> taskReminders(Long taskId, ILocaleString reminderMsg, String userId);

	Map<String, Object> taskReminders(Long taskId, ILocaleString hisTaskRemindMsg, String userId, Long entUserTaskId);

	/**
	 * taskTransfer returns nothing for a single task. tasksTransfer below takes a list of ids and
	 * returns a Map<String, String>. adminTransferTasks takes the process id and the transfer user
	 * ids as Strings instead of Longs.
	 */
	void taskTransfer(Long taskId, Long userId, ILocaleString transferMsg, Boolean isAllowDelegation,
			Long toTransUserId, Boolean isAllowCirculate);

	Map<String, String> tasksTransfer(List<Long> taskIds, Long userId, ILocaleString transferMsg,
			Boolean isAllowDelegation, Long toTransUserId);

	Map<String, String> adminTransferTasks(String processId, String transferUserIds,
			ILocaleString transferMsg, Boolean isAllowDelegation);

	/**
	 * The target users are a List<Long>, and the result is an untyped map, so the caller must know
	 * the keys the implementation fills in.
	 */
	Map<String, Object> taskCirculation(Long taskId, List<Long> toCirculateUserIds, ILocaleString circulateComment,
			Long currentUserId);
	
	Map<String, Object> getUserInfosByUserId(Long userId);
	
	void saveFeedbackInfo(Map<String, Object> params);

	List<Map<String, Object>> getFeedbackInfosByProcessInstanceId(String processInstanceId);

	List<Map<String, Object>> getTaskCenterOperations();

	/**
	 * executeFodler and executeTaskRule share one shape: user id, the id of the item to act on,
	 * and an isSetDefault flag.
	 */
	void executeFodler(Long currentUserId, Long boId, boolean isSetDefault);

	void executeTaskRule(Long currentUserId, Long ruleId, boolean isSetDefault);

	void deleteFeedbackInfoById(String feedbackId);

	List<TaskCenterRuleEntity> getNoFolderTaskCenterRulesByUserId(Long userId);

	List<IdentityLinkEntity> getIdentityLinksByParentTaskId(Long taskId);

	List<String> getUserOpenIdsByIds(List<Long> userIds);

	Map<String, Integer> getSignParticipantAndApproverCount(Long taskId);

	List<HistoricIdentityLinkEntity> getHiParticipantByParentTaskId(Long taskId);
	
	List<HistoricIdentityLinkEntity> getHiParticipantByTaskId(Long taskId);

	List<Map<String, Object>> getTaskForProcessAssistant(Long currentUserId, Integer pageIndex,
			Integer pageSize, String entityNumber, String billNo, String sortField, boolean asc,String formId,String appId);

	List<Map<String, Object>> getHandledTaskForProcessAssistant(Long currentUserId, Integer pageIndex,
			Integer pageSize, String entityNumber, String opt, String sortField, String formId,String appId);

	List<Map<String, Object>> getApplyTaskForProcessAssistant(Long currentUserId, Integer pageIndex,
			Integer pageSize, String entityNumber, String opt, String sortField, String formId,String appId);

	List<Map<String, Object>> getApplyedTaskForProcessAssistant(Long currentUserId, Integer pageIndex,
			Integer pageSize, String entityNumber, String opt, String sortField, String formId,String appId,String hisType);

	List<Map<String, Object>> getApprovalRecordItemsByParentTaskId(Long taskId);
	
	List<CommentEntity> findCommentsByProcessInstanceIdAndActivityId(Long procInstId, String activityId);
	
	/**
	 * The return type is written fully qualified because the simple name Task already refers to
	 * kd.bos.workflow.engine.task.Task through the imports. Using the short name here would point
	 * at the wrong type.
	 */
	kd.bos.workflow.bpmn.model.Task getBPMNTaskInfoByProcessInstanceIdAndActId(Long taskId, Long procInstId, String nodeId);

	Map<String, Integer> getTaskCountForProcessAssistant(String currentUserId);

	/**
	 * The single-key form returns a list of user ids. The array form below returns a map from
	 * String keys to such lists.
	 */
	List<Long> getApproverByBusinessKey(String businesskey);

	Map<String, List<Long>> getApproversMapByBusinessKeys(String[] businesskeys);

	/**
	 * The batch counterpart getGetLastNodesCommentsByBusinesskeys takes a List<String> and returns
	 * a Map<String, List<Comment>>. This form takes one key and returns a flat list.
	 */
	List<Comment> getGetLastNodesCommentsByBusinesskey(String businesskey);

	DynamicObjectCollection getCommentsByTaskId(Long taskId);

	void updateTaskInfoAndParticipant(TaskInfo taskInfo, List<Long> newParticipantList);

	Map<String, Object> withdrawTansferTask(Long taskId, Long userId);

	void withdrawTransferCoordinateTask(Long transferTaskId, Long userId);

	void addComment(Comment comment);

	void addTrdComment(ThirdCommentInfo thirdCommentInfo);

	void updateTrdComment(ThirdCommentInfo thirdCommentInfo);

	TaskInfo findTaskByProcInstIdAndTaskDefKey(Long procInstId, String activityId);

	/**
	 * Parameter names and types are used as declared: a Long named variables, a Map named task and
	 * a boolean event flag.
	 */
	void skipTaskAndContinue(ExecutionEntity execution, Long variables, Map<String, Object> task, boolean event);

	/**
	 * The second overload adds an ext map. Both return a String.
	 */
	String updateBillAndCompleteForBatch(String appId, ILocaleString preBillMap);
	
	String updateBillAndCompleteForBatch(String appId, ILocaleString preBillMap, Map<String, Object> ext);

	List<Map<String, Object>> getToHandleTasksMessage(Long userId, Integer size);

	Long getTaskIdByBusinessKeyAndUserId(String businesskey, Long userId);

	DynamicObjectCollection findTaskCategorysByTaskIds(Long[] taskIdarray);

	List<Map<String, Object>> processAssisantGetEntityNumbers(Long currentUserId, String appId);

	List<Map<String, String>> getCommentForPrint(String printId);

	/**
	 * Another overload near the end of the interface adds a modifyRights map with the same leading
	 * parameters. Three taskCoordinateReply overloads also exist, each differing in its trailing
	 * arguments.
	 */
	String taskCoordinateRequest(Long taskId, Boolean isAuto, List<Long> coordinateUserIds,
			ILocaleString coordinateMsg, Long type, Boolean isReply);

	List<TaskHandleLogEntity> getTaskHandleLogEntitiesByTaskIdAndType(Long hisTaskId, String typeTransfer);
	
	/**
	 * Because types is varargs, a caller may pass several type strings, an existing String[], or
	 * none at all.
	 */
	List<TaskHandleLogEntity> getTaskHandleLogs(Long hisTaskId, String... types);
	
	List<TaskHandleLogEntity> getUserTaskTransferLogs(Long taskId, Long userId);

	/**
	 * The four-argument overload adds an idtype String before isPermRun. Both return identity link
	 * entities.
	 */
	List<IdentityLinkEntity> getIdentityLinkEntitiesByTaskIdUserIdType(Long taskId, Long userId, String isPermRun);
	
	List<IdentityLinkEntity> getIdentityLinkEntitiesByTaskIdUserIdType(Long taskId, Long userId, String idtype, String isPermRun);

	void taskCoordinateReply(Long coordinateTaskId, ILocaleString commentContent,
			List<HistoricAttachmentEntity> operationAttachments);

	String taskCoordinateWithdraw(Long coordinateTaskId);

	void taskCoordinateReply(Long coordinateTaskId, ILocaleString comment, String authorCategory,
			Map<String, Object> taskVariables);

	List<IApprovalRecordItem> getCoordinatorRecordCmd(Long userId);
	
	List<IApprovalRecordItem> getAutoCoordinateRecordCmd(Long userId);
	
	HashMap<String, List<TaskCenterNavigationEntity>> getMCNavigationData(long currentCustomId);

	List<TaskEntity> findTasksByFilter(QFilter[] taskSchemeFilters);

	Boolean judgeForkTaskCanReject(Long taskId, String targetActivityId);

	DynamicObjectCollection getApplyTasksDataForApi(int pageIndex, int pageSize, String appId, String entityNumber,
			List<Object> orderBy);

	ILocaleString getSubjectValue(String processDefKey, String businessKey, Boolean isRealName);

	List<String> getAuditPointValue(List<AuditPoint> auditPointList, String businessKey, String processDefKey, VariableScope execution);
	
	Map<String, List<Comment>> getGetLastNodesCommentsByBusinesskeys(List<String> businesskeys);

	/**
	 * Five precomputationProcess overloads exist. Two of them, (Long, String) and (Long,
	 * DynamicObject), share arity and a Long first parameter, so a call such as
	 * precomputationProcess(id, null) does not compile until the null is cast to one of those
	 * types.
	 */
	IPreComputorRecord precomputationProcess(Long userId);

	IPreComputorRecord precomputationProcess(Long userId, String activityId);

	IPreComputorRecord precomputationProcess(Long procId, DynamicObject entityObj);
	
	IPreComputorRecord precomputationProcess(Long procId, Long userId, DynamicObject entityObj);

	IPreComputorRecord precomputationProcess(Long userId, DynamicObject entityObj, String activityId);

	/**
	 * One overload takes a business key. The other takes a user id plus the bill as a
	 * DynamicObject. Both return the same list-of-maps shape.
	 */
	List<Map<String, Object>> getProcessWindow(String businessKey);

	List<Map<String, Object>> getProcessWindow(Long userId, DynamicObject entityObj);

	IPreComputorRecord fullViewFlowchar(Long processInstanceId, Boolean isShowOpinion);
	
	void repairComment(Date startTime, Date endTime);

	Collection<Map<String, String>> getBizIdentifyKeyByEntityNumber(String entityNumber);

	Collection<Map<String, String>> getCommentForPrintByType(String type, String entityNumber);

	Collection<Map<String, String>> getPrintCommentWithParam(String entityNumber, String messageFlowCode, Map<String,Object> currentParams);
	
	void completeUserTaskById(Long taskId, String assigneeId);

	/**
	 * All three setUp methods take the same TashHandleParam. Each returns a different context
	 * type, so the caller chooses the context by choosing the method.
	 */
	TaskHandleContext setUpTaskHandleContext(TashHandleParam param);
	
	TaskCustomHandleContext setUpTaskCustomHandleContext(TashHandleParam param);
	
	AgentTaskHandleContext setUpAgentTaskHandleContext(TashHandleParam param);

	
	Map<String, Object> getParticipantInfoByTaskIdAndUserId(Long taskId, Long userId);
	
	Boolean isAllTasksAllowTransfer(List<Long> taskIds);
	
	Boolean isAllTasksAllowCirculate(List<Long> taskIds);
	
	void revoteCompositeTaskId(Collection<Long> taskIds);

	void batchCompleteCompositeTasks(Map<Long, Map<String, Object>> compositeTaskParams);
	
	void clearFolderData(String parameter);

	List<AuditPointInstanceEntity> getAuditPointInstancesByTaskId(Long taskId);
	
	VariableScope getTaskExecutionById(long taskId);
	
	void setDynParticipantVari(Long taskId, List<Map<String, String>> participantList);
	
	/**
	 * The name is used as declared, with a leading capital. Both ids are Strings here, unlike most
	 * process instance ids in this interface.
	 */
	List<Long> GetTaskIdsByCellIdAndProcInstId(String cellSetId, String processInstanceId);
	
	List<IApprovalRecordItem> getCoordinatorRecordByTaskIdsCmd(List<Long> hisTaskId);

	/**
	 * Returns a single Long. The boolean returnTask is a selector whose effect only the
	 * implementation defines.
	 */
	Long findCurTaskByBusinessKeyAndNodeId(String businessKey, String activityId, Long OrgId, boolean returnTask);

	String getWebPageUrlByTaskId(Long taskId, String appId);

	String addSignClear(Long taskId, String userId);

	String addSign(Long taskId, AddSignInfo addSignInfo);
	
	List<IDynamicResourceItem> getDynProcessContent(Long processInstanceId, String businessKey);

	String findVariableInstancesByExecutionAndNames(Long procInstId, String string);

	List<IApprovalRecordGroup> queryApprovalRecordForApi(Long processInstId, String userTaskId);

	/**
	 * addJointAuditParticipants and removeJointAuditParticipants share the business key, process
	 * definition key and user id list. Only the add form takes a dynProperties map.
	 */
	void addJointAuditParticipants(String businessKey, String processDefKey, List<Long> userIds, Map<String,String> dynProperties);

	void removeJointAuditParticipants(String businessKey, String processDefKey, List<Long> userIds);

	Map<String, Object> getWfAssignPersons(String businessKey, String processDefKey, DynamicObject entityObj);
	
	Map<String, Object> getWfAssignPersons(String businessKey, String processDefKey, DynamicObject entityObj, Map<String, Object> ext);

	Long getToHandelGroupByCount();
	
	ConvertOpParameter buildConvertOpParameter( List<Long> taskIds);

	List<HistoricProcessInstanceEntity> getChildProcessInstancesByProcessInstanceId(Long processInstanceId);

	Long addressProcess(String businessKey, DynamicObject info);
	
	String getTaskSuspensionState(Long taskId);

	List<HistoricActivityInstanceEntity> calcultorCircle(Long processInstanceId);
	
	void addCommentWithAttachment(Comment comment, Map<String,Object> params);

	/**
	 * This overload of taskTransfer takes a flag named isCirculate where the earlier one uses
	 * isAllowCirculate, and it appends a modifyRights map.
	 */
	void taskTransfer(Long taskId, Long userId, ILocaleString transferMsg, 
			Boolean isAllowDelegation, Long toTransUserId, Boolean isCirculate, Map<String, Object> modifyRights);

	String taskCoordinateRequest(Long taskId, Boolean isAuto, List<Long> coordinateUserIds,
			ILocaleString comment, Long type, Boolean isReply, Map<String, Object> modifyRights);

	String taskCoordinateRequestWithdraw(Long coordinateTaskId, List<Long> coordinateUserIds);

	void taskCoordinateReply(Long coordinateTaskId, ILocaleString comment,
			Map<String, Object> ext);

	ILocaleString getProcessSubjectByBusinessKey(String businessKey);
	
	List<OperationLogEntity> getOperationLogs(Long processInstanceId, String activityId);
	
	List<OperationLogEntity> getOperationLogByTaskId(Long taskId);
	
	String contentParser(String content, DynamicObject entityObj, VariableScope execution, boolean activityStart);

	DynamicObjectCollection getDelegateTaskData(int pageIndex, int pageSize, String entityNumber, List<Object> orderBy, String keyword);

	long getDelegateTaskDataCount(String entityNumber, List<Object> nativeFilters);

	void abandonBizFlowByBusinessKey(String businesskey);

	List<OperationLogEntity> getOperationLogsByTaskIdOrProcessInstanceId(Long taskId, Long processInstId,
			String activityId);

	/**
	 * getNextPreComputorRecordItem and getAfterPreComputorRecordItem take identical parameter
	 * lists and differ only by name.
	 */
	Map<String,Object> getNextPreComputorRecordItem(Long userId, Long procInstId, DynamicObject entityObj,
			String activityId);
	
	Map<String,Object> getAfterPreComputorRecordItem(Long userId, Long procInstId, DynamicObject entityObj,
			String activityId);

	ParticipantScope getNodeParticipant(String processDefKey, String activityId, String bizFlowId, Long userId, Long OrgId, Long procInstId, DynamicObject entityObj);

	Long getLatestHiTaskIdByBusinessKeyAndUserId(String businessKey, Long userId);

	List<WFDecisionOption> getApprovalDecisionOptions(Long hisTaskId);

	List<WFRejectNodesModel> getRejectNode(Long currentUserId, String activityId);

	List<IApprovalRecordGroup> getAllApprovalRecordInclCoordinate(String businesskey);

	List<Long> getAutoCoorinateUsers(Long hisTaskId);

	Map<String, Object> getPageVariables(Long taskId);

	List<Map<String, String>> getAuditAllowModifiedFields(Long hitaskId, String nextNodeId);

	/**
	 * The result is nested twice: an outer String key, then an inner String key, then a list of
	 * Long ids.
	 */
	Map<String, Map<String, List<Long>>> getNextUseableUserAndScope(Long currentTaskId, String nextNodeId);

	void assignNextParticipant(Long hitaskId,  Map<String, List<String>> dynParticipants);
	
	List<ExeConversionEntity> getExeConversionRecords(Long processInstId, String activityId);

	void closeTasks(List<Long> historicallCurTaskIds);

	List<ExecutionEntity> getBillExecutionInBizFlow(Long billId);

	ILocaleString getNameFormatByTaskIdAndUserId(Long hisTaskId, Long userId);
	
	Boolean existTaskCenterRuleEntity(QFilter[] extendFilters);

	/**
	 * createTask, batchCompleteCustomTask and batchDeleteTasks each return a different shape: an
	 * untyped map, a String, and an untyped map.
	 */
	Map<String, Object> createTask(TaskEntityInfo taskInfo);

	String batchCompleteCustomTask(List<Long> customTaskIds, Long userId, ILocaleString opinion, boolean isAllowStart,
			Map<String, Object> variables);

	Map<String, Object> batchDeleteTasks(List<Long> customTaskIds);
	
}
