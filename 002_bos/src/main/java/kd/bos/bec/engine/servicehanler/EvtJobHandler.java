/*
 * Splits job handling into two overloads of execute, one for an engine JobEntity and one for an
 * EvtJobEntity. By default both throw UnsupportedOperationException naming the handler by
 * getType(). An event-job handler overrides only the EvtJobEntity overload, so a process job
 * handed to it fails at once. The compile-time type of the job argument picks which overload runs.
 */
package kd.bos.bec.engine.servicehanler;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.JobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 事件作业的处理器：按事件作业的处理类型（jobHandlerType）执行订阅的服务。
 * 同一个处理器类型只处理一种作业：事件作业的处理器不覆盖流程作业的 execute，反之亦然。
 */
public interface EvtJobHandler extends JobHandler {

    @Override
    default void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        throw new UnsupportedOperationException(getType() + " runs event jobs only");
    }

    default void execute(EvtJobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        throw new UnsupportedOperationException(getType() + " does not run event jobs");
    }
}
