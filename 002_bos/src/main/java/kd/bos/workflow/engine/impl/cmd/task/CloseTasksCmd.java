/*
 * Loads the tasks for the given ids and hands each one, with its execution, to
 * BizFlowUtil.completeBillTaskNotContinue. When the lookup returns nothing, nothing is completed.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 批量完结任务Cmd
 *
 */
public class CloseTasksCmd implements Command<Void>, Serializable {
	
	private static final long serialVersionUID = 1L;

	private List<Long> taskIds;
	

	
	public CloseTasksCmd(List<Long> taskIds) {
		this.taskIds = taskIds;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		List<TaskEntity> tasks = commandContext.getTaskEntityManager().findByTaskIds(taskIds);
		if (CollectionUtils.isNotEmpty(tasks)) {
			// Tasks are completed one by one in the order findByTaskIds returns them; an exception
			// on one task stops the loop, so later tasks are not completed.
			for (TaskEntity task : tasks) {
				BizFlowUtil.completeBillTaskNotContinue(commandContext, task.getExecution(), task);
			}
		}
		return null;
	}

	
}
