/*
 * Declares the operations on historic task records. These cover creating a record from a running
 * task, deleting by id or by process instance, and looking tasks up by task definition key,
 * execution, user or parent task. It also declares paged queries over handled, transferred and
 * delegated tasks. Each paged list method takes start and limit and has a count method without the
 * paging and ordering arguments, so a caller can fetch one page and the total separately. Most
 * queries take a SQL filter string together with a parameter list, while the delegate-handled pair
 * takes QFilter objects instead.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.db.BatchSQLInfo;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.history.HistoricTaskInstance;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.history.HistoryLevel;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;

public interface HistoricTaskInstanceEntityManager extends EntityManager<HistoricTaskInstanceEntity> {
    /** 由运行时任务生成历史任务（同id） */
    HistoricTaskInstanceEntity create(TaskEntity task, ExecutionEntity execution);

    void deleteHistoricTaskInstancesByProcessInstanceId(Long processInstanceId);
    void delete(Long id);
    /**
     * Returns a single record; findHistoricTasksByTaskDefKey is the list form and also narrows by
     * business key.
     */
    HistoricTaskInstanceEntity findHistoricTaskByTaskDefKey(String taskDefKey, Long processInstanceId);
    List<HistoricTaskInstanceEntity> findHistoricTasksByTaskDefKey(String taskDefKey, Long processInstanceId, String businesskey);
    HistoricTaskInstanceEntity findHistoricTaskInstanceByExecution(Long executionId);
    /**
     * Returns rows as a DynamicObjectCollection rather than entities; the overload below adds a
     * showType argument.
     */
    DynamicObjectCollection getHandledTasksByAssigneeid(String uid, String billType, String entityNumber, int start, int limit, String filterSql, List<Object> paramsList, String orderBy);
    DynamicObjectCollection getHandledTasksByAssigneeid(String uid, String billType, String entityNumber, int start, int limit, String filterSql,String showType,List<Object> paramsList, String orderBy);
    /**
     * Count for both getHandledTasksByAssigneeid overloads; it has no showType, start, limit or
     * orderBy argument.
     */
    long getHandledTasksCountByAssigneeid(String uid, String billType, String entityNumber, String filterSql,List<Object> paramsList);
    DynamicObjectCollection getHandledTaskByFolderId(long folderId, int start, int limit, String filterSql, List<Object> paramsList, String orderBy);
    long getHandledTaskCountByFolderId(long folderId, String filterSql, List<Object> paramsList);
    HistoricTaskInstanceEntity findTaskByProcInstIdAndTaskDefKeyAndUserId(Long processInstanceId, String taskDefinitionKey, Long userId);
    /**
     * Transfer and delegate-task counts come back as int here, while the assignee and folder
     * counts are long.
     */
    DynamicObjectCollection getTransferHandledTask(String uid, int start, int limit, String filterSql, List<Object> paramsList, String orderBy);
    int getTransferHandledTaskCount(String uid, String filterSql, List<Object> paramsList);
    /**
     * Filters arrive as a QFilter list instead of a SQL string with parameters, and
     * getDelegateHandledTaskCount takes the same list.
     */
    DynamicObjectCollection getDelegateHandledTask(int start, int limit, List<QFilter> qFilters, String orderby);
    int getDelegateHandledTaskCount(List<QFilter> qFilters);
    /**
     * Returns plain maps per row instead of entities or a DynamicObjectCollection.
     */
    List<Map<String, Object>> getEntityByUser(Long userId);
    HistoricTaskInstanceEntity findEntityForMyInitiation(Long processInstanceId);
    List<HistoricTaskInstanceEntity> findCompositeTasksByTaskId(Long taskId, Long processInstanceId);
    List<HistoricTaskInstanceEntity> findApprovedTaskByParentTaskId(Long procInstanceId, Long parentTaskId);
    DynamicObjectCollection getDelegateTasks(int start, int limit, String filterSql, List<Object> paramsList, String orderBy);
    long getDelegateTasksDataCount(String filterSql, List<Object> paramsList);

    void addBatchSQLInfo(BatchSQLInfo batchSQLInfo);
}
