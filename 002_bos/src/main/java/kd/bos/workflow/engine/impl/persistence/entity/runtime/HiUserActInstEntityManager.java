package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface HiUserActInstEntityManager extends EntityManager<HiUserActInstEntity> {

    void deleteByProinstId(Long p0);

    void findByActivityAndProinstId(Long p0, Long p1);

    void findByActivityIdAndProinstId(String p0, Long p1);

    Long findByCurrentExecutionId(Long p0);
}
