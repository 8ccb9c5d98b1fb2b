/*
 * Marks workflow to-do items as dealt with for one user, then updates that user's badge counts
 * once the command context closes. In async mode every task is looked up in wf_hiactinst by task
 * id, and a deal model is built for each task and queued through MessageScheduleHelper. Tasks in
 * the SSC approver category are skipped. In sync mode only the first task is handled. Each channel
 * in its notify type that can run synchronously is called directly, optionally with a timer check
 * job. Failing channels and all other channels are queued asynchronously.
 */
package kd.bos.workflow.engine.msg.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * Holds the tasks to process, the acting user and two flags. Both constructors overwrite the
 * default true values of async and check.
 */
public class DealToDoCmd implements Command<Void>, Serializable{
	private static final long serialVersionUID = 1L;
	private static Log logger = LogFactory.getLog(DealToDoCmd.class);
	private Long userId;
	private boolean async = true;
	private boolean check = true;
	/**
	 * The TaskEntity constructor adds its list here, so TaskEntity must be a TaskInfo.
	 */
	private List<TaskInfo> tasks = new ArrayList<>();	
	
	public DealToDoCmd(TaskInfo task,Long userId,boolean async, boolean check) {
		tasks.add(task);
		this.userId = userId;
		this.async = async;
		this.check = check;
	}
	
