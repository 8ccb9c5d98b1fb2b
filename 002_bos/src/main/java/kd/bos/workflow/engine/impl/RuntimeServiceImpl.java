package kd.bos.workflow.engine.impl;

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
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.DeleteFailedJobsCmd;
import kd.bos.workflow.engine.impl.cmd.GetProcessHangUpNodeIdsCmd;
import kd.bos.workflow.engine.impl.cmd.HandleFailedJobsCmd;
import kd.bos.workflow.engine.impl.cmd.execution.BatchSubmitBillCmd;
import kd.bos.workflow.engine.impl.cmd.execution.GetBillCirculateRelationsCmd;
import kd.bos.workflow.engine.impl.cmd.execution.GetBizProcessStatusCmd;
import kd.bos.workflow.engine.impl.cmd.execution.IsAllProcInstAllowSuspendCmd;
import kd.bos.workflow.engine.impl.cmd.execution.UpdateForBatchAutoImportCmd;
import kd.bos.workflow.engine.impl.cmd.job.HandleFailedJobResult;
import kd.bos.workflow.engine.impl.cmd.monitor.GetTaskMonitoringDataCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.GetTaskMonitoringDataCountCmd;
import kd.bos.workflow.engine.impl.cmd.startup.FindFinalLatestProcessDefinitionByEntityTypeCmd;
import kd.bos.workflow.engine.impl.cmd.task.InvokeBusinessOperationCmd;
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

/**
 * Facade of the engine: each method runs its work as a command through the command executor.
 */
public class RuntimeServiceImpl extends ServiceImpl implements RuntimeService {

    public RuntimeServiceImpl() {
    }

    public RuntimeServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public ProcessInstance startProcessInstanceByKey(String processDefinitionKey) {
        throw notSupported("startProcessInstanceByKey");
    }

    @Override
    public ProcessInstance startProcessInstanceByKey(String processDefinitionKey, String businessKey) {
        throw notSupported("startProcessInstanceByKey");
    }

    @Override
    public ProcessInstance startProcessInstanceByKey(String processDefinitionKey, Map<String, Object> variables) {
        throw notSupported("startProcessInstanceByKey");
    }

    @Override
    public ProcessInstance startProcessInstanceByKey(String processDefinitionKey, String businessKey, Map<String, Object> variables) {
        throw notSupported("startProcessInstanceByKey");
    }

    @Override
    public ProcessInstance startProcessInstanceById(Long processDefinitionId) {
        throw notSupported("startProcessInstanceById");
    }

    @Override
    public ProcessInstance startProcessInstanceById(Long processDefinitionId, String businessKey) {
        throw notSupported("startProcessInstanceById");
    }

    @Override
    public ProcessInstance startProcessInstanceById(Long processDefinitionId, Map<String, Object> variables) {
        throw notSupported("startProcessInstanceById");
    }

    @Override
    public ProcessInstance startProcessInstanceById(Long processDefinitionId, String businessKey, Map<String, Object> variables) {
        throw notSupported("startProcessInstanceById");
    }

    @Override
    public Map<String, VariableInstance> getVariableInstances(Long processInstanceId) {
        throw notSupported("getVariableInstances");
    }

    @Override
    public ExecutionEntity getProcessInstance(Long processInstanceId) {
        throw notSupported("getProcessInstance");
    }

    @Override
    public DynamicObjectCollection getTaskMonitoringData(int pageSize, int pageNo, String selectFields, List<Object> filters, String orderByClause) {
        return commandExecutor.execute(new GetTaskMonitoringDataCmd(pageSize, pageNo, selectFields, filters, orderByClause));
    }

    @Override
    public long getTaskMonitoringDataCount(String selectFields, List<Object> filters) {
        return commandExecutor.execute(new GetTaskMonitoringDataCountCmd(selectFields, filters));
    }

    @Override
    public long getProcessInstanceCount(QFilter[] filters) {
        throw notSupported("getProcessInstanceCount");
    }

    @Override
    public DeadLetterJobEntity getDeadLetterJob(Long jobId) {
        throw notSupported("getDeadLetterJob");
    }

