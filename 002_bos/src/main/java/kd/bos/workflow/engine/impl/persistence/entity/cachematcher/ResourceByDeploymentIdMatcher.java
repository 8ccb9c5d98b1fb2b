package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;


public class ResourceByDeploymentIdMatcher extends CachedEntityMatcherAdapter<ResourceEntity> {
}
