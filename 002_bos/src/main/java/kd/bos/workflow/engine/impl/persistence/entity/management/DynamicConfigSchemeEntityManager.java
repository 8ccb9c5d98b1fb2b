/*
 * Lookup contract for process schemes: by a list of ids, by process definition, the default
 * scheme, and the JSON resource id taken from a parent scheme.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 流程方案（动态配置方案）管理
 */
public interface DynamicConfigSchemeEntityManager extends EntityManager<DynamicConfigSchemeEntity> {

    List<DynamicConfigSchemeEntity> findSchemesByIds(String fields, List<Long> schemeIds);

    /** 流程定义的默认方案 */
    DynamicConfigSchemeEntity getDefaultSchemeByProcDefId(Long procDefId);

    /**
     * Resolves which JSON resource id a scheme should use, preferring its parent's.
     */
    Long getParentSchemeResourceId(Long schemeId);

    List<DynamicConfigSchemeEntity> getSchemesByProcDefId(Long procDefId, String fields, boolean defaultFirst);
}
