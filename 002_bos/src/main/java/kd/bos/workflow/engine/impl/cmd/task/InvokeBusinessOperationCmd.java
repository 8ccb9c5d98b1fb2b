/*
 * Runs a named business operation against the bill that a workflow task belongs to. The task is
 * loaded by id, and its entity number, business key and execution are passed to
 * BusinessLogicServiceHelper together with the caller's variables. The operation's result is
 * returned; a missing task is logged and yields null.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.relservice.BusinessLogicServiceHelper;

public class InvokeBusinessOperationCmd implements Command<OperationResult> {

	private Log logger = LogFactory.getLog(getClass());

	private Long taskId;

	private String operation;

	private Map<String, String> variable;

	public InvokeBusinessOperationCmd(Long taskId, String operation, Map<String, String> variable) {
		super();
		this.taskId = taskId;
		this.operation = operation;
		this.variable = variable;
	}

	@Override
	public OperationResult execute(CommandContext commandContext) {
		TaskEntity task = commandContext.getTaskEntityManager().findById(this.taskId);
		if (task != null) {
			// The business key is the single element of the key array, so the operation targets
			// one bill.
			OperationResult operationResult = BusinessLogicServiceHelper.invokeOperationService(this.operation,
					task.getEntityNumber(), new Object[] { task.getBusinessKey() }, this.variable, task, task.getExecution());
			return operationResult;
		}
		logger.info(String.format("task[%s] is not exist!", this.taskId));
		return null;
	}

}