	public DealToDoCmd(List<TaskEntity> tasks,Long userId,boolean async, boolean check) {
		this.tasks.addAll(tasks);
		this.userId = userId;
		this.async = async;
		this.check = check;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// Throws before any work if there are no tasks or no user, which keeps tasks.get(0) in the
		// sync branch from failing.
		argumentsCheck();
		if (async) {
			List<Long> ids = new ArrayList<>(this.tasks.size());
			for (TaskInfo task : this.tasks) {
				ids.add(task.getId());
			}
			logger.info(String.format("dealtodocmd-taskid:%s-userid:%s-async:%s",ids.toString(),this.userId,this.async));
			String fields = String.format("%s, %s", "id","taskId");
			QFilter[] filters = new QFilter[] { new QFilter("taskId", "in", ids)};
			// Fetches only id and taskId of the wf_hiactinst rows whose taskId is one of the
			// collected ids.
			DynamicObjectCollection entities = QueryServiceHelper.query("wf_hiactinst", fields, filters);
			Map<Long, Long> idMap = new HashMap<>();
			for (DynamicObject entity : entities) {
				// If several rows share a taskId, the last one read wins. A task with no row gets
				// null from idMap.get below.
				idMap.put(entity.getLong("taskId"), entity.getLong("id"));
			}
			for (TaskInfo task : tasks) {
				boolean isSSCApprove = BpmnModelUtil.instanceofSSCApprover(task.getCategory());
	            if(isSSCApprove) {
	            	logger.info(String.format("sscapprove task[%s] should not be deal!",task.getId()));
	            	continue;
	            }				
				MessageContext ctx = MessageServiceUtil.buildMessageContext(task);
				ToDoInfo info = MessageServiceUtil.buildDealToDoModel(commandContext,userId,idMap.get(task.getId()),task);				
								
				MessageScheduleHelper.sendDealToDoAsync(ctx,info);				
			}
		}else {
			// Sync mode processes only the first task, and any further tasks in the list are not
			// sent.
			TaskInfo taskInfo = this.tasks.get(0);
			logger.info(String.format("dealtodocmd-taskid:%s-userid:%s-async:%s",taskInfo.getId(),this.userId,this.async));
			MessageContext ctx = MessageServiceUtil.buildMessageContext(taskInfo);
			// Unlike the async path, no wf_hiactinst id is passed here.
			ToDoInfo model = MessageServiceUtil.buildDealToDoModel(commandContext,userId,null,taskInfo);
			// The model is already built at this point, but an SSC approver task returns before
			// any channel is called. The close listener is also not registered in that case.
			boolean isSSCApprove = BpmnModelUtil.instanceofSSCApprover(taskInfo.getCategory());
            if(isSSCApprove) {
            	logger.info(String.format("sscapprove task[%s] should not be deal!",taskInfo.getId()));
            	return null;
            }		    
			    
			if(WfUtils.isNotEmpty(model.getNotifyType())) {
				String[] todoChannels = model.getNotifyType().split(",");
				logger.info(String.format("dealtodocmd-taskid:%s-todochanels:%s",model.getTaskId(),Arrays.toString(todoChannels)));
				// Mutable copy of the channels. Each channel handled synchronously is removed, so
				// whatever remains is queued asynchronously after the loop.
				List<String> chas = new ArrayList<>(Arrays.asList(todoChannels));		    
				for (String channel : todoChannels) {
					try {
						channel = channel.trim();						
						MessageServiceImpl impl = (MessageServiceImpl)commandContext.getMessageService();
						AbstractMessageServiceHandler messageServiceHandler = impl.getService(channel);
						if(WfUtils.isNotEmpty(channel)) {
							// Only channels that canSynch accepts are called directly. Others stay
							// in chas.
							if (MessageScheduleHelper.canSynch(channel, messageServiceHandler)) {
								logger.info(String.format("dealtodocmd-taskid:%s-todochanels:%s-",model.getTaskId(),channel));
								chas.remove(channel);
							    model.setState(ToDoInfo.State.DEAL);						   	    
							    messageServiceHandler.dealToDo(ctx, model);
							    // A check job is created only when the check flag is set and the
							    // handler supports checking. It is persisted through the timer job
							    // entity manager.
							    if (this.check && MessageScheduleHelper.canCheckJob(messageServiceHandler)) {
							    	TimerJobEntity job = commandContext.getJobManager().createTimeJobForCheckToDoJob(ctx, model, channel);
								    commandContext.getTimerJobEntityManager().insert(job);							    
								    logger.info(String.format("dealtodocmd-taskid:%s-todochanels:%s-pushcheckjob",model.getTaskId(),channel));
							    }
							    logger.info(String.format(
									"dealtodocmd-invoke synchronization successfully, taskId: %s, channel: %s",
									model.getTaskId(), channel));
							}
						}
					}catch(Exception e) {
						// Any exception queues the whole model, with its full notify type,
						// asynchronously. The loop then continues with the next channel.
						model.setState(ToDoInfo.State.DEAL);
						MessageScheduleHelper.sendDealToDoAsync(ctx,model);
						logger.info(String.format(
								"dealtodocmd-invoke synchronization errored, taskId: %s, channel: %s",
								model.getTaskId(), model.getNotifyType()));
					}
			    }
				if(chas != null && chas.size() > 0) {
					// Joins the leftover channels into one string. The async send happens only
					// when that string is non-empty, and it replaces the model's notify type.
					String channelArray = MessageScheduleHelper.getChannelInfo(chas);
				    logger.info(String.format("dealtodocmd-taskid:%s-todochanels:%s-notcansynch",model.getTaskId(),channelArray));
					if(channelArray.length() > 0) {
						model.setState(ToDoInfo.State.DEAL);
						model.setNotifyType(channelArray);						
						MessageScheduleHelper.sendDealToDoAsync(ctx,model);
					}
				}
			}
		}

        // 实现一个事务提交后，再推待办数量变化
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("dealToDoCmd-execute-updateBadgeCount") {
            @Override
            public void closed(CommandContext commandContext) {
                super.closed(commandContext);
                // Built only after commit. For example, 3 tasks give [userId, userId, userId], so
                // the "read" badge update counts each task.
                List<Long> userIds = new ArrayList<>(tasks.size());
                // 同一个人处理两个及以上的任务，推两条消息
                for (int i = 0; i < tasks.size(); i++) {
                    userIds.add(userId);
                }
                Map<String, List<Long>> userIdOfState = new HashMap<>(1);
                userIdOfState.put("read", userIds);
                // Passes null as the first argument and only the "read" state map.
                WfCacheHelper.updateBadgeCount(null, userIdOfState);
            }
        });

		return null;
	}
	/**
	 * Validates the constructor inputs. Throws WFIllegalArgumentException for an empty task list
	 * or a null userId.
	 */
	private void argumentsCheck() {
		if (this.tasks.isEmpty()) {
			throw new WFIllegalArgumentException("tasks is empty!");
		}
		if (userId == null) {
			throw new WFIllegalArgumentException("userId is null");
		}

	}

	

}
