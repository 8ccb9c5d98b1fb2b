package kd.bos.workflow.engine.task.center.operation;

import java.util.Map;

import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

/**
 * Task-center operation that gives a task a priority for the rule's owner: the level is read from the JSON under
 * the "params" key; the to-do lists order by the "priority" relation.
 */
public class SetTaskLevelOperation implements ITaskCenterOperation {

	@Override
	public void execute(OperationContext context, Map<String, Object> params) {
		String level = MoveToFolderOperation.value(params, OperationKeys.SETTASKLEVEL_PERATION);
		if (level != null) {
			// Integer.valueOf throws on a non-numeric level. A priority relation carries no rule
			// id.
			MoveToFolderOperation.relate(context, params, "priority", null, Integer.valueOf(level));
		}
	}

	/** No screen here offers the level among the centre's operations. */
	@Override
	public Map<String, Object> getOperationMeta() {
		return null;
	}
}
