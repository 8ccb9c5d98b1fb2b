package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface ModelEntityManager extends EntityManager<ModelEntity> {

    Long getModelByProcessCategoryId(long p0);

    void updateModel(ModelEntity modelEntity);
}
