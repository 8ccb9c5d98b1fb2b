/*
 * Counts the tasks waiting to be handled that match a filter SQL and its parameters by passing
 * both to the task entity manager's getToHandleTasksCount; unlike GetTaskMonitoringDataCmd it
 * takes no paging or ordering.
 */
package kd.bos.workflow.engine.impl.cmd.monitor;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetTaskMonitoringDataCountCmd implements Command<Long>, Serializable {

	private static final long serialVersionUID = 1L;
	private String filterSql;
	private List<Object> params;
	
	public GetTaskMonitoringDataCountCmd(String filterSql, List<Object> params) {
		this.filterSql = filterSql;
		this.params = params;
	}

	@Override
	public Long execute(CommandContext commandContext) {
		return commandContext.getTaskEntityManager().getToHandleTasksCount(filterSql, params);
	}

}
