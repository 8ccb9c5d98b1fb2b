package kd.bos.workflow.engine.task.center;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.message.utils.personalSetting.MessagePersonalSettingUtils;
import kd.bos.message.utils.personalSetting.PersonalSettingInfo;
import kd.bos.workflow.bpmn.model.ExpireModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.TimeControl;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.IJobScheduleCallback;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Reacts to entity creation. A new task gets a rule-analysis job and due-date timer jobs. A new
 * identity link queues an "addone" update to the user's to-handle cache.
 */
public class EntityCreateListener implements ActivitiEventListener {

    @Override
    public void onEvent(ActivitiEvent event) {
        if (event instanceof ActivitiEntityEvent) {
            ActivitiEntityEvent activitiEvent = (ActivitiEntityEvent) event;
            final Object entity = activitiEvent.getEntity();         
            if (entity instanceof TaskEntity) {
                // 任务创建任务分析JOB
                CommandContext commandContext = Context.getCommandContext();
                JobEntity job = commandContext.getJobManager().createTaskRuleAnalysisJobHandler(((TaskEntity) entity));
                // This callback decides whether the job is valid. Only tasks with execution type
                // "byHand" (any case) qualify. A Yunzhijia-category task must also have a parent
                // task id, so a parent without one is skipped.
                commandContext.getJobManager().scheduleAsyncJob(job, new IJobScheduleCallback() {
					@Override
					public boolean isValidate() {
						TaskEntity task = (TaskEntity) entity;
						String et = task.getExecutionType();
						if(BpmnModelUtil.instanceofYunzhijiaTask(task.getCategory())) {
							return "byHand".equalsIgnoreCase(et) 
								&& WfUtils.isNotEmpty(task.getParentTaskId());
						}else {
							 return "byHand".equalsIgnoreCase(et);
						}
						
					}
                });
                // Due-date timers are created on the same command context, after the analysis job
                // is scheduled.
                insertDueDateTimerJobs(((TaskEntity) entity));
            } else if (entity instanceof IdentityLinkEntity) {
            	updatePersonalSettingToHandleTaskIdsCache((IdentityLinkEntity) entity);
            }
        }
    }

    private void updatePersonalSettingToHandleTaskIdsCache(IdentityLinkEntity identityLinkEntity) {		
        //没有任务节点的不参与个性化设置
		if(WfUtils.isEmpty(identityLinkEntity.getTaskId()) ||  !identityLinkEntity.isDisplay()) return;
		//注册上下文关闭监听器
		Context.getCommandContext().addCloseListener(new DefaultCommandContextCloseListener("update-psTask-" + identityLinkEntity.getTaskId()) {
			@Override
		    public void closed(CommandContext commandContext) {
				super.closed(commandContext);
				Long userId = identityLinkEntity.getUserId();
		        Map<Long,Date> sourceData = new HashMap<>();
		        sourceData.put(identityLinkEntity.getTaskId(), identityLinkEntity.getCreateDate());
		        String sourceType = "task";
		        String updateType = "addone";
		        // sourceData holds exactly one entry: this task id mapped to the link's create
		        // date.
		        PersonalSettingInfo personalSettingInfo = new PersonalSettingInfo(userId,sourceData,sourceType,updateType);
		        MessagePersonalSettingUtils.updateToHandleTaskUnreadMessageCache(personalSettingInfo);
		    } 		
		});
	}

    /**
     * Inserts one timer job per time control on the task's user-task node. This happens only when
     * the task has a due date and the node's expire model is switched on with at least one
     * control.
     */
    private void insertDueDateTimerJobs(TaskEntity task) {
        if (task.getDueDate() != null) {
            CommandContext commandContext = Context.getCommandContext();
            FlowElement element = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(),
                    task.getTaskDefinitionKey());
            if(element instanceof YunzhijiaTask && WfUtils.isEmpty(task.getParentTaskId())) {
            	//云之家任务节点的父任务不处理，子任务进行处理
            	return;
            }
            if (element instanceof UserTask) {
                UserTask userTask = (UserTask) element;            
                ExpireModel expireModel = userTask.getExpireModel();
                // Any missing part of the expire setup means no timers at all.
                if(expireModel==null|| !expireModel.isExpirebtn() || expireModel.getTimeControls()==null ||
                		expireModel.getTimeControls().isEmpty())
                	return;
                JobManager jobMgr = commandContext.getJobManager();
                TimerJobEntityManager tJobMsg = commandContext.getTimerJobEntityManager();
                for(TimeControl t : expireModel.getTimeControls()) {
                	// Each control time is offset from the task's due date, not from the current
                	// time.
                	Date dueDate = getDueDate(t,task.getDueDate());
                	// Controls without an operation or without a computed date are skipped
                	// silently.
                	if(t.getOperation() !=null && dueDate!=null) {
                		TimerJobEntity timerJob = jobMgr.createExpireModelTimerJob(task,t.getOperation(), dueDate);
                		tJobMsg.insert(timerJob);
                	}
                }
            }
        }
    }

    /**
     * Shifts baseDate by the control's duration. For example, with base 10:00, the hour unit and
     * duration 2, beforeDuration gives 08:00, afterDuration gives 12:00, and onDuration gives
     * 10:00. Any other control type returns the unshifted time.
     */
    private Date getDueDate(TimeControl t, Date baseDate) {
    	Calendar c = Calendar.getInstance();
    	c.setTime(baseDate);
    	String controlType = t.getControlType();
    	String timeType = t.getTimeType();
    	// Hours is the unit for every timeType other than "day" or "minute", including null.
    	int ttype= Calendar.HOUR;
    	if("day".equals(timeType)) {
    		// Calendar.add on DAY_OF_YEAR carries over into month and year, so 31 Dec plus 1 gives
    		// 1 Jan.
    		ttype= Calendar.DAY_OF_YEAR;
    	}else if("minute".equals(timeType)) {
    		ttype= Calendar.MINUTE;
    	}
    	switch (controlType) {
		case "beforeDuration": c.add(ttype, 0-t.getDuration());break;
		// Returns baseDate itself rather than the calendar's copy.
		case "onDuration" : return baseDate;
		case "afterDuration": c.add(ttype, t.getDuration());break;
		default: break;
		}
		return c.getTime();
	}
    

    //返回false，监听器中的异常都吞了
    @Override
    public boolean isFailOnException() {
        return false;
    }
}
