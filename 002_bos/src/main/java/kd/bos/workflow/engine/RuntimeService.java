/*
 * Declares the contract of a workflow runtime service: starting process instances, reading their
 * executions, variables and status, delivering signal and wait events, triggering processes from
 * business objects, handling failed and dead-letter jobs, and bulk transfers of work. Only
 * signatures are given here, so every behavior depends on the implementing class. Process
 * instances are addressed by Long ids throughout. Business objects are addressed either by an
 * entity number paired with a Long bill id or by a single String business key. Several list
 * queries take pageSize and pageNo, and each has a companion count method that accepts the same
 * filter arguments without paging.
 */
package kd.bos.workflow.engine;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.job.HandleFailedJobResult;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.model.ValidateModel;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstance;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.runtime.ProcessInstance;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.ProcessStatusEnum;

public interface RuntimeService {
    /**
     * The four key-based overloads differ only in whether a business key and a variables map are
     * supplied. The definition is named by a String key here, whereas the id-based overloads below
     * take a Long definition id.
     */
    ProcessInstance startProcessInstanceByKey(String processDefinitionKey);

    ProcessInstance startProcessInstanceByKey(String processDefinitionKey, String businessKey);

    ProcessInstance startProcessInstanceByKey(String processDefinitionKey, Map<String, Object> variables);

    ProcessInstance startProcessInstanceByKey(String processDefinitionKey, String businessKey, Map<String, Object> variables);

    ProcessInstance startProcessInstanceById(Long processDefinitionId);

    ProcessInstance startProcessInstanceById(Long processDefinitionId, String businessKey);

    ProcessInstance startProcessInstanceById(Long processDefinitionId, Map<String, Object> variables);

    ProcessInstance startProcessInstanceById(Long processDefinitionId, String businessKey, Map<String, Object> variables);

    /**
     * Variables come back keyed by String. getProcessInstance returns an ExecutionEntity for the
     * same Long instance id, not the ProcessInstance type that the start methods return.
     */
    Map<String, VariableInstance> getVariableInstances(Long processInstanceId);

    ExecutionEntity getProcessInstance(Long processInstanceId);

    /**
     * Paging is given as pageSize and pageNo, plus a raw filter list and an order clause.
     * getTaskMonitoringDataCount takes the same selectFields and filters but no paging or
     * ordering, and returns a long total.
     */
    DynamicObjectCollection getTaskMonitoringData(int pageSize, int pageNo, String selectFields, List<Object> filters, String orderByClause);

    long getTaskMonitoringDataCount(String selectFields, List<Object> filters);

    long getProcessInstanceCount(QFilter[] filters);

    DeadLetterJobEntity getDeadLetterJob(Long jobId);

    long getDeadLetterJobCount();

    /**
     * Both query builders are typed on ExecutionEntity, so execution queries and process-instance
     * queries yield the same entity type.
     */
    EntityQueryBuilder<ExecutionEntity> createExecutionQuery();

    EntityQueryBuilder<ExecutionEntity> createProcessInstanceQuery();

    void suspendProcessInstanceById(Long processInstanceId);

    void activateProcessInstanceById(Long processInstanceId);

    /**
     * The signal overloads vary by target and payload: by name alone, with process variables, or
     * aimed at one execution. That execution id is a Long in these overloads and a String in the
     * last one. The async form takes a signalId and a message map instead of process variables.
     */
    void signalEventReceived(String signalName);

    void signalEventReceived(String signalName, Map<String, Object> processVariables);

    void signalEventReceived(String signalName, Long executionId);

    void signalEventReceived(String signalName, Long executionId, Map<String, Object> processVariables);

    void signalEventReceivedAsync(String signalName, String signalId, Map<String, Object> message);

    void signalEventReceived(String signalName, String executionId, Map<String, Object> processVariables);

    /**
     * Wait events address an execution by its Long id and carry a parameter map. Only the async
     * form also carries a signal name.
     */
    void waitEventReceived(Long executionId, Map<String, Object> parameter);

    void waitEventReceivedAsync(String signalName, Long executionId, Map<String, Object> parameter);

    /**
     * Both trigger methods report their result as a list of JobEntity. The first starts from an
     * array of business objects plus an operation key. The second starts from an entity number, an
     * array of differential data strings and an event name.
     */
    List<JobEntity> tryTriggerProcess(DynamicObject[] objs, String operationKey, Map<String, Object> parameter);

    List<JobEntity> tryTriggerProcessByEvent(String entityNumber, String[] differentialData, String eventName, Map<String, Object> parameter);

    /**
     * Process status and instance ids are looked up either by entity number with a Long bill id or
     * by a single String business key.
     */
    ProcessStatusEnum getProcessStatusByBill(String entityNumber, Long billId);

    Long getProcInstIdByBusKey(String businessKey);

    Long getProcInstIdFromBillRelation(String businessKey);

    Map<String, Object> getProcInstPropertiesByBusKey(String containsNumberAndId);

    List<Map<String, Object>> getProInstNavigationData();

    Long getModelIdByProcDefId(Long processDefinitionId);

    List<ExecutionEntity> getChildExecutionsByProcessInstanceId(Long longId);

    void deleteAllByProcessInstanceId(Long processInstanceId);

    List<DynamicResourceEntity> getDynamicResourceByProcessInstanceId(Long processInstanceId);

    Set<String> getProcessHangUpNodeIds(Long processInstanceId);

    Map<String, String> getProcessManualHangUpNodeIds(Long processInstanceId);

    List<IdentityLinkEntity> getIdentityLinksByTaskId(Long taskId);

