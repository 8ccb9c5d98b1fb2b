/*
 * Serves as the engine's runtime entry point, turning each supported call into work run by the
 * inherited commandExecutor. The work is either a named command object or a lambda that reads the
 * entity managers from the command context. The two query-builder methods are the exception: they
 * build a builder straight from the configuration and run no command. Several lookups turn a
 * business key of the form "prefix_digits" into its trailing bill id before asking the execution
 * manager whether that bill is in process. The signal overloads all meet in deliverSignal, and
 * worksBatchTransfer collects a user's task ids through originTaskIds before handing them to
 * batchTransferTasks.
 */
package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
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
import kd.bos.workflow.engine.impl.cmd.ActivateProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.DeleteFailedJobsCmd;
import kd.bos.workflow.engine.impl.cmd.GetNotWithdrawProcInstIdByBusKeyCmd;
import kd.bos.workflow.engine.impl.cmd.GetProcessHangUpNodeIdsCmd;
import kd.bos.workflow.engine.impl.cmd.HandleFailedJobsCmd;
import kd.bos.workflow.engine.impl.cmd.SuspendProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.WaitEventReceivedCmd;
import kd.bos.workflow.engine.impl.cmd.execution.BatchSubmitBillCmd;
import kd.bos.workflow.engine.impl.cmd.execution.DeleteAllRuntimeDatasByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.cmd.execution.GetBillCirculateRelationsCmd;
import kd.bos.workflow.engine.impl.cmd.execution.GetBizProcessStatusCmd;
import kd.bos.workflow.engine.impl.cmd.execution.IsAllProcInstAllowSuspendCmd;
import kd.bos.workflow.engine.impl.cmd.execution.RemoveOnlyInBizFlowPkCmd;
import kd.bos.workflow.engine.impl.cmd.execution.UpdateForBatchAutoImportCmd;
import kd.bos.workflow.engine.impl.cmd.job.HandleFailedJobResult;
import kd.bos.workflow.engine.impl.cmd.monitor.GetTaskMonitoringDataCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.GetTaskMonitoringDataCountCmd;
import kd.bos.workflow.engine.impl.cmd.startup.FindFinalLatestProcessDefinitionByEntityTypeCmd;
import kd.bos.workflow.engine.impl.cmd.startup.GetProcessStatusCmd;
import kd.bos.workflow.engine.impl.cmd.startup.StartProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.startup.TriggerProcessCmd;
import kd.bos.workflow.engine.impl.cmd.task.InvokeBusinessOperationCmd;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.model.ValidateModel;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.BillCirculateRelationConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstance;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.runtime.ProcessInstance;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.ProcessStatusEnum;

/**
 * Runtime facade: process instances and executions, their state (suspend, activate, running),
 * events received by waiting executions, conditions, variables, dynamic resources and durations.
 * Each call runs as a command through the command executor.
 */
public class RuntimeServiceImpl extends ServiceImpl implements RuntimeService {

    public RuntimeServiceImpl() {
    }

    /**
     * Hands the configuration to ServiceImpl; createExecutionQuery and createProcessInstanceQuery
     * read their execution entity manager from it directly.
     */
    public RuntimeServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public ProcessInstance startProcessInstanceByKey(String processDefinitionKey) {
        // The command takes its arguments in the order definition id, definition key, business
        // key, variables, and each by-key overload fills only the slots it receives and leaves the
        // rest null.
        return commandExecutor.execute(new StartProcessInstanceCmd(null, processDefinitionKey, null, null));
    }

    @Override
    public ProcessInstance startProcessInstanceByKey(String processDefinitionKey, String businessKey) {
        return commandExecutor.execute(new StartProcessInstanceCmd(null, processDefinitionKey, businessKey, null));
    }

    @Override
    public ProcessInstance startProcessInstanceByKey(String processDefinitionKey, Map<String, Object> variables) {
        return commandExecutor.execute(new StartProcessInstanceCmd(null, processDefinitionKey, null, variables));
    }

    @Override
    public ProcessInstance startProcessInstanceByKey(String processDefinitionKey, String businessKey, Map<String, Object> variables) {
        return commandExecutor.execute(new StartProcessInstanceCmd(null, processDefinitionKey, businessKey, variables));
    }

    @Override
    public ProcessInstance startProcessInstanceById(Long processDefinitionId) {
        // The by-id overloads fill the first slot instead and leave the key slot null, so the
        // command is told which way to find the definition by the slot that is set.
        return commandExecutor.execute(new StartProcessInstanceCmd(processDefinitionId, null, null, null));
    }

    @Override
    public ProcessInstance startProcessInstanceById(Long processDefinitionId, String businessKey) {
        return commandExecutor.execute(new StartProcessInstanceCmd(processDefinitionId, null, businessKey, null));
    }

