/*
 * Manages test case records stored under the entity name wf_cases, using AbstractEntityManager
 * with TestingCaseEntityImpl as the concrete class. Column names come from TestingPlanConstants
 * through static imports, so case and plan fields share a single constant class. The only added
 * behaviour is naming the entity, the class and the selected columns.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import static kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanConstants.CREATER;
import static kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanConstants.ENABLE;
import static kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanConstants.KEYWORDS;
import static kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanConstants.MAINPOINT;
import static kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanConstants.MODIFIER;
import static kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanConstants.NAME;
import static kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanConstants.NEWPROCDEFID;
import static kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanConstants.NUMBER;
import static kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanConstants.PROCDEFID;
import static kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanConstants.PROCESSRESOURCE;
import static kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanConstants.SCENE;
import static kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanConstants.SCHEMEMAPJSON;
import static kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanConstants.TESTPOINT;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * 用例管理EntityManager实现类
 */
public class TestingCaseEntityManagerImpl extends AbstractEntityManager<TestingCaseEntity> implements TestingCaseEntityManager {

    /**
     * Passes the engine configuration to the base manager.
     */
    public TestingCaseEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        // Entity name the base manager works against for this record type.
        return "wf_cases";
    }

    @Override
    public Class<? extends TestingCaseEntity> getManagedEntityClass() {
        return TestingCaseEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Thirteen placeholders for thirteen arguments; a new column needs both, since too few
        // arguments makes String.format throw MissingFormatArgumentException, while surplus ones
        // are silently dropped.
        return String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s", NAME, NUMBER, SCENE, KEYWORDS, MAINPOINT, TESTPOINT, ENABLE, SCHEMEMAPJSON,
            CREATER, MODIFIER, PROCDEFID, NEWPROCDEFID, PROCESSRESOURCE);
    }

}
