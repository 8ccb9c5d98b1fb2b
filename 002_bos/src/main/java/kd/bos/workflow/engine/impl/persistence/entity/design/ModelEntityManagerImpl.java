/*
 * Stores process models under the "wf_model" entity and wraps them as ModelEntityImpl. The
 * category lookup bypasses those wrappers and loads DynamicObject records through
 * BusinessDataServiceHelper. updateModel stamps a modification time before handing the model to
 * the inherited update.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ModelEntityManagerImpl extends AbstractEntityManager<ModelEntity> implements ModelEntityManager {

    public ModelEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_model";
    }

    @Override
    public Class<? extends ModelEntity> getManagedEntityClass() {
        return ModelEntityImpl.class;
    }

    @Override
    public DynamicObject[] getModelByProcessCategoryId(Long processCategoryId) {
        // Loads the manager's select fields for each record whose category equals the given id,
        // using a single equality filter.
        return BusinessDataServiceHelper.load(getEntityName(), getSelectFields(),
                new QFilter[] { new QFilter("category", "=", processCategoryId) });
    }

    /** 保存修改过的模型，并记下修改时间 */
    @Override
    public void updateModel(ModelEntity model) {
        // The stamp is set first so that update(model) writes the new time together with the
        // caller's other changes.
        model.getDynamicObject().set("modifyDate", new Date());
        update(model);
    }
}
