/*
 * Queries the wf_procdefinfo entity with equality or "in" filters and shapes the rows in one of
 * three ways: grouped into a map of operation sets, de-duplicated into a list, or cut down to the
 * first match. Both operation collectors ignore rows with an empty operation. The single-record
 * lookups return null when nothing matches and otherwise return the first row the query gives,
 * with no ordering requested.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ProcessDefinitionInfoEntityManagerImpl extends AbstractEntityManager<ProcessDefinitionInfoEntity> implements ProcessDefinitionInfoEntityManager {

    public ProcessDefinitionInfoEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_procdefinfo";
    }

    @Override
    public Class<? extends ProcessDefinitionInfoEntity> getManagedEntityClass() {
        return ProcessDefinitionInfoEntityImpl.class;
    }

    private static final String PROC_DEF_ID = "processDefinitionId";

    @Override
    public Map<String, Set<String>> findAllOperations(Set<String> entityNumbers) {
        Map<String, Set<String>> result = new HashMap<>();
        // Null or empty input returns an empty map without querying; a bill with no non-empty
        // operation gets no key in the result.
        if (entityNumbers == null || entityNumbers.isEmpty()) {
            return result;
        }
        for (ProcessDefinitionInfoEntity info : findByQueryFilters(new QFilter[] { new QFilter("entityNumber", "in", entityNumbers) })) {
            if (WfUtils.isNotEmpty(info.getOperation())) {
                // computeIfAbsent creates the set on a bill's first operation, and the set drops
                // repeats: rows (A, submit), (A, submit), (A, audit) give A to {submit, audit}.
                result.computeIfAbsent(info.getEntityNumber(), k -> new HashSet<>()).add(info.getOperation());
            }
        }
        return result;
    }

    @Override
    public List<String> findAllOperationsByDef(Long procDefId) {
        List<String> ops = new ArrayList<>();
        for (ProcessDefinitionInfoEntity info : findByQueryFilters(new QFilter[] { new QFilter(PROC_DEF_ID, "=", procDefId) })) {
            // contains keeps first-seen order while removing repeats: rows submit, audit, submit
            // give [submit, audit]. Each check scans the list.
            if (WfUtils.isNotEmpty(info.getOperation()) && !ops.contains(info.getOperation())) {
                ops.add(info.getOperation());
            }
        }
        return ops;
    }

    @Override
    public ProcessDefinitionInfoEntity findBillExceptionOperation(Long procDefId, String actId, String operation) {
        // All three filters must match; with no sort given, the query decides which of several
        // matches comes first.
        List<ProcessDefinitionInfoEntity> list = findByQueryFilters(new QFilter[] { new QFilter(PROC_DEF_ID, "=", procDefId),
                new QFilter("actId", "=", actId), new QFilter("operation", "=", operation) });
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public ProcessDefinitionInfoEntity findProcessDefinitionInfoByProcessDefinitionId(Long procDefId) {
        // Returns only the first record of the definition, even when it has one row per operation
        // or activity.
        List<ProcessDefinitionInfoEntity> list = findByQueryFilters(new QFilter[] { new QFilter(PROC_DEF_ID, "=", procDefId) });
        return list.isEmpty() ? null : list.get(0);
    }
}
