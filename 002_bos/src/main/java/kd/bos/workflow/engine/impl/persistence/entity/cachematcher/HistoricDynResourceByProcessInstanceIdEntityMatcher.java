/*
 * Cached-entity matcher that keeps a historic dynamic resource when its process instance id equals
 * the parameter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntity;

/**
 * 历史动态资源：流程实例id等于参数
 */
public class HistoricDynResourceByProcessInstanceIdEntityMatcher extends CachedEntityMatcherAdapter<HistoricDynamicResourceEntity> {

    @Override
    public boolean isRetained(HistoricDynamicResourceEntity entity, Object param) {
        // A null param keeps nothing; otherwise param's own equals decides, so a Long 5L never
        // matches an Integer 5 even though the numbers agree.
        return param != null && param.equals(entity.getProcessInstanceId());
    }
}