    @Override
    public ProcessInstance startProcessInstanceById(Long processDefinitionId, Map<String, Object> variables) {
        return commandExecutor.execute(new StartProcessInstanceCmd(processDefinitionId, null, null, variables));
    }

    @Override
    public ProcessInstance startProcessInstanceById(Long processDefinitionId, String businessKey, Map<String, Object> variables) {
        return commandExecutor.execute(new StartProcessInstanceCmd(processDefinitionId, null, businessKey, variables));
    }

    @Override
    public Map<String, VariableInstance> getVariableInstances(Long processInstanceId) {
        // Only variables stored with executionid equal to the given id are read. The LinkedHashMap
        // keeps them in the order the manager returns them, and a later variable with an already
        // seen name replaces the earlier one.
        return commandExecutor.execute(ctx -> {
            Map<String, VariableInstance> variables = new java.util.LinkedHashMap<>();
            for (kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity variable : ctx.getVariableInstanceEntityManager()
                    .findByQueryFilters(new QFilter[] { new QFilter("executionid", "=", processInstanceId) })) {
                variables.put(variable.getName(), variable);
            }
            return variables;
        });
    }

    @Override
    public ExecutionEntity getProcessInstance(Long processInstanceId) {
        // A null id returns null inside the command without touching the execution manager.
        return commandExecutor.execute(ctx -> processInstanceId == null ? null : ctx.getExecutionEntityManager().findById(processInstanceId));
    }

    @Override
    public DynamicObjectCollection getTaskMonitoringData(int pageSize, int pageNo, String selectFields, List<Object> filters, String orderByClause) {
        // pageNo counts from 1, and the command receives a row offset rather than a page number:
        // pageNo 3 with pageSize 20 gives (3 - 1) * 20 = 40, so rows 40 to 59 are asked for.
        return commandExecutor.execute(new GetTaskMonitoringDataCmd((pageNo - 1) * pageSize, pageSize, selectFields, filters, orderByClause));
    }

    @Override
    public long getTaskMonitoringDataCount(String selectFields, List<Object> filters) {
        return commandExecutor.execute(new GetTaskMonitoringDataCountCmd(selectFields, filters));
    }

    @Override
    public long getProcessInstanceCount(QFilter[] filters) {
        // The count is taken over the "id" field of the executions matching the filters; a null
        // answer from the manager is reported as 0.
        Long count = commandExecutor.execute(ctx -> ctx.getExecutionEntityManager().countByFilter("id", filters, false));
        return count == null ? 0L : count;
    }

    @Override
    public DeadLetterJobEntity getDeadLetterJob(Long jobId) {
        return commandExecutor.execute(ctx -> ctx.getDeadLetterJobEntityManager().findById(jobId));
    }

    @Override
    public long getDeadLetterJobCount() {
        // An empty filter array puts no condition on the dead letter jobs, so this counts all of
        // them.
        Long count = commandExecutor.execute(ctx -> ctx.getDeadLetterJobEntityManager().countByFilter("id", new QFilter[0], false));
        return count == null ? 0L : count;
    }

    @Override
    public EntityQueryBuilder<ExecutionEntity> createExecutionQuery() {
        // Built outside any command: the builder comes straight from the configuration, and its
        // query runs whenever the caller executes it.
        return processEngineConfiguration.getExecutionEntityManager().createQueryBuilder(processEngineConfiguration);
    }

    @Override
    public EntityQueryBuilder<ExecutionEntity> createProcessInstanceQuery() {
        EntityQueryBuilder<ExecutionEntity> builder = processEngineConfiguration.getExecutionEntityManager().createQueryBuilder(processEngineConfiguration);
        // A parentid of 0 keeps only executions without a parent, so this builder returns the
        // top-level executions and none of their children.
        builder.addFilter("parentid", "=", 0L);
        return builder;
    }

    @Override
    public void suspendProcessInstanceById(Long processInstanceId) {
        commandExecutor.execute(new SuspendProcessInstanceCmd(processInstanceId));
    }

    @Override
    public void activateProcessInstanceById(Long processInstanceId) {
        commandExecutor.execute(new ActivateProcessInstanceCmd(processInstanceId));
    }

    @Override
    public void signalEventReceived(String signalName) {
        // The cast picks the (String, Long, Map) overload; an uncast null would fit the (String,
        // String, Map) overload as well, and the call would not compile.
        signalEventReceived(signalName, (Long) null, null);
    }

    @Override
    public void signalEventReceived(String signalName, Map<String, Object> processVariables) {
        signalEventReceived(signalName, (Long) null, processVariables);
    }

    @Override
    public void signalEventReceived(String signalName, Long executionId) {
        signalEventReceived(signalName, executionId, null);
    }

    @Override
    public void signalEventReceived(String signalName, Long executionId, Map<String, Object> processVariables) {
        // With no version, deliverSignal matches subscriptions by event name and, when executionId
        // is set, by execution; the false flag makes it notify them in the current command.
        deliverSignal(signalName, executionId, null, processVariables, false);
    }

