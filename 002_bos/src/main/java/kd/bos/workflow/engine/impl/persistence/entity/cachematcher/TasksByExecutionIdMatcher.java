package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;


public class TasksByExecutionIdMatcher extends CachedEntityMatcherAdapter<TaskEntity> {
}
