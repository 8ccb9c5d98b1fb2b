/*
 * Manages wf_participantmodelconfig rows as ParticipantModelCfgEntityImpl objects. It relies on
 * AbstractEntityManager for storage and adds a lookup of the configs that name a parser.
 */
package kd.bos.workflow.engine.impl.persistence.entity.config;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ParticipantModelCfgEntityManagerImpl extends AbstractEntityManager<ParticipantModelCfgEntity> implements ParticipantModelCfgEntityManager {

    public ParticipantModelCfgEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_participantmodelconfig";
    }

    @Override
    public Class<? extends ParticipantModelCfgEntity> getManagedEntityClass() {
        return ParticipantModelCfgEntityImpl.class;
    }

    /** 扩展的（由插件解析的）参与人模型配置 */
    @Override
    public List<ParticipantModelCfgEntity> getExtendParticipantModelCfgs() {
        List<ParticipantModelCfgEntity> result = new ArrayList<>();
        // Null filters are passed, and the parser test then runs in memory on each returned
        // config. The list is always newly built and may be empty, but is never null.
        for (ParticipantModelCfgEntity cfg : findByQueryFilters(null)) {
            if (WfUtils.isNotEmpty(cfg.getParser())) {
                // Configs are added in the order the query returned them.
                result.add(cfg);
            }
        }
        return result;
    }
}