    void deleteIdentityLinkByProcessInstanceId(Long processInstanceId);

    List<VariableInstanceEntity> findVariableInstancesByFilters(QFilter[] filters, Object variableName, boolean isLocal);

    List<HistoricDynamicResourceEntity> getHiDynamicResourceByProcessInstanceId(Long processInstanceId);

    boolean inProcess(String containsNumberAndId);

    /**
     * Failed jobs are acted on by a caller-given list of Long job ids. handleFailedJobs returns a
     * HandleFailedJobResult, while deleteFailedJobs returns nothing. scheduleHandleFailedJobs
     * takes no ids at all.
     */
    void deleteFailedJobs(List<Long> jobIds);

    HandleFailedJobResult handleFailedJobs(List<Long> jobIds);

    boolean isRetrying(String entityNumber, Long billId, Long procInstId);

    boolean isRunning(String entityNumber, Long billId, Long procInstId);

    ExtendedDataEntity[] getInProcessDataEntity(ExtendedDataEntity[] billsWithReverseProperty);

    /**
     * Takes the resource entity for one process instance, a list of target user ids and a single
     * source user id, and returns a String.
     */
    String saveOrUpdateDynResource(Long processInstanceId, DynamicResourceEntity dynamicResourceEntity, List<Long> targetUserIds, String sourceUserId);

    List<ExecutionEntity> getSuspendedExecutions(List<Long> processInstanceIdList);

    String getSuspensionState(Long processInstanceId, String claimEvertTrans);

    int getSSCOrAutoOrNotifyTaskCount(List<Long> processInstanceIdList);

    void scheduleHandleFailedJobs();

    Map<String, Object> findBizApplierInfoByProcessInstanceId(Long processInstanceId);

    Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] bizKeys);

    OperationResult invokeBusinessOperation(Long processInstanceId, String businessKey, Map<String, String> variables);

    List<Long> getUserIdsByCalculate(String calcUserType, VariableScope variableScope, List<ParticipantModelEntityImpl> participantModels);

    List<Long> getParticipantByInstanceFirst(String participantType, String participantId, String defParticipantType, String projectId, Long cacheBean, Long entityId, String orgUnit);

    List<Map<String, Object>> getNextUseableUserTaskNodeForProcessStart(UserTask submitOperationNode, Map<String, Object> variables, DynamicObject originalBill, BpmnModel bpmnModel, TaskInfo statusSelected);

    Map<String, Object> findFinalLatestProcessDefinitionByEntityType(DynamicObject originalBill, String businessKey, String processDefinitionId, String version);

    List<String> getEndRunningJobCache(String operationKey);

    boolean hasTrueCondition(String conditionExpression, VariableScope variableScope);

    void validate(Long processDefinitionId, Long taskId, Long processInstanceId);

    List<ValidateModel> getBeValidatedModels(Long processInstanceId, Long formId);

    boolean isAllProcInstAllowSuspend(List<Long> instBillIdList);

    List<DurationDetailEntity> getDurationDetailsByFilters(QFilter[] filters);

    /**
     * Takes a time window as two Dates and an int batch size. batchSubmitBill also takes an int
     * batch parameter, but names the process definition by a String id rather than the Long ids
     * used elsewhere.
     */
    void updateForBatchAutoImport(Date startTime, Date endTime, int batchSize);

    void batchSubmitBill(int supportBatch, String processDefinitionId);

    List<BillRelation> getBillCirculateRelations(Long billId);

    Collection<ExtendedDataEntity> getInProcessEntitys(Map<String, ExtendedDataEntity> billMap);

    Collection<ExtendedDataEntity> removeOnlyBizFlowEntitys(Map<String, ExtendedDataEntity> billMap);

    /**
     * The in-transit and participative list methods page with pageSize and pageNo and take
     * bill-type filters as a List of QFilter. Each has a count method that takes only those
     * filters and returns an int, unlike the long counts above.
     */
    DynamicObjectCollection getTaskInTransitsListData(int pageSize, int pageNo, List<QFilter> fromBillTypeFilters, String fromTaskName);

    int getTaskInTransitsListDataCount(List<QFilter> fromBillTypeFilters);

    DynamicObjectCollection getParticipativeProcDefListData(int pageSize, int pageNo, List<QFilter> fromBillTypeFilters, String fromBillPKId);

    int getParticipativeProcDefListDataCount(List<QFilter> fromBillTypeFilters);

    /**
     * @param originId 移交工作的原单据ID
     * @param targetId 移交工作的目标单据ID
     * @param entityTypeIds 移交工作的单据类型
     * @param remark 移交工作的备注
     * @param isNoticePersonalInChatApplication 是否要通知本人
     * @param isResGroup 原人员是否保留
     */
    Map<String, String> batchTransferTasks(String originId, String targetId, String entityTypeIds,
                                           final ILocaleString remark, Boolean isNoticePersonalInChatApplication, Boolean isResGroup);

    /**
     * Transfer methods return String-to-String maps. These two take the source filters, the target
     * bill type and the entity type ids each as a single String.
     */
    Map<String, String> batchTransferProcessDefinitions(String fromBillTypeFilters, String targetBillTypeId, String entityTypeIds);

    Map<String, String> batchTransferWorkflowRoles(String fromBillTypeFilters, String targetBillTypeId, String entityTypeIds);

    /**
     * worksBatchTransfer takes the origin as a Long but the target as a String.
     * renovateWorkTransferRelatedData takes no arguments and returns a String.
     */
    Map<String, String> worksBatchTransfer(Long originId, final String targetId);

    String renovateWorkTransferRelatedData();
}
