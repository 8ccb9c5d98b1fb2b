/*
 * Declares the store for conversion records. One call writes a record per source execution. Three
 * lookups read the records back from the target side: as raw records, as source keys grouped by
 * entity number, or as keys traced back across nodes.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 单据转换记录（源单执行到目标单执行）管理
 */
public interface ExeConversionEntityManager extends EntityManager<ExeConversionEntity> {

    void recordExeConversionEntity(Collection<ExecutionEntity> sources, ExecutionEntity target, String convertType);

    List<ExeConversionEntity> getSourceExeConversionEntities(Long processInstanceId, String tagEntityNumber, String tagBusinesskey);

    Map<String, HashSet<Long>> getSourceBusinesskeys(Long processInstanceId, String tagEntityNumber, String tagBusinesskey);

    List<String> getSourceBusinesskeys(List<String> tagBusinesskeys, String continueNodeId, String errorNodeId, Long processInstanceId);
}
