package kd.bos.workflow.relservice;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;

/**
 * The workflow's way into the business logic of the bills: runs a bill operation for the process
 * (with the rights check passed, validation and interaction skipped, and the workflow's marks in
 * the operation's variables) and reports that an external interface was run.
 */
public class BusinessLogicServiceHelper {

	private static final Log log = LogFactory.getLog(BusinessLogicServiceHelper.class);

	private BusinessLogicServiceHelper() {
	}

	/**
	 * Runs an operation configured as an external interface. params are the bills' keys; without
	 * any, the bill of the process (its business key) is operated on. context is the caller's
	 * object (for instance the result of the operation that triggered the process) and only logged.
	 */
	public static OperationResult invokeOperationService(String operation, String entityNumber, Object[] params,
			Object context, AgentExecution execution) {
		Object[] ids = params;
		// Only a null or empty params falls back to the process's business key. With no execution
		// either, the operation gets no keys at all.
		if ((ids == null || ids.length == 0) && execution != null) {
			ids = new Object[] { execution.getBusinessKey() };
		}
		OperateOption option = createOption(null, execution);
		// The context is logged by class name only, never by its contents.
		log.info(String.format("invoke operation %s of %s for %s (context %s)", operation, entityNumber,
				execution == null ? null : execution.getProcessInstanceId(), context == null ? null : context.getClass().getName()));
		// The keys are turned into the bill's primary-key type first, so business keys given as
		// text reach a numeric-key bill as numbers.
		return OperationServiceHelper.executeOperate(operation, entityNumber, toPkIds(entityNumber, ids), option);
	}

	/**
	 * Runs an operation on the bill of a task; variables go into the operation's variables.
	 */
	public static OperationResult invokeOperationService(String operation, String entityNumber, Object[] ids,
			Map<String, String> variables, AgentTask task, AgentExecution execution) {
		OperateOption option = createOption(variables, execution);
		// This is set after the caller's variables, so it wins over any "taskId" among them.
		if (task != null && task.getId() != null) {
			option.setVariableValue("taskId", String.valueOf(task.getId()));
		}
		return OperationServiceHelper.executeOperate(operation, entityNumber, toPkIds(entityNumber, ids), option);
	}

	/**
	 * Reports that an external interface was run for the execution: which (value), the call's id
	 * and hint (params "xid" and "tip"), whether it succeeded and what it gave back. No listener
	 * is registered for this report in the product, so it goes to the log.
	 */
	public static void dispatchExecuteBusinessExtItfEvent(AgentExecution execution, String value,
			Map<String, Object> params, boolean success, String result) {
		// execution must not be null here; params may be.
		log.info(String.format("external interface executed: procInst=%s, businessKey=%s, entity=%s, value=%s, xid=%s, tip=%s, success=%s, result=%s",
				execution.getProcessInstanceId(), execution.getBusinessKey(), execution.getEntityNumber(), value,
				params == null ? null : params.get("xid"), params == null ? null : params.get("tip"), success, result));
	}

	private static OperateOption createOption(Map<String, String> variables, AgentExecution execution) {
		OperateOption option = OperateOption.create();
		option.setVariableValue("WF", "TRUE");
		option.setVariableValue("ishasright", String.valueOf(true));
		option.setVariableValue("isStrict", "false");
		option.setVariableValue("ignoreValidation", "true");
		option.setVariableValue("ignoreinteraction", String.valueOf(true));
		option.setVariableValue("ignorewarn", String.valueOf(true));
		// The process instance id is passed on only when the execution has one.
		if (execution != null && execution.getProcessInstanceId() != null) {
			option.setVariableValue("processInstanceId", String.valueOf(execution.getProcessInstanceId()));
		}
		// The caller's variables come last, so they can override the workflow marks above, for
		// instance "ignoreValidation".
		if (variables != null) {
			for (Map.Entry<String, String> variable : variables.entrySet()) {
				option.setVariableValue(variable.getKey(), variable.getValue());
			}
		}
		return option;
	}

	/**
	 * Business keys travel as text; a bill with a numeric primary key is looked up by number.
	 */
	private static Object[] toPkIds(String entityNumber, Object[] ids) {
		if (ids == null) {
			return new Object[0];
		}
		// Only a long or Long key is converted. A text id that is not a number throws
		// NumberFormatException.
		Class<?> pkType = EntityMetadataCache.getDataEntityType(entityNumber).getPrimaryKey().getPropertyType();
		boolean numeric = pkType == long.class || pkType == Long.class;
		Object[] pkIds = new Object[ids.length];
		for (int i = 0; i < ids.length; i++) {
			// For example "1024" becomes 1024L, while ids that are not strings pass unchanged.
			pkIds[i] = numeric && ids[i] instanceof String ? Long.valueOf((String) ids[i]) : ids[i];
		}
		return pkIds;
	}
}
