/*
 * Builds the circulation web link for a task passed as a DynamicObject, whose primary key is taken
 * as the task id. A null, any other type, or an unknown task gives an empty string.
 */
package kd.bos.workflow.engine.rule.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;

/** 待办阅知任务链接解析 */
public class TaskCirculationLinkParseImpl implements IExtExpressionParse {

	public Object parseExpression(AgentExecution execution, Object param) {

		if(param == null) return "";
		if (param instanceof DynamicObject) {
			// The primary key is read through its string form, so it must print as a valid long.
			Long taskId = Long.valueOf(((DynamicObject) param).getPkValue().toString());
			TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
			if (task != null) {
				return MessageServiceUtil.buildWebPageForTaskEntityAndCirculation(task);
			}
		}
		return "";
	}
}
