/*
 * Creates and schedules one asynchronous job per bill to find and run that bill's process. On the
 * operation path, bills are collected by primary key, bills still waiting on an addressing job for
 * the same operation are dropped, and the job manager builds an address job for each remaining
 * bill. On the business-event path, event-address jobs are built through newJob, with a payload
 * that the event handler reads. Each job is scheduled within this command and returned. When
 * neither bills nor keys are given, the list is empty.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.context.RequestContext;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.DefaultJobManager;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.AddressProcessJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.EventAddressProcessJobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * Triggers processes for bills: each bill gets an addressing job that finds the process for the
 * bill and operation (address-process-event) or for the business event (event-address-process),
 * and starts or continues it. A bill that still has an unfinished addressing job for the same
 * operation gets no second one.
 */
public class TriggerProcessCmd implements Command<List<JobEntity>> {

    /**
     * Set only by the operation constructor; entityNumber is filled in from the bills during
     * execute.
     */
    private DynamicObject[] bills;
    private String entityNumber;
    /**
     * Set only by the event constructor, together with entityNumber and eventNumber.
     */
    private String[] businessKeys;
    private String operation;
    private String eventNumber;
    private Map<String, Object> variables;

    /** Triggered by an operation on bills. */
    public TriggerProcessCmd(DynamicObject[] bills, String operation, Map<String, Object> variables) {
        this.bills = bills;
        this.operation = operation;
        this.variables = variables;
    }

    /** Triggered by a business event on bills of an entity. */
    public TriggerProcessCmd(String entityNumber, String[] businessKeys, String eventNumber, Map<String, Object> variables) {
        this.entityNumber = entityNumber;
        this.businessKeys = businessKeys;
        this.eventNumber = eventNumber;
        this.variables = variables;
    }

    @Override
    public List<JobEntity> execute(CommandContext commandContext) {
        List<JobEntity> jobs = new ArrayList<>();
        if (bills != null) {
            // Keyed by the primary key as a string, so a bill given twice yields one job and the
            // later entry wins. LinkedHashMap keeps the input order for job creation.
            Map<String, DynamicObject> billMap = new LinkedHashMap<>();
            for (DynamicObject bill : bills) {
                // Null bills and bills without a primary key are skipped.
                if (bill != null && bill.getPkValue() != null) {
                    billMap.put(String.valueOf(bill.getPkValue()), bill);
                    // The entity number is taken from each bill in turn. With bills of several
                    // entity types, the last one is used for every job and for the duplicate
                    // check.
                    entityNumber = bill.getDataEntityType().getName();
                }
            }
            // This has to run before the loop, so that a bill with a pending job does not get a
            // second one.
            removeBillsWithUnfinishedJobs(commandContext, billMap);
            for (String businessKey : billMap.keySet()) {
                JobEntity job = commandContext.getJobManager().createAddressMessageJob(businessKey, operation,
                        entityNumber, variables == null ? new HashMap<>() : new HashMap<>(variables));
                commandContext.getJobManager().scheduleAsyncJob(job);
                jobs.add(job);
            }
        } else if (businessKeys != null) {
            for (String businessKey : businessKeys) {
                // Null or empty business keys are skipped.
                if (WfUtils.isEmpty(businessKey)) {
                    continue;
                }
                Map<String, Object> payload = new HashMap<>();
                payload.put(EventAddressProcessJobHandler.KEY_BUSINESSKEY, businessKey);
                payload.put(EventAddressProcessJobHandler.KEY_EVENTNUMBER, eventNumber);
                payload.put(EventAddressProcessJobHandler.KEY_ENTITYNUMBER, entityNumber);
                payload.put(EventAddressProcessJobHandler.KEY_VARIABLES, variables == null ? new HashMap<>() : new HashMap<>(variables));
                JobEntity job = newJob(commandContext, EventAddressProcessJobHandler.TYPE, payload);
                // The business key, entity number and event number are also set on the job's own
                // columns, with the event number stored in the operation column.
                job.setBusinessKey(businessKey);
                job.setEntityNumber(entityNumber);
                job.setOperation(eventNumber);
                commandContext.getJobManager().scheduleAsyncJob(job);
                jobs.add(job);
            }
        }
        return jobs;
    }

    /** Drops the bills that still have an unfinished addressing job for this operation. */
    private void removeBillsWithUnfinishedJobs(CommandContext commandContext, Map<String, DynamicObject> billMap) {
        // An empty map needs no lookup, and skipping it avoids an IN filter with no values.
        if (billMap.isEmpty()) {
            return;
        }
        // Only unfinished jobs block: any state other than completed or errored. A bill whose last
        // job ended in error can therefore be triggered again. Only address-handler jobs are
        // matched, so pending event jobs do not block.
        for (JobEntity job : commandContext.getJobEntityManager().findByQueryFilters(new QFilter[] {
                new QFilter("jobHandlerType", "=", AddressProcessJobHandler.TYPE), new QFilter("operation", "=", operation),
                new QFilter("entityNumber", "=", entityNumber), new QFilter("businessKey", "in", new ArrayList<>(billMap.keySet())),
                new QFilter("state", "not in", new String[] { JobStateEnum.COMPLETED.getNumber(), JobStateEnum.ERRORED.getNumber() }) })) {
            // Removing a key that is no longer in the map does nothing.
            billMap.remove(job.getBusinessKey());
        }
    }

    /** A message job of the handler type with the payload (and the request context) as its configuration. */
    public static JobEntity newJob(CommandContext commandContext, String handlerType, Map<String, Object> payload) {
        JobEntity job = commandContext.getJobEntityManager().create();
        job.setJobType(DefaultJobManager.JOBTYPE_MESSAGE);
        job.setJobHandlerType(handlerType);
        // The payload is copied, so adding the request context does not change the caller's map.
        Map<String, Object> config = new HashMap<>(payload);
        // Outside a request, no context is stored in the configuration.
        if (RequestContext.get() != null) {
            config.put("_requestContext_", WfUtils.dumpRequestContext(RequestContext.get()));
        }
        job.setJobHandlerConfiguration(SerializationUtils.toJsonString(config));
        // Retries start at the engine's configured count.
        job.setRetries(commandContext.getProcessEngineConfiguration().getAsyncExecutorNumberOfRetries());
        // The job is only created here in the created state; the callers in this class schedule
        // it.
        job.setState(JobStateEnum.CREATED.getNumber());
        job.setSource(JobHandleStrategyFactory.getWFSource());
        job.setCreateDate(WfUtils.now());
        return job;
    }
}