    @Override
    public void signalEventReceivedAsync(String signalName, String signalId, Map<String, Object> message) {
        // the addressing job names the definition's version: its start subscriptions start the process
        deliverSignal(signalName, null, signalId, message, true);
    }

    @Override
    public void signalEventReceived(String signalName, String executionId, Map<String, Object> processVariables) {
        // the event addressing job names the definition's version here, not an execution
        deliverSignal(signalName, null, executionId, processVariables, false);
    }

    @Override
    public void waitEventReceived(Long executionId, Map<String, Object> parameter) {
        // No signal name is passed and the flag is false, so the waiting execution is handled
        // synchronously; waitEventReceivedAsync differs only by naming the signal and passing
        // true.
        commandExecutor.execute(new WaitEventReceivedCmd(null, executionId, parameter, false));
    }

    @Override
    public void waitEventReceivedAsync(String signalName, Long executionId, Map<String, Object> parameter) {
        commandExecutor.execute(new WaitEventReceivedCmd(signalName, executionId, parameter, true));
    }

    @Override
    public List<JobEntity> tryTriggerProcess(DynamicObject[] objs, String operationKey, Map<String, Object> parameter) {
        // TriggerProcessCmd has two constructors: this one works from the saved bill objects and
        // the operation key, while tryTriggerProcessByEvent passes the entity number, the changed
        // data and an event name.
        return commandExecutor.execute(new TriggerProcessCmd(objs, operationKey, parameter));
    }

    @Override
    public List<JobEntity> tryTriggerProcessByEvent(String entityNumber, String[] differentialData, String eventName, Map<String, Object> parameter) {
        return commandExecutor.execute(new TriggerProcessCmd(entityNumber, differentialData, eventName, parameter));
    }

    @Override
    public ProcessStatusEnum getProcessStatusByBill(String entityNumber, Long billId) {
        // the addressing job (the caller) passes the business key and its own job id
        return commandExecutor.execute(new GetProcessStatusCmd(entityNumber, billId));
    }

    @Override
    public Long getProcInstIdByBusKey(String businessKey) {
        // The lookup is delegated to the command as is: the business key is not shortened here,
        // unlike in inProcess and getProcInstPropertiesByBusKey.
        return commandExecutor.execute(new GetNotWithdrawProcInstIdByBusKeyCmd(businessKey));
    }

    @Override
    public Long getProcInstIdFromBillRelation(String businessKey) {
        // the instance that linked the bill in the bill relation, whichever bill of it started the flow
        return commandExecutor.execute(ctx -> {
            List<CirculateRelationEntity> relations = ctx.getCirculateRelationEntityManager().findByQueryFilters(
                    new QFilter[] {new QFilter(BillCirculateRelationConstants.BUSINESSKEY, "=", businessKey)});
            // When several relations carry the business key, the first one the manager returns
            // decides the answer; null means the bill has no relation row.
            return relations.isEmpty() ? null : relations.get(0).getProcinstId();
        });
    }

    @Override
    public Map<String, Object> getProcInstPropertiesByBusKey(String containsNumberAndId) {
        String businessKey = containsNumberAndId;
        // A trailing run of digits after the last underscore is taken as the bill id:
        // "expense_bill_123" becomes "123". "expense_bill_x", "expense_" and "123" stay unchanged,
        // because their tail is not digits or they have no underscore.
        if (businessKey != null && businessKey.contains("_") && businessKey.substring(businessKey.lastIndexOf('_') + 1).matches("\\d+")) {
            businessKey = businessKey.substring(businessKey.lastIndexOf('_') + 1);
        }
        final String key = businessKey;
        return commandExecutor.execute(ctx -> {
            Map<String, Object> properties = new HashMap<>();
            // The execution manager answers with the process instance id as a string, or null when
            // the key is not in process; null ends the lookup with an empty map.
            String procInstId = ctx.getExecutionEntityManager().inProcess(key);
            if (procInstId == null) {
                return properties;
            }
            // The instance id string must parse as a long here. If the instance row is gone by
            // now, the map is returned empty as well.
            ExecutionEntity processInstance = ctx.getExecutionEntityManager().findById(Long.valueOf(procInstId));
            if (processInstance != null) {
                properties.put("processInstanceId", processInstance.getId());
                properties.put("processDefinitionId", processInstance.getProcessDefinitionId());
                properties.put("schemeId", processInstance.getSchemeId());
                properties.put("businessKey", processInstance.getBusinessKey());
                properties.put("entityNumber", processInstance.getEntityNumber());
                properties.put("startUserId", processInstance.getStartUserId());
                properties.put("suspensionState", processInstance.getSuspensionState());
            }
            return properties;
        });
    }

    @Override
    public List<Map<String, Object>> getProInstNavigationData() {
        throw notSupported("getProInstNavigationData");
    }