    @Override
    public long getDeadLetterJobCount() {
        throw notSupported("getDeadLetterJobCount");
    }

    @Override
    public EntityQueryBuilder<ExecutionEntity> createExecutionQuery() {
        throw notSupported("createExecutionQuery");
    }

    @Override
    public EntityQueryBuilder<ExecutionEntity> createProcessInstanceQuery() {
        throw notSupported("createProcessInstanceQuery");
    }

    @Override
    public void suspendProcessInstanceById(Long processInstanceId) {
        throw notSupported("suspendProcessInstanceById");
    }

    @Override
    public void activateProcessInstanceById(Long processInstanceId) {
        throw notSupported("activateProcessInstanceById");
    }

    @Override
    public void signalEventReceived(String signalName) {
        throw notSupported("signalEventReceived");
    }

    @Override
    public void signalEventReceived(String signalName, Map<String, Object> processVariables) {
        throw notSupported("signalEventReceived");
    }

    @Override
    public void signalEventReceived(String signalName, Long executionId) {
        throw notSupported("signalEventReceived");
    }

    @Override
    public void signalEventReceived(String signalName, Long executionId, Map<String, Object> processVariables) {
        throw notSupported("signalEventReceived");
    }

    @Override
    public void signalEventReceivedAsync(String signalName, String signalId, Map<String, Object> message) {
        throw notSupported("signalEventReceivedAsync");
    }

    @Override
    public void signalEventReceived(String signalName, String executionId, Map<String, Object> processVariables) {
        throw notSupported("signalEventReceived");
    }

    @Override
    public void waitEventReceived(Long executionId, Map<String, Object> parameter) {
        throw notSupported("waitEventReceived");
    }

    @Override
    public void waitEventReceivedAsync(String signalName, Long executionId, Map<String, Object> parameter) {
        throw notSupported("waitEventReceivedAsync");
    }

    @Override
    public List<JobEntity> tryTriggerProcess(DynamicObject[] objs, String operationKey, Map<String, Object> parameter) {
        throw notSupported("tryTriggerProcess");
    }

    @Override
    public List<JobEntity> tryTriggerProcessByEvent(String entityNumber, String[] differentialData, String eventName, Map<String, Object> parameter) {
        throw notSupported("tryTriggerProcessByEvent");
    }

    @Override
    public ProcessStatusEnum getProcessStatusByBill(String entityNumber, Long billId) {
        throw notSupported("getProcessStatusByBill");
    }

    @Override
    public Long getProcInstIdByBusKey(String businessKey) {
        throw notSupported("getProcInstIdByBusKey");
    }

    @Override
    public Long getProcInstIdFromBillRelation(String businessKey) {
        throw notSupported("getProcInstIdFromBillRelation");
    }

    @Override
    public Map<String, Object> getProcInstPropertiesByBusKey(String containsNumberAndId) {
        throw notSupported("getProcInstPropertiesByBusKey");
    }

    @Override
    public List<Map<String, Object>> getProInstNavigationData() {
        throw notSupported("getProInstNavigationData");
    }

    @Override
    public Long getModelIdByProcDefId(Long processDefinitionId) {
        throw notSupported("getModelIdByProcDefId");
    }

    @Override
    public List<ExecutionEntity> getChildExecutionsByProcessInstanceId(Long longId) {
        throw notSupported("getChildExecutionsByProcessInstanceId");
    }

    @Override
    public void deleteAllByProcessInstanceId(Long processInstanceId) {
        throw notSupported("deleteAllByProcessInstanceId");
    }

    @Override
    public List<DynamicResourceEntity> getDynamicResourceByProcessInstanceId(Long processInstanceId) {
        throw notSupported("getDynamicResourceByProcessInstanceId");
    }

    @Override
    public Set<String> getProcessHangUpNodeIds(Long processInstanceId) {
        return commandExecutor.execute(new GetProcessHangUpNodeIdsCmd(processInstanceId));
    }

    @Override
    public Map<String, String> getProcessManualHangUpNodeIds(Long processInstanceId) {
        throw notSupported("getProcessManualHangUpNodeIds");
    }

