/*
 * Switches a process instance to the active suspension state through the parent command, then
 * closes out the instance's open duration-detail records. getNewState supplies ACTIVE as the
 * target state. The parent's execute runs first. After it, each detail whose resume time is still
 * unset gets the current time, its natural suspended span and a working span derived from the
 * calendar duration already stored on the record.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.Date;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManager;

/**
 * 激活流程实例以及对应的执行
 */
public class ActivateProcessInstanceCmd extends AbstractSetProcessInstanceStateCmd {

	public ActivateProcessInstanceCmd(Long processInstanceId) {
		super(processInstanceId);
	}

	@Override
	public Void execute(CommandContext commandContext) {
		super.execute(commandContext);
		
		// 流程激活时更新时长明细
		updateDurationDetail(commandContext);

		return null;
	}

	/**
	 * 激活流程时更新时长明细
	 * @param commandContext
	 */
	private void updateDurationDetail(CommandContext commandContext) {
		// 更新时长明细表
		DurationDetailEntityManager durationDetailEntityManager = commandContext.getDurationDetailEntityManager();
		List<DurationDetailEntity> durationDetails = durationDetailEntityManager.getDurationDetailsByProcessInstanceId(processInstanceId);
		if(durationDetails != null && !durationDetails.isEmpty()) {
			for(DurationDetailEntity durationDetail : durationDetails) {
				// 事务内只处理一次
				if(durationDetail.getUndoSuspendTime() == null) {
					Date currentDate = WfUtils.now();
					// 赋值激活日期
					durationDetail.setUndoSuspendTime(currentDate);
					// 暂停日期
					Date suspendTime = durationDetail.getSuspendTime();
					if(suspendTime != null) {
						// 自然时长
						Long newSuspendDuration = currentDate.getTime() - suspendTime.getTime();
						durationDetail.setSuspendDuration(newSuspendDuration);
						// 工作时长
						Long realDuration = newSuspendDuration - durationDetail.getCalendarDuration();
						durationDetail.setRealDuration(realDuration);
					}
					// The record is saved even when no suspend time exists, so the resume time is
					// still stored.
					durationDetailEntityManager.update(durationDetail);
				}
			}
		}
	}

	@Override
	protected SuspensionState getNewState() {
		return ManagementConstants.ACTIVE;
	}

}
