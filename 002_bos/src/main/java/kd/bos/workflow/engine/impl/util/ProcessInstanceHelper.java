/*
 * Starts process instances inside a running command and turns the variables a process declares
 * into typed default values. createAndStartProcessInstance copies the given variables, reads ids
 * from them, resolves the model through ProcessDefinitionUtil (scheme or definition, since no
 * instance exists yet), then creates, inserts and updates the instance execution, records its
 * history, and hands the first step to BizFlowUtil or the agenda. processVariables and convert
 * supply the declared defaults, while toLong and toText read loosely typed variable values. A
 * CommandContext must be active when starting.
 */
package kd.bos.workflow.engine.impl.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.Variable;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.calculator.BillSubjectCalculatorUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.exception.WFException;

/**
 * Helps start process instances: the variables a process declares, with their default values.
 */
public class ProcessInstanceHelper {

    /**
     * Writes one info line for each started instance.
     */
    private static final Log logger = LogFactory.getLog(ProcessInstanceHelper.class);

    /**
     * Starts a process instance of the definition inside the running command: the instance
     * execution (bill, starter, scheme, sub-process link from the variables _businessKey_,
     * _entityNumber_, _initiator_, SCHEMEID, superExecutionId), its history, its variables (the
     * declared defaults, then the given ones), and a child execution that the agenda continues
     * from the initial element (or from initialActivityId when given). A business flow continues
     * through a bill execution of the started bill.
     */
    public ExecutionEntity createAndStartProcessInstance(Long processDefinitionId, String initialActivityId,
            Map<String, Object> variables) {
        // A running command is required: commandContext is used below without a null check.
        CommandContext commandContext = Context.getCommandContext();
        // A copy, so the defaults written back below (entity number, initiator, process type)
        // never change the caller's map; null gives an empty map.
        Map<String, Object> vars = variables == null ? new HashMap<>() : new HashMap<>(variables);
        // Example: SCHEMEID "123" gives 123L; a missing or blank value gives null and so the
        // definition's model.
        Long schemeId = toLong(vars.get(VariableConstants.SCHEMEID));
        BpmnModel model = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, schemeId, null);
        if (model == null || model.getMainProcess() == null) {
            throw new WFException(String.format("no process model for process definition [%s]", processDefinitionId));
        }
        Process process = model.getMainProcess();
        // An empty initialActivityId starts at the process's initial element; otherwise any
        // element of the model with that id is used.
        FlowElement initialElement = WfUtils.isEmpty(initialActivityId) ? process.getInitialFlowElement()
                : model.getFlowElement(initialActivityId);
        // Covers both an unknown initialActivityId and a process without an initial element.
        if (initialElement == null) {
            throw new WFException(String.format("no start element [%s] in process definition [%s]", initialActivityId,
                    processDefinitionId));
        }
        String businessKey = toText(vars.get(VariableConstants.BUSINESSKEY));
        String entityNumber = toText(vars.get(VariableConstants.ENTNUM));
        // The entity number falls back to the process's entrance bill and is written back, so the
        // instance variables carry it too.
        if (WfUtils.isEmpty(entityNumber)) {
            entityNumber = process.getEntraBill();
            vars.put(VariableConstants.ENTNUM, entityNumber);
        }
        Long starterId = toLong(vars.get(VariableConstants.INITIATOR));
        // Without a given initiator, the request user id is parsed as a long and stored back as
        // text.
        if (starterId == null && RequestContext.get() != null && WfUtils.isNotEmpty(RequestContext.get().getUserId())) {
            starterId = Long.valueOf(RequestContext.get().getUserId());
            vars.put(VariableConstants.INITIATOR, String.valueOf(starterId));
        }
        // A process type given in the variables wins over the process's own.
        if (vars.get(VariableConstants.PROCESSTYPE) == null) {
            vars.put(VariableConstants.PROCESSTYPE, process.getProcessType());
        }

