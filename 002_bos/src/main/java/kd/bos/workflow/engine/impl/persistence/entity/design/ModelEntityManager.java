/*
 * Declares a lookup that returns raw DynamicObject model records by category, and a model update
 * call, on top of the inherited entity operations.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 流程模型管理
 */
public interface ModelEntityManager extends EntityManager<ModelEntity> {

    /** 流程分类下的模型 */
    DynamicObject[] getModelByProcessCategoryId(Long processCategoryId);

    void updateModel(ModelEntity modelEntity);
}
