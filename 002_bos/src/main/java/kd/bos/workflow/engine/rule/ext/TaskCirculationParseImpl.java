/*
 * Returns the owner of the newest circulation entry in wf_taskhandlelog for the execution's
 * current task. Rows are ordered by createdate descending and the first row is taken. The param is
 * only checked for null. A null param, execution or task, or no entry, gives an empty string.
 */
package kd.bos.workflow.engine.rule.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.WfUtils;

/** 阅知人解析 */
public class TaskCirculationParseImpl implements IExtExpressionParse {

	public Object parseExpression(AgentExecution execution, Object param) {

		if(param == null) return "";
		//获取最新的一条阅知人
		if (null != execution) {
			AgentTask task = execution.getCurrentTask();
			if (null != task) {
				Long taskId = task.getId();
				QFilter[] filters = {new QFilter("taskid", "=", taskId),
						new QFilter("type", "=", "circulation")};
				DynamicObject[] taskHandleLogs = BusinessDataServiceHelper.load("wf_taskhandlelog", "ownerid,owner",
						filters, "createdate desc");
				if (taskHandleLogs.length > 0) {
					ILocaleString owner = taskHandleLogs[0].getLocaleString("owner");
					// When the stored owner name is empty, the name is looked up by ownerid
					// instead.
					if (WfUtils.isEmpty(owner)) {
						owner = WfUtils.findUserName(taskHandleLogs[0].getLong("ownerid"));
					}
					return owner;
				}
				return "";
			}
		}
		return "";
	}
}
