/*
 * Cached-entity matcher that keeps a task when its execution id equals the parameter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 任务：执行id等于参数
 */
public class TasksByExecutionIdMatcher extends CachedEntityMatcherAdapter<TaskEntity> {

    @Override
    public boolean isRetained(TaskEntity entity, Object param) {
        // A null param keeps no task; param.equals decides, so a boxed value of another type never
        // matches.
        return param != null && param.equals(entity.getExecutionId());
    }
}
