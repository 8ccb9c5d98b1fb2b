/*
 * Applies a task-center folder's rule to the tasks a user is linked to. With async set, the work
 * goes to an AddTaskToFoldThred on a thread pool that carries the request context, and execute
 * returns at once. Otherwise it reads the user's identity links that have a non-zero task id,
 * gathers their task ids without duplicates, loads those tasks, and checks each one against the
 * folder's rule through VerifyConditionUtils. execute always returns null.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.thread.AddTaskToFoldThred;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.taskrule.VerifyConditionUtils;

/**
 * 任务自动执行命令
 */
public class ExecuteFolderCmd implements Command<Object>{
	private long userId;
	private long folderId;
	/**
	 * Chooses between handing the work to a background thread and running the rule inline.
	 */
	private boolean async;
	public ExecuteFolderCmd(Long userId, Long folderId,boolean async){
		this.userId = userId;
		this.folderId = folderId;
		this.async = async;
	}
	@Override
	public Object execute(CommandContext commandContext) {

		if (async) {
			ThreadPools.executeOnceIncludeRequestContext("AddExistTaskToFolder", new AddTaskToFoldThred(folderId,userId,async));
			return null;
		}
		QFilter filter = new QFilter("userid", "=", userId);
		QFilter notNullFilter = new QFilter("taskid", "!=", 0);
		QFilter[] filters = new QFilter[] {filter,notNullFilter};
		List<IdentityLinkEntity> identityLinkEntitys = commandContext.getIdentityLinkEntityManager().findByQueryFilters(filters);
		TaskCenterRuleEntity centerRule = commandContext.getTaskCenterNavigationEntityManager().findById(folderId).getTaskCenterRuleEntity();
		// A folder with no rule entity leaves every task untouched.
		if(centerRule != null){
			// A set, so a task reached through several links of the same user is checked once.
			Set<Long> taskIds = new HashSet<Long>();
			for (IdentityLinkEntity identityLinkEntity : identityLinkEntitys) {
				Long taskid = identityLinkEntity.getTaskId();
				if (WfUtils.isNotEmpty(taskid)) {
					taskIds.add(taskid);
				}
			}
			QFilter taskIdFilter = new QFilter("id", "in", taskIds);
			List<TaskEntity> tasks = commandContext.getTaskEntityManager().findByQueryFilters(new QFilter[] { taskIdFilter });

			for (TaskEntity t : tasks) {
                VerifyConditionUtils.verifyOneRuleAndExecute(userId,t.getId(),commandContext,centerRule, t);
			}

		}

		
		
		return null;
	}
	

}
