/*
 * Finds the process definitions that a bill operation can start by going through process
 * configurations. It selects the enabled configurations for the bill, narrowed to the operation
 * when one is given. It then loads each referenced definition by id and keeps it only if its
 * enable field reads "enable". Each result pairs definition fields (id, key, version, org unit)
 * with configuration fields (operation, start condition, process type, batch number) in a
 * ProcessDefinitionStartInfo, and the map form wraps that same list. A separate lookup picks the
 * newest enabled definition for a key by creation date.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ProcessDefinitionEntityManagerImpl extends AbstractEntityManager<ProcessDefinitionEntity> implements ProcessDefinitionEntityManager {

    public ProcessDefinitionEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_processdefinition";
    }

    @Override
    public Class<? extends ProcessDefinitionEntity> getManagedEntityClass() {
        return ProcessDefinitionEntityImpl.class;
    }

    /**
     * Serves as the column name and also as the text that marks a definition enabled:
     * configurations are filtered with Boolean.TRUE, but definitions with this string.
     */
    private static final String ENABLE = "enable";

    /** 单据与操作下启用的、允许发起的流程配置 */
    private List<ProcessConfigEntity> findStartConfigs(String entityNumber, String operation) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("entityNumber", "=", entityNumber));
        filters.add(new QFilter(ENABLE, "=", Boolean.TRUE));
        // An empty operation adds no filter, so configurations for every operation of the bill are
        // returned.
        if (WfUtils.isNotEmpty(operation)) {
            filters.add(new QFilter("operation", "=", operation));
        }
        // Runs on the configuration manager, because these filters apply to wf_processconfig and
        // not to definitions.
        return getProcessConfigEntityManager().findByQueryFilters(filters.toArray(new QFilter[0]));
    }

    private ProcessDefinitionEntity findEnabled(Long procDefId) {
        // One findById per configuration, so ten matching configurations cost ten lookups.
        ProcessDefinitionEntity def = findById(procDefId);
        // A missing definition and one whose enable is anything but "enable" both give null, and
        // callers skip null.
        return def != null && ENABLE.equals(def.getEnable()) ? def : null;
    }

    @Override
    public List<ProcessDefinitionStartInfo> findEnabledHadBatchNumberBizFlowProcDefinitions(String entityNumber, String operation) {
        List<ProcessDefinitionStartInfo> infos = new ArrayList<>();
        for (ProcessConfigEntity cfg : findStartConfigs(entityNumber, operation)) {
            ProcessDefinitionEntity def = findEnabled(cfg.getProcDefId());
            // Keeps only BizFlow definitions whose configuration has a non-empty batch number; the
            // batch number comes from the configuration.
            if (def != null && "BizFlow".equals(def.getType()) && WfUtils.isNotEmpty(cfg.getBatchNumber())) {
                infos.add(new ProcessDefinitionStartInfo(def.getId(), def.getKey(), def.getVersion(), cfg.getOperation(),
                        cfg.getStartCondition(), cfg.getProcessType(), cfg.getBatchNumber()));
            }
        }
        return infos;
    }

    @Override
    public ProcessDefinitionEntity findLatestEnableProcessDefinitionByKey(String key) {
        // Filters on enable equal to the string "enable" and sorts by createDate descending, so
        // the first row is the most recently created; the method returns null when nothing
        // matches.
        List<ProcessDefinitionEntity> defs = findByQueryFilters(new QFilter[] { new QFilter("key", "=", key),
                new QFilter(ENABLE, "=", ENABLE) }, getSelectFields(), "createDate desc");
        return defs.isEmpty() ? null : defs.get(0);
    }

    @Override
    public List<ProcessDefinitionStartInfo> findLatestEnabledProcessDefinitions(String entityNumber, String operation, Long parentProcDefId) {
        List<ProcessDefinitionStartInfo> infos = new ArrayList<>();
        for (ProcessConfigEntity cfg : findStartConfigs(entityNumber, operation)) {
            // Drops the parent by comparing ids before any definition is loaded: with
            // parentProcDefId 7, a configuration that points at 7 is skipped.
            if (parentProcDefId != null && parentProcDefId.equals(cfg.getProcDefId())) {
                continue;
            }
            ProcessDefinitionEntity def = findEnabled(cfg.getProcDefId());
            // Each surviving configuration adds one entry, so a definition with two enabled
            // configurations for the bill appears twice.
            if (def != null) {
                infos.add(new ProcessDefinitionStartInfo(def.getId(), def.getKey(), def.getVersion(), cfg.getOperation(),
                        cfg.getStartCondition(), cfg.getProcessType(), def.getOrgUnitId()));
            }
        }
        return infos;
    }

    @Override
    public List<Map<String, Object>> findLatestProcessDefinitionByEntityType(String entityNumber, String operation) {
        List<Map<String, Object>> result = new ArrayList<>();
        // A null parent means no definition is excluded.
        for (ProcessDefinitionStartInfo info : findLatestEnabledProcessDefinitions(entityNumber, operation, null)) {
            Map<String, Object> m = new HashMap<>();
            m.put("id", info.getId());
            m.put("number", info.getNumber());
            m.put("version", info.getVersion());
            m.put("operation", info.getOperation());
            m.put("startcondition", info.getStartCondition());
            m.put("processtype", info.getProcessType());
            m.put("orgid", info.getOrgId());
            // The entity number argument is echoed into every map, so all entries carry the same
            // value.
            m.put("entitynumber", entityNumber);
            result.add(m);
        }
        return result;
    }
}
