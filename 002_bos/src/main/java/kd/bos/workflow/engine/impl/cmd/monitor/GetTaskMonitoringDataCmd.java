/*
 * Fetches one page of tasks waiting to be handled for task monitoring: the constructor stores the
 * paging offset and size, the filter SQL with its parameter list and the ordering, and execute
 * hands them unchanged to the task entity manager's getToHandleTasks, returning its rows as a
 * DynamicObjectCollection.
 */
package kd.bos.workflow.engine.impl.cmd.monitor;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetTaskMonitoringDataCmd implements Command<DynamicObjectCollection>, Serializable {

	private static final long serialVersionUID = -1780903286136329329L;
	private int start;
	private int limit;
	private String filterSql;
	private List<Object> params;
	private String orderBy;

	public GetTaskMonitoringDataCmd(int start, int limit, String filterSql, List<Object> params, String orderBy) {
		this.start = start;
		this.limit = limit;
		this.filterSql = filterSql;
		this.params = params;
		this.orderBy = orderBy;
	}

	@Override
	public DynamicObjectCollection execute(CommandContext commandContext) {
		return commandContext.getTaskEntityManager().getToHandleTasks(
				start, limit, filterSql, params, orderBy);
	}

}
