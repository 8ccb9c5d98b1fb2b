/*
 * Force-terminates a running process instance by picking one child execution and asking the task
 * service to skip its task and continue with termination variables. execute checks the instance
 * id, finds the target execution and refuses while the business key is running. It then builds the
 * variables (dynType, plus dynName from the cause), records an operation log of type "terminal_f",
 * calls skipTaskAndContinue and adds a system log entry. A missing id or execution is only logged
 * inside a job thread but thrown as an exception otherwise.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class AbandonProcessCmd implements Command<Void> {
	
	protected static Log logger = LogFactory.getLog(AbandonProcessCmd.class);

	private Long proInstanceId;

	private ILocaleString cause;
	
	private String dynType;

	/**
	 * Caller-supplied variables; when present, execute adds dynType and dynName to this same map
	 * rather than to a new one.
	 */
	private Map<String, Object> param = null;

	/**
	 * Set only by the constructor taking an execution; getDestExecution then returns it instead of
	 * choosing one from the child executions.
	 */
	private ExecutionEntity executionEntity;

	public AbandonProcessCmd(Long proInstanceId) {
		this.proInstanceId = proInstanceId;

		// Only this constructor defaults dynType to forceAbort; the others store whatever they are
		// given, including null.
		dynType = "forceAbort";
	}

	public AbandonProcessCmd(Long proInstanceId, ILocaleString cause, String dynType) {
		this.proInstanceId = proInstanceId;
		this.cause = cause;
		this.dynType = dynType;
	}

	public AbandonProcessCmd(Long proInstanceId, ILocaleString cause, String dynType, Map<String, Object> param) {
		this.proInstanceId = proInstanceId;
		this.cause = cause;
		this.dynType = dynType;
		this.param = param;
	}

	public AbandonProcessCmd(ILocaleString cause, String dynType, Map<String, Object> param,
			ExecutionEntity execution) {
		this.proInstanceId = execution.getProcessInstanceId();
		this.cause = cause;
		this.dynType = dynType;
		this.param = param;
		this.executionEntity = execution;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// Inside a job thread an empty id is logged and the command returns quietly, so the job
		// ends without error; a direct caller gets an exception instead.
		if (WfUtils.isEmpty(proInstanceId)) {
			if (JobUtil.isInJobThread()) {
				logger.error(String.format("processInstanceId[%s] is null", proInstanceId));
				return null;
			} else {
				throw new WFIllegalArgumentException(ResManager.loadKDString("流程实例为空，无法处理。", "AbandonProcessCmd_1", "bos-wf-engine"));
			}
		}

		ExecutionEntity destExecution = getDestExecution(commandContext);

		if (destExecution == null) {
			if (JobUtil.isInJobThread()) {
				logger.error(String.format("processInstanceId[%s] cannot find execution,may be it is finished!", proInstanceId));
				return null;
			} else {
				logger.info(String.format("processInstanceId[%s] cannot find execution", proInstanceId));
				throw new WFEngineException(ResManager.loadKDString("无法找到可终止的执行实例。", "AbandonProcessCmd_2", "bos-wf-engine"));
			}
		}

		// Termination is refused while RuntimeUtil reports the execution's business key as
		// running, even when a target execution was found.
		if(RuntimeUtil.isRunning(commandContext, destExecution.getBusinessKey())){
			throw new WFEngineException(ResManager.loadKDString("当前执行实例正在流转，无法强制终止。", "AbandonProcessCmd_3", "bos-wf-engine"));
		}

		Map<String, Object> variables = param == null ? new HashMap<>() : param;
		
		// dynName is written only when a cause is given: forceAbort stores an explicit null, and
		// any other type stores the cause serialized as JSON. Example: type "reject" with a cause
		// puts its JSON in dynName, while no cause leaves any dynName already in param untouched.
		if(WfUtils.isNotEmpty(cause)) {
			if("forceAbort".equals(dynType)) {
				variables.put("dynName", null);
			} else {
				variables.put("dynName", SerializationUtils.toJsonString(cause));
			}
		}
		// dynType is always written, overwriting any value the caller put in param.
		variables.put("dynType", dynType);
		
		// 先保存操作记录
		saveOperationLog(commandContext, destExecution.getCurrentTaskId());
		
		skipTaskAndContinue(commandContext, destExecution, variables);
		
		WfUtils.addLog("wf_execution", ResManager.loadKDString("强制终止流程", "AbandonProcessCmd_4", "bos-wf-engine"), String.format("proInstanceId:[%s]", proInstanceId));
		
		return null;
	}

	/**
	 * The child executions are always queried, but they are used only when no execution was passed
	 * in. The scan skips the process-instance execution itself (id equal to the instance id) and
	 * inactive executions waiting on a call activity. It takes the first active execution that has
	 * a parent, then lets any multi-instance root with an open activity instance replace that
	 * choice, so the last such root in list order wins. It returns null if nothing matches.
	 */
	private ExecutionEntity getDestExecution(CommandContext commandContext) {
		List<ExecutionEntity> executionList = commandContext.getExecutionEntityManager()
				.findChildExecutionsByProcessInstanceId(proInstanceId);

		ExecutionEntity destExecution = executionEntity;
		if(executionList != null && destExecution == null) {
			for(final ExecutionEntity executionEntity : executionList) {
			    logger.info(String.format("executionEntityId is[%s],processInstanceId is[%s],is equal[%s]", executionEntity.getId(), executionEntity.getProcessInstanceId(),
                        executionEntity.getId().equals(executionEntity.getProcessInstanceId())));
				if (executionEntity.getId().equals(executionEntity.getProcessInstanceId())) {
					continue;
				}else if(!executionEntity.isActive() && executionEntity.getCurrentFlowElement() instanceof CallActivity){
                    logger.info(String.format("executionEntity.isActive is[%s],Instanceof is[%s]", executionEntity.isActive(), executionEntity.getCurrentFlowElement() instanceof CallActivity));
                    continue;
                }
                logger.info(String.format("destExecution is[%s],executionEntity.getParent() is[%s], executionEntity.isActive() is[%s]",destExecution, executionEntity.getParent(), executionEntity.isActive())
                        );
				if(destExecution == null && executionEntity.getParent() != null && executionEntity.isActive()) {
					destExecution = executionEntity;
				}
                logger.info(String.format("destExecution is[%s]...",destExecution));
				// A multi-instance root overrides the current pick only while its historic
				// activity instance has no end time.
				if (executionEntity.isMultiInstanceRoot() && !executionEntity.equals(destExecution)) {
					HistoricActivityInstanceEntity historicActivityInstanceEntity = commandContext
							.getHistoricActivityInstanceEntityManager()
							.findById(executionEntity.getCurrentActInstId());
					if (historicActivityInstanceEntity.getEndTime() == null) {
                        logger.info(String.format("executionEntity.isMultiInstanceRoot() is[%s],executionEntity.equals(destExecution) is[%s]",executionEntity.isMultiInstanceRoot(), executionEntity.equals(destExecution)));
						destExecution = executionEntity;
					}
				}
                logger.info(String.format("destExecution is[%s],,,",destExecution
                ));
			}
            logger.info(String.format("executionList.size[%s]",executionList.size()));
		}

		return destExecution;
	}

	/**
	 * 构建操作记录
	 * 
	 * @param commandContext
	 */
	private void saveOperationLog(CommandContext commandContext, Long taskId) {
		OperationLogEntity operationLog = new OperationLogEntityImpl();
		Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
		operationLog.setCreateDate(date);
		operationLog.setTaskId(taskId);
		operationLog.setProcInstId(proInstanceId);
		operationLog.setType("terminal_f");
		// The current user id is parsed as a long; a non-numeric id throws NumberFormatException
		// before any log is written.
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		operationLog.setOwnerId(userId);
		operationLog.setOwner(WfUtils.findUserName(userId));
		operationLog.setOpinion(cause);
		WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
	}
	
	private void skipTaskAndContinue(CommandContext commandContext, ExecutionEntity destExecution, Map<String, Object> variables) {
		TaskService taskService = commandContext.getProcessEngineConfiguration().getTaskService();
		Long curUserId = Long.valueOf(RequestContext.get().getUserId());
		String suspensionState = destExecution.getProcessInstance().getSuspensionState();
		// The last argument tells the task service whether the process instance is currently
		// suspended, by comparing its suspension state with the SUSPENDED state code.
		taskService.skipTaskAndContinue(destExecution, curUserId, variables, ManagementConstants.SUSPENDED.getStateCode().equals(suspensionState));
	}

}
