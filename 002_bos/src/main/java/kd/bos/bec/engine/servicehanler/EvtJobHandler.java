package kd.bos.bec.engine.servicehanler;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 事件作业的处理器：按事件作业的处理类型（jobHandlerType）执行订阅的服务
 */
public interface EvtJobHandler {

    String getType();

    /** 执行事件作业；不处理事件作业的处理器不覆盖此方法 */
    default void execute(EvtJobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        throw new UnsupportedOperationException(getType() + " does not run event jobs");
    }
}
