/*
 * Writes conversion records and answers which source bills a target bill came from.
 * recordExeConversionEntity inserts one row per source, each stamped with the target's instance,
 * activity and identity. The single-target lookup filters on instance, target entity number and
 * target key, and the grouping method folds that list by source entity number. The multi-level
 * trace walks backwards node by node, replacing the key list with its sources at each level and
 * reading a source execution to find the previous node.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ExeConversionEntityManagerImpl extends AbstractEntityManager<ExeConversionEntity> implements ExeConversionEntityManager {

    public ExeConversionEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        // Same string as ExeConversionEntityImpl uses as its dynamic object type name.
        return "wf_execonversion";
    }

    @Override
    public Class<? extends ExeConversionEntity> getManagedEntityClass() {
        return ExeConversionEntityImpl.class;
    }

    private static final String PROC_INST_ID = "processInstanceId";

    /** 目标单按哪些源单生成：一条源单一条记录 */
    @Override
    public void recordExeConversionEntity(Collection<ExecutionEntity> sources, ExecutionEntity target, String convertType) {
        // An empty sources collection inserts nothing, and a source listed twice gets two rows
        // because duplicates are not checked.
        for (ExecutionEntity src : sources) {
            ExeConversionEntity e = create();
            // Instance and activity come from the target, so the activity stored is the node of
            // the target execution, which is the node the backward trace filters on.
            e.setProcessInstanceId(target.getProcessInstanceId());
            e.setActivityId(target.getActivityId());
            e.setConvertType(convertType);
            e.setSrcExecutionId(src.getId());
            e.setSrcEntityNumber(src.getEntityNumber());
            e.setSrcBusinesskey(src.getBusinessKey());
            e.setTagExecutionId(target.getId());
            e.setTagEntityNumber(target.getEntityNumber());
            e.setTagBusinesskey(target.getBusinessKey());
            insert(e);
        }
    }

    @Override
    public List<ExeConversionEntity> getSourceExeConversionEntities(Long processInstanceId, String tagEntityNumber, String tagBusinesskey) {
        return findByQueryFilters(new QFilter[] { new QFilter(PROC_INST_ID, "=", processInstanceId),
                new QFilter("tagEntityNumber", "=", tagEntityNumber), new QFilter("tagBusinesskey", "=", tagBusinesskey) });
    }

    /** 目标单的源单：源单实体编码到源单主键集合 */
    @Override
    public Map<String, HashSet<Long>> getSourceBusinesskeys(Long processInstanceId, String tagEntityNumber, String tagBusinesskey) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (ExeConversionEntity e : getSourceExeConversionEntities(processInstanceId, tagEntityNumber, tagBusinesskey)) {
            if (WfUtils.isNotEmpty(e.getSrcBusinesskey())) {
                // Records with an empty source key are skipped, and keys under one entity number
                // merge into one set. For example, records (A, "100"), (A, "100") and (B, "7")
                // give {A=[100], B=[7]}.
                result.computeIfAbsent(e.getSrcEntityNumber(), k -> new HashSet<>()).add(Long.valueOf(e.getSrcBusinesskey()));
            }
        }
        return result;
    }

    /**
     * 由出错节点上的目标单主键，沿转换记录逐级回溯到继续节点的源单主键；
     * 某一级找不到转换记录时停在该级。
     */
    @Override
    public List<String> getSourceBusinesskeys(List<String> tagBusinesskeys, String continueNodeId, String errorNodeId,
            Long processInstanceId) {
        // Works on a copy, so the caller's list is never changed.
        List<String> keys = new ArrayList<>(tagBusinesskeys);
        String node = errorNodeId;
        Set<String> visited = new HashSet<>();
        // The walk stops at the continue node, at a node already visited (which ends a cycle), at
        // a null node, or when no keys remain. Example: keys [T1] at error node C with a record
        // whose source is S1 on node B give keys [S1] and node B. If B is the continue node, [S1]
        // is returned.
        while (node != null && !node.equals(continueNodeId) && visited.add(node) && !keys.isEmpty()) {
            List<ExeConversionEntity> list = findByQueryFilters(new QFilter[] { new QFilter(PROC_INST_ID, "=", processInstanceId),
                    new QFilter("activityId", "=", node), new QFilter("tagBusinesskey", "in", keys) });
            // No record at this level, so the keys found so far are returned as they stand.
            if (list.isEmpty()) {
                break;
            }
            List<String> sources = new ArrayList<>();
            for (ExeConversionEntity e : list) {
                // Drops repeated source keys while keeping the order in which they were first
                // seen.
                if (!sources.contains(e.getSrcBusinesskey())) {
                    sources.add(e.getSrcBusinesskey());
                }
            }
            keys = sources;
            // The previous node is read from the first record's source execution only. If that
            // execution is not found, node becomes null and the loop ends after this level.
            ExecutionEntity srcExecution = getExecutionEntityManager().findById(list.get(0).getSrcExecutionId());
            node = srcExecution == null ? null : srcExecution.getActivityId();
        }
        return keys;
    }
}
