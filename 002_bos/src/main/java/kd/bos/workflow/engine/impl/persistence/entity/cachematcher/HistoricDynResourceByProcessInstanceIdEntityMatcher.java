package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntity;


public class HistoricDynResourceByProcessInstanceIdEntityMatcher extends CachedEntityMatcherAdapter<HistoricDynamicResourceEntity> {
}
