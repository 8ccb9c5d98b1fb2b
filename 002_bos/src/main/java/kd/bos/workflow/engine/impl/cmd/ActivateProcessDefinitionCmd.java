/*
 * Activates a process definition by running the shared state-change command with the ACTIVE state,
 * then makes sure its process info entity is initialized. The overridden hooks supply the target
 * suspension state, the operation log name and the command used to activate each process instance.
 * No delayed-execution job handler type is given.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.Date;
import java.util.List;

import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.InitProcessInfoEntityCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.runtime.ProcessInstance;

/**
 * Activates the provided process definition or the provided process definition id.
 * Optionally also provide the date when the process definition is activated.
 */
public class ActivateProcessDefinitionCmd extends AbstractSetProcessDefinitionStateCmd {
	public ActivateProcessDefinitionCmd(ProcessDefinitionEntity processDefinitionEntity, boolean includeProcessInstances,
			Date executionDate) {
		super(processDefinitionEntity, includeProcessInstances, executionDate);
	}

	public ActivateProcessDefinitionCmd(Long processDefinitionId, String processDefinitionKey,
			boolean includeProcessInstances, Date executionDate) {
		super(processDefinitionId, processDefinitionKey, includeProcessInstances, executionDate);
	}

	@Override
	public List<ProcessDefinitionEntity> execute(CommandContext commandContext) {
		// The state change runs first, so the initialization step below only happens after the
		// definition has been switched.
		List<ProcessDefinitionEntity>  result = super.execute(commandContext);
		//初始化ProcessInfoEntity
		initProcessInfoEntity(commandContext);
		return result;
	}

	private void initProcessInfoEntity(CommandContext commandContext) {
		// The id given to the constructor wins. If only an entity was supplied, its id is used
		// instead.
		Long procDefId = processDefinitionId;
		if (procDefId == null) {
			procDefId = processDefinitionEntity.getId();
		}
		try {
			// Initialization runs only when the manager reports it has not been done yet, so
			// repeated activations do not rebuild the entity.
			boolean initialized = commandContext.getProcessInfoEntityManager().isInitialized(procDefId);
			if(!initialized) {
				new InitProcessInfoEntityCmd(procDefId).execute(commandContext);
			}
		}catch(Exception e) {
			// Failures are logged with the stack trace and not rethrown, so activation still
			// returns its result when this step fails.
			logger.error(String.format("initProcessInfoEntity failed! %s %s", procDefId, WfUtils.getExceptionStacktrace(e)));
		}
	}

	
	@Override
	protected SuspensionState getProcessDefinitionSuspensionState() {
		return ManagementConstants.ACTIVE;
	}

	@Override
	protected String getDelayedExecutionJobHandlerType() {
		// Returns null, so this command supplies no job handler type for delayed execution.
		return null;
	}

	@Override
	protected String getOperationLogName() {
		return WFMultiLangConstants.getEnableProcessName();
	}

	@Override
	protected AbstractSetProcessInstanceStateCmd getProcessInstanceChangeStateCmd(ProcessInstance processInstance) {
		// Each affected process instance gets its own activate command, keyed by that instance's
		// id.
		return new ActivateProcessInstanceCmd(processInstance.getId());
	}

}
