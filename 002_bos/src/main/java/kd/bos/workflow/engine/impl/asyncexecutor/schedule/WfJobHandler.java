/*
 * Handles WorkFlowJOB messages from the schedule service by turning the message's "job" parameter
 * into a JobEntity and running it. The map's source field selects a JobHandleStrategy, which
 * parses the job and later updates, deletes or reports it. Execution is guarded by a cache of jobs
 * running on this node, a cluster lock on the root job id, and optionally a business lock that
 * either discards or waits. Afterwards, in testing mode, finish events are dispatched, and trace
 * data and the request context are restored; address-process-event jobs may also clear a
 * per-business cache entry.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.AbstractJobHandler;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.asyncexecutor.ExecuteAsyncRunnable;
import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.service.WfTraceType;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class WfJobHandler extends AbstractJobHandler {

    private static Log log = LogFactory.getLog(WfJobHandler.class);

    /**
     * Engine configuration passed to the strategy and to every ExecuteAsyncRunnable this handler
     * creates.
     */
    private ProcessEngineConfigurationImpl processEngineConfiguration;

    public WfJobHandler(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }
    /**
     * 调度服务 对象工厂
     */
    protected ObjectFactory objectFactory = null;

    @Override
    public void execute(RequestContext rc, MessageInfo messageInfo, JobInfo jobInfo) {
        // The jobInfo argument is only null-checked here; it is replaced by the job info fetched
        // from the message below.
        if (messageInfo == null||jobInfo==null) {
            log.info("接收到的信息为空,这怎么可能？-------------");
            return;
        }

        String taskId = messageInfo.getTaskId();
        Long jobId = null;
        // Overwrites the parameter with the message's own job info, whose params supply the "job"
        // map.
        jobInfo = messageInfo.fetchJobInfo();
        log.info(String.format("prepare to execute schedule task [%s]",taskId));
        long start = System.currentTimeMillis();
        JobHandleStrategy strategy = null;
        // Captured so the finally block can restore the request context that was current on entry.
        RequestContext caller = RequestContext.get();
        // Stays empty unless the job is an address-process-event job; the finally block does its
        // cache cleanup only when this holds a business key.
        String needDeleteInprocessCachePK = "";
        try {
            // A missing "job" entry falls through to the outer else, which only logs that the
            // message has no configuration.
            Map jsonObject = (Map) jobInfo.getParams().get("job");
            if(jsonObject!=null){

            String source = (String) jsonObject.get("source");
            // When no strategy is found for the source, the message is logged and dropped without
            // error.
            strategy = JobHandleStrategyFactory.getJobHandleStrategy(source, "");
            if (strategy != null) {
                strategy.setSource(source);
                strategy.setProcessEngineConfiguration(processEngineConfiguration);
                // A null job is treated as already handled and only logged.
                JobEntity wfJob = (JobEntity) strategy.extraMessageToJob(jsonObject);
                //非空才是正常数据，可以处理
                if (wfJob != null) {
                    if("address-process-event".equals(wfJob.getJobHandlerType())){
                        needDeleteInprocessCachePK = wfJob.getBusinessKey();
                    }
                    WfTraceType.getOrCreate().setJobInfo(wfJob);
                    // Kept outside the try body so the catch block can store the error message on
                    // this job.
                    jobId = wfJob.getId();

                    // 正在本机执行的job,忽略处理,因为集群分部式锁可能会在job执行被取走后才解开，再抢到，就会重复执行，先判断再处理减轻锁的压力
                    if(WfCacheHelper.isCurrentExecuting(wfJob.getId(),wfJob.getBusinessKey())){
                        log.info(String.format("job[%s]正在执行，因为分布式锁会失效，所以用缓存正在运行的jobId来过滤，同时减轻锁的压力，这种情况很少见！",jobId));
                        return;
                    }

                    //try to lock execute job
                    DLock lock = DLock.create(String.format("wf/jobexecute/%s", wfJob.getRootJobId()), ResManager.loadKDString("执行JOB[", "WfJobHandler_1", "bos-wf-engine")+ wfJob.getRootJobId() +"]").fastMode();
                    try {
                        // Waits up to 60,000 ms for the lock; on failure the else branch below
                        // logs and may delete the job.
                        boolean lockNotNeededOrSuccess =lock.tryLock(60_000);
                        if (lockNotNeededOrSuccess) {
                            try {
                                wfJob.setRootTraceNo(RequestContext.get().getTraceId());
                                //更新下job的执行机器，方便排查自动重复JOB
                                wfJob.setExecutor(WfUtils.getServerHost());
                                log.info(String.format("try to execute job[%s]",wfJob.getId()));
                                //设置当前任务正在当前机器上执行
                                WfCacheHelper.putCurrentExecuteJobState(wfJob.getId(), wfJob.getBusinessKey(), wfJob.getEntityNumber());
                                // For handler types that RuntimeUtil reports as running jobs, the
                                // business key is also recorded under the entity number.
                                if(RuntimeUtil.isRunningJob(wfJob.getJobHandlerType())){
                                    WfCacheHelper.putExecutingBusinesskeysByEntityNumber(wfJob.getBusinessKey(), wfJob.getEntityNumber());
                                    log.info(String.format("putExecutingBusinesskeysByEntityNumber[%s],businesskey[%s]",wfJob.getId(), wfJob.getBusinessKey()));
                                }
                                log.info(String.format("Job[%s][%s] is locked to execute",wfJob.getId(),wfJob.getRootJobId()));
                                //业务锁，如果配置了，先业务锁，有策略控制，丢弃或者等待
                                RepeatJobModel repeatJob = wfJob.getRepeatJobModel();
                                // The business lock applies only when a repeat model with a
                                // non-empty lock key exists and synchronous run mode is off;
                                // otherwise the job runs under the root-job lock alone.
                                if(repeatJob!= null && WfUtils.isNotEmpty(repeatJob.getLockKey()) && !WfUtils.isSyncRun()) {
                                    DLock tlock = DLock.create(String.format("wf/bizlock/%s", repeatJob.getLockKey()), ResManager.loadKDString("业务锁定[", "WfJobHandler_5", "bos-wf-engine") + repeatJob.getLockKey() +"]").fastMode();
                                    //策略对应的锁等待的时间目前写死
                                    try {
                                        // DISCARD waits up to one minute and drops the job if the
                                        // lock is still held; any other strategy blocks in lock()
                                        // until it is free.
                                        if (RepeatJobModel.JobLockedStrategy.DISCARD == repeatJob.getRepeatJobStrategy()) {
                                            boolean lockSuccess =tlock.tryLock(60_000);
                                            if (lockSuccess) {
                                                    // The job runs on this thread, so both locks stay
                                                    // held until it returns.
                                                    ExecuteAsyncRunnable asyncRunnable = new ExecuteAsyncRunnable(wfJob, processEngineConfiguration);
                                                    asyncRunnable.run();
                                            } else {
                                                String msg = String.format("Job[%s] type[%s] lockkey[%s] is locked and executing by another thread.", jobId, wfJob.getJobHandlerType(), repeatJob.getLockKey());
                                                log.info(msg);
                                                // A discarded job is marked completed, with a marker
                                                // appended to any existing message; for example,
                                                // "timeout" becomes "timeout [discard because of
                                                // locked]".
                                                wfJob.setState(JobStateEnum.COMPLETED.getNumber());
                                                String eMsg = wfJob.getExceptionMessage();
                                                if(WfUtils.isNotEmpty(eMsg)) {
                                                    wfJob.setExceptionMessage(eMsg + " [discard because of locked]");
                                                }else{
                                                    wfJob.setExceptionMessage("[discard because of locked]");
                                                }

                                                strategy.updateJobState(wfJob,false);
                                                //设置完成后会自动移动到历史JOB，但是如果就在同一个库里面，需要减掉jobId，事务执行完自动会移动。
                                                boolean sameDB =QueryServiceHelper.exists("wf_job",jobId) ;
                                                // Finish is reported directly only when no wf_job
                                                // row with this id is found.
                                                if(!sameDB) {
                                                    strategy.notifyJobFinished(wfJob);
                                                }
                                            }
                                        } else {
                                            // Blocks with no timeout, so this thread may wait as
                                            // long as another holder keeps the business lock.
                                            tlock.lock();
                                            ExecuteAsyncRunnable asyncRunnable = new ExecuteAsyncRunnable(wfJob, processEngineConfiguration);
                                            asyncRunnable.run();
                                        }
                                    }finally {
                                        // Closed in every branch, including when the job run
                                        // throws.
                                        tlock.close();
                                    }
                                }else{
                                    ExecuteAsyncRunnable asyncRunnable = new ExecuteAsyncRunnable(wfJob, processEngineConfiguration);
                                    asyncRunnable.run();
                                }
                            }finally{
                                // Clears the local executing mark set above, even when execution
                                // throws.
                                WfCacheHelper.removeCurrentExecuteJobState(wfJob.getId(),wfJob.getBusinessKey());
                            }
                        } else {
                            // The root-job lock was not obtained within a minute; this is logged
                            // as an error and handled below.
                            String msg = String.format("Job[%s] is locked and executing by another thread,currentThread:[%s-%s]", jobId,Thread.currentThread().getId(),Thread.currentThread().getName());
                            log.error(msg);
                            // 如果当前JOB在本机执行中，不能删除，否则导致消息队列中消息被抢走，导致任务没有被执行
                            boolean current = WfCacheHelper.isCurrentExecuting(wfJob.getId(),wfJob.getBusinessKey());
                            if(!current) {
                                log.info(String.format("job[%s] is removed because of has locked", jobId));
                                strategy.deleteJob(wfJob);
                            }
                        }

                    } finally {
                        // Runs whether or not tryLock succeeded.
                        lock.close();
                    }

                    //测试模式下，发事件通知TestingPlan 本次job执行完成
                    if (wfJob != null &&  processEngineConfiguration.getEventDispatcher().isEnabled()&& WfUtils.isTesting()) {
                        processEngineConfiguration.getEventDispatcher()
                                .dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.JOB_EXECUTION_FINISH, wfJob));

                        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
                        if(WfUtils.isNotEmpty(wfJob.getProcessInstanceId())) {
                            // Loads only the testingPlanId field of the job's historic process
                            // instance record.
                            HistoricProcessInstanceEntity hiproinst = (HistoricProcessInstanceEntity) service.getRepositoryService().findEntityById(wfJob.getProcessInstanceId(), "wf_hiprocinst", "testingPlanId");
                            if (hiproinst != null && WfUtils.isNotEmpty(hiproinst.getTestingPlanId())) {
                                //流程实例关联了测试计划时，通知测试计划job已结束
                                processEngineConfiguration.getEventDispatcher()
                                        .dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.JOB_FINISH_DOTESTINGPLAN, wfJob));
                            }
                        }
                    }
                    long end = System.currentTimeMillis();
                    // Cost is measured from the start of execute, so it includes lock waits, and
                    // it is also logged after a discard or a failed lock.
                    log.info(String.format("job[%s],taskId[%s] execute normally,cost [%s]ms",jobId,taskId,(end-start)));
                }else {
                    log.info(String.format("从MQ获取到的job为空，可能job已经被处理了,消息task[%s]！",taskId));
                }
            }else{
                log.info(String.format("从MQ获取到的job为非法Job，source错误，无法找到解析类,消息task[%s],source[%s]！",taskId,source));
            }
            }else{
                log.info(String.format("从MQ获取到的job为非法Job，未包含消息配置,消息task[%s],调度错了！",taskId));
            }

        } catch (Throwable exp) {
            long end = System.currentTimeMillis();
            String error = WfUtils.getExceptionStacktrace(exp);
            log.error(String.format("job[%s] is faild to execute with unknow exception,msg is [%s]," +
                    "cost [%s]ms",taskId,error,(end-start)));
            // The error is stored only when a strategy exists and a job id was read; a failure
            // while storing it is logged so it cannot replace the original exception.
            if (strategy != null && WfUtils.isNotEmpty(jobId)) {
                try {
                    strategy.updateJobErrorMsg(jobId, error);
                } catch (Exception e) {
                    log.info(e.getMessage());
                }
            }
            throw exp;
        }finally {
            // Runs on success, early return or exception: clears the thread's trace job info and
            // restores the captured request context.
            WfTraceType.getOrCreate().clear();
            RequestContext.set(caller);
            if(WfUtils.isNotEmpty(needDeleteInprocessCachePK)){
                QFilter pkFilter = new QFilter("businessKey", "=", needDeleteInprocessCachePK);
                // Rows with this business key are sorted by createdate ascending, then
                // jobhandlertype descending; for rows created at t1 and later t2, the t1 row comes
                // first.
                DynamicObject[] jobs = BusinessDataServiceHelper.load("wf_job", "jobhandlertype,entitynumber,createdate,state", new QFilter[] {pkFilter}," createdate,jobhandlertype desc");
                //取排序后的第一条
                if(jobs!=null && jobs.length>0){
                    String jobhandlertype = jobs[0].getString("jobhandlertype");
                    String state = jobs[0].getString("state");
                    String entitynumber = jobs[0].getString("entitynumber");
                    // The cache entry is removed only if that first row is a completed
                    // address-process-event job with a non-empty entity number; otherwise it is
                    // left as is.
                    if("address-process-event".equals(jobhandlertype) && JobStateEnum.COMPLETED.getNumber().equals(state) && WfUtils.isNotEmpty(entitynumber)){
                        WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness( needDeleteInprocessCachePK,  entitynumber);
                    }
                }
            }
        }
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    public void setObjectFactory(ObjectFactory objectFactory) {
        this.objectFactory = objectFactory;
    }
}
