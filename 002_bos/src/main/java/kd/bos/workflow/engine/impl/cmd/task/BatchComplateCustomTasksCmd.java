/*
 * Completes a batch of custom tasks for a user, either as a normal submission or as a compensation
 * run, using helpers inherited from BatchComplateMCTasks. The normal path checks the ids, loads
 * the tasks and builds variables, then has setTaskComplate sort tasks into succeeded and failed.
 * It submits the succeeded list through TaskHelper, plans compensation jobs and writes operation
 * logs. The compensation path hands the loaded tasks to handleTaskWhenCompensation and returns at
 * once. The returned string comes from getResultOfTaskComplate, built from the counts and ids
 * gathered.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.TaskHelper;

/**
 * 设置自定义任务完成情况
 */
public class BatchComplateCustomTasksCmd extends BatchComplateMCTasks implements Command<String> {

    private Log logger = LogFactory.getLog(this.getClass());
    private Long[] taskids;
    private Long userId;
    private ILocaleString opinion;
    private Map<String, Object> variables;
    /**
     * The list constructor sets verify and opinion but leaves compensation false. The array
     * constructor sets compensation and leaves opinion null and verify false.
     */
    private boolean verify = false;
    private boolean compensation = false;

    public BatchComplateCustomTasksCmd(List<Long> taskIds, Long userId, ILocaleString opinion, boolean verify, Map<String, Object> variables) {
        // A null or empty list leaves taskids null.
        if (taskIds != null && taskIds.size() > 0) {
            taskids = new Long[taskIds.size()];
            for (int i = 0; i < taskIds.size(); i++) {
                taskids[i] = taskIds.get(i);
            }
        }
        this.userId = userId;
        this.opinion = opinion;
        this.verify = verify;
        this.variables = variables;
    }

    public BatchComplateCustomTasksCmd(Long[] taskids, Long userId, boolean compensation, Map<String, Object> variables) {
        this.taskids = taskids;
        this.compensation = compensation;
        this.variables = variables;
        this.userId = userId;
    }

    @Override
    public String execute(CommandContext commandContext) {
        JSONArray successIds = new JSONArray();
        int failedCount = 0;
        int successCount = 0;
        int taskBalance = 0;
        StringBuilder failedBillnos = new StringBuilder();
        List<TaskEntity> tasks = null;
        // Both early returns here come before the try, so the finally that clears the task cache
        // sign does not run for them.
        if (compensation) {
            tasks = super.getTaskEntityList(commandContext, compensation, null, taskids);
            if (tasks == null || tasks.isEmpty()) {
                // When none of the ids yields a task, the message names only the first id.
                return String.format(ResManager.loadKDString("任务[%s]已经被处理", "BatchCompleteTask_6", "bos-wf-engine", new Object[0]), taskids[0]);
            }
            super.handleTaskWhenCompensation(commandContext, tasks, variables, userId);
           return null;

        }else {
        	if(!super.checkTasks(taskids, null)) {
        		return null;
        	}

        }
        try {
            tasks = super.getTaskEntityList(commandContext, compensation, null, taskids);
            int resultSize = tasks.size();
            // 未查到的任务数 = 任务ID数 - 查到的任务数
            taskBalance = taskids.length - resultSize;
            variables = super.getVariables(commandContext, variables, opinion, userId);
            Map<String, Object> map = super.setTaskComplate(commandContext, tasks, verify, variables, failedBillnos, successIds);
            failedCount += (Integer) map.get("failedCount");
            successCount += (Integer) map.get("successCount");
            StringBuilder handleTaskNotice = (StringBuilder) map.get("handleTaskNotice");
            List<TaskEntity> taskEntityList = (List<TaskEntity>) map.get("taskEntityList");
            // 批量提交任务
            try {
                TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
                // Completion runs asynchronously only when more than one task was loaded.
                boolean async = tasks.size() > 1;
                taskHelper.quickBatchCompleteTask(taskEntityList, super.getUserId(userId), async);
                // Set before the compensation jobs and operation logs are written, so the
                // variables passed to both carry the mark.
                variables.put("savedLogMark", "true");
                taskHelper.planBatchCompensationTaskJob(taskEntityList, variables);
                taskHelper.addOperationLogForTasks(commandContext, taskEntityList, variables, userId);
            } catch (Exception e) {
                // A failure here moves every task counted as succeeded into failedCount and shows
                // the hidden tasks again.
                for (TaskEntity t : taskEntityList) {
                    t.setDisplay(true);
                    commandContext.getTaskEntityManager().update(t);
                }
                successIds.clear();
                failedCount += successCount;
                successCount = 0;
                handleTaskNotice.append(String.format(ResManager.loadKDString("系统异常：%s", "BatchCompleteTask_9", "bos-wf-engine", new Object[0]), e.getMessage()));
                logger.error(String.format("批量处理任务失败，原因：%s", WfUtils.getExceptionStacktrace(e)));
            }
            if (handleTaskNotice.length() > 0) {
                WfUtils.addLog("wf_task", ResManager.loadKDString("提交审批任务", "BatchCompleteTask_4", "bos-wf-engine", new Object[0]), handleTaskNotice.toString());
            }
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
        } finally {
            // Runs after every attempt that passed checkTasks, success or failure, so the cache
            // sign on these ids is cleared.
            super.removeTaskCacheSign(taskids, null);
        }
        // Also reached after an exception caught above; in that case the counts keep whatever was
        // gathered before it.
        return super.getResultOfTaskComplate(taskBalance, failedCount, successCount, successIds, failedBillnos, tasks);
    }

}