    @Override
    public List<IdentityLinkEntity> getIdentityLinksByTaskId(Long taskId) {
        throw notSupported("getIdentityLinksByTaskId");
    }

    @Override
    public void deleteIdentityLinkByProcessInstanceId(Long processInstanceId) {
        throw notSupported("deleteIdentityLinkByProcessInstanceId");
    }

    @Override
    public List<VariableInstanceEntity> findVariableInstancesByFilters(QFilter[] filters, Object variableName, boolean isLocal) {
        throw notSupported("findVariableInstancesByFilters");
    }

    @Override
    public List<HistoricDynamicResourceEntity> getHiDynamicResourceByProcessInstanceId(Long processInstanceId) {
        throw notSupported("getHiDynamicResourceByProcessInstanceId");
    }

    @Override
    public boolean inProcess(String containsNumberAndId) {
        throw notSupported("inProcess");
    }

    @Override
    public void deleteFailedJobs(List<Long> jobIds) {
        commandExecutor.execute(new DeleteFailedJobsCmd(jobIds));
    }

    @Override
    public HandleFailedJobResult handleFailedJobs(List<Long> jobIds) {
        return commandExecutor.execute(new HandleFailedJobsCmd(jobIds));
    }

    @Override
    public boolean isRetrying(String entityNumber, Long billId, Long procInstId) {
        throw notSupported("isRetrying");
    }

    @Override
    public boolean isRunning(String entityNumber, Long billId, Long procInstId) {
        throw notSupported("isRunning");
    }

    @Override
    public ExtendedDataEntity[] getInProcessDataEntity(ExtendedDataEntity[] billsWithReverseProperty) {
        throw notSupported("getInProcessDataEntity");
    }

    @Override
    public String saveOrUpdateDynResource(Long processInstanceId, DynamicResourceEntity dynamicResourceEntity, List<Long> targetUserIds, String sourceUserId) {
        throw notSupported("saveOrUpdateDynResource");
    }

    @Override
    public List<ExecutionEntity> getSuspendedExecutions(List<Long> processInstanceIdList) {
        throw notSupported("getSuspendedExecutions");
    }

    @Override
    public String getSuspensionState(Long processInstanceId, String claimEvertTrans) {
        throw notSupported("getSuspensionState");
    }

    @Override
    public int getSSCOrAutoOrNotifyTaskCount(List<Long> processInstanceIdList) {
        throw notSupported("getSSCOrAutoOrNotifyTaskCount");
    }

    @Override
    public void scheduleHandleFailedJobs() {
        throw notSupported("scheduleHandleFailedJobs");
    }

    @Override
    public Map<String, Object> findBizApplierInfoByProcessInstanceId(Long processInstanceId) {
        throw notSupported("findBizApplierInfoByProcessInstanceId");
    }

