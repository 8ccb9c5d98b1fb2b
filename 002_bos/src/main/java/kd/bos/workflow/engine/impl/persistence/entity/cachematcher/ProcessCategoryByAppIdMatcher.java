package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;


public class ProcessCategoryByAppIdMatcher extends CachedEntityMatcherAdapter<ProcessCategoryEntity> {
}
