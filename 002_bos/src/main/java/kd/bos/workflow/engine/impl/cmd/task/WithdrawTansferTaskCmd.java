/*
 * Withdraws an ordinary task transfer and gives the task's participant link back to the user who
 * made the transfer. execute runs the withdrawal for the task and, for a composite task, for each
 * composed task of that owner. It then recovers task delegation and updates the historic task
 * instance's present assignee. withdrawTansfer logs the withdrawal, selects handle log entries,
 * removes the transferee's coordinate participants, and reads the owner's name format before those
 * logs are deleted. It then rewrites runtime and historic links, refreshes task data, rule
 * relations and to-dos, fires an event and registers a listener to run after the context closes.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.enumeration.TaskListenerInvocationType;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFTaskException;

public class WithdrawTansferTaskCmd implements Command<Void> {

	/**
	 * Task whose transfer is being withdrawn; for a composite task, its composed tasks are found
	 * from it.
	 */
	private Long taskId;

	/**
	 * User taking the task back: it is matched against handle log owners and becomes the link's
	 * user again.
	 */
	private Long ownerId;

	public WithdrawTansferTaskCmd(Long taskId, Long ownerId) {
		this.taskId = taskId;
		this.ownerId = ownerId;
	}

	@Override
	public Void execute(CommandContext commandContext) {

		try {
			withdrawTansfer(commandContext, taskId, ownerId);
			// Composed tasks are looked up by both the composite task id and ownerId. Each one
			// gets the full withdrawal, including its own operation log entry.
			if (TaskHelper.isComposeTask(taskId)) {
				List<Long> composedTaskIds = commandContext.getTaskEntityManager().findComposedTaskIdsByCompositeTaskIdAndUserId(taskId,ownerId);
				for (Long composedTaskId : composedTaskIds) {
					withdrawTansfer(commandContext, composedTaskId, ownerId);
				}
			}
			// Delegation recovery and the assignee update run once, for the outer task only, after
			// every withdrawal has finished.
			TaskDelegateUtil.recoverTaskDelegate(commandContext, taskId);

			TaskEntity task = commandContext.getTaskEntityManager()
					.findById(taskId);
			BPMNUtil.updateHitaskInstPresentAssignee(task.getExecution(), null);

            return null;
        } catch (Exception e) {
            // Any failure is rethrown as a WFTaskException that keeps the original cause and
            // message, with a localized text built from the configured transfer name.
            ErrorCode errorCode = new ErrorCode("bos.wf.WithdrawTansferTask",
					String.format(
                            ResManager.loadKDString("%s撤回失败!",
									"WithdrawTansferTaskCmd_1", "bos-wf-engine",
									new Object[0]), WfConfigurationUtil.getTransferName()));
            WFTaskException taskExp =
                    new WFTaskException(e, errorCode, e.getMessage());
			throw taskExp;
        }
    }

	private void withdrawTansfer(final CommandContext commandContext, final Long taskId, Long ownerId) {
        
        // 保存操作日志
        saveOperationLog(commandContext, taskId);

        // 查询任务当前的转交人
        Long transferId = null;
        List<Long> deleteTaskHandleLogIds = new ArrayList<Long>();
        // Same selection rule as the coordinate withdrawal. The first entry owned by ownerId and
        // every later entry are collected, and transferId is the assignee of the last entry, or
        // null when there are no entries.
        Boolean isFindRecord = false;
        List<TaskHandleLogEntity> entities = commandContext.getTaskHandleLogEntityManager()
				.findEntitiesByTaskIdAndType(taskId, "transfer");
        int entitiesSize = entities.size();

        // 如果不为空
        if (0 != entitiesSize) {
            for (TaskHandleLogEntity entity : entities) {
                // 如果当前记录的ownerid和传入的参数ownerId相等
                if (!isFindRecord && ownerId.equals(entity.getOwnerId())) {
                    isFindRecord = true;
                }
                // 从找到的记录开始，之后的记录都删除
                if (isFindRecord) {
                    deleteTaskHandleLogIds.add(entity.getId());
                }
            }
            // assigneeid记录的是处理人，ownerid记录的是任务的授权人
            transferId = entities.get(entitiesSize - 1).getAssigneeid();
        }

        // 删除转交人的协办参与人记录
        QFilter q1 = new QFilter("type", "=", "coordinate");
        // Coordinate participant rows owned by the transferee are deleted from both the runtime
        // and the historic participant entities. With no transfer entries, these filters compare
        // ownerid with null.
        QFilter q2 = new QFilter("taskid", "=", taskId);
		QFilter q3 = new QFilter("ownerid", "=", transferId);
        DeleteServiceHelper.delete("wf_participant", new QFilter[] {q1, q2, q3});
        QFilter q11 = new QFilter("type", "=", "coordinate");
        QFilter q12 = new QFilter("taskid", "=", taskId);
		QFilter q13 = new QFilter("ownerid", "=", transferId);
        DeleteServiceHelper.delete("wf_hiparticipant", new QFilter[] {q11, q12, q13});

        // 删除当前任务的协办人
        commandContext.getRuleTaskRelationEntityManager().deleteEntitiesByTaskIdAndTypeAndUserId(taskId,
                "coordinate", String.valueOf(ownerId));

		// The task filter q2 is reused without a type filter. The owner's name format is read
		// before the handle logs are deleted below, because the matched row may be one of them.
		// When no row is found, the format stays an empty LocaleString.
		QFilter ownerFormatFilter2 = new QFilter("ownerid", "=", ownerId);
		QFilter[] ownerFormatFilters = new QFilter[] {q2, ownerFormatFilter2};
		List<TaskHandleLogEntity> taskHandleLogEntity =
				commandContext.getTaskHandleLogEntityManager().findByQueryFilters(ownerFormatFilters);
		ILocaleString ownerFormat = new LocaleString();
		if (taskHandleLogEntity != null && !taskHandleLogEntity.isEmpty()) {
			// 被撤回转交人格式化信息，同一个人不同的格式化信息可能不一样
			ownerFormat = taskHandleLogEntity.get(0).getOwnerFormat();
		}

		commandContext.getTaskHandleLogEntityManager().deleteEntitiesByTaskHandleLogIds(deleteTaskHandleLogIds);

		// The runtime and historic links here use the type participant, unlike the coordinate
		// filters above.
		String participantType = "participant";

		// 更新正在执行任务人的信息
		IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
		List<IdentityLinkEntity> identityLinkEntitys =
				identityLinkEntityManager.findIdentityLinkByTaskUserAndType(taskId, transferId, participantType);
		// get(0) throws when the transferee has no participant link; execute wraps that exception.
		IdentityLinkEntity identityLinkEntity = identityLinkEntitys.get(0);
		// The runtime owner id is reset to 0 when ownerId is null, when the link has no positive
		// owner id, or when that id equals ownerId; any other owner id is kept. The historic link
		// below is reset to 0 in every case.
		if (null == ownerId || null == identityLinkEntity.getOwnerId() || identityLinkEntity.getOwnerId() <= 0
				|| identityLinkEntity.getOwnerId().longValue() == ownerId.longValue()) {
			identityLinkEntity.setOwnerId(0L);
		}
		identityLinkEntity.setTransferOpinion(new LocaleString(""));
		identityLinkEntity.setUserId(ownerId);
		identityLinkEntity.setUserName(WfUtils.findUserName(ownerId));
		identityLinkEntity.setUserNameFormatter(ownerFormat);
		identityLinkEntityManager.update(identityLinkEntity);

		// 更新历史表执行人信息
		HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager =
				commandContext.getHistoricIdentityLinkEntityManager();
		List<HistoricIdentityLinkEntity> entity =
				historicIdentityLinkEntityManager.
						findHistoricIdentityLinksByTaskUserGroupAndType(taskId, transferId, participantType);
		HistoricIdentityLinkEntity historicIdentityLinkEntity = entity.get(0);
		historicIdentityLinkEntity.setOwnerId(0L);
		historicIdentityLinkEntity.setTransferOpinion(new LocaleString(""));
		historicIdentityLinkEntity.setUserId(ownerId);
		historicIdentityLinkEntity.setUserName(WfUtils.findUserName(ownerId));
		historicIdentityLinkEntity.setUserNameFormatter(ownerFormat);
		historicIdentityLinkEntityManager.update(historicIdentityLinkEntity);

		// 更新wf_task里面任务参与者这个字段
		commandContext.getTaskEntityManager().updateTaskParticipantName(taskId, transferId, ownerId);

		// 同时更新云之家任务成员信息
		TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
		commandContext.getTaskEntityManager().updateYzjTaskMemberInfoVariables(commandContext, taskEntity, transferId, ownerId);

        // 重新添加原处理人的规则任务关联
        if (deleteTaskHandleLogIds.size() != entitiesSize) {
            // Runs only when some transfer entries survive the deletion. Example: with entries
            // owned by A and then B, withdrawing B's transfer deletes 1 of 2, so B gets a pass
            // rule relation again. Withdrawing A's deletes 2 of 2, so none is added. With no match
            // both counts differ and the relation is added; with no entries nothing is added.
            TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, ownerId, "pass");
        }
        dealWithOtherData(commandContext, transferId);
        // 更新代办信息
        List<Long> userIds = new ArrayList<Long>();
        userIds.add(transferId);
        // Only the transferee's to-do is deleted by user id; createToDo is then called with just
        // the task id.
        commandContext.getMessageService().deleteToDo(taskId, userIds);
        commandContext.getMessageService().createToDo(taskId);

		ActivitiEventDispatcher eventDispatcher = commandContext.getEventDispatcher();
		if (eventDispatcher.isEnabled()) {
			// In this map the key ownerId holds the transferee and withdrawerId holds the user
			// taking the task back.
			Map<String, Long> param = new HashMap<>();
			param.put("taskId", taskId);
			param.put("ownerId", transferId);
			param.put("withdrawerId", ownerId);
			eventDispatcher.dispatchEvent(
					ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_WITHDRAWTRANSFER, param));
		}

		// 审批人修改通知
		TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(),
				task.getProcessInstanceId());
		String activitiId = task.getTaskDefinitionKey();
		// The approverModify listeners of the task's user task run in closed, after this command
		// context has closed. The task, process and activity key are captured from the current
		// call.
		commandContext.addCloseListener(new DefaultCommandContextCloseListener("withdraw-transfer") {
			@Override
			public void closed(final CommandContext commandContext) {
				commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
						.executeTaskListeners((UserTask) process.getFlowElement(activitiId), task,
								"approverModify", TaskListenerInvocationType.NOTWITHDRAW);
			}
		});
	}
    
    
    /**
     * 预留的扩展处理，目前不做任何处理
     */
    private void  dealWithOtherData(CommandContext commandContext, Long transferId){
    }

    /**
     * 保存撤回操作日志
     */
    private void saveOperationLog(CommandContext commandContext, Long taskId) {

        OperationLogEntity operationLog = new OperationLogEntityImpl();
        // Uses the engine clock and the request user as operator. A non-numeric user id fails
        // here, before any handle log is changed.
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setTaskId(taskId);
        operationLog.setCreateDate(date);
        operationLog.setType("withdraw");

        Long userId = Long.parseLong(RequestContext.get().getUserId());
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));

        operationLog.setNote(WfUtils.getPromptWordLocaleString("撤回转交任务",
				"WithdrawTansferTaskCmd_2", "bos-wf-engine"));

        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);

    }

}