        ExecutionEntityManager executionManager = commandContext.getExecutionEntityManager();
        ExecutionEntity processInstance = executionManager.create();
        Date now = WfUtils.now();
        processInstance.setProcessDefinitionId(processDefinitionId);
        processInstance.setSchemeId(schemeId);
        processInstance.setBusinessKey(businessKey);
        processInstance.setEntityNumber(entityNumber);
        processInstance.setStartUserId(starterId);
        processInstance.setCreatorId(starterId);
        processInstance.setActive(true);
        processInstance.setScope(true);
        processInstance.setSuspensionState("1");
        processInstance.setCreateDate(now);
        processInstance.setModifyDate(now);
        processInstance.setMainOrgId(0L);
        processInstance.setTestingPlanId(toLong(vars.get(VariableConstants.TESTINGPLANID)));
        // Bill number, bill name and bill type are set only when both the business key and the
        // entity number are present.
        if (WfUtils.isNotEmpty(businessKey) && WfUtils.isNotEmpty(entityNumber)) {
            processInstance.setBillNo(TaskBehaviorUtil.getTaskBillNo(entityNumber, businessKey));
            Map<String, Object> entityProperties = WfUtils.getEntityProperties(entityNumber, businessKey);
            // A missing or non-locale entity name leaves the bill name unset.
            if (entityProperties.get("entityName") instanceof ILocaleString) {
                processInstance.setEntraBillName((ILocaleString) entityProperties.get("entityName"));
            }
            if (entityProperties.get("billType") != null) {
                processInstance.setBillType((String) entityProperties.get("billType"));
            }
        }
        processInstance.getDynamicObject().set("name", new LocaleString(process.getName()));
        processInstance.getDynamicObject().set("processtype", process.getProcessType());
        // Read from the lower-case key "biztraceno"; null when absent.
        processInstance.getDynamicObject().set("bizTraceNo", toText(vars.get("biztraceno")));
        // Started by a call activity: the instance hangs under the calling execution.
        Long superExecutionId = toLong(vars.get("superExecutionId"));
        // An id that does not resolve to an execution is ignored: no super execution link, and
        // superexec stays 0.
        ExecutionEntity superExecution = superExecutionId == null ? null : executionManager.findById(superExecutionId);
        if (superExecution != null) {
            processInstance.setSuperExecutionId(superExecutionId);
        }
        // the instance lists nest by superexec: 0 for a top-level instance
        processInstance.getDynamicObject().set("superexec", superExecution != null ? superExecutionId : 0L);
        executionManager.insert(processInstance);
        // Set from the id only after insert; the instance is its own process instance.
        processInstance.setProcessInstanceId(processInstance.getId());
        // Example: when an instance with root 10 calls a sub-process, the sub-process gets root
        // 10; a top-level instance is its own root.
        processInstance.setRootProcessInstanceId(superExecution != null ? superExecution.getRootProcessInstanceId()
                : processInstance.getId());
        processInstance.setProcessInstance(processInstance);
        // Declared defaults first, then the given variables, so a given value overrides a default
        // of the same name; with a null scope every declared variable gets its default.
        processInstance.setVariables(processVariables(process.getVariables(), null));
        processInstance.setVariables(vars);
        // the instance's subject (shown in the application lists) is the bill subject rule's value
        if (WfUtils.isNotEmpty(businessKey) && WfUtils.isNotEmpty(entityNumber)) {
            // Computed after the variables are set, and the instance itself is passed to the
            // calculator.
            processInstance.getDynamicObject().set("subject", BillSubjectCalculatorUtil.getSubjectValue(businessKey,
                    entityNumber, processInstance, commandContext.getBillSubjectModelEntityManager(), Boolean.TRUE));
        }
        // Persists the fields set after the insert.
        executionManager.update(processInstance);
        commandContext.getHistoryManager().recordProcessInstanceStart(processInstance);
        logger.info(String.format("process instance [%s] of definition [%s] started for [%s %s] at [%s]",
                processInstance.getId(), processDefinitionId, entityNumber, businessKey, initialElement.getId()));

        ExecutionEntity execution;
        // A business flow without a business key takes the plain agenda path below.
        if (BizFlowUtil.isBizFlow(model) && WfUtils.isNotEmpty(businessKey)) {
            execution = BizFlowUtil.createBillExecutionAndContinue(commandContext, processInstance, initialElement,
                    entityNumber, businessKey);
        } else {
            execution = executionManager.createChildExecution(processInstance);
            execution.setCurrentFlowElement(initialElement);
            // Only plans the continuation; nothing of the process runs within this line.
            Context.getAgenda().planContinueProcessOperation(execution);
        }
        // the first user task turns this into "start": until another node is dealt with, the bill can be withdrawn
        execution.setVariableLocal(VariableConstants.LASTUSERDEALNODE, "startProcessInstance");
        return processInstance;
    }

    /**
     * Null or blank gives null. A Number is cut by longValue (12.9 gives 12); text is trimmed and
     * parsed, so non-numeric text throws NumberFormatException.
     */
    private static Long toLong(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
    }

    private static String toText(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * The declared variables with their default values, converted to the declared type
     * ("number", "boolean", text otherwise); variables already set on the scope keep their value.
     */
    public Map<String, Object> processVariables(List<Variable> variables, VariableScope scope) {
        Map<String, Object> ret = new HashMap<>();
        if (variables == null) {
            return ret;
        }
        for (Variable variable : variables) {
            // Null entries and unnamed variables are skipped.
            if (variable == null || variable.getName() == null) {
                continue;
            }
            // A variable the scope already has keeps its value and is left out of the result.
            if (scope != null && scope.hasVariable(variable.getName())) {
                continue;
            }
            // When a name is declared twice, the later declaration's default wins.
            ret.put(variable.getName(), convert(variable.getType(), variable.getDefaultValue()));
        }
        return ret;
    }

    private static Object convert(String type, Object value) {
        // Booleans and numbers are returned unchanged whatever the declared type, so a "boolean"
        // variable with default 1 stays 1.
        if (value == null || value instanceof Boolean || value instanceof Number) {
            return value;
        }
        String text = value.toString();
        // An empty default means no value at all, not an empty string.
        if (text.isEmpty()) {
            return null;
        }
        // "number" and "decimal" give a BigDecimal: "12.50" gives 12.50; non-numeric text throws
        // NumberFormatException.
        if ("number".equalsIgnoreCase(type) || "decimal".equalsIgnoreCase(type)) {
            return new BigDecimal(text);
        }
        if ("boolean".equalsIgnoreCase(type)) {
            // Boolean.valueOf ignores case: "TRUE" gives true, while any other text, such as
            // "yes", gives false.
            return Boolean.valueOf(text);
        }
        // Every other declared type keeps the default as text.
        return text;
    }
}
