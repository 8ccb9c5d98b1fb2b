/*
 * Reads and writes participant rows of the wf_participant entity through QFilter conditions.
 * Adding a task participant inserts the runtime row and then a historic copy with the same id,
 * which lets deleteIdentityLink cascade to history by id alone. The delegateId field splits links
 * into delegated ones (non-zero) and undelegated ones (zero). Links with taskId 0 belong to the
 * process instance as a whole, and involveUser only ever adds those.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class IdentityLinkEntityManagerImpl extends AbstractEntityManager<IdentityLinkEntity> implements IdentityLinkEntityManager {

    /**
     * Field names of the participant entity, shared by the query filters below.
     */
    private static final String TASK_ID = "taskId";
    private static final String USER_ID = "userId";
    private static final String TYPE = "type";
    private static final String DELEGATE_ID = "delegateId";

    public IdentityLinkEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_participant";
    }

    @Override
    public Class<? extends IdentityLinkEntity> getManagedEntityClass() {
        return IdentityLinkEntityImpl.class;
    }

    @Override
    public IdentityLinkEntity addUserIdentityLink(TaskEntity task, Long userId, String type) {
        // Only the task's identifiers are copied, so the link carries the same process instance
        // and definition as its task.
        IdentityLinkEntity link = create();
        link.setTaskId(task.getId());
        link.setProcessInstanceId(task.getProcessInstanceId());
        link.setProcessDefId(task.getProcessDefinitionId());
        link.setUserId(userId);
        link.setType(type);
        link.setDisplay(Boolean.TRUE);
        // The user name is looked up once and stored on the row, so later reads need no lookup.
        link.setUserName(WfUtils.findUserName(userId));
        link.setCreateDate(new Date());
        link.setModifyDate(new Date());
        insert(link);
        // Runs after insert, so the historic copy mirrors the row as it was stored.
        recordHistoric(link);
        return link;
    }

    /** 历史参与人与参与人同id，随参与人一起建立 */
    private void recordHistoric(IdentityLinkEntity link) {
        HistoricIdentityLinkEntityManager manager = getHistoricIdentityLinkEntityManager();
        // With no history manager the link is kept only at runtime, and deleteIdentityLink's
        // cascade skips history as well.
        if (manager == null) {
            return;
        }
        HistoricIdentityLinkEntity hi = manager.create();
        // Reusing the runtime id is what lets deleteIdentityLink remove the historic copy with one
        // id.
        hi.setId(link.getId());
        hi.setTaskId(link.getTaskId());
        hi.setProcessInstanceId(link.getProcessInstanceId());
        hi.setProcessDefId(link.getProcessDefId());
        hi.setUserId(link.getUserId());
        hi.setType(link.getType());
        hi.setDisplay(link.isDisplay());
        hi.setUserName(link.getUserName());
        // The dates are set directly on the dynamic object rather than through typed setters.
        hi.getDynamicObject().set("createDate", link.getCreateDate());
        hi.getDynamicObject().set("modifyDate", link.getModifyDate());
        manager.insert(hi);
    }

    @Override
    public void deleteIdentityLink(IdentityLinkEntity identityLink, boolean cascadeHistory) {
        // The runtime row is removed first; the historic row goes only when cascadeHistory is true
        // and a history manager exists.
        delete(identityLink);
        if (cascadeHistory && getHistoricIdentityLinkEntityManager() != null) {
            getHistoricIdentityLinkEntityManager().delete(identityLink.getId());
        }
    }

    @Override
    public void deleteIdentityLinksByProcessInstanceId(Long processInstanceId) {
        deleteByFilters(new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId) });
    }

    @Override
    public void deleteIdentityLinksByTask(TaskEntity task) {
        if (task != null && WfUtils.isNotEmpty(task.getId())) {
            deleteByFilters(new QFilter[] { new QFilter(TASK_ID, "=", task.getId()) });
        }
    }

    @Override
    public List<IdentityLinkEntity> findDelegateIdentityLinkByTaskOwnerAndType(Long taskId, Long ownerId, String type) {
        // delegateId != 0 selects links created by delegation, so the result holds the users this
        // owner delegated the task to.
        return findByQueryFilters(new QFilter[] { new QFilter(TASK_ID, "=", taskId), new QFilter("ownerId", "=", ownerId),
                new QFilter(TYPE, "=", type), new QFilter(DELEGATE_ID, "!=", 0L) });
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinkByTaskIdAndType(Long taskId, String type) {
        return findByQueryFilters(new QFilter[] { new QFilter(TASK_ID, "=", taskId), new QFilter(TYPE, "=", type) });
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinkByTaskUserAndType(Long taskId, Long userId, String type) {
        // as findUnDelegateIdentityLinkByTaskUserAndType: an empty user (0) means any user
        if (WfUtils.isEmpty(userId)) {
            // Without a user the query is just task and type, so every user's link of that type is
            // returned.
            return findByQueryFilters(new QFilter[] { new QFilter(TASK_ID, "=", taskId), new QFilter(TYPE, "=", type) });
        }
        return findByQueryFilters(new QFilter[] { new QFilter(TASK_ID, "=", taskId), new QFilter(USER_ID, "=", userId),
                new QFilter(TYPE, "=", type) });
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinksByTaskId(Long taskId) {
        return findIdentityLinksByTaskId(taskId, getSelectFields());
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinksByTaskId(Long taskId, String selectFields) {
        if (WfUtils.isEmpty(taskId)) {
            return new ArrayList<>();
        }
        // The query runs with the caller's field list and with createDate as its third argument.
        return findByQueryFilters(new QFilter[] { new QFilter(TASK_ID, "=", taskId) }, selectFields, "createDate");
    }

    @Override
    public List<IdentityLinkEntity> findUnDelegateIdentityLinkByTaskUserAndType(Long taskId, Long userId, String type) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(TASK_ID, "=", taskId));
        filters.add(new QFilter(TYPE, "=", type));
        // delegateId = 0 keeps only links that did not come from delegation.
        filters.add(new QFilter(DELEGATE_ID, "=", 0L));
        // The user condition is added only for a non-empty id, so an empty id returns every
        // undelegated link of the type on the task.
        if (WfUtils.isNotEmpty(userId)) {
            filters.add(new QFilter(USER_ID, "=", userId));
        }
        return findByQueryFilters(filters.toArray(new QFilter[0]));
    }

    @Override
    public void involveUser(ExecutionEntity processInstance, Long userId, String type) {
        // A null instance or an empty user id is ignored silently.
        if (processInstance == null || WfUtils.isEmpty(userId)) {
            return;
        }
        // taskId 0 marks a process-instance-level link; matching on instance, user and type makes
        // repeated calls idempotent.
        QFilter[] filters = { new QFilter("processInstanceId", "=", processInstance.getId()), new QFilter(TASK_ID, "=", 0L),
                new QFilter(USER_ID, "=", userId), new QFilter(TYPE, "=", type) };
        if (exist(filters)) {
            return;
        }
        IdentityLinkEntity link = create();
        link.setProcessInstanceId(processInstance.getId());
        link.setProcessDefId(processInstance.getProcessDefinitionId());
        // taskId is set to 0 explicitly, so the exist check above finds this row on the next call.
        link.setTaskId(0L);
        link.setUserId(userId);
        link.setType(type);
        link.setCreateDate(new Date());
        link.setModifyDate(new Date());
        // Only the runtime row is inserted here.
        insert(link);
    }
}
