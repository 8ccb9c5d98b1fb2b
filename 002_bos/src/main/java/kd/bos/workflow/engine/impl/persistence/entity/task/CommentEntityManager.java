/*
 * Declares the persistence operations for comment entities, extending the generic entity manager
 * with lookups keyed by task, type, process instance and activity. Comments can be found singly by
 * id or in lists, and removed singly or in bulk by task or process instance. calculateStep returns
 * an int for a process instance, the same type a comment stores through setStep.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.CommentsByTaskIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.exception.WFEngineException;

public interface CommentEntityManager extends EntityManager<CommentEntity> {
    void insert(CommentEntity commentEntity);
    List<CommentEntity> findCommentsByTaskId(Long taskId);
    /**
     * Narrows findCommentsByTaskId to one comment type, the string a comment keeps through
     * setType.
     */
    List<CommentEntity> findCommentsByTaskIdAndType(Long taskId, String type);
    /**
     * Searches by type alone, not limited to any task or process instance.
     */
    List<CommentEntity> findCommentsByType(String type);
    void deleteCommentsByTaskId(Long taskId);
    /**
     * Bulk counterpart of deleteCommentsByTaskId, keyed by process instance instead of task.
     */
    void deleteCommentsByProcessInstanceId(Long processInstanceId);
    List<CommentEntity> findCommentsByProcessInstanceId(Long processInstanceId);
    CommentEntity findComment(Long commentId);
    void delete(CommentEntity commentEntity);
    /**
     * Combines the process instance key with an activity id, the string a comment keeps through
     * setActivityId.
     */
    List<CommentEntity> findCommentsByProcessInstanceIdAndActivityId(Long processInstanceId, String activityId);
    int calculateStep(Long processInstanceId);
}
