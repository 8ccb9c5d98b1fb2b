/*
 * Declares deletion and lookups for the user-node path records, keyed by process instance together
 * with node or node instance, or by current execution.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 经过的用户节点路径记录管理
 */
public interface HiUserActInstEntityManager extends EntityManager<HiUserActInstEntity> {

    /**
     * Removes every record of one process instance.
     */
    void deleteByProinstId(Long proinstId);

    /** 节点实例上的路径记录 */
    List<HiUserActInstEntity> findByActivityAndProinstId(Long currentActinstId, Long proinstId);

    /** 节点上的路径记录 */
    List<HiUserActInstEntity> findByActivityIdAndProinstId(String activityId, Long proinstId);

    /**
     * Matches on the record's current execution, not on its executionId.
     */
    List<HiUserActInstEntity> findByCurrentExecutionId(Long executionId);
}
