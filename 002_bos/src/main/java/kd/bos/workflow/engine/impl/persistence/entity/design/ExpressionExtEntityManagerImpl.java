/*
 * Binds ExpressionExtEntity to the shared AbstractEntityManager machinery. The constructor passes
 * the engine configuration straight to the base class, and the only override names
 * ExpressionExtEntityImpl as the class this manager works with.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ExpressionExtEntityManagerImpl extends AbstractEntityManager<ExpressionExtEntity> implements ExpressionExtEntityManager {

    public ExpressionExtEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ExpressionExtEntity> getManagedEntityClass() {
        return ExpressionExtEntityImpl.class;
    }
}
