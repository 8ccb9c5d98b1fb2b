package kd.bos.workflow.engine.impl.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;

/**
 * Questions about a bill's process while it runs: is a job moving it on right now, is a failed
 * step waiting for its retry.
 */
public class RuntimeUtil {

    /** Job types that move a process on (as opposed to messages, to-dos and notifications). */
    private static final Set<String> RUNNING_JOB_TYPES = new HashSet<>(Arrays.asList("async-continuation",
            "multi-async-continuation", "async-trigger", "execute-behavior", "async-executionConversion",
            "address-process-event", "event-address-process", "start-process-event", "start-callactivity-event",
            "async-compensationTaskJob", "wait-event"));

    private RuntimeUtil() {
    }

    /** Whether jobs of this handler type move a process on. */
    public static boolean isRunningJob(String jobHandlerType) {
        // A null type is never a running job.
        return jobHandlerType != null && RUNNING_JOB_TYPES.contains(jobHandlerType);
    }

    /**
     * Whether a timer job of a finished process is kept as a failed job when the process data is
     * cleared. Jobs that move the process on are useless once it is finished; the others (messages,
     * to-dos, ...) still have work to do. A job whose configuration says "keep":false is dropped.
     */
    public static boolean isNeedToRemoveFailedJob(String jobHandlerType, String jobHandlerCfg) {
        // Jobs that move the process on always give false, whatever their configuration says.
        if (isRunningJob(jobHandlerType)) {
            return false;
        }
        // Spaces are removed first, so "keep" : false matches as well. Tabs and line breaks are
        // not removed. An empty configuration counts as keep.
        return WfUtils.isEmpty(jobHandlerCfg) || !jobHandlerCfg.replace(" ", "").contains("\"keep\":false");
    }

    /** Whether a job is moving the bill's process on right now. */
    public static boolean isRunning(CommandContext commandContext, String businessKey) {
        if (WfUtils.isEmpty(businessKey)) {
            return false;
        }
        // job records stay after they ran: completed or errored ones move nothing
        QFilter[] filters = filters(businessKey);
        // The first two filters are the business key and the handler types. The third leaves out
        // jobs that are already completed or errored.
        return commandContext.getJobEntityManager().exist(new QFilter[] { filters[0], filters[1], new QFilter("state", "not in",
                new String[] { JobStateEnum.COMPLETED.getNumber(), JobStateEnum.ERRORED.getNumber() }) });
    }

    /** Whether a failed step of the bill's process waits for its retry. */
    public static boolean isRetring(CommandContext commandContext, String businessKey) {
        if (WfUtils.isEmpty(businessKey)) {
            return false;
        }
        // Timer jobs have no state filter: any timer job of these types means a retry is waiting.
        return commandContext.getTimerJobEntityManager().exist(filters(businessKey));
    }

    private static QFilter[] filters(String businessKey) {
        // The order of the set does not matter to an "in" filter.
        List<String> types = Arrays.asList(RUNNING_JOB_TYPES.toArray(new String[0]));
        return new QFilter[] { new QFilter("businessKey", "=", businessKey), new QFilter("jobHandlerType", "in", types) };
    }
}
