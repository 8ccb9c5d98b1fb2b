/*
 * Deletes the failed-job records whose ids are in the given list and writes one operation log
 * entry for the whole batch. Before each found job is deleted, it adds a task or job description
 * to the log text.
 */
package kd.bos.workflow.engine.impl.cmd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntity;

public class DeleteFailedJobsCmd implements Command<Void> {

    private List<Long> jobIds;

    public DeleteFailedJobsCmd(List<Long> jobIds) {
        this.jobIds = jobIds;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", jobIds)};
        List<FailedJobEntity> failedJobs = commandContext.getFailedJobEntityManager().findByQueryFilters(filters);
        StringBuilder sb = new StringBuilder();
        // Ends up holding the id of the last job processed. It stays null when no job matched, and
        // the log entry is written anyway.
        Long id = null;
        for (FailedJobEntity failedJob : failedJobs) {

            id = failedJob.getId();
            sb.append(this.getTaskIdDesc(failedJob));
            commandContext.getFailedJobEntityManager().delete(failedJob);
        }
        WfUtils.addLog("wf_failedjob",
                ResManager.loadKDString("删除失败任务", "DeleteFailedJobsCmd_1", "bos-wf-engine", new Object[0]),
                String.format("Id:[%s]%s",id, sb.toString()));
        return null;
    }

    private String getTaskIdDesc(FailedJobEntity failedJob) {
        String ret = null;
        // The handler configuration is read as JSON. If its model field is non-empty, that nested
        // JSON's taskId is reported; otherwise the job's own id is. Example: a model of
        // {"taskId":5} yields "TaskId: 5. ".
        JSONObject configuration = JSON.parseObject(failedJob.getJobHandlerConfiguration());
        String modelStr = configuration.getString("model");
        if (WfUtils.isNotEmpty(modelStr)) {
            JSONObject model = JSON.parseObject(modelStr);
            ret = String.format("TaskId: %s. ",model.get("taskId"));
        } else {
            ret = String.format("JobId: %s. ",failedJob.getId());
        }
        return ret;
    }
}
