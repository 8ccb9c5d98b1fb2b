/*
 * Binds the testing plan manager to the wf_testingplan entity and to TestingPlanEntityImpl,
 * leaving finding, storing and deleting to AbstractEntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * 测试计划EntityManager实现类
 */
public class TestingPlanEntityManagerImpl extends AbstractEntityManager<TestingPlanEntity> implements TestingPlanEntityManager {

    public TestingPlanEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        // Must match TestingPlanEntityImpl.getDynObjTypeName, since the two strings are written
        // separately.
        return "wf_testingplan";
    }

    @Override
    public Class<? extends TestingPlanEntity> getManagedEntityClass() {
        return TestingPlanEntityImpl.class;
    }
}