    @Override
    public Long getModelIdByProcDefId(Long processDefinitionId) {
        return commandExecutor.execute(ctx -> {
            // A definition that is not found gives null rather than an exception.
            ProcessDefinitionEntity definition = ctx.getProcessDefinitionEntityManager().findById(processDefinitionId);
            return definition == null ? null : definition.getModelId();
        });
    }

    @Override
    public List<ExecutionEntity> getChildExecutionsByProcessInstanceId(Long longId) {
        return commandExecutor.execute(ctx -> ctx.getExecutionEntityManager().findChildExecutionsByProcessInstanceId(longId));
    }

    @Override
    public void deleteAllByProcessInstanceId(Long processInstanceId) {
        // The whole runtime cleanup for the instance runs as one command.
        commandExecutor.execute(new DeleteAllRuntimeDatasByProcessInstanceIdCmd(processInstanceId));
    }

    @Override
    public List<DynamicResourceEntity> getDynamicResourceByProcessInstanceId(Long processInstanceId) {
        // Reads the runtime dynamic resources; getHiDynamicResourceByProcessInstanceId reads the
        // history copies kept by saveOrUpdateDynResource.
        return commandExecutor.execute(ctx -> ctx.getDynamicResourceEntityManager().findByQueryFilters(
                new QFilter[] { new QFilter("processinstanceid", "=", processInstanceId) }));
    }

    @Override
    public Set<String> getProcessHangUpNodeIds(Long processInstanceId) {
        return commandExecutor.execute(new GetProcessHangUpNodeIdsCmd(processInstanceId));
    }

    @Override
    public Map<String, String> getProcessManualHangUpNodeIds(Long processInstanceId) {
        // Reuses the hang-up command and turns its set into a map whose keys and values are the
        // same node id: for {"n1", "n2"} the result is {n1=n1, n2=n2}. A null set gives an empty
        // map.
        Set<String> nodeIds = commandExecutor.execute(new GetProcessHangUpNodeIdsCmd(processInstanceId));
        Map<String, String> result = new HashMap<>();
        if (nodeIds != null) {
            for (String nodeId : nodeIds) {
                result.put(nodeId, nodeId);
            }
        }
        return result;
    }

    @Override
    public List<IdentityLinkEntity> getIdentityLinksByTaskId(Long taskId) {
        return commandExecutor.execute(ctx -> ctx.getIdentityLinkEntityManager().findIdentityLinksByTaskId(taskId));
    }

    @Override
    public void deleteIdentityLinkByProcessInstanceId(Long processInstanceId) {
        commandExecutor.execute(ctx -> {
            // The command must return a value, so the delete is wrapped and null is returned.
            ctx.getIdentityLinkEntityManager().deleteIdentityLinksByProcessInstanceId(processInstanceId);
            return null;
        });
    }

    @Override
    public List<VariableInstanceEntity> findVariableInstancesByFilters(QFilter[] filters, Object variableName, boolean isLocal) {
        return commandExecutor.execute(ctx -> {
            // The caller's filters come first, and the name condition is appended to them, so all
            // conditions are combined in one query. Null filters simply contribute nothing.
            List<QFilter> all = new ArrayList<>();
            if (filters != null) {
                all.addAll(java.util.Arrays.asList(filters));
            }
            // A collection of names becomes an "in" condition, any other non-null value an "="
            // condition, and a null name adds no condition: ["a", "b"] matches either name, while
            // "a" matches only that name.
            if (variableName instanceof java.util.Collection) {
                all.add(new QFilter("name", "in", variableName));
            } else if (variableName != null) {
                all.add(new QFilter("name", "=", variableName));
            }
            return ctx.getVariableInstanceEntityManager().findByQueryFilters(all.toArray(new QFilter[0]));
        });
    }

    @Override
    public List<HistoricDynamicResourceEntity> getHiDynamicResourceByProcessInstanceId(Long processInstanceId) {
        return commandExecutor.execute(ctx -> ctx.getHistoricDynamicResourceEntityManager().findByProcessInstanceId(processInstanceId));
    }

    @Override
    public boolean inProcess(String containsNumberAndId) {
        String businessKey = containsNumberAndId;
        // "entityNumber_billId" names the bill by its entity too; the bill id is the business key
        if (businessKey != null && businessKey.contains("_") && businessKey.substring(businessKey.lastIndexOf('_') + 1).matches("\\d+")) {
            businessKey = businessKey.substring(businessKey.lastIndexOf('_') + 1);
        }
        final String key = businessKey;
        // True exactly when the execution manager finds a process instance for the shortened key,
        // which is cut the same way as in getProcInstPropertiesByBusKey.
        return commandExecutor.execute(ctx -> ctx.getExecutionEntityManager().inProcess(key)) != null;
    }

    @Override
    public void deleteFailedJobs(List<Long> jobIds) {
        commandExecutor.execute(new DeleteFailedJobsCmd(jobIds));
    }

