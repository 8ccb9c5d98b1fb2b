package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Collection;
import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface ExeConversionEntityManager extends EntityManager<ExeConversionEntity> {

    String getSourceBusinesskeys(List<String> p0, String p1, String p2, Long p3);

    String getSourceBusinesskeys(Long p0, String p1, String p2);

    String getSourceExeConversionEntities(Long p0, String p1, String p2);

    void recordExeConversionEntity(Collection<ExecutionEntity> p0, ExecutionEntity executionEntity1, String p2);
}