    @Override
    public Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] bizKeys) {
        return commandExecutor.execute(new GetBizProcessStatusCmd(bizKeys));
    }

    @Override
    public OperationResult invokeBusinessOperation(Long processInstanceId, String businessKey, Map<String, String> variables) {
        return commandExecutor.execute(new InvokeBusinessOperationCmd(processInstanceId, businessKey, variables));
    }

    @Override
    public List<Long> getUserIdsByCalculate(String calcUserType, VariableScope variableScope, List<ParticipantModelEntityImpl> participantModels) {
        throw notSupported("getUserIdsByCalculate");
    }

    @Override
    public List<Long> getParticipantByInstanceFirst(String participantType, String participantId, String defParticipantType, String projectId, Long cacheBean, Long entityId, String orgUnit) {
        throw notSupported("getParticipantByInstanceFirst");
    }

    @Override
    public List<Map<String, Object>> getNextUseableUserTaskNodeForProcessStart(UserTask submitOperationNode, Map<String, Object> variables, DynamicObject originalBill, BpmnModel bpmnModel, TaskInfo statusSelected) {
        throw notSupported("getNextUseableUserTaskNodeForProcessStart");
    }

    @Override
    public Map<String, Object> findFinalLatestProcessDefinitionByEntityType(DynamicObject originalBill, String businessKey, String processDefinitionId, String version) {
        return commandExecutor.execute(new FindFinalLatestProcessDefinitionByEntityTypeCmd(originalBill, businessKey, processDefinitionId, version));
    }

    @Override
    public List<String> getEndRunningJobCache(String operationKey) {
        throw notSupported("getEndRunningJobCache");
    }

    @Override
    public boolean hasTrueCondition(String conditionExpression, VariableScope variableScope) {
        throw notSupported("hasTrueCondition");
    }

    @Override
    public void validate(Long processDefinitionId, Long taskId, Long processInstanceId) {
        throw notSupported("validate");
    }

    @Override
    public List<ValidateModel> getBeValidatedModels(Long processInstanceId, Long formId) {
        throw notSupported("getBeValidatedModels");
    }

    @Override
    public boolean isAllProcInstAllowSuspend(List<Long> instBillIdList) {
        return commandExecutor.execute(new IsAllProcInstAllowSuspendCmd(instBillIdList));
    }

    @Override
    public List<DurationDetailEntity> getDurationDetailsByFilters(QFilter[] filters) {
        throw notSupported("getDurationDetailsByFilters");
    }

    @Override
    public void updateForBatchAutoImport(Date startTime, Date endTime, int batchSize) {
        commandExecutor.execute(new UpdateForBatchAutoImportCmd(startTime, endTime, batchSize));
    }

    @Override
    public void batchSubmitBill(int supportBatch, String processDefinitionId) {
        commandExecutor.execute(new BatchSubmitBillCmd(supportBatch, processDefinitionId));
    }

    @Override
    public List<BillRelation> getBillCirculateRelations(Long billId) {
        return commandExecutor.execute(new GetBillCirculateRelationsCmd(billId));
    }

    @Override
    public Collection<ExtendedDataEntity> getInProcessEntitys(Map<String, ExtendedDataEntity> billMap) {
        throw notSupported("getInProcessEntitys");
    }

    @Override
    public Collection<ExtendedDataEntity> removeOnlyBizFlowEntitys(Map<String, ExtendedDataEntity> billMap) {
        throw notSupported("removeOnlyBizFlowEntitys");
    }

    @Override
    public DynamicObjectCollection getTaskInTransitsListData(int pageSize, int pageNo, List<QFilter> fromBillTypeFilters, String fromTaskName) {
        throw notSupported("getTaskInTransitsListData");
    }

    @Override
    public int getTaskInTransitsListDataCount(List<QFilter> fromBillTypeFilters) {
        throw notSupported("getTaskInTransitsListDataCount");
    }

    @Override
    public DynamicObjectCollection getParticipativeProcDefListData(int pageSize, int pageNo, List<QFilter> fromBillTypeFilters, String fromBillPKId) {
        throw notSupported("getParticipativeProcDefListData");
    }

    @Override
    public int getParticipativeProcDefListDataCount(List<QFilter> fromBillTypeFilters) {
        throw notSupported("getParticipativeProcDefListDataCount");
    }

    @Override
    public Map<String, String> batchTransferTasks(String originId, String targetId, String entityTypeIds, ILocaleString remark, Boolean isNoticePersonalInChatApplication, Boolean isResGroup) {
        throw notSupported("batchTransferTasks");
    }

    @Override
    public Map<String, String> batchTransferProcessDefinitions(String fromBillTypeFilters, String targetBillTypeId, String entityTypeIds) {
        throw notSupported("batchTransferProcessDefinitions");
    }

    @Override
    public Map<String, String> batchTransferWorkflowRoles(String fromBillTypeFilters, String targetBillTypeId, String entityTypeIds) {
        throw notSupported("batchTransferWorkflowRoles");
    }

    @Override
    public Map<String, String> worksBatchTransfer(Long originId, String targetId) {
        throw notSupported("worksBatchTransfer");
    }

    @Override
    public String renovateWorkTransferRelatedData() {
        throw notSupported("renovateWorkTransferRelatedData");
    }
}
