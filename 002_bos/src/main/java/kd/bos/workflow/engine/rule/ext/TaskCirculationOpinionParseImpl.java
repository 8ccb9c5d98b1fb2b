/*
 * Returns the opinion of the newest circulation entry in wf_taskhandlelog for the execution's
 * current task, as an ILocaleString. Rows are ordered by createdate descending, so the first row
 * is the newest. The param is only checked for null. A null param, execution or task, or no entry,
 * gives an empty string.
 */
package kd.bos.workflow.engine.rule.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;

/** 阅知意见解析 */
public class TaskCirculationOpinionParseImpl implements IExtExpressionParse {

	public Object parseExpression(AgentExecution execution, Object param) {
		if(param == null) return "";
		//获取最新的一条阅知意见
		if (null != execution) {
			AgentTask task = execution.getCurrentTask();
			if (null != task) {
				Long taskId = task.getId();

				QFilter[] filters = {new QFilter("taskid", "=", taskId),
						new QFilter("type", "=", "circulation")};
				DynamicObject[] taskHandleLogs = BusinessDataServiceHelper.load("wf_taskhandlelog", "opinion",
						filters, "createdate desc");

				if (taskHandleLogs.length > 0) {
					return taskHandleLogs[0].getLocaleString("opinion");
				}
				return "";
			}
		}
		return "";
	}
}
