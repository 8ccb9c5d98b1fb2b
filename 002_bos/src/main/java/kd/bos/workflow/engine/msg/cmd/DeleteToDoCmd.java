package kd.bos.workflow.engine.msg.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * delete toDo
 * 
 */
public class DeleteToDoCmd implements Command<Void>, Serializable {

	private static final long serialVersionUID = 1L;
	private static Log logger = LogFactory.getLog(DeleteToDoCmd.class);
	private Long taskId;
	private List<Long> userIds;
	/**
	 * When false, channels whose handler can run synchronously are handled inside this call and
	 * only the remaining channels are queued as async jobs.
	 */
	private boolean async = true;
	private boolean check;

	/**
	 * 
	 * @param taskId
	 * @param userIds
	 * @param async
	 *            is Asynchronous，default true
	 * @param check
	 *            是否判断已办(Judging done，默认不判断)
	 */
	public DeleteToDoCmd(Long taskId, List<Long> userIds, boolean async, boolean check) {
		this.taskId = taskId;
		this.userIds = userIds;
		this.async = async;
		this.check = check;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// Fails fast with WFIllegalArgumentException when taskId is null or userIds is null or
		// empty, so nothing after this runs without both.
		argumentsCheck();
		MessageContext ctx = MessageServiceUtil.buildMessageContext(taskId);
		ToDoInfo model = new ToDoInfo();
		model.setTaskId(taskId);
		model.setUserIds(userIds);
		model.setState(ToDoInfo.State.DELETE);
		model.setCheck(check);

		// The channel list depends on how the task ended, so the live task is consulted first and
		// the historic record only when the task is no longer active.
		TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
		if (task != null) {
			model.setNotifyType(MessageServiceUtil.getChangeNotifyType(task.getEndType()));
		} else {
			HistoricTaskInstanceEntity hisTask = Context.getCommandContext().getHistoricTaskInstanceEntityManager()
					.findById(taskId);
			if (hisTask != null) {
				model.setNotifyType(MessageServiceUtil.getChangeNotifyType(hisTask.getEndType()));
			} else {
				model.setNotifyType(MessageServiceUtil.getNotifyTypeByNode("task"));
			}
		}

		if (async) {
			MessageScheduleHelper.sendToDoAsync(ctx, model);
		} else {
			// invoke synchronization
			if (WfUtils.isNotEmpty(model.getNotifyType())) {

				// Arrays.asList gives a fixed-size list whose remove throws, so it is copied into
				// an ArrayList that tracks the channels still waiting for async delivery.
				String[] todoChannels = model.getNotifyType().split(",");
				List<String> chas = new ArrayList<String>(Arrays.asList(todoChannels));
				for (String channel : todoChannels) {
					try {
						MessageServiceImpl impl = (MessageServiceImpl) commandContext.getMessageService();
						AbstractMessageServiceHandler messageServiceHandler = impl.getService(channel);
						// Requires the channel to be enabled and its handler to be non-null and
						// report canSynch; other channels stay in chas.
						if (MessageScheduleHelper.canSynch(channel, messageServiceHandler)) {
							chas.remove(channel);
							messageServiceHandler.deleteToDo(ctx, model);
							logger.info(String.format("invoke synchronization successfully, taskId: %s, channel: %s",
									model.getTaskId(), channel));
						}
					} catch (Exception e) {
						// send async
						MessageScheduleHelper.sendToDoAsync(ctx, model);
						logger.error(e.getMessage());
					}
				}

				// Example: notify type "email,sms" where only sms can run synchronously leaves
				// chas as ["email"], so the model is re-queued with notify type "email".
				if (chas != null && chas.size() > 0) {
					// send async
					String channelArray = MessageScheduleHelper.getChannelInfo(chas);
					if (channelArray.length() > 0) {
						model.setNotifyType(channelArray);
						MessageScheduleHelper.sendToDoAsync(ctx, model);
					}
				}
			}
		}
		// Runs after the command context closes and passes the user ids under the "read" key to
		// WfCacheHelper.updateBadgeCount with a null first argument.
		commandContext
				.addCloseListener(new DefaultCommandContextCloseListener("deleteToDoCmd-execute-updateBadgeCount") {
					@Override
					public void closed(CommandContext commandContext) {
						super.closed(commandContext);
						if (userIds == null || userIds.size() == 0) {
							return;
						}
						Map<String, List<Long>> userIdOfState = new HashMap<String, List<Long>>(1);
						userIdOfState.put("read", userIds);
						WfCacheHelper.updateBadgeCount(null, userIdOfState);
					}
				});
		return null;
	}

	private void addCallStackInfoToEventLog(CommandContext commandContext) {
		if (commandContext.getEventDispatcher().isEnabled()) {
			// collect the current call stack and put it into the event log
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			StringBuilder sb = new StringBuilder("Deleting to-do message for task: ").append(taskId).append("\n");
			if (stack != null) {
				int size = Math.min(stack.length, 25);
				for (int i = 0; i < size; i++) {
					StackTraceElement element = stack[i];
					sb.append(element).append('\n');
				}
			} else {
				logger.info("stack is null!");
			}

			TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
			if (task != null) {
				commandContext.getEventDispatcher()
						.dispatchEvent(ActivitiEventBuilder.createAsyncMessageEvent(
								ActivitiEventType.JOB_EXECUTIONING, "async-todo", sb.toString(),
								task.getTaskDefinitionKey(), task.getExecutionId(), task.getProcessInstanceId(),
								task.getProcessDefinitionId(), task.getBusinessKey(), taskId, task.getEntityNumber()));
			} else {
				logger.info("task is null! " + taskId);
			}
		}
	}

	private void argumentsCheck() {

		if (taskId == null) {
			throw new WFIllegalArgumentException("taskId is null");
		} else if (userIds == null || userIds.isEmpty()) {
			throw new WFIllegalArgumentException("userIds is null or empty");
		}
	}

}