    @Override
    public HandleFailedJobResult handleFailedJobs(List<Long> jobIds) {
        // Unlike scheduleHandleFailedJobs, only the listed job ids are handled, and the command's
        // result is returned to the caller.
        return commandExecutor.execute(new HandleFailedJobsCmd(jobIds));
    }

    @Override
    public boolean isRetrying(String entityNumber, Long billId, Long procInstId) {
        // A null bill id answers false at once without running a command; otherwise RuntimeUtil is
        // asked with the bill id as a string.
        return billId != null && commandExecutor.execute(ctx -> RuntimeUtil.isRetring(ctx, String.valueOf(billId)));
    }

    @Override
    public boolean isRunning(String entityNumber, Long billId, Long procInstId) {
        // Same short cut as isRetrying: a null bill id is false, and any other id is checked by
        // RuntimeUtil as a string.
        return billId != null && commandExecutor.execute(ctx -> RuntimeUtil.isRunning(ctx, String.valueOf(billId)));
    }

    @Override
    public ExtendedDataEntity[] getInProcessDataEntity(ExtendedDataEntity[] billsWithReverseProperty) {
        List<ExtendedDataEntity> inProcess = new ArrayList<>();
        // A null array is answered with an empty array before any command runs.
        if (billsWithReverseProperty == null) {
            return new ExtendedDataEntity[0];
        }
        // The lambda fills the list declared outside it, and the command's own return value is
        // unused; the array is built only after the command has finished.
        commandExecutor.execute(ctx -> {
            for (ExtendedDataEntity bill : billsWithReverseProperty) {
                // Null entries and bills without a primary key are skipped. The key is compared as
                // a string, so a pk of 42L is looked up as "42", and the kept bills stay in input
                // order.
                Object pk = bill == null ? null : bill.getBillPkId();
                if (pk != null && ctx.getExecutionEntityManager().inProcess(String.valueOf(pk)) != null) {
                    inProcess.add(bill);
                }
            }
            return null;
        });
        // The result holds the same bill objects that were passed in, not copies of them.
        return inProcess.toArray(new ExtendedDataEntity[0]);
    }

    @Override
    public String saveOrUpdateDynResource(Long processInstanceId, DynamicResourceEntity dynamicResourceEntity, List<Long> targetUserIds, String sourceUserId) {
        // the instance's dynamic change is kept (new, or the stored one changed) with its history copy, and the
        // instance's cached model is dropped so it is built again with it; the answer is the change's id
        return commandExecutor.execute(ctx -> {
            dynamicResourceEntity.setProcessInstanceId(processInstanceId);
            // An entity counts as stored only if it has an id and a row with that id exists. An id
            // with no row is inserted, just like an entity with no id.
            boolean stored = dynamicResourceEntity.getId() != null && ctx.getDynamicResourceEntityManager().findById(dynamicResourceEntity.getId()) != null;
            if (stored) {
                ctx.getDynamicResourceEntityManager().update(dynamicResourceEntity);
            } else {
                ctx.getDynamicResourceEntityManager().insert(dynamicResourceEntity);
            }
            // The history copy is looked up by the same id as the runtime resource, so this step
            // must come after the insert or update.
            HistoricDynamicResourceEntity history = ctx.getHistoricDynamicResourceEntityManager().findById(dynamicResourceEntity.getId());
            if (history == null) {
                ctx.getHistoricDynamicResourceEntityManager().insert(ctx.getHistoricDynamicResourceEntityManager().create(dynamicResourceEntity));
            } else {
                // Only content and type are copied onto an existing history copy; its other fields
                // keep their stored values.
                history.setContent(dynamicResourceEntity.getContent());
                history.setType(dynamicResourceEntity.getType());
                ctx.getHistoricDynamicResourceEntityManager().update(history);
            }
            // The definition cache entry is removed under the process instance id, not under a
            // definition id.
            ctx.getProcessEngineConfiguration().getDeploymentManager().getProcessDefinitionCache().remove(processInstanceId);
            return String.valueOf(dynamicResourceEntity.getId());
        });
    }

    @Override
    public List<ExecutionEntity> getSuspendedExecutions(List<Long> processInstanceIdList) {
        // A null or empty list returns a new empty list without running a command, so an "in"
        // filter is never built on an empty list.
        if (processInstanceIdList == null || processInstanceIdList.isEmpty()) {
            return new ArrayList<>();
        }
        // Both conditions must hold: the execution belongs to one of the instances, and its
        // suspensionstate equals the SUSPENDED state code.
        return commandExecutor.execute(ctx -> ctx.getExecutionEntityManager().findByQueryFilters(new QFilter[] {
                new QFilter("processinstanceid", "in", processInstanceIdList),
                new QFilter("suspensionstate", "=", ManagementConstants.SUSPENDED.getStateCode()) }));
    }

