/*
 * Cached-entity matcher that keeps a process category when its application id equals the
 * parameter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;

/**
 * 流程分类：所属应用等于参数
 */
public class ProcessCategoryByAppIdMatcher extends CachedEntityMatcherAdapter<ProcessCategoryEntity> {

    @Override
    public boolean isRetained(ProcessCategoryEntity entity, Object param) {
        // A null param keeps no category; param's own equals decides, so param must have the same
        // boxed type as the id.
        return param != null && param.equals(entity.getApplicationId());
    }
}
