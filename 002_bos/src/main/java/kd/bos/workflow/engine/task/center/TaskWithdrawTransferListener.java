/*
 * Handles withdrawal of a transfer, carried as an entity event whose entity is a map holding
 * "taskId" and "ownerId". It first deletes the task-rule relations for that task and owner, then
 * schedules an asynchronous withdraw job with the same map. Other events are ignored.
 */
package kd.bos.workflow.engine.task.center;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/** 
 * 处理撤回转办的工作流事件 
 *
 */
public class TaskWithdrawTransferListener implements ActivitiEventListener {

	@Override
	public void onEvent(ActivitiEvent activitiEvent) {
		if (activitiEvent instanceof ActivitiEntityEvent) {
			ActivitiEntityEvent event = (ActivitiEntityEvent) activitiEvent;
			Object entity = event.getEntity();
			if (entity instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Long> param = (Map<String, Long>)entity;
				Long taskId = param.get("taskId");
				Long ownerId = param.get("ownerId");
				
				CommandContext commandContext = Context.getCommandContext();	
				QFilter taskFilter = new QFilter("taskid", "=", taskId);
				QFilter userFilter = new QFilter("userid", "=", ownerId);

				// The relation delete runs at once inside the current command; the rest of the
				// withdrawal is left to the queued job.
				commandContext.getRuleTaskRelationEntityManager().deleteByFilters(new QFilter[] { taskFilter, userFilter });
								
				// 创建异步执行撤回转办处理
				JobEntity job = commandContext.getJobManager().createWithdrawTaskTransferHandler(param);
				commandContext.getJobManager().scheduleAsyncJob(job);

			}
		}

	}

	@Override
	public boolean isFailOnException() {
		// False means a failure here should not fail the event dispatch.
		return false;
	}

}