    @Override
    public String getSuspensionState(Long processInstanceId, String claimEvertTrans) {
        return commandExecutor.execute(ctx -> {
            // The second argument plays no part in the lookup. A null id, or an instance that is
            // not found, gives null.
            ExecutionEntity processInstance = processInstanceId == null ? null : ctx.getExecutionEntityManager().findById(processInstanceId);
            return processInstance == null ? null : processInstance.getSuspensionState();
        });
    }

    @Override
    public int getSSCOrAutoOrNotifyTaskCount(List<Long> processInstanceIdList) {
        // the executions of the instances that stand at a shared service approval, an automatic or a notify node
        if (processInstanceIdList == null || processInstanceIdList.isEmpty()) {
            return 0;
        }
        return commandExecutor.execute(ctx -> {
            int count = 0;
            // All executions of the listed instances are loaded, and the filtering by node type
            // happens in memory.
            for (ExecutionEntity execution : ctx.getExecutionEntityManager().findByQueryFilters(new QFilter[] {
                    new QFilter("processinstanceid", "in", processInstanceIdList) })) {
                kd.bos.workflow.bpmn.model.FlowElement element = execution.getCurrentFlowElement();
                String type = element == null ? null : element.getType();
                // Each execution is tested by its current element's type string: for three
                // executions at "SSCApprove", "UserTask" and no element the count is 1, since a
                // missing element gives a null type.
                if ("SSCApprove".equals(type) || "AutoTask".equals(type) || "NotifyTask".equals(type)) {
                    count++;
                }
            }
            return count;
        });
    }

    @Override
    public void scheduleHandleFailedJobs() {
        commandExecutor.execute(ctx -> {
            List<Long> jobIds = new ArrayList<>();
            // An empty filter array loads every dead letter job, so each run covers all failed
            // jobs.
            for (kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity job : ctx.getDeadLetterJobEntityManager()
                    .findByQueryFilters(new QFilter[0])) {
                jobIds.add(job.getId());
            }
            // The handling command is executed inside the current command context rather than
            // handed to commandExecutor again, so both steps share one context, and its result is
            // dropped.
            return new kd.bos.workflow.engine.impl.cmd.HandleFailedJobsCmd(jobIds).execute(ctx);
        });
    }

    @Override
    public Map<String, Object> findBizApplierInfoByProcessInstanceId(Long processInstanceId) {
        return commandExecutor.execute(ctx -> {
            Map<String, Object> info = new HashMap<>();
            ExecutionEntity processInstance = processInstanceId == null ? null : ctx.getExecutionEntityManager().findById(processInstanceId);
            Long starter = processInstance == null ? null : processInstance.getStartUserId();
            // The history record is consulted when the runtime instance is missing or has no start
            // user, so ended instances still yield an applier.
            if (starter == null) {
                kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity hi = processInstanceId == null ? null
                        : ctx.getHistoricProcessInstanceEntityManager().findById(processInstanceId);
                starter = hi == null ? null : hi.getStartUserId();
            }
            // With no starter found in either place the map stays empty; otherwise it holds both
            // the id and the name looked up for it.
            if (starter != null) {
                info.put("applierId", starter);
                info.put("applierName", kd.bos.workflow.engine.WfUtils.findUserName(starter));
            }
            return info;
        });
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
        // the users the participant settings give in the scope
        return commandExecutor.execute(ctx -> ctx.getProcessEngineConfiguration().getParticipantCalculator().getUserIds(calcUserType, variableScope,
                participantModels));
    }

    @Override
    public List<Long> getParticipantByInstanceFirst(String participantType, String participantId, String defParticipantType, String projectId, Long cacheBean, Long entityId, String orgUnit) {
        throw notSupported("getParticipantByInstanceFirst");
    }

