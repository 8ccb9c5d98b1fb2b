/*
 * Reports whether wf_hiparticipant holds any row for the given task ID and user ID.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 通过任务ID和用户ID查找任务是否存在
 */
public class TaskExistByTaskIdAndUserIdCmd implements Command<Boolean>, Serializable{

	private static final long serialVersionUID = -1177564029400475819L;
	private Long taskId;
	private Long userId;
	
	public TaskExistByTaskIdAndUserIdCmd(Long taskId, Long userId) {
		this.taskId = taskId;
		this.userId = userId;
	}

	@Override
	public Boolean execute(CommandContext commandContext) {
		QFilter[] filters = new QFilter[3];
        filters[0] = new QFilter("taskid", "=", taskId);
        filters[1] = new QFilter("userid", "=", userId);
        // No type condition is applied, so a participant row of any type makes the result true.
        return QueryServiceHelper.exists("wf_hiparticipant",filters);
	}

}
