package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface IdentityLinkEntityManager extends EntityManager<IdentityLinkEntity> {

    void deleteIdentityLink(IdentityLinkEntity identityLinkEntity, boolean p1);

    void deleteIdentityLinksByProcessInstanceId(Long p0);

    void deleteIdentityLinksByTask(TaskEntity taskEntity);

    List<IdentityLinkEntity> findDelegateIdentityLinkByTaskOwnerAndType(Long p0, Long p1, String p2);

    List<IdentityLinkEntity> findIdentityLinkByTaskIdAndType(Long p0, String p1);

    void findIdentityLinkByTaskUserAndType(Long p0, long p1, String p2);

    List<IdentityLinkEntity> findIdentityLinksByTaskId(Long p0);

    List<IdentityLinkEntity> findIdentityLinksByTaskId(Long p0, String p1);

    List<IdentityLinkEntity> findUnDelegateIdentityLinkByTaskUserAndType(Long p0, Long p1, String p2);

    void involveUser(ExecutionEntity executionEntity, Long p1, String p2);
}
