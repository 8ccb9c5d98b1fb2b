/*
 * Handles a task transfer event whose entity is a TaskHandleLogEntity. It schedules an
 * asynchronous transfer job and, when the logged task still exists, notifies "afterTransfer" task
 * listeners with the opinion, target user and original owner. For an administrator forward it also
 * resets the present-assignee record on the task's execution. Other event or entity types are
 * ignored.
 */
package kd.bos.workflow.engine.task.center;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

public class TaskTransferListener implements ActivitiEventListener {

    /**
     * 处理转办事件
     */
    @Override
    public void onEvent(ActivitiEvent activitiEvent) {
    		if(activitiEvent instanceof ActivitiEntityEvent) {
			ActivitiEntityEvent event = (ActivitiEntityEvent) activitiEvent;
			Object entity = event.getEntity();
			if( entity instanceof TaskHandleLogEntity) {
				TaskHandleLogEntity logEntity = (TaskHandleLogEntity)entity;
				// 创建异步执行转办处理
		        CommandContext commandContext = Context.getCommandContext();
		        // The job is scheduled before the task lookup, so it is queued even when the task
		        // is missing.
		        JobEntity job = commandContext.getJobManager().createTaskTransferHandler(logEntity);
		        commandContext.getJobManager().scheduleAsyncJob(job);
		        
		        // Without a task id, or when no runtime task is found, listener notification and
		        // the assignee update are both skipped.
		        if(WfUtils.isNotEmpty(logEntity.getTaskId())){
					TaskEntity task = commandContext.getTaskEntityManager().findById(logEntity.getTaskId());
					if(task != null){
						Map<String,Object> param = new HashMap<String, Object>();                   
						param.put("opinion", logEntity.getOpinion());//处理意见
						param.put("targetUserId", logEntity.getAssigneeid());// 转办目标用户
						// 原所有人
						param.put("ownerId", logEntity.getOwnerId());
						// Listeners run with the map built above under the keys "opinion",
						// "targetUserId" and "ownerId".
						commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeAfterTaskListeners(task, "afterTransfer",param);
						// 如果是通过管理转发触发，则更新节点“现办理人”
						updateTransferTaskHitaskPresentAssigen(logEntity, task);
					}
				}
			}
		}
    }
    
    /**
     * 管理员转发时，更新“现办理人”
     * 
     * @param logEntity
     * @param taskEnity
     */
    private void updateTransferTaskHitaskPresentAssigen(TaskHandleLogEntity logEntity, TaskEntity taskEnity) {
    		if (logEntity.getIsadminforward())
    		{
    			// Only an administrator forward triggers this, and it passes null as the assignee
    			// for the execution's history record.
    			BPMNUtil.updateHitaskInstPresentAssignee(taskEnity.getExecution(), null);
    		}
	}

	@Override
	public boolean isFailOnException() {
		// Returning false tells the event dispatcher that an exception from this listener should
		// not fail the surrounding operation.
		return false;
	}

}
