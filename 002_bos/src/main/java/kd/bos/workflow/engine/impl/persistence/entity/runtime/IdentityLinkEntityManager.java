/*
 * Contract for storing and querying the links between workflow tasks or process instances and
 * users. Each method works on the participant records by task, user, type and delegation state,
 * and some methods also write or remove the matching historic records.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 参与人（任务或流程实例与用户的关系）管理
 */
public interface IdentityLinkEntityManager extends EntityManager<IdentityLinkEntity> {

    /** 为任务新增一个用户参与人，同时记入历史参与人 */
    IdentityLinkEntity addUserIdentityLink(TaskEntity task, Long userId, String type);

    /** 删除参与人；cascadeHistory 为真时连同同id的历史参与人 */
    void deleteIdentityLink(IdentityLinkEntity identityLinkEntity, boolean cascadeHistory);

    /**
     * Removes every participant row of the process instance, whether or not it is tied to a task.
     */
    void deleteIdentityLinksByProcessInstanceId(Long processInstanceId);

    /**
     * A null task or a task without an id deletes nothing.
     */
    void deleteIdentityLinksByTask(TaskEntity taskEntity);

    /** 任务上由 owner 委托出去的参与人 */
    List<IdentityLinkEntity> findDelegateIdentityLinkByTaskOwnerAndType(Long taskId, Long ownerId, String type);

    List<IdentityLinkEntity> findIdentityLinkByTaskIdAndType(Long taskId, String type);

    List<IdentityLinkEntity> findIdentityLinkByTaskUserAndType(Long taskId, Long userId, String type);

    /**
     * Uses the manager's default select fields.
     */
    List<IdentityLinkEntity> findIdentityLinksByTaskId(Long taskId);

    /**
     * An empty task id returns an empty list without running a query.
     */
    List<IdentityLinkEntity> findIdentityLinksByTaskId(Long taskId, String selectFields);

    /** 任务上未经委托的参与人；userId 为 0 时不限用户 */
    List<IdentityLinkEntity> findUnDelegateIdentityLinkByTaskUserAndType(Long taskId, Long userId, String type);

    /** 用户参与到流程实例（无任务的参与人），已参与时不重复添加 */
    void involveUser(ExecutionEntity processInstance, Long userId, String type);
}
