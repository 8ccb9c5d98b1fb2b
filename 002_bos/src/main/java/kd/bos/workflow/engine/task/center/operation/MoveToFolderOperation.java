package kd.bos.workflow.engine.task.center.operation;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityImpl;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

/**
 * Task-center operation that puts a task into a folder of the rule's owner: the folder id is read from the JSON
 * under the "params" key; the folder lists read the relation (rule id = folder id).
 */
public class MoveToFolderOperation implements ITaskCenterOperation {

	@Override
	public void execute(OperationContext context, Map<String, Object> params) {
		// A missing or empty folder id leaves the task's relations untouched.
		String folderId = value(params, OperationKeys.MOVETOFOLDER_PERATION);
		if (folderId != null) {
			// Long.valueOf throws on a non-numeric id. A folder relation has no priority.
			relate(context, params, "folder", Long.valueOf(folderId), null);
		}
	}

	/** A rule's folder is chosen with the rule itself, so this is not offered among the centre's operations. */
	@Override
	public Map<String, Object> getOperationMeta() {
		return null;
	}

	/** The value of the key in the JSON under the "params" key, or null. */
	@SuppressWarnings("unchecked")
	static String value(Map<String, Object> params, String key) {
		Object param = params == null ? null : params.get("params");
		// Null params or an empty "params" value gives null. The JSON is parsed on every call.
		Map<String, Object> values = WfUtils.isNotEmptyString(param) ? SerializationUtils.fromJsonString(param.toString(), Map.class) : null;
		Object value = values == null ? null : values.get(key);
		return WfUtils.isEmptyString(value) ? null : value.toString();
	}

	/** Gives the task, for the rule's owner, this relation in place of the one of the type it had. */
	static void relate(OperationContext context, Map<String, Object> params, String type, Long ruleId, Integer priority) {
		CommandContext commandContext = Context.getCommandContext();
		// params must hold a Long under "userId"; any other type fails the cast.
		Long userId = (Long) params.get("userId");
		// Deleting before inserting leaves the task with one relation of this type for this user.
		TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, context.getTaskId(), userId, type);
		RuleTaskRelationEntity relation = new RuleTaskRelationEntityImpl();
		relation.setTaskid(context.getTaskId());
		relation.setUserid(userId);
		relation.setRuletype(type);
		relation.setRuleid(ruleId);
		relation.setPriority(priority);
		commandContext.getRuleTaskRelationEntityManager().insert(relation);
	}
}
