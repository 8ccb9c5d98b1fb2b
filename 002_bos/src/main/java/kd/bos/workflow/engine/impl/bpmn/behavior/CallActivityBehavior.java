/*
 * Starts a called subprocess asynchronously and carries results back to the calling process.
 * execute builds the base and input-parameter variables, works out the operation, and schedules an
 * address-message job that carries them. It does not create the subprocess itself. When the
 * subprocess finishes, completing copies output parameters from the subprocess instance into the
 * parent execution. completed then either deletes the execution and its parent for delayed
 * exception handling, or plans the parent's continuation asynchronously. In testing mode, or when
 * the skip check is true, execute leaves the node at once without scheduling anything.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BillTaskCallActivity;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.IOParameter;
import kd.bos.workflow.bpmn.model.MapExceptionEntry;
import kd.bos.workflow.bpmn.model.ValuedDataObject;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.Expression;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.delegate.SubProcessActivityBehavior;
import kd.bos.workflow.engine.impl.el.ExpressionManager;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFNotFindSubProcessException;

import org.apache.commons.lang.StringUtils;

public class CallActivityBehavior extends AbstractBpmnActivityBehavior implements
		SubProcessActivityBehavior {
	private static final long serialVersionUID = 1L;
	private Log log = LogFactory.getLog(getClass()); 
	
	protected String processDefinitonKey;
	protected Expression processDefinitionExpression;

	protected transient List<MapExceptionEntry> mapExceptions;
	protected CallActivity callActivity;
    /**
     * 根据流程定义key创建callActivity
     */
    public CallActivityBehavior(String processDefinitionKey, List<MapExceptionEntry> mapExceptions) {
        // Only this constructor leaves callActivity null, and execute,
        // getActivityId and getDefalutVars dereference it, so instances built this way must not
        // reach those methods.
        this.processDefinitonKey = processDefinitionKey;
        this.mapExceptions = mapExceptions;
    }
	/**
	 * 根据流程定义表达式创建callActivity
	 */
	public CallActivityBehavior(Expression processDefinitionExpression, List<MapExceptionEntry> mapExceptions, CallActivity callActivity) {
		// The callActivity argument is stored here, so execute and its helpers can use it.
		this.processDefinitionExpression = processDefinitionExpression;
		this.mapExceptions = mapExceptions;
		this.callActivity = callActivity;
	}

    /**
     * Leaves processDefinitonKey and processDefinitionExpression null; only callActivity is set.
     */
    public CallActivityBehavior(CallActivity callActivity) {
        this.callActivity = callActivity;
    }

    @Override
    public void execute(DelegateExecution execution) {
        boolean skip = BizFlowUtil.ifSkipWhenBootThenRecordExecutionType(execution, callActivity);
        // In testing mode or when skipped, the node leaves immediately and no job is scheduled, so
        // no subprocess is started.
        if(WfUtils.isTesting()||skip){
            leave(execution);
            return;
        }
        // The parent execution must exist here, otherwise this call fails before any job is
        // created.
        execution.getParent().setVariableLocal("lastUserDealNode", "start");
        CommandContext commandContext = Context.getCommandContext();
        Map<String, Object> variables = new HashMap<>();
        variables.putAll(getDefalutVars((ExecutionEntity) execution));
        // Operation precedence: the local "_operation_" copied by getDefalutVars, then
        // "addressKey" (only present in processAddress mode), then the getOperation lookup. For
        // example, with no local operation and calledWay "processAddress", the address key value
        // becomes the operation.
        String operation = (String) variables.get("_operation_");
        if(operation == null) {
            operation = (String)variables.get("addressKey");
            if(operation == null) {
                operation = getOperation(commandContext, execution);
            }
        }
        List<IOParameter> inParameters = callActivity.getInParameters();
        String businesskey = execution.getBusinessKey();
        String entityNumber = execution.getEntityNumber();
        // Added after the defaults, so an input parameter named like a default key (e.g.
        // "jobAction") overwrites it.
        variables.putAll(getOtherVars(execution, inParameters, businesskey, entityNumber));
        // Put last, so it wins over any input parameter with the same name.
        variables.put("currentActInstId", getActivityId());
        // The job is tied to this process instance, definition and element before scheduling, so
        // the later handler can locate the calling node.
        JobEntity job = commandContext.getJobManager().createAddressMessageJob(businesskey, operation, entityNumber, variables);
        job.setProcessInstanceId(execution.getProcessInstanceId());
        job.setProcessDefinitionId(execution.getProcessDefinitionId());
        job.setElementId(callActivity.getId());
        commandContext.getJobManager().scheduleAsyncJob(job);
    }

    /**
     * If this node is the boot node, the operation comes from the process instance. Otherwise it
     * comes from the nearest ancestor bill execution's local variables. If neither applies, the
     * result is null.
     */
    private String getOperation(CommandContext commandContext, DelegateExecution execution) {
        String activityId = getActivityId();
        if (activityId != null && activityId.equals(execution.getVariable("bootNodeId"))) {
            ExecutionEntity processInstance = commandContext.getExecutionEntityManager().findById(execution.getProcessInstanceId());
            return (String) processInstance.getVariable("_operation_");
        }
        ExecutionEntity billExec = (ExecutionEntity) execution;
        // Walks up parents until a bill execution is found or the parent id is empty.
        while(!billExec.isBillExecution() && WfUtils.isNotEmpty(billExec.getParentId()))
            billExec = billExec.getParent();
        if(billExec!=null&&billExec.isBillExecution()){
            return (String)billExec.getVariableLocal("_operation_");
        }
        return null;
    }

    /**
     * For a BillTaskCallActivity the bill task id is used, so the boot-node check and
     * "currentActInstId" refer to the bill task rather than the element id.
     */
    private String getActivityId() {
        String activityId = callActivity.getId();
        if(callActivity instanceof BillTaskCallActivity){
            activityId = ((BillTaskCallActivity) callActivity).getBillTaskId();
        }
        return activityId;
    }

    private Map<String, Object> getOtherVars(DelegateExecution execution, List<IOParameter> inParameters, String businesskey, String entityNumber) {
        Map<String,Object> variables = new HashMap<>();
        // The business object is loaded once per call, even when no parameter needs an expression.
        DynamicObject businessModel = WfUtils.findBusinessObject(businesskey, entityNumber);
        if (inParameters != null) {
            for (IOParameter ioParameter : inParameters) {
                String number = ioParameter.getParamNumber(); // 子流程的变量名
                Object value = ioParameter.getParamValue();
                if(WfUtils.isNotEmpty(number)){
                    // Only strings starting with "${" are evaluated against the business object
                    // and execution. For example, "${amount}" is computed, while "abc" or a number
                    // is passed unchanged.
                    if(value instanceof String && ((String) value).startsWith("${")){
                        value = ExpressionCalculatorUtil.parseValue(businessModel, execution, (String) value, null);
                    }
                    // Parameters with an empty number are dropped. With duplicate numbers,
                    // putIfAbsent keeps the first value.
                    variables.putIfAbsent(number, value);
                }
            }
        }
        return variables;
    }

    /**
     * Builds the base variables for the job. It throws WFNotFindSubProcessException when not in
     * processAddress mode and the call process number is empty or matches no process definition
     * key.
     */
    private Map<String, Object> getDefalutVars(ExecutionEntity execution) {
        Map<String,Object> variables = new HashMap<>();
        variables.put("jobAction", "createSubProcess");
        variables.put("superExecutionId", execution.getId());
        variables.put("_operation_", execution.getVariableLocal("_operation_"));
        variables.put("rootProcessInstanceId", execution.getRootProcessInstanceId());


        variables.put("calledWay", callActivity.getCalledWay()); //类型
        // In processAddress mode the subprocess is chosen later from the address key, so no
        // definition check is made here.
        if ("processAddress".equals(callActivity.getCalledWay())) {
            variables.put("parentProcDefId", execution.getProcessDefinitionId()); //父流程定义id
            variables.put("addressKey", callActivity.getAddressKey()); //变量key
        } else {
            if (!WfUtils.isNotEmpty(callActivity.getCallProcessNumber())) {
                throw new WFNotFindSubProcessException(WFErrorCode.createProcessEmptyError(), execution.getActivityId(), callActivity.getCallProcessNumber());
            }
            QFilter keyFilter = new QFilter("key","=",callActivity.getCallProcessNumber());
            boolean exist = Context.getCommandContext().getProcessDefinitionEntityManager().exist(new QFilter[] {keyFilter});
            if(!exist){
                throw new WFNotFindSubProcessException(WFErrorCode.createProcessNotExistError(), execution.getActivityId(), callActivity.getCallProcessNumber());
            }
            variables.put("callActivityProcDefKey", callActivity.getCallProcessNumber());

        }

        QFilter filter = new QFilter("processInstanceId","=",execution.getProcessInstanceId());
        // The initiator is the starter of the first historic task returned for this process
        // instance. With no tasks, "_initiator_" is left out.
        List<HistoricTaskInstanceEntity> tasks =  Context.getCommandContext().getHistoricTaskInstanceEntityManager().findByQueryFilters(new QFilter[]{filter});
        if(null!=tasks&&!tasks.isEmpty()){
        	Long initiatorId =  tasks.get(0).getStarterId();
            variables.put("_initiator_", String.valueOf(initiatorId)); //流程的发起人
        }
        variables.put("biztraceno", execution.getBizTraceNo());
        return variables;
    }

    /**
	 *
	 * Subclasses can override this method to implement custom logic.
	 */
	@Override
	public void completing(DelegateExecution execution, DelegateExecution subProcessInstance) {
		try{
		    //设置返回变量.
			ExpressionManager expressionManager = Context.getProcessEngineConfiguration()
					.getExpressionManager();
	        // The current element may be a BillTask wrapping the call activity, so its call
	        // activity is used instead of the field.
	        ExecutionEntity executionEntity = (ExecutionEntity)execution;
	        CallActivity callActivity;
	        if (executionEntity.getCurrentFlowElement() instanceof BillTask) {
	            BillTask bt = (BillTask)executionEntity.getCurrentFlowElement();
	            callActivity = bt.getCallActivity();
	        } else {
	            callActivity = (CallActivity)executionEntity.getCurrentFlowElement();
	        }
	        for (IOParameter ioParameter : callActivity.getOutParameters()) {
	        	String variKey = ioParameter.getParamNumber(); //父流程变量key
	        	if(WfUtils.isEmpty(variKey)){
	        		continue;
	        	}
	        	// Renamed per node to avoid clashes between call activities; id "call1" gives
	        	// "call1_subProcessResult".
	        	if("subProcessResult".equals(variKey)) {
	        		variKey = String.format("%s_%s", callActivity.getId(), "subProcessResult");
	        	}
				Object value = null;
				Object paramValue = ioParameter.getParamValue();
				// Value precedence: source expression, then paramValue (evaluated if it starts
				// with "${", else literal), then the subprocess variable named by source.
				if (StringUtils.isNotEmpty(ioParameter.getSourceExpression())) {
					Expression expression = expressionManager.createExpression(ioParameter.getSourceExpression().trim());
					value = expression.getValue(subProcessInstance);
	        	} else if (paramValue!=null){
					if (String.valueOf(paramValue).startsWith("${")) {
						Expression expression = expressionManager.createExpression(String.valueOf(paramValue).trim()); //value变量表达式
						value = expression.getValue(subProcessInstance);
					}else{
						value = paramValue;
					}
	        	}else{
	        		value = subProcessInstance.getVariable(ioParameter.getSource()); //value变量名
	        	}
	        	
	        	// Set on the parent execution even when the resolved value is null.
	        	execution.setVariable(variKey, value);
	        }
		}catch(Exception e){
			// Any failure, including a cast or expression error, is rethrown as WFException with
			// the same message.
			throw new WFException(e.getMessage(), e);
		}
	}
	
	@Override
	public void completed(DelegateExecution execution) {
        try {
            // A cancelled subprocess neither deletes nor continues the parent execution.
            if ("cancel".equals(execution.getVariable("leaveType"))) {
                // 忽略取消流程的case
                return;
            }

            CommandContext commandContext = Context.getCommandContext();
            String exceptionDelayhandleType = (String)execution.getVariableLocal("billExceptionDelayHandle");
            // 针对异常时delay处理的任务，删除当前实例及其父实例
            if (execution.getCurrentActivityId().equals(exceptionDelayhandleType)) {
                execution.removeVariableLocal("billExceptionDelayHandle");
                ExecutionEntityManager executionMgr = Context.getCommandContext().getExecutionEntityManager();
                // 删除当前实例
                executionMgr.delete(execution.getId());
                // 删除父实例
                executionMgr.delete(execution.getParentId());
            } else {
                commandContext.getProcessEngineConfiguration().getTaskHelper()
                        .planExecutionOperationAsync(commandContext, (ExecutionEntity)execution);
            }
        } catch (Exception e) {
            throw new WFException(e.getMessage(), e);
        }
	}
	
	protected ProcessDefinition findProcessDefinition(String processDefinitionKey) { 
		return Context.getProcessEngineConfiguration()
			.getDeploymentManager()
			.findDeployedLatestProcessDefinitionByKey(processDefinitionKey);
	}
	
	/**
	 * A null collection gives an empty map; with duplicate names the last value wins.
	 */
	protected Map<String, Object> processDataObjects(Collection<ValuedDataObject> dataObjects) {
		Map<String, Object> variablesMap = new HashMap<String, Object>();
		// convert data objects to process variables
		if (dataObjects != null) {
			variablesMap = new HashMap<String, Object>(dataObjects.size());
			for (ValuedDataObject dataObject : dataObjects) {
				variablesMap.put(dataObject.getName(), dataObject.getValue());
			}
		}
		return variablesMap;
	}

	protected void initializeVariables(ExecutionEntity subProcessInstance, Map<String, Object> variables) {
		// copy process variables
		subProcessInstance.setVariables(variables);
	}
	
	public void setProcessDefinitonKey(String processDefinitonKey) {
		this.processDefinitonKey = processDefinitonKey;
	}
	
	public String getProcessDefinitonKey() {
		return processDefinitonKey;
	}
	
}
