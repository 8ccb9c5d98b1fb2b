/*
 * Gives the inherited AbstractEntityManager what it needs to handle historic feedback records: the
 * entity class HistoricFeedbackEntityImpl, the entity name wf_hifeedback and the columns to load.
 * Every query, insert and delete comes from the parent class.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * 历史意见反馈实体管理类实现
 *
 */
public class HistoricFeedbackEntityManagerImpl extends AbstractEntityManager<HistoricFeedbackEntity>
        implements HistoricFeedbackEntityManager {

    /**
     * 历史意见反馈实体管理
     * @param processEngineConfiguration 流程引擎配置
     */
    public HistoricFeedbackEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HistoricFeedbackEntity> getManagedEntityClass() {
        return HistoricFeedbackEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Columns loaded for each feedback record, covering the message, image and attachment
        // fields as well as creator and modifier data.
        return "id,processInstanceId,businessKey,feedbackMsg,feedbackImg,feedbackAttach,creatorId,createDate,modifierId,modifyDate";
    }

    @Override
    public String getEntityName() {
        return "wf_hifeedback";
    }
}
