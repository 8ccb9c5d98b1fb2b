/*
 * Stores executions in the wf_execution entity and builds each lookup and delete from ORM query
 * filters over a few shared property names. A new child copies the parent's instance, definition,
 * document and starter fields, is inserted, and is then added to the parent's in-memory list of
 * executions. insert fills a missing id, and for a process instance it defaults the instance id
 * and root id to its own id. Deletion works bottom-up: deleteChildrenExecutions recurses to the
 * leaves before deleteExecutionAndRelatedData removes each execution's tasks, variables and row.
 * deleteProcessInstance clears a whole instance by filter instead. Only the start-user page query
 * uses raw SQL against t_wf_execution.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;
import kd.bos.id.ID;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class ExecutionEntityManagerImpl extends AbstractEntityManager<ExecutionEntity> implements ExecutionEntityManager {

    /**
     * Property names shared by the filters in this class; a rename on the entity must be mirrored
     * here.
     */
    private static final String PROCESS_INSTANCE_ID = "processInstanceId";
    private static final String PARENT_ID = "parentId";
    private static final String BUSINESS_KEY = "businessKey";
    private static final String ACTIVE = "active";

    public ExecutionEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_execution";
    }

    @Override
    public Class<? extends ExecutionEntity> getManagedEntityClass() {
        return ExecutionEntityImpl.class;
    }

    @Override
    public ExecutionEntity createChildExecution(ExecutionEntity parent) {
        // The child always starts active and non-scope, whatever the parent's flags are.
        // processtype and bizTraceNo are copied through the dynamic object rather than typed
        // setters.
        ExecutionEntity child = create();
        child.setParentId(parent.getId());
        child.setProcessInstanceId(parent.getProcessInstanceId());
        child.setProcessInstance(parent.getProcessInstance());
        child.setProcessDefinitionId(parent.getProcessDefinitionId());
        child.setRootProcessInstanceId(parent.getRootProcessInstanceId());
        child.setBusinessKey(parent.getBusinessKey());
        child.setEntityNumber(parent.getEntityNumber());
        child.setBillNo(parent.getBillNo());
        child.setBillType(parent.getBillType());
        child.setEntraBillName(parent.getEntraBillName());
        child.setStartUserId(parent.getStartUserId());
        child.setMainOrgId(parent.getMainOrgId());
        child.setSchemeId(parent.getSchemeId());
        child.getDynamicObject().set("processtype", parent.getDynamicObject().get("processtype"));
        child.getDynamicObject().set("bizTraceNo", parent.getBizTraceNo());
        child.setActive(true);
        child.setScope(false);
        child.setCreateDate(new Date());
        child.setModifyDate(new Date());
        // Inserted first, then added to the parent's in-memory list so the parent sees the new
        // child without reloading.
        insert(child);
        parent.getExecutions().add(child);
        return child;
    }

    @Override
    public void deleteChildrenExecutions(Long parentExecutionId) {
        // Depth-first: for parent P with child C and grandchild G, the call on P recurses into C,
        // the call on C deletes G, and only then is C deleted. No execution is removed while its
        // descendants remain. Each child is deleted with a null reason and cancel false.
        for (ExecutionEntity child : findChildExecutionsByParentExecutionId(parentExecutionId)) {
            deleteChildrenExecutions(child.getId());
            deleteExecutionAndRelatedData(child, null, false);
        }
    }

    @Override
    public void deleteExecutionAndRelatedData(ExecutionEntity execution, String deleteReason, boolean cancel) {
        // A null execution is a no-op, so callers can pass a lookup result without checking it.
        if (execution == null) {
            return;
        }
        // Each task is deleted individually before the variables and the execution row; the third
        // argument is false for every task.
        for (TaskEntity task : getTaskEntityManager().findTasksByExecutionId(execution.getId())) {
            getTaskEntityManager().deleteTask(task, deleteReason, false, cancel);
        }
        deleteVariables(new QFilter("executionId", "=", execution.getId()));
        delete(execution);
        // The in-memory unlink is done only when a parent object is attached, mirroring the add in
        // createChildExecution.
        if (execution.getParent() instanceof ExecutionEntity) {
            execution.getParent().getExecutions().remove(execution);
        }
    }

    @Override
    public void deleteProcessInstance(Long processInstanceId, String deleteReason, boolean cancel) {
        // An empty id returns at once, so no unfiltered delete is issued.
        if (WfUtils.isEmpty(processInstanceId)) {
            return;
        }
        // the nodes the instance's executions are still in end with it
        for (ExecutionEntity execution : findByQueryFilters(new QFilter[] { new QFilter(PROCESS_INSTANCE_ID, "=", processInstanceId) })) {
            getHistoryManager().recordActivityEnd(execution, deleteReason);
        }
        // Tasks, participants and variables are removed before the execution rows, all selected by
        // the same instance id; the executions were loaded above before any of this.
        getTaskEntityManager().deleteTasksByProcessInstanceId(processInstanceId, deleteReason, false);
        getIdentityLinkEntityManager().deleteIdentityLinksByProcessInstanceId(processInstanceId);
        deleteVariables(new QFilter(PROCESS_INSTANCE_ID, "=", processInstanceId));
        deleteByFilters(new QFilter[] { new QFilter(PROCESS_INSTANCE_ID, "=", processInstanceId) });
    }

    /**
     * If no variable manager is available, variable cleanup is skipped silently instead of
     * failing.
     */
    private void deleteVariables(QFilter filter) {
        VariableInstanceEntityManager variables = getVariableInstanceEntityManager();
        if (variables != null) {
            variables.deleteByFilters(new QFilter[] { filter });
        }
    }

    @Override
    public boolean existActiveExecutionsByBusinessKey(String businessKey) {
        // An empty business key short-circuits to false without querying.
        return WfUtils.isNotEmpty(businessKey) && exist(new QFilter[] { new QFilter(BUSINESS_KEY, "=", businessKey),
                new QFilter(ACTIVE, "=", Boolean.TRUE) });
    }

    @Override
    public List<ExecutionEntity> findActiveExecutionsByBusinessKey(String businessKey) {
        // Unlike the exist check, an empty key is not screened here and goes straight into the
        // filter.
        return findByQueryFilters(new QFilter[] { new QFilter(BUSINESS_KEY, "=", businessKey),
                new QFilter(ACTIVE, "=", Boolean.TRUE) });
    }

    @Override
    public List<ExecutionEntity> findActiveExecutionsByProcessInstanceId(Long processInstanceId) {
        return findByQueryFilters(new QFilter[] { new QFilter(PROCESS_INSTANCE_ID, "=", processInstanceId),
                new QFilter(ACTIVE, "=", Boolean.TRUE) });
    }

    @Override
    public List<ExecutionEntity> findActiveExecutionsByRootProcessInstanceId(Long rootProcessInstanceId) {
        // Matches active executions across everything that shares this root instance id, not only
        // those of a single instance.
        return findByQueryFilters(new QFilter[] { new QFilter("rootProcessInstanceId", "=", rootProcessInstanceId),
                new QFilter(ACTIVE, "=", Boolean.TRUE) });
    }

    @Override
    public Map<String, Boolean> findAllBillExecution(Long processInstanceId) {
        Map<String, Boolean> result = new HashMap<>();
        for (ExecutionEntity e : findByQueryFilters(new QFilter[] { new QFilter(PROCESS_INSTANCE_ID, "=", processInstanceId),
                new QFilter("billExecution", "=", Boolean.TRUE) })) {
            // The key concatenates entity number and business key with no separator, so entity A
            // with key 100 gives A100. A later execution with the same pair overwrites the earlier
            // flag.
            result.put(String.format("%s%s", e.getEntityNumber(), e.getBusinessKey()), e.isActive());
        }
        return result;
    }

    @Override
    public List<ExecutionEntity> findChildExecutionsByParentExecutionId(Long parentExecutionId) {
        // An empty parent id yields a new empty list without a query.
        if (WfUtils.isEmpty(parentExecutionId)) {
            return new ArrayList<>();
        }
        // Sorted on createDate, so recursive deletion visits children in creation order.
        return findByQueryFilters(new QFilter[] { new QFilter(PARENT_ID, "=", parentExecutionId) }, getSelectFields(), "createDate");
    }

    /** 流程实例下除实例本身外的全部执行 */
    @Override
    public List<ExecutionEntity> findChildExecutionsByProcessInstanceId(Long processInstanceId) {
        // insert makes a process instance's processInstanceId equal to its own id, so the id !=
        // filter is what leaves the instance row out.
        return findByQueryFilters(new QFilter[] { new QFilter(PROCESS_INSTANCE_ID, "=", processInstanceId),
                new QFilter("id", "!=", processInstanceId) }, getSelectFields(), "createDate");
    }

    @Override
    public ExecutionEntity findExecuteExecutionByBillExecutionIdAndPk(Long billExecutionId, String pk) {
        // Several children may share the bill execution and key; an active one wins.
        List<ExecutionEntity> list = findByQueryFilters(new QFilter[] { new QFilter(PARENT_ID, "=", billExecutionId),
                new QFilter(BUSINESS_KEY, "=", pk) });
        for (ExecutionEntity e : list) {
            if (e.isActive()) {
                return e;
            }
        }
        // When none is active the first inactive match is returned, and null is returned only when
        // nothing matches.
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public ExecutionEntity findProcessInstanceById(Long processInstanceId) {
        ExecutionEntity e = findById(processInstanceId);
        return e != null && e.isProcessInstanceType() ? e : null;
    }

    @Override
    public ExecutionEntity findSubProcessInstanceBySuperExecutionId(Long superExecutionId) {
        List<ExecutionEntity> list = findByQueryFilters(new QFilter[] { new QFilter("superExecutionId", "=", superExecutionId) });
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public DynamicObjectCollection getRootProinstancesByStartuserid(String uid, String billType, String entityNumber, int start,
            int limit, String filterSql, List<Object> params, String orderBy) {
        // The top clause reads start + limit rows; for example, start 20 and limit 10 read 30
        // rows. start and limit are then passed on to the conversion below. parentid 0 and
        // superexecutionid 0 select top-level instances that are not sub processes.
        StringBuilder sql = new StringBuilder("select top ").append(start + limit)
                .append(" a.fid id, a.fprocinstid processinstanceid, a.fprocdefid processdefinitionid, a.fbusinesskey businesskey,")
                .append(" a.fentitynumber entitynumber, a.fbillno billno, a.factivityid activityid, a.fstartuserid startuserid,")
                .append(" a.fcreatedate createdate, a.fmodifydate modifydate from t_wf_execution a")
                .append(" where a.fstartuserid = ? and a.fparentid = 0 and a.fsuperexecutionid = 0");
        List<Object> values = new ArrayList<>();
        // uid must parse as a long; a null or non-numeric uid throws NumberFormatException before
        // any query runs.
        values.add(Long.valueOf(uid));
        if (WfUtils.isNotEmpty(billType)) {
            sql.append(" and a.fbilltype = ?");
            values.add(billType);
        }
        if (WfUtils.isNotEmpty(entityNumber)) {
            sql.append(" and a.fentitynumber = ?");
            values.add(entityNumber);
        }
        if (WfUtils.isNotEmpty(filterSql)) {
            // filterSql is appended after a single space, so it must start with its own
            // connective.
            sql.append(' ').append(filterSql);
        }
        if (params != null) {
            // params are bound after uid, billType and entityNumber, so their order must match the
            // placeholders in filterSql.
            values.addAll(params);
        }
        // The caller's orderBy comes first and creation date descending breaks ties; an empty
        // orderBy leaves creation date as the only sort.
        sql.append(" order by ").append(WfUtils.isEmpty(orderBy) ? "" : orderBy + ",").append(" a.fcreatedate desc");
        // The DataSet is closed as soon as it has been converted, also when conversion throws.
        try (DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(), values.toArray())) {
            return ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
        }
    }

    @Override
    public String inProcess(String businessKey) {
        if (WfUtils.isEmpty(businessKey)) {
            return null;
        }
        // Only process-instance rows count; a key held solely by child executions yields null.
        // Activity is not checked.
        for (ExecutionEntity e : findByQueryFilters(new QFilter[] { new QFilter(BUSINESS_KEY, "=", businessKey) })) {
            if (e.isProcessInstanceType()) {
                return String.valueOf(e.getId());
            }
        }
        return null;
    }

    /** 业务主键下、停在节点 activityId 上的活动执行 */
    @Override
    public ExecutionEntity findActiveExecutionByBusinessKeyAndActivityId(String businessKey, String activityId) {
        List<ExecutionEntity> list = findByQueryFilters(new QFilter[] { new QFilter(BUSINESS_KEY, "=", businessKey),
                new QFilter("activityId", "=", activityId), new QFilter(ACTIVE, "=", Boolean.TRUE) });
        // If several executions match, the first one found is returned.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 入库前补齐id；流程实例（没有父执行）的流程实例id与根流程实例id缺省指向自身。
     */
    @Override
    public void insert(ExecutionEntity execution, boolean fireCreateEvent) {
        // The id is filled first because the instance and root ids below may copy it.
        if (WfUtils.isEmpty(execution.getId())) {
            execution.setId(ID.genLongId());
        }
        // Only process instances get these defaults. A new instance with id 500 gets 500 for both
        // fields unless they were already set, while children keep the ids copied from their
        // parent.
        if (execution.isProcessInstanceType()) {
            if (WfUtils.isEmpty(execution.getProcessInstanceId())) {
                execution.setProcessInstanceId(execution.getId());
            }
            if (WfUtils.isEmpty(execution.getRootProcessInstanceId())) {
                execution.setRootProcessInstanceId(execution.getId());
            }
        }
        super.insert(execution, fireCreateEvent);
    }
}