    @Override
    public List<Map<String, Object>> getNextUseableUserTaskNodeForProcessStart(UserTask submitOperationNode, Map<String, Object> variables, DynamicObject originalBill, BpmnModel bpmnModel, TaskInfo statusSelected) {
        // the nodes (and their users) that the bill reaches from the submit node when its process starts
        Map<String, Object> vars = variables == null ? new HashMap<>() : variables;
        // A null variables map is replaced by an empty one, and the bill's primary key is passed
        // as a string business key; without a bill the key stays null.
        String businessKey = originalBill == null ? null : String.valueOf(originalBill.getPkValue());
        return commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.task.GetNextUseableUserTaskNodeCmd(submitOperationNode, businessKey,
                statusSelected == null ? null : statusSelected.getId(), vars));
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
        // The condition is evaluated inside a command, with null as its third argument.
        return commandExecutor.execute(ctx -> ConditionUtil.hasTrueCondition(conditionExpression, variableScope, null));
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
        // The whole list is checked by one command that answers for all of its entries together.
        return commandExecutor.execute(new IsAllProcInstAllowSuspendCmd(instBillIdList));
    }

    @Override
    public List<DurationDetailEntity> getDurationDetailsByFilters(QFilter[] filters) {
        // The filters are passed to the manager unchanged, including null.
        return commandExecutor.execute(ctx -> ctx.getDurationDetailEntityManager().findByQueryFilters(filters));
    }

    @Override
    public void updateForBatchAutoImport(Date startTime, Date endTime, int batchSize) {
        // The time window and the batch size go to the command untouched.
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
        Collection<ExtendedDataEntity> result = new ArrayList<>();
        if (billMap == null) {
            return result;
        }
        commandExecutor.execute(ctx -> {
            for (Map.Entry<String, ExtendedDataEntity> entry : billMap.entrySet()) {
                Object pk = entry.getValue() == null ? null : entry.getValue().getBillPkId();
                // The bill's primary key wins; the map key serves as the business key only when
                // the entry has no value or the value has no pk.
                String businessKey = pk != null ? String.valueOf(pk) : entry.getKey();
                if (ctx.getExecutionEntityManager().inProcess(businessKey) != null) {
                    result.add(entry.getValue());
                }
            }
            return null;
        });
        return result;
    }

    @Override
    public Collection<ExtendedDataEntity> removeOnlyBizFlowEntitys(Map<String, ExtendedDataEntity> billMap) {
        // The command gets the caller's map itself and returns the entries it picks.
        return commandExecutor.execute(new RemoveOnlyInBizFlowPkCmd(billMap));
    }

    @Override
    public DynamicObjectCollection getTaskInTransitsListData(int pageSize, int pageNo, List<QFilter> fromBillTypeFilters, String fromTaskName) {
        // the caller passes: start, page size, filters and order
        return commandExecutor.execute(ctx -> ctx.getTaskEntityManager().getTaskInTransitsListData(pageSize, pageNo, fromBillTypeFilters, fromTaskName));
    }

    @Override
    public int getTaskInTransitsListDataCount(List<QFilter> fromBillTypeFilters) {
        Integer count = commandExecutor.execute(ctx -> ctx.getTaskEntityManager().getTaskInTransitsListDataCount(fromBillTypeFilters));
        // A null count from the task manager is reported as 0.
        return count == null ? 0 : count;
    }

    @Override
    public DynamicObjectCollection getParticipativeProcDefListData(int pageSize, int pageNo, List<QFilter> fromBillTypeFilters, String fromBillPKId) {
        // the caller passes: start, page size, filters and order
        return commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.GetProcessDefinitionDataCmd(pageSize, pageNo, fromBillTypeFilters, fromBillPKId));
    }

    @Override
    public int getParticipativeProcDefListDataCount(List<QFilter> fromBillTypeFilters) {
        // Null filters become an empty array, so every process definition is counted.
        Long count = commandExecutor.execute(ctx -> ctx.getProcessDefinitionEntityManager().countByFilter("id",
                fromBillTypeFilters == null ? new QFilter[0] : fromBillTypeFilters.toArray(new QFilter[0]), false));
        // The long count is cut down to an int with intValue.
        return count == null ? 0 : count.intValue();
    }

    @Override
    public Map<String, String> batchTransferTasks(String originId, String targetId, String entityTypeIds, ILocaleString remark, Boolean isNoticePersonalInChatApplication, Boolean isResGroup) {
        // the caller passes: the selected task ids, the user handing over, the receivers (ids, comma separated)
        if (originId == null || originId.trim().isEmpty()) {
            // A null or blank first argument returns a "no tasks to transfer" message and empty
            // details, built from a localized resource, without running a command.
            Map<String, String> result = new HashMap<>();
            result.put("title", kd.bos.dataentity.resource.ResManager.loadKDString("没有需要移交的任务。", "RuntimeServiceImpl_1", "bos-wf-engine"));
            result.put("details", "");
            return result;
        }
        // Boolean.TRUE.equals turns a null notice flag into false, while the last argument is
        // always TRUE whatever isResGroup holds.
        return commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.task.AdminTransferTaskCmd(originId, targetId, entityTypeIds, remark,
                Boolean.TRUE.equals(isNoticePersonalInChatApplication), Boolean.TRUE));
    }

    @Override
    public Map<String, String> batchTransferProcessDefinitions(String fromBillTypeFilters, String targetBillTypeId, String entityTypeIds) {
        // the caller passes: the process definition ids, the user handing over, the receivers (ids, comma separated)
        return commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.management.BatchTransferProcessDefinitionsCmd(
                fromBillTypeFilters, targetBillTypeId, entityTypeIds));
    }

    @Override
    public Map<String, String> batchTransferWorkflowRoles(String fromBillTypeFilters, String targetBillTypeId, String entityTypeIds) {
        // the caller passes: the role ids, the user handing over, the receivers (ids, comma separated)
        return commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.management.BatchTransferWorkflowRolesCmd(
                fromBillTypeFilters, targetBillTypeId, entityTypeIds));
    }

    @Override
    public Map<String, String> worksBatchTransfer(Long originId, String targetId) {
        // every open task the user takes part in goes to the receivers
        String taskIds = commandExecutor.execute(ctx -> originTaskIds(ctx, originId, new ArrayList<>()));
        // The arguments are filled by position: the comma separated task ids go in the first slot,
        // the user's id as a string in the second and the receivers in the third. A user with no
        // open tasks yields "", which takes the no-tasks branch of batchTransferTasks.
        return batchTransferTasks(taskIds, originId == null ? null : String.valueOf(originId), targetId, null, Boolean.FALSE, Boolean.FALSE);
    }

    @Override
    public String renovateWorkTransferRelatedData() {
        throw notSupported("renovateWorkTransferRelatedData");
    }

    /**
     * Hands the signal to every execution subscribed to it (only the given execution's
     * subscriptions when one is named, only the subscriptions of the given definition version when
     * one is named); each subscriber goes on with the payload. Asynchronously, a process start
     * subscription (no execution) gets a start-process-event job that starts the process.
     */
    private void deliverSignal(String signalName, Long executionId, String version, Map<String, Object> payload, boolean async) {
        commandExecutor.execute(ctx -> {
            // The conditions are combined, so a subscription must be for the event type "signal"
            // and the given name, and also for the execution and version when those are supplied.
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("eventtype", "=", "signal"));
            filters.add(new QFilter("eventname", "=", signalName));
            if (executionId != null) {
                filters.add(new QFilter("executionid", "=", executionId));
            }
            // An empty version string is treated like null and adds no version condition.
            if (version != null && !version.isEmpty()) {
                filters.add(new QFilter("version", "=", version));
            }
            for (kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity subscription : ctx
                    .getEventSubscriptionEntityManager().findByQueryFilters(filters.toArray(new QFilter[0]))) {
                // Only the asynchronous path treats a subscription with no execution but with a
                // process definition as a process start; in every other case the subscription is
                // told about the event.
                if (async && kd.bos.workflow.engine.WfUtils.isEmpty(subscription.getExecutionId())
                        && kd.bos.workflow.engine.WfUtils.isNotEmpty(subscription.getProcessDefinitionId())) {
                    // The payload is copied, so the configuration id added below never changes the
                    // caller's map, and a null payload becomes an empty one.
                    Map<String, Object> jobPayload = payload == null ? new HashMap<>() : new HashMap<>(payload);
                    jobPayload.put("_CONFIGURATIONID_", subscription.getId());
                    // The new job carries the definition, the subscribed activity and the business
                    // data taken from the payload. The values under these keys must be Strings or
                    // null, or the casts fail.
                    JobEntity job = TriggerProcessCmd.newJob(ctx, kd.bos.workflow.engine.impl.jobexecutor.StartProcessEventJobHandler.TYPE, jobPayload);
                    job.setProcessDefinitionId(subscription.getProcessDefinitionId());
                    job.setElementId(subscription.getActivityId());
                    job.setBusinessKey((String) jobPayload.get("_businessKey_"));
                    job.setEntityNumber((String) jobPayload.get("_entityNumber_"));
                    job.setOperation((String) jobPayload.get("_operation_"));
                    job.setBizTraceNo((String) jobPayload.get("biztraceno"));
                    ctx.getJobManager().scheduleAsyncJob(job);
                } else {
                    // The original payload is passed, not the copy, along with the async flag,
                    // which tells the manager how to continue the subscriber.
                    ctx.getEventSubscriptionEntityManager().eventReceived(subscription, payload, async);
                }
            }
            return null;
        });
    }
    /** Comma separated ids of the open tasks the user takes part in, of the given entities if any. */
    private static String originTaskIds(kd.bos.workflow.engine.impl.interceptor.CommandContext ctx, Long userId, List<String> entities) {
        StringBuilder ids = new StringBuilder();
        // One user can have several participant links to the same task; the set makes sure each
        // task id is looked at and appended only once.
        java.util.Set<Long> seen = new java.util.HashSet<>();
        for (IdentityLinkEntity link : ctx.getIdentityLinkEntityManager().findByQueryFilters(new QFilter[] {
                new QFilter("userid", "=", userId), new QFilter("type", "=", "participant"), new QFilter("taskid", "!=", 0L) })) {
            // add returns false for an id that was already seen, which skips the duplicate link.
            if (!seen.add(link.getTaskId())) {
                continue;
            }
            kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity task = ctx.getTaskEntityManager().findById(link.getTaskId());
            // Links whose task no longer exists are skipped. An empty entity list accepts tasks of
            // any entity; otherwise the task's entity number must be in the list.
            if (task == null || (!entities.isEmpty() && !entities.contains(task.getEntityNumber()))) {
                continue;
            }
            // A comma comes before every id except the first: links to tasks 5, 5 and 7 give
            // "5,7", and "" when nothing matches.
            ids.append(ids.length() == 0 ? "" : ",").append(task.getId());
        }
        return ids.toString();
    }
}
