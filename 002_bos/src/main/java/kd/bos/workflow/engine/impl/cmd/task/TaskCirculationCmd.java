/*
 * Circulates a historic task to a list of users and reports the outcome in a map with "issuccess"
 * and, on failure, "message". An empty user list or a historic task that cannot be found yields a
 * failure without writing anything. Otherwise the list is first reduced to enabled users. For each
 * remaining user a "circulation" handle-log record is built by getTaskHandleLogEntity, inserted,
 * and mirrored into the operation log. One link message then goes to all of them. The constructor
 * fields are set once and read on every execution.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.WFMessageServiceHelper;

public class TaskCirculationCmd implements Command<Map>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 历史任务实例Id
     */
    private Long taskId;

    /**
     * Recipients; execute calls size() on this list directly and only passes it on after filtering
     * through WfUtils.filterEnableUsers.
     */
    private List<Long> userIds;
    /**
     * Used as the opinion on each log record when non-empty, and as the body of the link message.
     */
    private ILocaleString circulationMsg;
    /**
     * Stored as the owner of every log record and passed as the sender of the link message.
     */
    private Long senderUserId;

    /**
     * When true, each log record also gets a localized system-auto-circulation note.
     */
    private Boolean isAutoCirculate = Boolean.FALSE;


    public TaskCirculationCmd(Long taskId, List<Long> userIds, ILocaleString circulationMsg, Long senderUserId) {
        this.taskId = taskId;
        this.userIds = userIds;
        this.circulationMsg = circulationMsg;
        this.senderUserId = senderUserId;
    }

    public TaskCirculationCmd(Long taskId, List<Long> userIds, ILocaleString circulationMsg, Long senderUserId, Boolean isAutoCirculate) {
        this(taskId, userIds, circulationMsg, senderUserId);
        this.isAutoCirculate = isAutoCirculate;
    }

    @Override
    public Map execute(CommandContext commandContext) {
        Map<String, Object> executeResult = new HashMap<>();
        // An empty list fails with a message about circulating to oneself, formatted with the
        // configured circulation name.
        if(0 == this.userIds.size()) {
            executeResult.put("issuccess", false);
            executeResult.put("message", String.format(ResManager.loadKDString("不能够%s给自己，请重新设置！", "TaskCirculationCmd_1", "bos-wf-engine"), WfConfigurationUtil.getCirculationName()));
        } else {
            TaskHandleLogEntityManager taskHandleLogEntityManager = commandContext.getTaskHandleLogEntityManager();
            TaskHandleLogEntity entity = null;
            // One clock reading is taken before the loop, so every record of this call shares the
            // same create and modify dates.
            Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
            HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager().findById(this.taskId);
            // The filtered list is used for both the log records and the message, so disabled
            // users get neither; if all are disabled, no records are written, yet the message call
            // still runs and issuccess is true.
            List<Long> ids = WfUtils.filterEnableUsers(userIds);
            if(null != task) {
                for(Long userId : ids) {
                    entity = getTaskHandleLogEntity(commandContext, task, userId, date);
                    taskHandleLogEntityManager.insert(entity);
                    WfOperationLogUtil.recordOperationLogFromTaskHandle(commandContext, entity, null, null);
                }
                // Sent once, after all records are inserted, rather than once per recipient.
                WFMessageServiceHelper.sendLinkMessageForCirculation(this.taskId, this.circulationMsg, ids, this.senderUserId);
                executeResult.put("issuccess", true);
            } else {
                executeResult.put("issuccess", false);
                executeResult.put("message", String.format(ResManager.loadKDString("未找到相关任务，数据已经被删除，不可传阅。", "TaskCirculationCmd_3", "bos-wf-engine"), WfConfigurationUtil.getCirculationName()));
            }


        }
        return executeResult;
    }

    /**
     * Builds one unsaved record per recipient, copying the task's ids, business key, bill number,
     * activity key and name; the caller inserts it.
     */
    private TaskHandleLogEntity getTaskHandleLogEntity(CommandContext commandContext, HistoricTaskInstanceEntity task, Long assigneeId, Date date) {
        TaskHandleLogEntity taskHandleLogEntity = new TaskHandleLogEntityImpl();
        taskHandleLogEntity.setAssigneeid(assigneeId);
        taskHandleLogEntity.setAssignee(WfUtils.findUserName(assigneeId));
        taskHandleLogEntity.setOwnerId(this.senderUserId);
        taskHandleLogEntity.setCreateDate(date);
        taskHandleLogEntity.setModifyDate(date);
        taskHandleLogEntity.setType("circulation");
        //保存传阅信息
        if(WfUtils.isNotEmpty(this.circulationMsg)) {
            taskHandleLogEntity.setOpinion(this.circulationMsg);
        }
        if(null != task){
            taskHandleLogEntity.setTaskId(task.getId());
            taskHandleLogEntity.setProcessDefinitionId(task.getProcessDefinitionId());
            taskHandleLogEntity.setProcessInstanceId(task.getProcessInstanceId());
            taskHandleLogEntity.setBusinessKey(task.getBusinessKey());
            taskHandleLogEntity.setBillNo(task.getBillNo());
            taskHandleLogEntity.setActivityId(task.getTaskDefinitionKey());
            taskHandleLogEntity.setActivityName(task.getName());
        }
        if(this.isAutoCirculate){
            taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("系统自动传阅", "TaskCirculationCmd_2", "bos-wf-engine"));
        }
        return taskHandleLogEntity;
    }
}
