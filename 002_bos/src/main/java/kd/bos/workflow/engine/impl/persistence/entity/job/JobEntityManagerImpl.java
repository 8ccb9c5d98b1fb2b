/*
 * Queries wf_job for async jobs. findJobsToExecute picks runnable jobs by loading every created or
 * errored row and then filtering in memory on due date, lock expiry and retries. The state numbers
 * come from JobStateEnum and must match the stored state values.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class JobEntityManagerImpl extends AbstractEntityManager<JobEntity> implements JobEntityManager {

    public JobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_job";
    }

    @Override
    public Class<? extends JobEntity> getManagedEntityClass() {
        return JobEntityImpl.class;
    }

    /**
     * Three filters must all match: business key, a handler type in the array, and any state
     * except completed.
     */
    @Override
    public List<JobEntity> findJobByMsgTypeAndBusKey(String[] handlerTypes, String businessKey) {
        return findByQueryFilters(new QFilter[] { new QFilter("businessKey", "=", businessKey),
                new QFilter("jobHandlerType", "in", handlerTypes),
                new QFilter("state", "not in", new String[] { JobStateEnum.COMPLETED.getNumber() }) },
                getSelectFields(), "createDate");
    }

    @Override
    public List<JobEntity> findJobsToExecute(String dbKey) {
        // A single now is taken before the loop, so every job is judged against the same instant.
        Date now = new Date();
        List<JobEntity> result = new ArrayList<>();
        for (JobEntity job : findByQueryFilters(new QFilter[] { new QFilter("state", "in",
                new String[] { JobStateEnum.CREATED.getNumber(), JobStateEnum.ERRORED.getNumber() }) },
                getSelectFields(), "createDate")) {
            // A null due date counts as due, and so does one equal to now.
            boolean due = job.getDuedate() == null || !job.getDuedate().after(now);
            // A lock ending exactly at now still counts as held, because before is strict.
            boolean unlocked = job.getLockExpirationTime() == null || job.getLockExpirationTime().before(now);
            // Created jobs always pass. An errored job passes only while retries > 0, so errored
            // with 0 retries is dropped.
            boolean retry = !JobStateEnum.ERRORED.getNumber().equals(job.getState()) || job.getRetries() > 0;
            if (due && unlocked && retry) {
                result.add(job);
            }
        }
        return result;
    }
}
