/*
 * Command that loads a batch of due event timer jobs from the evt_timerjob entity. It selects rows
 * whose due date is not after the engine clock's current time and whose lock owner matches this
 * node's lock tag. Rows come newest due date first, capped by the configured query count, and each
 * one is wrapped as an EvtTimerJobEntityImpl.
 */
package kd.bos.bec.engine.cmd.job;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.bec.engine.BecSystemParamterUtils;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntity;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntityImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class AcquireEvtTimerJobsCmd implements Command<List<EvtTimerJobEntity>> {

    public static final Log logger =  LogFactory.getLog(AcquireEvtTimerJobsCmd.class);

    private final AsyncExecutor asyncExecutor;

    public AcquireEvtTimerJobsCmd(AsyncExecutor asyncExecutor) {
        this.asyncExecutor = asyncExecutor;
    }

    @Override
    public List<EvtTimerJobEntity> execute(CommandContext commandContext) {

        List<EvtTimerJobEntity> timerJobs = new ArrayList<>();

        timerJobs.addAll(loadEvtTimerJobs(commandContext));

        return timerJobs;
    }

    public List<EvtTimerJobEntity> loadEvtTimerJobs(CommandContext commandContext) {


        List<EvtTimerJobEntity> timerJobs = new ArrayList<>();

        // Because the engine's clock is used rather than system time, changing that clock changes
        // which jobs count as due.
        Date now = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime(); // 使用引擎配置的时钟

        logger.info(String.format("AcquireEvtTimerJobsCmd当前时间%s",now));

        QFilter filter = new QFilter("duedate", "<=", now);

        String lockTag = WfConfigurationUtil.getLockTag();

        if (WfUtils.isNotEmpty((lockTag))) {
            filter.and("lockOwnerId", "=", lockTag);
        }else {
            // Without a lock tag, only rows whose lockOwnerId is a single space are matched.
            filter.and("lockOwnerId", "=", " ");
        }

        logger.info(asyncExecutor.toString());
        logger.info(String.format("查询参数%s,%s,%s",now,lockTag,BecSystemParamterUtils.getQuerytimerJobCount()));

         // Sorting by duedate descending means that when more jobs are due than the count allows,
         // the most recently due are taken. For example, with a count of 2 and jobs due at 09:00,
         // 09:30 and 09:45 against a 10:00 clock, the 09:45 and 09:30 jobs are returned.
         DynamicObjectCollection tmp =   QueryServiceHelper.query("evt_timerjob",commandContext.getEvtTimerJobEntityManager().getSelectFields(),new QFilter[]{filter},
                "duedate desc",BecSystemParamterUtils.getQuerytimerJobCount());

        StringBuilder sb = new StringBuilder();
         // A null or empty query result gives an empty list, never null.
         if(tmp != null && !tmp.isEmpty()){
             for (DynamicObject d : tmp) {
                 EvtTimerJobEntity t = new EvtTimerJobEntityImpl(d);
                 timerJobs.add(t);
                 sb.append(t.getId()).append(',');
             }
         }

        logger.info(String.format("查询出job%s",sb));


        return timerJobs;
    }



}
