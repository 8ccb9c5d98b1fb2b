/*
 * Returns the display name of a user as a participant of one task, loaded by id. When the
 * participant helper gives an empty result, the user's plain name is used instead.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;

/**
 * 获取任务中参与人的显示名称，取不到时使用用户名称
 */
public class GetNameFormatByTaskIdAndUserIdCmd implements Command<ILocaleString>, Serializable{

	private static final long serialVersionUID = -1489505706385755452L;
	
	private Long taskId;
	private Long userId;
	
	public GetNameFormatByTaskIdAndUserIdCmd(Long taskId, Long userId) {
		this.taskId = taskId;
		this.userId = userId;
	}
	
	@Override
	public ILocaleString execute(CommandContext commandContext) {
		
		TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
		ILocaleString nameFormat = ParticipantHelper.getParticipantDisplayInfo(taskEntity, userId);
		// Empty here means the helper found no participant display info for this user on the task.
		if (WfUtils.isEmpty(nameFormat)) {
			nameFormat = WfUtils.findUserName(userId);
		}
		return nameFormat;
	}

}
