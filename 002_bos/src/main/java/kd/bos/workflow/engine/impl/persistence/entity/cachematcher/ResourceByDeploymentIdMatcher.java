/*
 * Cached-entity matcher that keeps a resource whose deployment id equals the parameter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;

/**
 * 资源：部署id等于参数
 */
public class ResourceByDeploymentIdMatcher extends CachedEntityMatcherAdapter<ResourceEntity> {

    @Override
    public boolean isRetained(ResourceEntity entity, Object param) {
        // A null param matches nothing; otherwise param.equals decides, so a boxed value of
        // another type never matches.
        return param != null && param.equals(entity.getDeploymentId());
    }
}
