/*
 * Replaces a task's dealt to-do with a fresh to-do. It loads the task, builds the model through
 * CreateToDoCmd.buildModel, marks it DELETEANDCREATE with a to-do type, and queues it
 * asynchronously. After the command context closes, the target users' unread badge counts are
 * updated.
 */
package kd.bos.workflow.engine.msg.cmd;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 删除已处理代办任务并创建待办任务
 */
public class DeleteDealToDoAndCreateToDoCmd implements Command<Void> {
	private Long taskId;
	private boolean async = true;
	/**
	 * Null when the two-argument constructor is used. In that case execute fills it from the built
	 * model.
	 */
	private List<Long> userIds;
	private String todoType;

	public DeleteDealToDoAndCreateToDoCmd(Long taskId, boolean async) {
		this.taskId = taskId;
		this.async = async;
	}

	public DeleteDealToDoAndCreateToDoCmd(Long taskId, boolean async, List<Long> userIds, String todoType) {
		this.taskId = taskId;
		this.async = async;
		this.userIds = userIds;
		this.todoType = todoType;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		if (taskId == null) {
			throw new WFIllegalArgumentException("taskId is null!");
		}
		TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);

		// Passes userIds as given, which may be null, so buildModel chooses the recipients.
		ToDoInfo model = new CreateToDoCmd(taskId, task, async).buildModel(commandContext, task, userIds);
		// The fallback gives the close listener the model's recipients whenever none were
		// supplied.
		if (userIds == null || userIds.isEmpty()) {
			userIds = model.getUserIds();
		}
		model.setTodoType(WfUtils.isEmpty(todoType) ? MessageTypeEnum.TODO.getNumber() : todoType);
		model.setState(ToDoInfo.State.DELETEANDCREATE);
		// The context is built from the task id alone, not from the loaded entity.
		MessageContext ctx = MessageServiceUtil.buildMessageContext(taskId);

		MessageScheduleHelper.sendToDoAsync(ctx ,model);

        //实现一个事务提交后，再推待办数量
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("deleteDealToDoAndCreateToDoCmd-execute-updateBadgeCount") {
            @Override
            public void closed(CommandContext commandContext) {
                super.closed(commandContext);
                // Reads the userIds field after commit. If it is still empty, no badge update is
                // sent.
                if (userIds == null || userIds.size() == 0) {
                    return;
                }
                Map<String, List<Long>> userIdOfState = new HashMap<>(1);
                // Badge counts go under the "unread" state, the opposite of DealToDoCmd's "read".
                userIdOfState.put("unread", userIds);
                WfCacheHelper.updateBadgeCount(null, userIdOfState);
            }
        });

		return null;
	}

}
