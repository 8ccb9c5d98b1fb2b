package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * The steps of approving several message-centre tasks at once: guard against the same batch
 * running twice, load the tasks, fill the decision, keep the approval tasks that may be handled,
 * and summarise the result as JSON (success, failedCount, successCount, result, successIds).
 */
public abstract class BatchComplateMCTasks implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String SCENE = "BatchComplateMCTasks";

    protected List<TaskEntity> getTaskEntityList(CommandContext commandContext, boolean compensation, TaskEntity task,
            Long[] taskids) {
        if (task != null) {
            List<TaskEntity> ret = new ArrayList<>(1);
            ret.add(task);
            return ret;
        }
        return taskids == null ? new ArrayList<>() : commandContext.getTaskEntityManager().findByTaskIds(taskids, !compensation);
    }

    /** Completes tasks whose earlier batch completion left work undone (comment, completion). */
    protected void handleTaskWhenCompensation(CommandContext commandContext, List<TaskEntity> tasks, Map<String, Object> variables,
            Long userId) {
        TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
        for (TaskEntity task : tasks) {
            Map<String, Object> taskVariables = new HashMap<>(new BatchCompleteTask(task.getId(), variables).getAuditParameters(task));
            taskVariables.put("taskCompensation", true);
            if (variables == null || variables.get("nocomment") == null) {
                Comment comment = taskHelper.addComment(task.getId(), task.getProcessInstanceId(), getUserId(userId), null, taskVariables);
                taskHelper.addHiAttachment(comment, taskVariables);
            }
            taskHelper.CompleteTask(task, getUserId(userId), taskVariables, true);
        }
    }

    /** Whether the batch may run: false while the same batch is already running. */
    protected boolean checkTasks(Long[] taskids, TaskEntity task) {
        String key = key(taskids, task);
        return key != null && !TaskUtils.handledRequest(SCENE, key);
    }

    protected void removeTaskCacheSign(Long[] taskids, TaskEntity task) {
        String key = key(taskids, task);
        if (key != null) {
            TaskUtils.removeHandledRequest(SCENE, key);
        }
    }

    private static String key(Long[] taskids, TaskEntity task) {
        if (task != null) {
            return String.valueOf(task.getId());
        }
        return taskids == null ? null : WfUtils.listToString(Arrays.asList(taskids), ",");
    }

    /** The decision variables of the batch: time, opinion, approve by default, terminal, approver. */
    protected Map<String, Object> getVariables(CommandContext commandContext, Map<String, Object> variables,
            ILocaleString opinion, Long userId) {
        Map<String, Object> ret = variables == null ? new HashMap<>() : variables;
        ret.put("auditTime", commandContext.getProcessEngineConfiguration().getClock().getCurrentTime().getTime());
        if (WfUtils.isNotEmpty(opinion)) {
            ret.put("auditMessage", opinion);
        }
        ret.putIfAbsent("auditType", "approve");
        if (ret.get("terminal") == null) {
            ret.put("terminal", RequestContext.get().getClient());
        }
        if (userId != null) {
            ret.put("auditUserId", userId);
        }
        return ret;
    }

    /**
     * Keeps the approval tasks that may be handled (and, with verify, take the decision); the
     * others are counted as failed with their bill numbers. Returns failedCount, successCount,
     * handleTaskNotice and taskEntityList.
     */
    protected Map<String, Object> setTaskComplate(CommandContext commandContext, List<TaskEntity> tasks, boolean verify,
            Map<String, Object> variables, StringBuilder failedBillnos, JSONArray successIds) {
        TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
        int failed = 0;
        int success = 0;
        StringBuilder notice = new StringBuilder();
        List<TaskEntity> handled = new ArrayList<>();
        for (TaskEntity task : tasks) {
            if (!BpmnModelUtil.instanceofAuditTask(task.getCategory()) || (verify && !taskHelper.isValidate(task, variables))) {
                failed++;
                failedBillnos.append(task.getBillNo()).append(',');
                continue;
            }
            if (task.isDisplay()) {
                task.setDisplay(false);
                commandContext.getTaskEntityManager().update(task);
            }
            success++;
            handled.add(task);
            successIds.add(task.getId());
            notice.append(task.getId()).append(',');
        }
        Map<String, Object> ret = new HashMap<>();
        ret.put("failedCount", failed);
        ret.put("successCount", success);
        ret.put("handleTaskNotice", notice);
        ret.put("taskEntityList", handled);
        return ret;
    }

    protected Long getUserId(Long userId) {
        return userId != null ? userId : Long.valueOf(RequestContext.get().getUserId());
    }

    protected String getResultOfTaskComplate(int taskBalance, int failedCount, int successCount, JSONArray successIds,
            StringBuilder failedBillnos, List<TaskEntity> tasks) {
        int failed = failedCount + taskBalance;
        StringBuilder result = new StringBuilder();
        if (failedBillnos.length() > 0) {
            result.append(String.format(ResManager.loadKDString("单据%s不能批量处理。", "BatchComplateMCTasks_0", "bos-wf-engine"),
                    failedBillnos.substring(0, failedBillnos.length() - 1)));
        }
        if (taskBalance > 0) {
            result.append(ResManager.loadKDString("任务不存在，可能已经被处理。", "BatchCompleteTask_8", "bos-wf-engine"));
        }
        if (WfUtils.isEmptyForCollection(tasks)) {
            failed = Math.max(failed, 1);
        }
        JSONObject json = new JSONObject();
        json.put("success", failed == 0);
        json.put("failedCount", failed);
        json.put("successCount", successCount);
        json.put("result", result.toString());
        json.put("successIds", successIds);
        return json.toJSONString();
    }
}
