/*
 * Stores, changes and queries workflow tasks. On the write side it inserts, reassigns, deletes and
 * restores tasks, and keeps identity links, historic task records, execution task counters and
 * to-do groups in step with each change. Writes go through the inherited insert, update and
 * delete, and each one also notifies the history manager so the historic task mirrors the runtime
 * row. deleteTask cascades to subtasks, links, variables, audit points and, when the last member
 * of a to-do group goes, the group itself. The task-center list methods share one shape: select
 * the top start+limit rows, join locale tables on the request language, page the DataSet, attach
 * the user's task marks, then rewrite display fields such as handlestate, priorityshow, subject
 * and formatted names. Every DataSet is closed in a finally block, and a close failure is added as
 * a suppressed exception when the body has already thrown.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.CountingExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.TasksByExecutionIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.msg.MessageServiceUtil;

import org.apache.commons.lang.StringUtils;

/**
 * The managed entity class is TaskEntityImpl. All native queries below run on DBRoute.workflow and
 * read the language from RequestContext.get(); several also take the current user id from it. They
 * therefore depend on a request context being present when they are called.
 */
public class TaskEntityManagerImpl extends AbstractEntityManager<TaskEntity> implements TaskEntityManager
{
  private static final String USER_ID = "userId";
  private static final String WF_TASK_CENTER_CUSTOM_QUERY_GRID_DATA = "WfTaskCenterCustom.queryGridData";
  private static final String WHERE = "WHERE ";
  private static final String T_WF_TASK_A = "t_wf_task a ";
  private static final String FROM = "FROM ";
  private static final String SELECT_TOP = "SELECT top ";
  private static final String COUNT = "count";
  /**
   * Alias read by the in-memory priority comparator in getToHandleTasksByParticipantId. It must
   * match the createdate alias in that method's select list, or the date tie-break reads nothing.
   */
  private static final String CREATEDATE = "createdate";
  private static final String B_FNUMBER_NAME = "b.fnumber name ";
  private static final String WF_TASK_CENTER_WF_TASK_QUERY_GRID_DATA = "WfTaskCenter.wf_task.queryGridData";
  private static final String FROM_T_WF_TASK_A = " from t_wf_task a";
  private static final String A_FISACTIVE_ACTIVE = "a.FISACTIVE active,";
  private static final String A_FSUSPENSIONSTATE_SUSPENSIONSTATE = "a.FSUSPENSIONSTATE suspensionstate,";
  private static final String A_FHANDLESTATE_HANDLESTATE = "a.FHANDLESTATE handlestate,";
  private static final String A_FID_ID = " a.fid id,";
  private static final String BOS_WF_ENGINE = "bos-wf-engine";
  private static final String SUSPENSIONSTATE = "suspensionstate";
  private static final String FREEZE = "freeze";
  private static final String HANDLESTATE = "handlestate";
  private static final String ACTIVE = "active";
  private static final String TASKID = "taskid";
  private static final String FROM_T_WF_RTRELATION_A = "from t_wf_rtrelation a ";
  private static final String MOBILE = "mobile";
  private static final String PRIORITYSHOW = "priorityshow";
  private static final String SENDERNAME = "sendername";
  private static final String FSENDERNAME = "fsendername";
  private static final String FNAME = "fname";
  private static final String NAME = "name";
  private static final String SUBJECT = "subject";
  private static final String FSUBJECT = "fsubject";
  private static final String FSTARTNAME = "FSTARTNAME";
  private static final String STARTNAME = "startname";
  private static final String ENTITYNAME = "entityname";
  private static final String FENTITY_NAME = "fentityName";
  private static final String USERID = "userid";
  private static final String SENDERNAMEFORMAT = "sendernameformat";
  private static final String FSENDERNAMEFORMAT = "fsendernameformat";
  private static final String FSTARTNAMEFORMAT = "fstartnameformat";
  private static final String STARTNAMEFORMAT = "startnameformat";
  private static final String AND = " and ";
  private static final String DELEGATEID = "delegateid";
  private static final String FCURRENTSUBJECT = "fcurrentsubject";
  private static final String CURRENTSUBJECT = "currentsubject";
  /**
   * Matcher for picking cached task entities by execution id. It is protected and non-final, so a
   * subclass can replace the matching rule.
   */
  protected CachedEntityMatcher<TaskEntity> tasksByExecutionIdMatcher = new TasksByExecutionIdMatcher();

  public TaskEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
    super(processEngineConfiguration);
  }

  public Class<? extends TaskEntity> getManagedEntityClass()
  {
    return TaskEntityImpl.class;
  }

  /**
   * Fixed selection list of task property names in entity-property spelling, not column names. A
   * TaskEntity property that is not listed here is not part of this selection.
   */
  public String getSelectFields() {
    return "id,name,parentTaskId,description,billNo,priority,owner,assignee,delegationState,executionId,processInstanceId,processDefinitionId,taskDefinitionKey,dueDate,category,suspensionState,formKey,mobileFormKey,claimTime,display,starterId,startName,senderId,senderName,entityName,subject,assigneeId,ownerId,executionType,entityNumber,businessKey,yzjgroupid,processingPage,processingMobilePage,handleState,active,createDate,modifyDate,subactivityname,endtype,source,participantName,validateoperation,groupnumber,batchOp,billtype,orgunitid,orgviewid,biztraceno,sendernameformat,startnameformat";
  }

  /**
   * The owner and assignee are linked to the process instance as 'dynparticipant' before the row
   * is written, so both links exist when the create event fires. Each step is skipped when its id
   * is null. The assignee step also needs a resolvable process instance.
   */
  public void insert(TaskEntity taskEntity, boolean fireCreateEvent)
  {
    if (taskEntity.getOwnerId() != null) {
      addOwnerIdentityLink(taskEntity);
    }
    if (taskEntity.getAssigneeId() != null) {
      addAssigneeIdentityLinks(taskEntity);
    }
    super.insert(taskEntity, fireCreateEvent);
  }

  /**
   * With an execution, the task is registered in the execution's task list and takes its
   * execution, process instance, definition, org unit and org view ids plus a to-do group number
   * before it is inserted. With a null execution none of this happens and the task is inserted as
   * given. The counter increment and recordTaskCreated come after the insert, so history sees the
   * final field values.
   */
  public void insert(TaskEntity taskEntity, ExecutionEntity execution) {
    if (execution != null) {
      execution.getTasks().add(taskEntity);

      taskEntity.setExecutionId(execution.getId());
      taskEntity.setProcessInstanceId(execution.getProcessInstanceId());
      taskEntity.setProcessDefinitionId(execution.getProcessDefinitionId());
      // addGroupInfo returns the id of the to-do group the task joins. deleteTask later uses this
      // number to decide whether the group row can be removed.
      Long id = TaskHelper.addGroupInfo(taskEntity, execution);
      taskEntity.setGroupNumber(id);
      taskEntity.setOrgUnitId(execution.getMainOrgId());
      taskEntity.setOrgViewId(execution.getOrgViewId());
      // The execution id change is recorded under taskEntity.getId() as it stands before the
      // insert.
      getHistoryManager().recordTaskExecutionIdChange(taskEntity.getId(), taskEntity.getExecutionId());
    }

    insert(taskEntity, true);

    // The task counter is kept only when related-entity counting is enabled for this execution.
    // The cast relies on the execution being a CountingExecutionEntity whenever that check passes;
    // delete() undoes the increment.
    if ((execution != null) && (isExecutionRelatedEntityCountEnabled(execution))) {
      CountingExecutionEntity countingExecutionEntity = (CountingExecutionEntity)execution;
      countingExecutionEntity.setTaskCount(countingExecutionEntity.getTaskCount() + 1);
    }

    getHistoryManager().recordTaskCreated(taskEntity, execution);
  }

  /**
   * An update happens when the task has no assignee yet, when the new id differs from the current
   * one, or when the new id is null or not positive but a name is given. Example: current 0, new
   * 0, name given → the third clause fires and the name is rewritten. Current 5, new 5 → nothing
   * happens even if the name differs.
   */
  public void changeTaskAssignee(TaskEntity taskEntity, Long assigneeId, ILocaleString assignName)
  {
    if ((taskEntity.getAssigneeId() == null) || ((taskEntity.getAssigneeId() != null) && (!taskEntity.getAssigneeId().equals(assigneeId))) || ((((assigneeId == null) || (assigneeId.longValue() <= 0L)) && (assignName != null))))
    {
      // The name is looked up only for an id given without a name. A null id with a null name
      // clears both fields.
      if ((assigneeId != null) && (assignName == null))
        assignName = WfUtils.findUserName(assigneeId);
      taskEntity.setAssigneeId(assigneeId);
      taskEntity.setAssignee(assignName);
      // The setters run first, so assignment listeners and history see the new assignee.
      fireAssignmentEvents(taskEntity);

      // An entity without an id only gets its fields set and its assignment events fired; the
      // history record and the row update are skipped.
      if (taskEntity.getId() != null) {
        getHistoryManager().recordTaskAssigneeChange(taskEntity.getId(), taskEntity.getAssigneeId(), assignName);

        update(taskEntity);
      }
    }
  }

  /**
   * Change is detected by comparing owner names, not ids. Example: owner null, ownerId 7,
   * ownerName null → the condition is false and nothing changes. Owner 'A', ownerName null,
   * ownerId 7 → the condition is true and the name is looked up from id 7.
   */
  public void changeTaskOwner(TaskEntity taskEntity, Long ownerId, String ownerName)
  {
    if (((taskEntity.getOwner() != null) && (!taskEntity.getOwner().equals(ownerName))) || ((taskEntity.getOwner() == null) && (ownerName != null)))
    {
      // When the user lookup fails or the user has no name, ownerName stays null and the task is
      // saved with an id but no owner name.
      if ((ownerId != null) && (ownerName == null))
      {
        User owner = WfUtils.findUserById(ownerId);
        if ((owner != null) && (owner.getName() != null)) {
          ownerName = owner.getName().toString();
        }
      }

      taskEntity.setOwner(ownerName);
      taskEntity.setOwnerId(ownerId);

      if (taskEntity.getId() != null) {
        getHistoryManager().recordTaskOwnerChange(taskEntity.getId(), ownerId, taskEntity.getOwner());

        // The new owner is linked as a participant of the process instance. The previous owner's
        // link is not removed here.
        addOwnerIdentityLink(taskEntity);

        update(taskEntity);
      }
    }
  }

  /**
   * Runs the 'assignment' task listeners, then records the assignment in history. Callers set the
   * assignee fields before calling this.
   */
  protected void fireAssignmentEvents(TaskEntity taskEntity)
  {
    getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners(taskEntity, "assignment");

    getHistoryManager().recordTaskAssignment(taskEntity);
  }

  /**
   * Guarded on the resolved process instance object, so a task whose instance cannot be resolved
   * gets no assignee link.
   */
  private void addAssigneeIdentityLinks(TaskEntity taskEntity)
  {
    if ((taskEntity.getAssigneeId() != null) && (taskEntity.getProcessInstance() != null))
      getIdentityLinkEntityManager().involveUser(taskEntity.getProcessInstance(), taskEntity.getAssigneeId(), "dynparticipant");
  }

  /**
   * Links the owner only when both the owner id and the process instance id are set.
   */
  protected void addOwnerIdentityLink(TaskEntity taskEntity)
  {
    if ((taskEntity.getOwnerId() != null) && (taskEntity.getProcessInstanceId() != null))
      getIdentityLinkEntityManager().involveUser(taskEntity.getProcessInstance(), taskEntity.getOwnerId(), "dynparticipant");
  }

  /**
   * Deletes every task of the process instance. When events are enabled, an activity-cancelled
   * event is dispatched per task first. Each task then goes through deleteTask with cancel=false,
   * so no second cancelled event is sent for it. Subtasks are removed by deleteTask's recursion;
   * if a subtask's own list entry comes up later, the deleted flag stops it when it is the same
   * entity object.
   */
  public void deleteTasksByProcessInstanceId(Long processInstanceId, String deleteReason, boolean cascade)
  {
    List<TaskEntity> tasks = findTasksByProcessInstanceId(processInstanceId);
    Iterator<TaskEntity> taskIterator = tasks.iterator();
    while (taskIterator.hasNext()) {
      TaskEntity task = taskIterator.next();

      if (getEventDispatcher().isEnabled()) {
        getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createActivityCancelledEvent(task.getExecution().getActivityId(), task.getName().getLocaleValue(), task.getExecutionId(), task.getProcessInstanceId(), task.getProcessDefinitionId(), "userTask", deleteReason));
      }

      deleteTask(task, deleteReason, cascade, false);
    }
  }

  /**
   * Removes a runtime task in this order: delete listeners, subtasks (when subs is true), identity
   * links, variables, history (removed with cascade, else closed with the reason), the row, then
   * audit points of unassigned manual tasks, then events. Last, the to-do group is deleted when
   * this was its last top-level member. Setting the deleted flag before the recursion stops a task
   * from being processed twice on one entity.
   */
  public void deleteTask(TaskEntity task, String deleteReason, boolean cascade, boolean cancel, boolean subs)
  {
    // A task already marked deleted makes the call do nothing, so repeated or recursive calls on
    // the same entity stop here.
    if (task.isDeleted()) {
      return;
    }

    String taskSource = task.getSource();
    // Listeners run for any task whose source is not 'wf'. For 'wf' tasks they run when the reason
    // starts with 'terminate end event' or 'multiInstance delete', or when the reason is not 'task
    // withdraw' and the current element is not a YunzhijiaTask. Example: a 'wf' task with reason
    // 'task withdraw' gets no delete listener; the same task with 'terminate end event x' does.
    boolean canExecuteListener = (!taskSource.equalsIgnoreCase("wf")) || (((WfUtils.isNotEmpty(deleteReason)) && ((deleteReason.startsWith("terminate end event")) || (deleteReason.startsWith("multiInstance delete")))) || ((!"task withdraw".equals(deleteReason)) && (!(task.getExecution().getCurrentFlowElement() instanceof YunzhijiaTask))));

    if (canExecuteListener)
      try
      {
        // deleteReason is exposed to delete listeners as a transient local variable and removed in
        // finally, so it does not outlive the listener call even when a listener throws.
        task.setTransientVariableLocal("deleteReason", deleteReason);
        getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners(task, "delete");
      }
      finally
      {
        task.removeTransientVariableLocal("deleteReason");
      }

    // Marked deleted before the subtasks are handled, so a recursive path back to this entity
    // stops at the isDeleted check.
    task.setDeleted(true);
    Long taskId = task.getId();
    if (subs) {
      List<TaskEntity> subTasks = findTasksByParentTaskId(taskId);
      for (TaskEntity subTask : subTasks) {
        // Each subtask takes the parent's execution type first, so its history records the same
        // type. The subtask is deleted through the four-argument overload, which passes subs=true,
        // so nesting of any depth is walked.
        changeTaskExecutionType(subTask, task.getExecutionType());
        deleteTask(subTask, deleteReason, cascade, cancel);
      }
    }

    getIdentityLinkEntityManager().deleteIdentityLinksByTask(task);
    getVariableInstanceEntityManager().deleteVariableInstanceByTask(task);

    // With cascade the historic task is removed entirely. Otherwise history keeps it and records
    // its end with deleteReason.
    if (cascade)
      getHistoricTaskInstanceEntityManager().delete(taskId);
    else {
      getHistoryManager().recordTaskEnd(taskId, deleteReason);
    }
    // fireDeleteEvent is false because ENTITY_DELETED is dispatched explicitly below, after the
    // related records are gone. The override of delete also lowers the execution task count here.
    delete(task, false);

    // Audit point instances are removed only for manual ('byHand') tasks whose assignee id is
    // empty. Tasks with an assignee keep theirs.
    if ((WfUtils.isEmpty(task.getAssigneeId())) && ("byHand".equals(task.getExecutionType())))
    {
      List<AuditPointInstanceEntity> auditPointInstances = getAuditPointInstanceEntityManager().findAuditPointInstancesByTaskId(taskId);
      for (AuditPointInstanceEntity auditPointInstanceEntity : auditPointInstances) {
        getAuditPointInstanceEntityManager().delete(auditPointInstanceEntity);
      }
    }

    if (getEventDispatcher().isEnabled()) {
      // The cancelled event tolerates a null execution here. ENTITY_DELETED is sent whenever the
      // dispatcher is enabled, whether or not cancel is set.
      if (cancel) {
        getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createActivityCancelledEvent(task.getExecution() != null ? task.getExecution().getActivityId() : null, task.getName().getLocaleValue(), task.getExecutionId(), task.getProcessInstanceId(), task.getProcessDefinitionId(), "userTask", deleteReason));
      }

      getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_DELETED, task));
    }

    // Withdrawn tasks and subtasks return here and leave the to-do group untouched, so only
    // removing a top-level task can empty a group.
    if (("task withdraw".equals(deleteReason)) || (!WfUtils.isEmpty(task.getParentTaskId()))) {
      return;
    }
    Long taskGroupNumber = Long.valueOf(0L);
    // The groupnumber property can come back as a referenced object; in that case its 'number' is
    // copied onto the entity. Otherwise the plain group number is used. A value of 0 means the
    // task belongs to no group.
    if ((task.getDynamicObject().get("groupnumber") instanceof DynamicObject)) {
      taskGroupNumber = Long.valueOf(((DynamicObject)task.getDynamicObject().get("groupnumber")).getLong("number"));
      task.setGroupNumber(taskGroupNumber);
    } else {
      taskGroupNumber = task.getGroupNumber();
    }

    if (taskGroupNumber.longValue() == 0L) {
      return;
    }
    // Scans every task carrying the same group number. The group survives when any task other than
    // this one or its direct subtasks remains. Example: group 42 holds task 100, its subtask 101
    // and task 200 → 200 sets isDelete false and the group stays. With only 100 and 101 left, the
    // group row is deleted.
    QFilter[] filters = { new QFilter("groupnumber", "=", taskGroupNumber) };
    boolean isDelete = true;
    List<TaskEntity> tasks = findByQueryFilters(filters);
    for (int i = 0; i < tasks.size(); i++) {
      TaskEntity taskEntity = tasks.get(i);
      if ((taskId.equals(taskEntity.getId())) || ((!WfUtils.isEmpty(taskEntity.getParentTaskId())) && (taskId.equals(taskEntity.getParentTaskId())))) {
        continue;
      }
      isDelete = false;
    }

    if (isDelete) {
      TaskToDoGroupEntityManager groupManager = Context.getCommandContext().getTaskToDoGroupEntityManager();
      // findById can return null, for a group that was never stored or was already removed, so the
      // delete is guarded.
      TaskToDoGroupEntity taskToDoGroupEntity = groupManager.findById(taskGroupNumber);
      if (taskToDoGroupEntity != null)
        groupManager.delete(taskToDoGroupEntity);
    }
  }

  /**
   * Convenience overload that always walks subtasks.
   */
  public void deleteTask(TaskEntity task, String deleteReason, boolean cascade, boolean cancel)
  {
    deleteTask(task, deleteReason, cascade, cancel, true);
  }

  /**
   * After the base delete, the execution's task count is lowered when counting is enabled both
   * globally and for that execution. Tasks without an execution id are left out, matching insert,
   * which counts only when an execution was supplied.
   */
  public void delete(TaskEntity entity, boolean fireDeleteEvent)
  {
    super.delete(entity, fireDeleteEvent);

    if ((entity.getExecutionId() != null) && (isExecutionRelatedEntityCountEnabledGlobally())) {
      CountingExecutionEntity countingExecutionEntity = (CountingExecutionEntity)entity.getExecution();
      if (isExecutionRelatedEntityCountEnabled(countingExecutionEntity))
        countingExecutionEntity.setTaskCount(countingExecutionEntity.getTaskCount() - 1);
    }
  }

  /**
   * Equality filter on executionId through the inherited query builder. The two finders below
   * follow the same pattern for process instance and parent task.
   */
  public List<TaskEntity> findTasksByExecutionId(Long executionId)
  {
    EntityQueryBuilder<TaskEntity> eb = createQueryBuilder().addFilter("executionId", executionId);
    return findByQueryBuilder(eb);
  }

  public List<TaskEntity> findTasksByProcessInstanceId(Long processInstanceId)
  {
    EntityQueryBuilder<TaskEntity> eb = createQueryBuilder().addFilter("processInstanceId", processInstanceId);
    return findByQueryBuilder(eb);
  }

  public List<TaskEntity> findTasksByParentTaskId(Long parentTaskId)
  {
    EntityQueryBuilder<TaskEntity> eb = createQueryBuilder().addFilter("parentTaskId", parentTaskId);
    return findByQueryBuilder(eb);
  }

  /**
   * Deletes by id and walks subtasks.
   */
  public void deleteTask(Long taskId, String deleteReason, boolean cascade)
  {
    deleteTask(taskId, deleteReason, cascade, true);
  }

  /**
   * A missing runtime task is not an error. With cascade the historic record is still deleted;
   * otherwise nothing happens. A found task is deleted with cancel=false.
   */
  public void deleteTask(Long taskId, String deleteReason, boolean cascade, boolean sub)
  {
    TaskEntity task = findById(taskId);
    if (task != null)
      deleteTask(task, deleteReason, cascade, false, sub);
    else if (cascade)
      getHistoricTaskInstanceEntityManager().delete(taskId);
  }

  /**
   * Only manual ('byHand') tasks are returned for the business key; tasks of other execution types
   * are filtered out.
   */
  public List<TaskEntity> findTasksByBusinessKey(String businessKey)
  {
    EntityQueryBuilder eb = createQueryBuilder().addFilter("businessKey", businessKey).addFilter("executionType", "byHand");
    return findByQueryBuilder(eb);
  }

  /**
   * Sets the type on the entity. For a task with an id, it then records the type in history and
   * updates the row. deleteTask uses this to pass a parent's type on to its subtasks.
   */
  public void changeTaskExecutionType(TaskEntity taskEntity, String executionType)
  {
    taskEntity.setExecutionType(executionType);
    if ((taskEntity != null) && (taskEntity.getId() != null)) {
      getHistoryManager().recordTaskExecutionTypeChange(taskEntity.getId(), executionType);
      update(taskEntity);
    }
  }

  /**
   * Rebuilds a runtime task from its historic record. It resets the handle state by category,
   * rejoins a to-do group and inserts the task. It then points history at the new task, clears the
   * delete reason and moves participant links from history back to runtime. Last, it reapplies
   * page parameters from the BPMN user-task definition.
   */
  public TaskEntity recoverTask(HistoricTaskInstanceEntity historicTask) {
    TaskEntity task = new TaskEntityImpl(historicTask);
    // Categories are checked in order: audit → willApproval, bill → unConverted, user →
    // willHandled. Each may become 'dismissed' when its current activity was a rejection. A
    // category matching none keeps the state the constructor copied.
    if (BpmnModelUtil.instanceofAuditTask(task.getCategory())) {
      task.setHandleState("willApproval");
      resetTaskHandleState(historicTask, task);
    } else if (BpmnModelUtil.instanceofBillTask(task.getCategory())) {
      task.setHandleState("unConverted");
      resetTaskHandleState(historicTask, task);
    } else if (BpmnModelUtil.instanceofUserTask(task.getCategory())) {
      task.setHandleState("willHandled");
      resetTaskHandleState(historicTask, task);
    }

    Long groupNumber = TaskHelper.addGroupInfo(task, task.getExecution());
    task.setGroupNumber(groupNumber);

    insert(task, true);

    // History is linked to the task after the insert, so the historic record refers to the
    // inserted runtime task.
    getHistoryManager().recordTaskId(task);

    // Clearing the delete reason removes the reason the historic task was ended with.
    historicTask.setDeleteReason(null);

    // Restores only direct participant links of this task (delegateid 0, type 'participant');
    // delegated entries stay in history.
    QFilter qFilter1 = new QFilter("taskid", "=", historicTask.getId());
    QFilter qFilter2 = new QFilter("delegateid", "=", Long.valueOf(0L));
    QFilter qFilter3 = new QFilter("type", "=", "participant");

    QFilter[] filters = { qFilter1, qFilter2, qFilter3 };
    List<HistoricIdentityLinkEntity> list = getHistoricIdentityLinkEntityManager().findByQueryFilters(filters);
    // The participant name is cleared before the participants are added back one by one.
    task.setParticipantName(null);
    for (HistoricIdentityLinkEntity hisParticipant : list) {
      // Each historic link is deleted and replaced by a new runtime link. addUserIdentityLink then
      // copies owner, delegate, display and trust name onto that link and its historic
      // counterpart.
      getHistoricIdentityLinkEntityManager().delete(hisParticipant);
      addUserIdentityLink(hisParticipant, task);
    }

    // The last argument is null, so the element is resolved from definition, instance and task
    // key. planSavePageParameter then stores that element's page parameters on the task.
    UserTask userTask = ParticipantRangeUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getTaskDefinitionKey(), null);

    TaskHelper.planSavePageParameter(userTask, task);
    return task;
  }

  /**
   * Sets 'dismissed' when the historic task has a current activity instance and the task helper
   * reports a rejection back to this node. Otherwise the default chosen by recoverTask stands. The
   * cast requires the historic entity to be HistoricTaskInstanceEntityImpl.
   */
  private void resetTaskHandleState(HistoricTaskInstanceEntity historicTask, TaskEntity task) {
    Long curActInst = ((HistoricTaskInstanceEntityImpl)historicTask).getCurrentActInst();
    if (WfUtils.isNotEmpty(curActInst)) {
      TaskHelper helper = Context.getProcessEngineConfiguration().getTaskHelper();
      boolean isReject = helper.isRejectTask(task.getProcessInstanceId(), curActInst, task.getTaskDefinitionKey());

      if (isReject)
        task.setHandleState("dismissed");
    }
  }

  /**
   * Creates a runtime participant link for the historic user and copies owner, delegate, display
   * and, when present, trust name onto it. The same values are then written to the historic link
   * found under the new link's id. A null link from addUserIdentityLink skips both updates, and an
   * empty trust name does not overwrite the existing one.
   */
  private void addUserIdentityLink(HistoricIdentityLinkEntity hiIdentityLink, TaskEntity task)
  {
    IdentityLinkEntity identityLink = task.addUserIdentityLink(hiIdentityLink.getUserId(), "participant");
    if (identityLink != null) {
      identityLink.setOwnerId(hiIdentityLink.getOwnerId());
      identityLink.setDelegateId(hiIdentityLink.getDelegateId());
      identityLink.setDisplay(hiIdentityLink.isDisplay());
      ILocaleString trustName = hiIdentityLink.getTrustName();
      if (!WfUtils.isEmpty(trustName))
        identityLink.setTrustName(trustName);
      getIdentityLinkEntityManager().update(identityLink);

      // The historic link is looked up by the runtime link's id, so a record is found only when
      // the two share that id.
      HistoricIdentityLinkEntity hiIdentityLinkEntity = getHistoricIdentityLinkEntityManager().findById(identityLink.getId());
      if (hiIdentityLinkEntity != null) {
        hiIdentityLinkEntity.setOwnerId(identityLink.getOwnerId());
        hiIdentityLinkEntity.setDelegateId(identityLink.getDelegateId());
        hiIdentityLinkEntity.setDisplay(identityLink.isDisplay());
        ILocaleString hiTrustName = identityLink.getTrustName();
        if (!WfUtils.isEmpty(hiTrustName))
          hiIdentityLinkEntity.setTrustName(hiTrustName);
        getHistoricIdentityLinkEntityManager().update(hiIdentityLinkEntity);
      }
    }
  }

  /**
   * To-do list variant named ForMC. Rows are the user's participant entries that are not inside a
   * composite task and where both the task and the participant are displayed. Names come from the
   * task and participant locale tables in the request language. The page is cut from top
   * start+limit rows, then marks, formatted names, freeze, suspension and current subject are
   * applied per row.
   */
  public DynamicObjectCollection getToHandleTasksByParticipantIdForMC(String uid, String billType, String entityNumber, int start, int limit, String fiterSql, String showType, List<Object> paramsList, String orderBy)
  {
    String masterTableAlias = "a";
    String multiLangTableAlias = "b";
    String participantTableAlias = "c";
    String participantMultiLangTableAlias = "d";
    // Each getGeneralLangSQL call yields one select-list fragment for a multilingual column. Its
    // fifth argument is the alias that the row loop reads back, for example startnameformat or
    // currentsubject.
    String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fentityName", "entityname", "entityname");

    String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "FSTARTNAME", "startname", "startname");

    String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fsubject", "subject", "subject");

    String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fname", "name", "name");

    String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fsendername", "sendername", "sendername");

    // priorityshow is filled from the entity name only to reserve the column. The loop overwrites
    // it on every row with the user's mark set or an empty string.
    String priorityShowSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fentityName", "priorityshow", "entityname");

    String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fsendernameformat", "sendernameformat", "sendernameformat");

    String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fstartnameformat", "startnameformat", "startnameformat");

    String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", participantTableAlias, participantMultiLangTableAlias, "fcurrentsubject", "currentsubject", "currentsubject");

    // showType picks the end type to exclude: 'mobile' hides tasks with fendtype 'pc', any other
    // non-empty value hides 'mobile' tasks, and an empty showType excludes nothing.
    String endType = "";
    if (WfUtils.isNotEmpty(showType)) {
      endType = "mobile".equals(showType) ? "pc" : "mobile";
    }
    String endTypeCondition = WfUtils.isEmpty(endType) ? " " : " AND a.fendtype != '" + endType + "' ";
    String entityCondition = WfUtils.isEmpty(entityNumber) ? " " : "and a.fentitynumber = ? ";
    String billTypeCondition = WfUtils.isEmpty(billType) ? " " : "and a.fbilltype = ? ";
    String filterCondition = WfUtils.isEmpty(fiterSql) ? " " : fiterSql;
    StringBuilder sql = new StringBuilder();
    // top start+limit fetches enough rows for the requested page, and
    // toPlainDynamicObjectCollection keeps rows from start on. Example: start 20, limit 10 → top
    // 30, rows 20–29 returned. The caller's orderBy goes before the fixed priority and
    // creation-date keys, which then only break ties.
    sql.append("select top ").append(start + limit).append(" ").append("a.fid id").append(", ").append("a.FHANDLESTATE handlestate").append(", ").append("a.FSUSPENSIONSTATE suspensionstate").append(", ").append(nameSQL).append(", ").append(senderNameSQL).append(", ").append(senderNameFormatSQL).append(", ").append(entityNameSQL).append(", ").append(startNameSQL).append(", ").append(startNameFormatSQL).append(",").append(subjectSQL).append(", ").append(priorityShowSQL).append(", ").append(currentSubjectSQL).append(", ").append("a.FISACTIVE active").append(", ").append("a.fbillno billno").append(", ").append("c.FPRIORITY priority").append(", ").append("c.ftype \"type\"").append(", ").append("c.FCREATEDATE createdate").append(" ").append("from t_wf_task a").append(" ").append("left join t_wf_task_l b on a.fid=b.fid and b.FLOCALEID = ?").append(" ").append("left join t_wf_participant c on a.fid=c.ftaskid").append(" ").append("left join t_wf_participant_l d on c.fid=d.fid and d.FLOCALEID = ?").append(" ").append("where c.ftaskid>0 and c.fuserid = ? and c.fcompositetaskid = 0 and a.FISDISPLAY = '1' and c.fisdisplay = '1' ").append(endTypeCondition).append(entityCondition).append(billTypeCondition).append(filterCondition).append(" ").append("order by ").append(WfUtils.isEmpty(orderBy) ? "" : new StringBuilder().append(orderBy).append(",").toString()).append(" c.FPRIORITY desc, c.FCREATEDATE desc;");

    List<Object> sqlParams = new ArrayList<>();
    String lang = RequestContext.get().getLang().toString();
    // Parameter order must follow the placeholders: b locale, d locale, user id, then entityNumber
    // before billType (their conditions are appended in that order), then paramsList for fiterSql.
    if (WfUtils.isEmpty(entityNumber))
      sqlParams.addAll(Arrays.asList(new Object[] { lang, lang, Long.valueOf(uid) }));
    else {
      sqlParams.addAll(Arrays.asList(new Object[] { lang, lang, Long.valueOf(uid), entityNumber }));
    }

    if (WfUtils.isNotEmpty(billType)) {
      sqlParams.add(billType);
    }
    sqlParams.addAll(paramsList);
    DataSet ds = DB.queryDataSet("WfTaskCenter.wf_task.queryMCGridData", DBRoute.workflow, sql.toString(), sqlParams.toArray());
    Throwable primaryError = null;
    try
    {
      DynamicObjectCollection taskDataResultCollection = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);

      // Because the user and rule-type tests sit in the ON clause of a LEFT JOIN, relation rows of
      // other users still come back, with a null mark name. The isNotEmpty check below drops them,
      // so the map holds only this user's non-folder marks.
      StringBuilder markSql = new StringBuilder();
      markSql.append("select a.FTASKID taskid, b.fnumber name ").append("from t_wf_rtrelation a ").append("LEFT JOIN t_wf_taskmark b ON a.FMARKID = b.FID and a.FUSERID = ? AND a.FRULETYPE != 'folder';");

      Map<Long, Set<String>> markMap = new HashMap<>();
      try {
        DataSet markDs = DB.queryDataSet("WfTaskCenter.wf_taskmark.queryGridData", DBRoute.workflow, markSql.toString(), new Object[] { Long.valueOf(uid) });
        Throwable markError = null;
        try
        {
          Iterator<Row> iter = markDs.iterator();
          while (iter.hasNext()) {
            Row row = iter.next();
            Long taskid = row.getLong("taskid");
            String value = row.getString("name");
            if (WfUtils.isNotEmpty(value))
              if (markMap.containsKey(taskid)) {
                Set<String> values = markMap.get(taskid);
                values.add(value);
              } else {
                Set<String> values = new HashSet<>();
                values.add(value);
                markMap.put(taskid, values);
              }
          }
        }
        catch (Throwable thrown)
        {
          markError = thrown; throw thrown;
        }
        finally {
          if (markDs != null) if (markError != null) try { markDs.close(); } catch (Throwable closeError) { markError.addSuppressed(closeError); } else markDs.close();
        }
      }
      catch (Exception e) {
        this.logger.error(e.getMessage(), e);
      }
      // When display settings are on, non-empty formatted starter and sender names replace the
      // plain ones.
      boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
      for (DynamicObject taskData : taskDataResultCollection) {
        Long taskid = taskData.getLong("id");
        if ((isDisplaySetting) && (WfUtils.isNotEmpty(taskData.getString("startnameformat"))))
          taskData.set("startname", taskData.get("startnameformat"));
        if ((isDisplaySetting) && (WfUtils.isNotEmpty(taskData.getString("sendernameformat"))))
          taskData.set("sendername", taskData.get("sendernameformat"));
        // priorityshow receives the Set of mark names itself, not a joined string.
        // specialHandleProperties joins with commas instead.
        if (markMap.get(taskid) != null)
          taskData.set("priorityshow", markMap.get(taskid));
        else {
          taskData.set("priorityshow", "");
        }
        // Inactive tasks (FISACTIVE '0') become 'freeze'. The suspension check runs next and
        // overrides it, so a suspended inactive task reads 'manualSuspended'.
        Object active = taskData.get("active");
        if (active != null) {
          String isActive = (String)active;
          if ("0".equals(isActive))
            taskData.set("handlestate", "freeze");
        }
        String suspensionstate = taskData.getString("suspensionstate");
        if (ManagementConstants.SUSPENDED.getStateCode().equals(suspensionstate)) {
          taskData.set("handlestate", "manualSuspended");
        }
        // A non-blank participant-specific subject replaces the task subject on the row.
        if (StringUtils.isNotBlank(taskData.getString("currentsubject"))) {
          taskData.set("subject", taskData.getString("currentsubject"));
        }
      }
      return taskDataResultCollection;
    }
    catch (Throwable thrown)
    {
      primaryError = thrown; throw thrown;
    }
    finally {
      if (ds != null) if (primaryError != null) try { ds.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else ds.close();
    }
  }

  /**
   * General to-do list for one participant. It shares the ForMC base query but filters display
   * through a bound '1', does not check the participant's display flag, and adds columns for URLs,
   * bill name, user image, open id and state text. Several FBUSINESSKEY aliases only reserve
   * columns that the row loop overwrites.
   */
  public DynamicObjectCollection getToHandleTasksByParticipantId(String uid, String billType, String entityNumber, int start, int limit, String fiterSql, String showType, List<Object> paramsList, String orderBy)
  {
    // Localized labels for the 'text' column. A state missing from this map, such as
    // manualSuspended, gets empty text.
    Map<String, String> stateMap = new HashMap<>();
    stateMap.put("dismissed", ResManager.loadKDString("被驳回", "TaskEntityManagerImpl_1", "bos-wf-engine", new Object[0]));

    stateMap.put("willApproval", ResManager.loadKDString("待审批", "TaskEntityManagerImpl_2", "bos-wf-engine", new Object[0]));

    stateMap.put("freeze", ResManager.loadKDString("已冻结", "TaskEntityManagerImpl_3", "bos-wf-engine", new Object[0]));

    stateMap.put("willHandled", ResManager.loadKDString("待处理", "TaskEntityManagerImpl_4", "bos-wf-engine", new Object[0]));

    String endType = "";
    String lang = RequestContext.get().getLang().toString();
    // Unlike the ForMC variant, only 'mobile' and 'pc' set an excluded end type; any other
    // showType excludes nothing.
    if ("mobile".equals(showType))
      endType = "pc";
    else if ("pc".equals(showType)) {
      endType = "mobile";
    }
    String masterTableAlias = "a";
    String multiLangTableAlias = "b";
    String participantTableAlias = "c";
    String participantMultiLangTableAlias = "d";
    String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fentityName", "entityname", "entityname");

    String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "FSTARTNAME", "startname", "startname");

    String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fsubject", "subject", "subject");

    String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fname", "name", "name");

    String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fsendername", "sendername", "sendername");

    String priorityShowSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fentityName", "priorityshow", "entityname");

    String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fsendernameformat", "sendernameformat", "sendernameformat");

    String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fstartnameformat", "startnameformat", "startnameformat");

    String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", participantTableAlias, participantMultiLangTableAlias, "fcurrentsubject", "currentsubject", "currentsubject");

    String sql = new StringBuilder().append("select top ").append(start + limit).append(" a.fid id,").append(entityNameSQL).append(",").append(startNameSQL).append(",a.FSTARTERID initiatorId,").append(subjectSQL).append(",").append("a.FHANDLESTATE handlestate,").append("a.FSUSPENSIONSTATE suspensionstate,").append(nameSQL).append(",").append(senderNameSQL).append(",").append(senderNameFormatSQL).append(",").append(startNameFormatSQL).append(",a.FCREATEDATE createdate,").append("a.FISACTIVE active,").append(priorityShowSQL).append(",a.fbillno billno,a.FMOBILEFORMKEY mobileformkey,a.fprocessingmobilepage processingmobilepage,a.FPROCESSINGPAGE processingpage,a.FCATEGORY category,c.FPRIORITY priority,a.FBUSINESSKEY businesskey,a.FBUSINESSKEY url,a.FBUSINESSKEY billName,a.FBUSINESSKEY userImgUrl,a.FBUSINESSKEY openId,a.FGROUPNUMBER groupNumber,a.FBUSINESSKEY \"text\",c.ftype \"type\",c.FCREATEDATE c_createdate").append(",").append(currentSubjectSQL).append(" from t_wf_task a").append(" left JOIN t_wf_task_l b on a.fid=b.fid and b.FLOCALEID = ?").append(" left JOIN t_wf_participant c on a.fid=c.ftaskid  left join t_wf_participant_l d on c.fid=d.fid and d.FLOCALEID = ? ").append(" where c.ftaskid>0 and c.fuserid = ? and c.fcompositetaskid = 0 and a.FISDISPLAY = ? ").append(WfUtils.isEmpty(endType) ? "" : new StringBuilder().append("AND a.fendtype != '").append(endType).append("'").toString()).append(" ").append(WfUtils.isEmpty(billType) ? "" : "and a.fbilltype = ?").append(" ").append(WfUtils.isEmpty(entityNumber) ? "" : "and a.fentitynumber = ?").append(" ").append(WfUtils.isEmpty(fiterSql) ? "" : fiterSql).append(" order by ").append(WfUtils.isEmpty(orderBy) ? "" : new StringBuilder().append(orderBy).append(",").toString()).append(" c.FPRIORITY DESC, c.FCREATEDATE DESC ").toString();

    List<Object> params = new ArrayList<>();
    // Order matches the placeholders: b locale, d locale, user, display flag '1', then billType
    // and entityNumber as their conditions are appended, then the filter parameters.
    params.addAll(Arrays.asList(new Object[] { lang, lang, Long.valueOf(uid), "1" }));
    if (WfUtils.isNotEmpty(billType)) {
      params.add(billType);
    }
    if (WfUtils.isNotEmpty(entityNumber)) {
      params.add(entityNumber);
    }
    params.addAll(paramsList);
    DataSet ds = DB.queryDataSet(WF_TASK_CENTER_WF_TASK_QUERY_GRID_DATA, DBRoute.workflow, sql, params.toArray());

    Throwable primaryError = null;
    try { DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);

      String markSql = "SELECT a.FTASKID taskid,b.fnumber name from t_wf_rtrelation a LEFT JOIN t_wf_taskmark b ON a.FMARKID = b.FID and a.FUSERID = ? AND a.FRULETYPE != 'folder' ";

      Object[] markSqlParams = { Long.valueOf(uid) };
      Map<Long, Set<String>> markMap = new HashMap<>();
      try {
        DataSet markDs = DB.queryDataSet("WfTaskCenter.wf_taskmark.queryGridData", DBRoute.workflow, markSql, markSqlParams);

        Throwable markError = null;
        try { Iterator<Row> iter = markDs.iterator();
          while (iter.hasNext()) {
            Row row = iter.next();
            Long taskid = row.getLong("taskid");
            String value = row.getString("name");
            if (WfUtils.isNotEmpty(value))
              if (markMap.containsKey(taskid)) {
                Set<String> values = markMap.get(taskid);
                values.add(value);
              } else {
                Set<String> values = new HashSet<>();
                values.add(value);
                markMap.put(taskid, values);
              }
          }
        }
        catch (Throwable thrown)
        {
          markError = thrown; throw thrown;
        }
        finally {
          if (markDs != null) if (markError != null) try { markDs.close(); } catch (Throwable closeError) { markError.addSuppressed(closeError); } else markDs.close();
        }
      } catch (Exception e) {
        this.logger.error(e.getMessage(), e);
      }
      for (DynamicObject dyObject : ret) {
        Long taskid = dyObject.getLong("id");
        if (markMap.get(taskid) != null)
          dyObject.set("priorityshow", markMap.get(taskid));
        else {
          dyObject.set("priorityshow", "");
        }
        String category = dyObject.getString("category");
        String pCaption = MessageServiceUtil.getPCCaption(dyObject.getString("startname"), dyObject.getString("entityname"));
        String mCaption = MessageServiceUtil.getMBCaption(dyObject.getString("entityname"));
        // The URL builder gets both PC and mobile pages and captions. The boolean is true only
        // when the category is non-empty and a plain user task.
        String url = MessageServiceUtil.buildWebPageForTaskUrl(dyObject.getString("processingpage"), dyObject.getString("processingmobilepage"), dyObject.getLong("id"), "toHandle", dyObject.getString("businesskey"), (WfUtils.isNotEmpty(category)) && (BpmnModelUtil.instanceofUserTaskOnly(category)), pCaption, mCaption);

        dyObject.set("url", url);
        Object active = dyObject.get("active");
        if (active != null) {
          String isActive = (String)active;
          if ("0".equals(isActive)) {
            dyObject.set("handlestate", "freeze");
          }
        }
        String suspensionstate = dyObject.getString("suspensionstate");
        if (ManagementConstants.SUSPENDED.getStateCode().equals(suspensionstate))
          dyObject.set("handlestate", "manualSuspended");
        // billName fills the localized two-slot pattern with the starter name, then the entity
        // name.
        dyObject.set("billName", String.format(ResManager.loadKDString("%s发起的%s", "TaskEntityManagerImpl_5", "bos-wf-engine", new Object[0]), new Object[] { dyObject.getString("startname"), dyObject.getString("entityname") }));

        Long initiatorId = (Long)dyObject.get("initiatorId");
        // One user-info lookup runs per row; the returned map supplies imgUrl and openId for the
        // initiator.
        Map<String, Object> map = ProcessAssistantUtil.queryUserInfo(initiatorId);
        dyObject.set("userImgUrl", map.get("imgUrl"));
        dyObject.set("openId", map.get("openId"));
        // Read after the freeze and suspension rewrites, so the text reflects the adjusted state.
        String state = dyObject.getString("handlestate");
        if ((WfUtils.isNotEmpty(state)) && (WfUtils.isNotEmpty(stateMap.get(state)))) {
          dyObject.set("text", stateMap.get(state));
        }
        else {
          dyObject.set("text", "");
        }
        // Coordination entries show the participant row's creation date instead of the task's.
        if ("coordinate".equals(dyObject.getString("type")))
          dyObject.set("createdate", dyObject.get("c_createdate"));
        if (StringUtils.isNotBlank(dyObject.getString("currentsubject"))) {
          dyObject.set("subject", dyObject.getString("currentsubject"));
        }

      }

      // Without a caller ordering, the page is re-sorted in memory: participant priority
      // descending, then createdate descending. createdate can already hold c_createdate for
      // coordination rows, so this order can differ from the SQL order. Example: priorities 5 and
      // 2 → 5 first; equal priorities → later date first; a null date compares equal.
      if (WfUtils.isEmpty(orderBy)) {
        Collections.sort(ret, new Comparator<DynamicObject>()
        {
          private static final String PRIORITY = "priority";

          public int compare(DynamicObject a, DynamicObject b)
          {
            int pA = a.getInt(PRIORITY);
            int pB = b.getInt(PRIORITY);

            if (pA > pB) {
              return -1;
            }
            if (pA < pB) {
              return 1;
            }
            Date valA = a.getDate(CREATEDATE);
            Date valB = b.getDate(CREATEDATE);
            if ((valA == null) || (valB == null)) {
              return 0;
            }
            return valB.compareTo(valA);
          }
        });
      }
      return ret;
    }
    catch (Throwable thrown)
    {
      primaryError = thrown; throw thrown;
    }
    finally {
      if (ds != null) if (primaryError != null) try { ds.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else ds.close();
    }
  }

  /**
   * Counts joined task-participant rows for the user that are displayed, not mobile-only and
   * outside composite tasks. A task with two such participant rows for the user counts twice.
   */
  public long getToHandleTasksCountByParticipantId(String uid, String billType, String entityNumber, String filterSql, List<Object> paramsList)
  {
    String sql = null;
    String entityFilter = "";
    String billFilter = "";
    List<Object> params = new ArrayList<>();
    StringBuilder sb = new StringBuilder();
    // The task locale join and its language parameter are added only when a filter is supplied, so
    // the filter text can use alias B. The language then goes first because its placeholder comes
    // first.
    if (WfUtils.isEmpty(filterSql)) {
      sb.append("SELECT COUNT(1) count FROM T_WF_TASK A ");
      sb.append("LEFT JOIN T_WF_PARTICIPANT c ON c.FTASKID = A.FID ");
      sb.append("WHERE c.FTASKID>0 AND c.FUSERID = ? and c.fcompositetaskid = 0 AND A.FENDTYPE != 'mobile' AND A.FISDISPLAY = '1' AND c.FISDISPLAY = '1' %s %s ");

      params.add(Long.valueOf(uid));
      if (WfUtils.isNotEmpty(billType)) {
        billFilter = " AND a.fbilltype = ?";
        params.add(billType);
      }
      if (WfUtils.isNotEmpty(entityNumber)) {
        entityFilter = " AND a.FENTITYNUMBER = ?";
        params.add(entityNumber);
      }
      // The %s slots take condition text, not values. The values stay as ? parameters, added in
      // the same order the slots are filled.
      sql = String.format(sb.toString(), new Object[] { billFilter, entityFilter });
    } else {
      sb.append("SELECT COUNT(1) count FROM T_WF_TASK A ");
      sb.append("LEFT JOIN T_WF_PARTICIPANT c ON c.FTASKID = A.FID ");
      sb.append("LEFT JOIN T_WF_TASK_L B ON B.FID = A.FID AND B.FLOCALEID = ? ");
      sb.append("WHERE c.FTASKID>0 AND c.FUSERID = ? and c.fcompositetaskid = 0 AND A.FENDTYPE != 'mobile' AND A.FISDISPLAY = '1' AND c.FISDISPLAY = '1' %s %s %s ");

      params.add(RequestContext.get().getLang().toString());
      params.add(Long.valueOf(uid));
      if (WfUtils.isNotEmpty(billType)) {
        billFilter = " AND a.fbilltype = ?";
        params.add(billType);
      }
      if (WfUtils.isNotEmpty(entityNumber)) {
        entityFilter = " AND a.FENTITYNUMBER = ?";
        params.add(entityNumber);
      }
      sql = String.format(sb.toString(), new Object[] { billFilter, entityFilter, filterSql });
    }

    params.addAll(paramsList);
    long count = 0L;
    DataSet ds = DB.queryDataSet("WFTASK.TasksCount", DBRoute.workflow, sql, params.toArray());
    Throwable primaryError = null;
    try { Iterator<Row> iter = ds.iterator();
      if (iter.hasNext()) {
        count = iter.next().getLong("count");
      }
    }
    catch (Throwable thrown)
    {
      primaryError = thrown; throw thrown;
    }
    finally {
      if (ds != null) if (primaryError != null) try { ds.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else ds.close();
    }
    return count;
  }

  /**
   * Lists the current request user's tasks filed under one folder rule (c.FRULEID). Each task is
   * joined to that user's priority relation d and participant row p. Ordering is caller order
   * first, then d.FPRIORITY and creation date. Marks for all tasks in the folder are attached
   * through specialHandleProperties with key 'folder'.
   */
  public DynamicObjectCollection getToHandleTaskByFolderId(long folderId, int start, int limit, String filterSql, List<Object> paramsList, String orderBy)
  {
    String lang = RequestContext.get().getLang().toString();
    Long userId = Long.valueOf(Long.parseLong(RequestContext.get().getUserId()));
    String masterTableAlias = "a";
    String multiLangTableAlias = "b";
    String participantTableAlias = "p";
    String participantMultiLangTableAlias = "q";
    String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fentityName", "entityname", "entityname");

    String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "FSTARTNAME", "startname", "startname");

    String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fsubject", "SUBJECT", "subject");

    String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fname", "NAME", "name");

    String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fsendername", "sendername", "sendername");

    String priorityShowSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fentityName", "priorityshow", "entityname");

    String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fsendernameformat", "sendernameformat", "sendernameformat");

    String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fstartnameformat", "startnameformat", "startnameformat");

    String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", participantTableAlias, participantMultiLangTableAlias, "fcurrentsubject", "currentsubject", "currentsubject");

    // The display condition sits in the b join, not in WHERE, so undisplayed tasks still match and
    // only lose their locale columns.
    String sql = new StringBuilder().append("SELECT top ").append(start + limit).append(" a.fid id,").append(entityNameSQL).append(",").append(startNameSQL).append(",").append(subjectSQL).append(",").append("a.FHANDLESTATE handlestate,").append("a.FSUSPENSIONSTATE suspensionstate,").append(nameSQL).append(",").append(senderNameSQL).append(",").append(senderNameFormatSQL).append(",").append(startNameFormatSQL).append(",a.FcreateDate createdate,").append("a.FISACTIVE active,").append("d.FPRIORITY,").append(priorityShowSQL).append(",a.fbillno billno, ").append(currentSubjectSQL).append(" ").append("FROM ").append("t_wf_task a ").append("LEFT JOIN t_wf_task_l b ON a.fid = b.fid AND a.FISDISPLAY = '1' and b.FLOCALEID = ? INNER JOIN t_wf_rtrelation c ON a.fid = c.ftaskid LEFT JOIN t_wf_rtrelation d ON a.fid = d.ftaskid And d.FRULETYPE = 'priority' AND d.FUSERID = ? LEFT JOIN t_wf_participant p ON a.FID = p.FTASKID left join t_wf_participant_l q on p.fid=q.fid and q.FLOCALEID = ? ").append("WHERE ").append("c.FRULEID = ? AND p.ftaskid>0 AND p.fuserid= ? AND p.fcompositetaskid = 0 AND a.fendtype != 'mobile' ").append(WfUtils.isEmpty(filterSql) ? " " : filterSql).append("ORDER BY ").append(WfUtils.isEmpty(orderBy) ? "" : new StringBuilder().append(orderBy).append(",").toString()).append("d.FPRIORITY DESC,a.FcreateDate DESC").toString();

    List<Object> params = new ArrayList<>();
    // Parameters follow placeholder order: b locale, d user, q locale, folder id, p user, then
    // filter values.
    params.addAll(Arrays.asList(new Object[] { lang, userId, lang, Long.valueOf(folderId), userId }));
    params.addAll(paramsList);
    DataSet ds = DB.queryDataSet(WF_TASK_CENTER_CUSTOM_QUERY_GRID_DATA, DBRoute.workflow, sql, params.toArray());
    Throwable primaryError = null;
    try { DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);

      // The mark lookup is limited to tasks in this folder and to the current user. The inner join
      // returns only relations that have a mark, and folder relations are excluded.
      String markSql = "select a.ftaskid taskid,b.fnumber name from t_wf_rtrelation a INNER JOIN t_wf_taskmark b ON a.FMARKID = b.fid and a.fruletype != 'folder'where a.ftaskid in (select distinct ftaskid taskid from t_wf_rtrelation c where c.FRULEID = ?) and a.fuserid = ?";

      Object[] markSqlParams = { Long.valueOf(folderId), userId };

      Map<Long, Set<String>> markMap = new HashMap<>();
      try {
        DataSet markSqlDs = DB.queryDataSet(WF_TASK_CENTER_CUSTOM_QUERY_GRID_DATA, DBRoute.workflow, markSql, markSqlParams);

        Throwable markError = null;
        try { Iterator<Row> iter = markSqlDs.iterator();
          while (iter.hasNext()) {
            Row row = iter.next();
            Long taskid = row.getLong("taskid");
            if (markMap.containsKey(taskid)) {
              Set<String> values = markMap.get(taskid);
              values.add(row.getString("name"));
            }
            else {
              Set<String> values = new HashSet<>();
              values.add(row.getString("name"));
              markMap.put(taskid, values);
            }

            String value = row.getString("name");
            if (WfUtils.isNotEmpty(value)) {
              // coordinate marks only count for users who take part in the coordination
              if (("coordinate".equals(value)) && 
                (!CoordinateRecordUtil.isParticipant(taskid, RequestContext.get().getUserId(), "coordinate"))) {
                continue;
              }
              if (CollectionUtils.isEmpty(markMap.get(taskid))) {
                Set<String> values = new HashSet<>();
                values.add(value);
                markMap.put(taskid, values);
              } else {
                Set<String> values = markMap.get(taskid);
                values.add(value);
              }
            }
          }
        }
        catch (Throwable thrown)
        {
          markError = thrown; throw thrown;
        }
        finally {
          if (markSqlDs != null) if (markError != null) try { markSqlDs.close(); } catch (Throwable closeError) { markError.addSuppressed(closeError); } else markSqlDs.close();
        }
      }
      catch (Exception e) {
        this.logger.error(e.getMessage(), e);
      }
      // Joins mark sets into priorityshow and applies freeze, suspension, formatted starter and
      // sender names and the current subject, as defined for key 'folder'.
      specialHandleProperties(ret, markMap, "folder");
      return ret;
    }
    catch (Throwable thrown)
    {
      primaryError = thrown; throw thrown;
    }
    finally {
      if (ds != null) if (primaryError != null) try { ds.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else ds.close();
    }
  }

  /**
   * Counts joined rows for the folder and the current user. The locale test is in WHERE, so tasks
   * without a locale row for the request language are not counted.
   */
  public long getToHandleTaskCountByFolderId(long folderId, String filterSql, List<Object> paramsList) {
    String lang = RequestContext.get().getLang().toString();
    String userId = RequestContext.get().getUserId();
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT count(*) count FROM t_wf_task a ");
    sql.append("LEFT JOIN t_wf_rtrelation c ON a.fid = c.FTASKID ");
    sql.append("LEFT JOIN t_wf_task_l b ON a.fid = b.FID ");
    sql.append("LEFT JOIN t_wf_participant p ON a.FID = p.FTASKID ");
    sql.append("WHERE c.FRULEID = ? and b.FLOCALEID = ? AND a.fendtype != 'mobile' ");
    sql.append("AND p.ftaskid>0 AND p.fuserid= ? AND p.fcompositetaskid = 0");
    sql.append(WfUtils.isEmpty(filterSql) ? " " : filterSql);
    List<Object> params = new ArrayList<>();
    params.addAll(Arrays.asList(new Object[] { Long.valueOf(folderId), lang, Long.valueOf(userId) }));
    params.addAll(paramsList);

    long count = 0L;
    DataSet ds = DB.queryDataSet(WF_TASK_CENTER_CUSTOM_QUERY_GRID_DATA, DBRoute.workflow, sql.toString(), params.toArray());
    Throwable primaryError = null;
    try { Iterator<Row> iter = ds.iterator();
      if (iter.hasNext()) {
        count = iter.next().getLong("count");
      }
    }
    catch (Throwable thrown)
    {
      primaryError = thrown; throw thrown;
    }
    finally {
      if (ds != null) if (primaryError != null) try { ds.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else ds.close();
    }
    return count;
  }

  /**
   * Lists tasks transferred by the current request user (c.FOWNERID, no admin forwards). The
   * sender name comes from the transfer log's assignee. The priority join and the mark lookup use
   * uid, while the owner filter uses the request user. One task can have several transfer rows, so
   * the rows are collapsed per task below.
   */
  public DynamicObjectCollection getTransferToHandleTask(String uid, int start, int limit, String filterSql, List<Object> paramsList, String orderBy)
  {
    String lang = RequestContext.get().getLang().toString();
    String masterTableAlias = "a";
    String multiLangTableAlias = "b";
    String participantTableAlias = "p";
    String participantMultiLangTableAlias = "q";
    String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fentityName", "entityname", "entityname");

    String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "FSTARTNAME", "startname", "startname");

    String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fsubject", "SUBJECT", "subject");

    String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fname", "NAME", "name");

    String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_taskhandlelog", "c", "cl", "fassignee", "sendername", "assignee");

    String priorityShowSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fentityName", "priorityshow", "entityname");

    String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_taskhandlelog", "c", "cl", "fassigneeformat", "sendernameformat", "sendernameformat");

    String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fstartnameformat", "startnameformat", "startnameformat");

    String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", participantTableAlias, participantMultiLangTableAlias, "fcurrentsubject", "currentsubject", "currentsubject");

    // The caller's order comes first, then a.fid descending, so rows of one task are adjacent
    // before the collapse.
    String sql = new StringBuilder().append("SELECT top ").append(start + limit).append(" a.fid id,").append(entityNameSQL).append(",").append(startNameSQL).append(",").append(subjectSQL).append(",").append("a.FHANDLESTATE handlestate,").append("a.FSUSPENSIONSTATE suspensionstate,").append(nameSQL).append(",").append(senderNameSQL).append(",").append(senderNameFormatSQL).append(",").append(startNameFormatSQL).append(",c.FcreateDate createdate,d.FPRIORITY,").append("a.FISACTIVE active,").append(priorityShowSQL).append(",a.fbillno billno, ").append(currentSubjectSQL).append(",a.fcreatedate ").append("FROM ").append("t_wf_task a ").append("LEFT JOIN t_wf_task_l b ON a.fid = b.fid and b.FLOCALEID = ? LEFT JOIN t_wf_taskhandlelog c ON a.fid = c.ftaskid AND c.ftype = 'transfer' AND c.fisadminforward = '0' LEFT JOIN t_wf_taskhandlelog_l cl ON c.fid = cl.fid AND cl.FLOCALEID = ?  LEFT JOIN t_wf_rtrelation d ON a.fid = d.ftaskid And d.FRULETYPE = 'priority' AND d.FUSERID = ? LEFT JOIN t_wf_participant p on a.FID = p.FTASKID LEFT JOIN t_wf_participant_l q on p.FID = q.FID AND q.FLOCALEID = ? ").append("WHERE ").append("c.FOWNERID = ?  and p.ftaskid>0 and p.fcompositetaskid = 0 and a.FISDISPLAY = '1' and a.fendtype != 'mobile' ").append(WfUtils.isEmpty(filterSql) ? " " : filterSql).append(" ORDER BY ").append(WfUtils.isEmpty(orderBy) ? "" : new StringBuilder().append(orderBy).append(",").toString()).append(" a.fid DESC, d.FPRIORITY DESC").toString();

    List<Object> params = new ArrayList<>();
    // Parameters: b locale, cl locale, uid for the priority join, q locale, then the request user
    // as transfer owner, followed by filter values.
    params.addAll(Arrays.asList(new Object[] { lang, lang, Long.valueOf(Long.parseLong(uid)), lang, Long.valueOf(Long.parseLong(RequestContext.get().getUserId())) }));
    params.addAll(paramsList);
    DataSet ds = DB.queryDataSet(WF_TASK_CENTER_CUSTOM_QUERY_GRID_DATA, DBRoute.workflow, sql, params.toArray());
    Throwable primaryError = null;
    try { DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);

      // Marks come only from tasks this uid transferred outside admin forwards; folder and pass
      // relations are excluded.
      String markSql = "select a.ftaskid taskid,b.fnumber name from t_wf_rtrelation a INNER JOIN t_wf_taskmark b ON a.FMARKID = b.fid and a.fruletype != 'folder' and a.fruletype != 'pass' where a.ftaskid in (select distinct ftaskid taskid from t_wf_taskhandlelog c where c.FOWNERID = ?  AND c.fisadminforward = '0') and a.FUSERID = ?";

      Object[] markSqlParams = { Long.valueOf(Long.parseLong(uid)), Long.valueOf(Long.parseLong(uid)) };
      Map<Long, Set<String>> markMap = new HashMap<>();
      try {
        DataSet markSqlDs = DB.queryDataSet(WF_TASK_CENTER_CUSTOM_QUERY_GRID_DATA, DBRoute.workflow, markSql, markSqlParams);

        Throwable markError = null;
        try { Iterator<Row> iter = markSqlDs.iterator();
          while (iter.hasNext()) {
            Row row = iter.next();
            Long taskid = row.getLong("taskid");
            if (markMap.containsKey(taskid)) {
              Set<String> values = markMap.get(taskid);
              values.add(row.getString("name"));
            }
            else {
              Set<String> values = new HashSet<>();
              values.add(row.getString("name"));
              markMap.put(taskid, values);
            }

            String value = row.getString("name");
            if (WfUtils.isNotEmpty(value))
              if (markMap.containsKey(taskid)) {
                Set<String> values = markMap.get(taskid);
                values.add(value);
              } else {
                Set<String> values = new HashSet<>();
                values.add(value);
                markMap.put(taskid, values);
              }
          }
        }
        catch (Throwable thrown)
        {
          markError = thrown; throw thrown;
        }
        finally {
          if (markSqlDs != null) if (markError != null) try { markSqlDs.close(); } catch (Throwable closeError) { markError.addSuppressed(closeError); } else markSqlDs.close();
        }
      }
      catch (Exception e) {
        this.logger.error(e.getMessage(), e);
      }
      specialHandleProperties(ret, markMap, "transfer");
      // Empty results are returned as they are; otherwise duplicate rows per task are collapsed
      // next.
      if ((ret == null) || (ret.size() == 0)) {
        return ret;
      }
      // one row per task: keep the row with the latest transfer date
      DynamicObjectCollection col = new DynamicObjectCollection();
      // Maps a task id to its index in col. Example: task 7 arrives with transfer date d1 and
      // later with d2 after d1 → the d2 row replaces the first at the same index, so the task
      // keeps its first-seen position.
      Map<Long, Object> taskIndexMap = new HashMap<>();
      boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
      for (int i = 0; i < ret.size(); i++) {
        DynamicObject dyObject = ret.get(i);
        Long taskId = dyObject.getLong("id");
        String senderNameFormat = dyObject.getString("sendernameformat");
        String startNameFormat = dyObject.getString("startnameformat");
        if ((isDisplaySetting) && (WfUtils.isNotEmpty(senderNameFormat)))
          dyObject.set("sendername", senderNameFormat);
        if ((isDisplaySetting) && (WfUtils.isNotEmpty(startNameFormat))) {
          dyObject.set("startname", startNameFormat);
        }
        if (taskIndexMap.containsKey(taskId)) {
          Date dateOfCurrent = dyObject.getDate("createdate");
          int index = ((Integer)taskIndexMap.get(taskId)).intValue();
          Date dateInMap = col.get(index).getDate("createdate");
          if (dateOfCurrent.after(dateInMap)) {
            col.set(index, dyObject);
          }
        } else {
          col.add(dyObject);
          taskIndexMap.put(taskId, Integer.valueOf(col.size() - 1));
        }

        if (StringUtils.isNotBlank(dyObject.getString("currentsubject"))) {
          dyObject.set("subject", dyObject.getString("currentsubject"));
        }
      }
      // The result can hold fewer than limit rows, because duplicates are collapsed after paging.
      return col;
    }
    catch (Throwable thrown)
    {
      primaryError = thrown; throw thrown;
    }
    finally {
      if (ds != null) if (primaryError != null) try { ds.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else ds.close();
    }
  }

  /**
   * Counts distinct task ids rather than rows, so several transfers or participants of one task
   * count once. Every matching id is read into memory to do this.
   */
  public int getTransferToHandleTaskCount(String uid, String filterSql, List<Object> paramsList) {
    String lang = RequestContext.get().getLang().toString();
    StringBuilder sql = new StringBuilder();
    sql.append("select a.fid id from t_wf_task a ");
    sql.append("left join t_wf_task_l b on a.fid= b.fid and b.FLOCALEID = ?");
    sql.append("left join t_wf_participant p on a.fid = p.ftaskid ");
    sql.append("WHERE a.fid in (SELECT ftaskId FROM t_wf_taskhandlelog WHERE FOWNERID = ? AND ftype = 'transfer'  AND  fisadminforward = '0') ");
    sql.append("and a.fendtype != 'mobile' AND p.ftaskid>0 and p.fcompositetaskid = 0 AND a.FISDISPLAY = '1' ");
    sql.append(WfUtils.isEmpty(filterSql) ? " " : filterSql);
    List<Object> params = new ArrayList<>();
    // The locale comes first for the b join, then uid as transfer owner, then filter values.
    params.addAll(Arrays.asList(new Object[] { lang, Long.valueOf(uid) }));
    params.addAll(paramsList);
    Set<Long> idSet = new HashSet<>();
    DataSet ds = DB.queryDataSet("wf_toHandle_transfer_count", DBRoute.workflow, sql.toString(), params.toArray());
    Throwable primaryError = null;
    try { Iterator<Row> iter = ds.iterator();
      while (iter.hasNext()) {
        Row row = iter.next();
        idSet.add(row.getLong("id"));
      }
    }
    catch (Throwable thrown)
    {
      primaryError = thrown; throw thrown;
    }
    finally {
      if (ds != null) if (primaryError != null) try { ds.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else ds.close();
    }
    return idSet.size();
  }

  /**
   * Lists tasks the user delegated: participant rows owned by userId with a non-zero delegate id.
   * It shows the trustee's name and the delegation time from the participant row. The locale is
   * tested in both the joins and WHERE, so rows without names in the request language are dropped.
   */
  public DynamicObjectCollection getDelegateToHandleTask(String userId, int start, int limit, String filterSql, List<Object> paramsList, String orderBy)
  {
    String masterTableAlias = "a";
    String multiLangTableAlias = "b";
    String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fentityName", "entityname", "entityname");

    String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "FSTARTNAME", "startname", "startname");

    String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fsubject", "subject", "subject");

    String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fname", "name", "name");

    String trusteeNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "p", "pl", "fusername", "trustee", "username");

    String priorityShowSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fentityName", "priorityshow", "entityname");

    String userNameFormatSql = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "p", "pl", "fusernameformatter", "usernameformatter", "usernameformatter");

    String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fstartnameformat", "startnameformat", "startnameformat");

    StringBuilder sql = new StringBuilder();
    sql.append("select top ").append(start + limit).append(" a.fid id,a.fbillno billno,").append(entityNameSQL).append(",").append(startNameSQL).append(",");
    sql.append(subjectSQL).append(",").append(startNameFormatSQL).append(",").append(userNameFormatSql).append(",").append("a.fhandlestate handlestate,a.fsuspensionstate suspensionstate,").append(nameSQL).append(",");
    sql.append(trusteeNameSQL).append(",").append("p.fcreatedate delegatetime,p.fcreatedate createdate,a.fisactive active,").append(priorityShowSQL);
    sql.append(" from t_wf_task a left join t_wf_task_l b on a.fid = b.fid and b.flocaleid = ? ");
    sql.append("left join t_wf_participant p on a.fid = p.ftaskid ");
    sql.append("left join t_wf_participant_l pl on pl.fid = p.fid and pl.flocaleid = ? ");
    sql.append("where a.fisdisplay = '1' and a.fendtype != 'mobile' and b.flocaleid = ? and pl.flocaleid = ? ");
    sql.append("and p.fownerid = ? and p.fcompositetaskid = 0 and p.fdelegateid != 0 ");
    if (!WfUtils.isEmpty(filterSql)) {
      sql.append(filterSql);
    }
    // A caller ordering replaces the default p.fcreatedate ordering entirely; the other list
    // queries only prepend theirs.
    if (!WfUtils.isEmpty(orderBy))
      sql.append(" order by ").append(orderBy);
    else {
      sql.append(" order by ").append("p.fcreatedate desc ");
    }
    List<Object> params = new ArrayList<>();
    String lang = RequestContext.get().getLang().toString();
    Long userid = Long.valueOf(userId);
    // Four language values match the b join, pl join, b where and pl where placeholders in that
    // order.
    params.add(lang);
    params.add(lang);
    params.add(lang);
    params.add(lang);
    params.add(userid);
    params.addAll(paramsList);
    DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(), params.toArray());
    Throwable primaryError = null;
    try { DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);

      Map<Long, Set<String>> markMap = new HashMap<>();
      // Loads the user's marks into markMap, then applies the shared rewrites under key
      // 'delegate', which swaps in the formatted trustee name.
      handleTaskMarkForDelegate(userid, markMap);
      specialHandleProperties(ret, markMap, "delegate");

      return ret;
    }
    catch (Throwable thrown)
    {
      primaryError = thrown; throw thrown;
    }
    finally {
      if (ds != null) if (primaryError != null) try { ds.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else ds.close();
    }
  }

  /**
   * Fills the caller's map with the user's mark names per task, skipping folder and delegate rule
   * types. A failure is logged and leaves the map partly filled or empty.
   */
  private void handleTaskMarkForDelegate(Long userid, Map<Long, Set<String>> markMap) {
    StringBuilder markSql = new StringBuilder();
    markSql.append("select a.ftaskid taskid, b.fnumber name from t_wf_rtrelation a ");
    markSql.append("inner join t_wf_taskmark b on a.fmarkid = b.fid ");
    markSql.append("where a.fuserid = ? and a.fruletype != 'folder' and a.fruletype != 'delegate' ");
    try {
      DataSet markDs = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, markSql.toString(), new Object[] { userid });
      Throwable primaryError = null;
      try { Iterator<Row> iter = markDs.iterator();
        while (iter.hasNext()) {
          Row row = iter.next();
          Long taskid = row.getLong("taskid");
          String value = row.getString("name");
          if (WfUtils.isNotEmpty(value)) {
            if (markMap.containsKey(taskid)) {
              Set<String> values = markMap.get(taskid);
              values.add(value);
            }
            else {
              Set<String> values = new HashSet<>();
              values.add(value);
              markMap.put(taskid, values);
            }
          }
        }
      }
      catch (Throwable thrown)
      {
        primaryError = thrown; throw thrown;
      }
      finally {
        if (markDs != null) if (primaryError != null) try { markDs.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else markDs.close();
      }
    } catch (Exception e) {
      this.logger.error(e.getMessage(), e);
    }
  }

  /**
   * Shared row rewrites keyed by list type. Marks are joined with commas into priorityshow, or
   * left empty when there are none. Inactive rows become freeze, and suspended rows become
   * manualSuspended, which overrides freeze. The formatted starter name applies under display
   * settings, the formatted trustee for 'delegate', the formatted sender for 'folder' and
   * 'transfer', and the current subject for 'folder'. A formatted trustee or sender of the text
   * 'false' is ignored.
   */
  private void specialHandleProperties(DynamicObjectCollection ret, Map<Long, Set<String>> markMap, String key) {
    boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
    for (DynamicObject dyObject : ret) {
      Long taskid = dyObject.getLong("id");
      if (CollectionUtils.isNotEmpty(markMap.get(taskid))) {
        Set<String> values = markMap.get(taskid);
        // The order follows HashSet iteration. Example: marks {A, B} become 'A,B' or 'B,A'.
        String valueStr = StringUtils.join(values, ",");
        dyObject.set("priorityshow", valueStr);
      } else {
        dyObject.set("priorityshow", "");
      }
      Object active = dyObject.get("active");
      if (active != null) {
        String isActive = (String)active;
        if ("0".equals(isActive)) {
          dyObject.set("handlestate", "freeze");
        }
      }
      if ((dyObject != null) && (isDisplaySetting) && (WfUtils.isNotEmpty(dyObject.getString("startnameformat"))))
        dyObject.set("startname", dyObject.getString("startnameformat"));
      if (("delegate".equals(key)) && (isDisplaySetting) && (WfUtils.isNotEmpty(dyObject.getString("usernameformatter"))) && (!"false".equals(dyObject.getString("usernameformatter"))))
      {
        dyObject.set("trustee", dyObject.getString("usernameformatter"));
      }
      if (("folder".equals(key)) || ("transfer".equals(key))) {
        if ((isDisplaySetting) && (WfUtils.isNotEmpty(dyObject.getString("sendernameformat"))) && (!"false".equals(dyObject.getString("sendernameformat"))))
        {
          dyObject.set("sendername", dyObject.getString("sendernameformat"));
        }
      }

      String suspensionstate = dyObject.getString("suspensionstate");
      if (ManagementConstants.SUSPENDED.getStateCode().equals(suspensionstate)) {
        dyObject.set("handlestate", "manualSuspended");
      }

      if (("folder".equals(key)) && (StringUtils.isNotBlank(dyObject.getString("currentsubject"))))
        dyObject.set("subject", dyObject.getString("currentsubject"));
    }
  }

  /**
   * Same filters as the delegate list, without paging or ordering. It counts rows, so one task
   * delegated through two participant rows counts twice.
   */
  public int getDelegateToHandleTaskCount(String userId, String filterSql, List<Object> paramsList)
  {
    StringBuilder sql = new StringBuilder();
    sql.append("select count(1) count from t_wf_task a ");
    sql.append("left join t_wf_task_l b on a.fid = b.fid and b.flocaleid = ? ");
    sql.append("left join t_wf_participant p on a.fid = p.ftaskid ");
    sql.append("left join t_wf_participant_l pl on pl.fid = p.fid  and pl.flocaleid = ? ");
    sql.append("where a.fisdisplay = '1' and a.fendtype != 'mobile' and b.flocaleid = ? and pl.flocaleid = ? ");
    sql.append("and p.fownerid = ? and p.fcompositetaskid = 0 and p.fdelegateid != 0 ");
    if (!WfUtils.isEmpty(filterSql)) {
      sql.append(filterSql);
    }
    List<Object> params = new ArrayList<>();
    String lang = RequestContext.get().getLang().toString();
    params.add(lang);
    params.add(lang);
    params.add(lang);
    params.add(lang);
    params.add(Long.valueOf(userId));
    params.addAll(paramsList);
    int count = 0;
    DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(), params.toArray());
    Throwable primaryError = null;
    try { Iterator<Row> iter = ds.iterator();
      if (iter.hasNext()) {
        count = iter.next().getInteger("count").intValue();
      }
    }
    catch (Throwable thrown)
    {
      primaryError = thrown; throw thrown;
    }
    finally {
      if (ds != null) if (primaryError != null) try { ds.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else ds.close();
    }
    return count;
  }

  public TaskEntity findTaskByProcInstIdAndTaskDefKeyAndUserId(Long processInstanceId, String taskDefinitionKey, Long userId)
  {
    // The task needs both a locale row and a participant row for the user because of the inner
    // joins. findDBOneByCondition maps the selected columns to one entity.
    String sql = "SELECT t_wf_task.ftaskdefid,t_wf_task.fentitynumber,t_wf_task.fbusinesskey,t_wf_task.fexecutionid,t_wf_task.fformkey,t_wf_task.fmobileformkey,t_wf_task.fid,t_wf_task.fprocessingpage,t_wf_task.fprocinstid,t_wf_task.fprocdefid ,t_wf_task.fcreatedate ,t_wf_task.fstarterid ,t_wf_task_l.fentityname ,t_wf_task_l.fsubject ,t_wf_task.fparenttaskid ,t_wf_task.FISACTIVE FROM t_wf_task inner join t_wf_task_l on t_wf_task.fid=t_wf_task_l.fid inner join t_wf_participant on t_wf_task.fid=t_wf_participant.ftaskid where t_wf_task.fprocinstid = ? and t_wf_task.ftaskdefid =? and t_wf_participant.fuserid =? ";

    Object[] params = { processInstanceId, taskDefinitionKey, userId };
    return findDBOneByCondition(sql, params);
  }

  /**
   * Returns 0 when no task matches. With several matches, the first row the database returns wins.
   */
  public Long findTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
    String sql = "SELECT t_wf_task.fid taskid from t_wf_task INNER JOIN t_wf_participant on t_wf_task.fid = t_wf_participant.FTASKID where t_wf_task.FBUSINESSKEY = ? and t_wf_participant.FUSERID = ? ";

    Object[] params = { businessKey, userId };
    long taskId = 0L;
    DataSet ds = DB.queryDataSet("WFTASK.findTaskIdByBusinessKeyAndUserId", DBRoute.workflow, sql, params);

    Throwable primaryError = null;
    try { Iterator<Row> iter = ds.iterator();
      if (iter.hasNext()) {
        Row row = iter.next();
        taskId = ((Long)row.get("taskid")).longValue();
      }
    }
    catch (Throwable thrown)
    {
      primaryError = thrown; throw thrown;
    }
    finally {
      if (ds != null) if (primaryError != null) try { ds.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else ds.close();
    }
    return taskId;
  }

  /**
   * Newest topCount non-mobile tasks of the user that are displayed, with names in the request
   * language, for message display. A non-blank participant subject replaces the task subject. A
   * null DataSet yields null, not an empty collection.
   */
  public DynamicObjectCollection getTasksForMsgByUid(Long userId, Integer topCount)
  {
    String masterTableAlias = "a";
    String multiLangTableAlias = "b";
    String participantTableAlias = "c";
    String participantMultiLangTableAlias = "d";
    String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fentityName", "entityname", "entityname");

    String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "FSTARTNAME", "startname", "startname");

    String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "FSUBJECT", "subject", "subject");

    String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", participantTableAlias, participantMultiLangTableAlias, "fcurrentsubject", "currentsubject", "currentsubject");

    String sql = new StringBuilder().append("SELECT top ").append(topCount).append(" a.fid id,").append(entityNameSQL).append(",").append(startNameSQL).append(",").append("a.FHANDLESTATE handlestate,").append("a.FcreateDate createdate,").append(subjectSQL).append(",").append(currentSubjectSQL).append(" ").append("FROM ").append("t_wf_task a ").append("LEFT JOIN t_wf_task_l b ON a.fid = b.fid INNER JOIN t_wf_participant c ON a.fid = c.ftaskid INNER JOIN t_wf_participant_l d on c.fid=d.fid and d.FLOCALEID = ? ").append("WHERE ").append("c.fuserid = ? AND a.FISDISPLAY = '1' AND b.FLOCALEID = ? AND a.fendtype != 'mobile' ORDER BY a.FCREATEDATE DESC").toString();

    // The first language binds the participant locale join d, the second the task locale test on b
    // in WHERE.
    DataSet ds = DB.queryDataSet(WF_TASK_CENTER_WF_TASK_QUERY_GRID_DATA, DBRoute.workflow, sql, new Object[] { RequestContext.get().getLang().toString(), userId, RequestContext.get().getLang().toString() });

    Throwable primaryError = null;
    try { DynamicObjectCollection taskResultCollection = null;
      if (ds == null) {
        return taskResultCollection;
      }
      taskResultCollection = ORM.create().toPlainDynamicObjectCollection(ds);
      for (DynamicObject dyObject : taskResultCollection) {
        if (StringUtils.isNotBlank(dyObject.getString("currentsubject")))
          dyObject.set("subject", dyObject.getString("currentsubject"));
      }
      return taskResultCollection;
    }
    catch (Throwable thrown)
    {
      primaryError = thrown; throw thrown;
    }
    finally {
      if (ds != null) if (primaryError != null) try { ds.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else ds.close();
    }
  }

  /**
   * Paged task list with no user condition. Rows come from participant-type entries of non-mobile
   * tasks, so the caller's filterSql and paramsList decide the scope. A null or empty orderBy
   * falls back to creation date descending.
   */
  public DynamicObjectCollection getToHandleTasks(int start, int limit, String filterSql, List<Object> paramsList, String orderBy)
  {
    String lang = RequestContext.get().getLang().toString();
    String masterTableAlias = "a";
    String multiLangTableAlias = "b";
    String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fentityName", "entityname", "entityname");

    String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fstartname", "startname", "startname");

    String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fsubject", "subject", "subject");

    String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fname", "name", "name");

    String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fsendername", "sendername", "sendername");

    String priorityShowSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fentityName", "priorityshow", "entityname");

    String participantNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fparticipantname", "participantname", "participantname");

    String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fstartnameformat", "startnameformat", "startnameformat");

    String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fsendernameformat", "sendernameformat", "sendernameformat");

    // distinct collapses the duplicates the participant join would create, since no participant
    // columns are selected.
    StringBuilder sql = new StringBuilder("select distinct top ").append(start + limit);
    sql.append(" a.fid id,").append(entityNameSQL).append(',').append(startNameSQL).append(',').append(startNameFormatSQL).append(',').append(senderNameFormatSQL).append(',').append(subjectSQL).append(',');
    sql.append("a.fhandlestate handlestate,").append("a.fsuspensionstate suspensionstate,").append(nameSQL).append(',').append(senderNameSQL);
    sql.append(",a.fcreatedate createdate,a.fisactive active,");
    sql.append(priorityShowSQL).append(",a.fbillno billno,a.fmobileformkey mobileformkey,a.fprocessingmobilepage processingmobilepage,");
    sql.append("a.fprocessingpage processingpage,a.ftaskdefid taskdefinitionkey,a.fbusinesskey businesskey,a.fbusinesskey url,");
    sql.append(participantNameSQL);
    sql.append(" from t_wf_task a");
    sql.append(" left join t_wf_task_l b on a.fid=b.fid and b.flocaleid = ?");
    sql.append(" left join t_wf_participant c on a.fid=c.ftaskid");
    sql.append(" where  a.fendtype != 'mobile' and c.ftype = 'participant' ");
    sql.append(WfUtils.isEmpty(filterSql) ? " " : filterSql);
    if ((orderBy != null) && (!orderBy.equals("")))
      sql.append(" order by ").append(orderBy);
    else
      sql.append(" order by a.fcreatedate desc ");
    List<Object> params = new ArrayList<>();
    params.add(lang);
    params.addAll(paramsList);
    DataSet ds = DB.queryDataSet(WF_TASK_CENTER_WF_TASK_QUERY_GRID_DATA, DBRoute.workflow, sql.toString(), params.toArray());

    Throwable primaryError = null;
    try { DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
      boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
      for (DynamicObject object : ret) {
        Object active = object.get("active");
        if (active != null) {
          String isActive = (String)active;
          if ("0".equals(isActive)) {
            object.set("handlestate", "freeze");
          }
        }
        String suspensionstate = object.getString("suspensionstate");
        if (ManagementConstants.SUSPENDED.getStateCode().equals(suspensionstate))
          object.set("handlestate", "manualSuspended");
        if ((object != null) && (isDisplaySetting) && (WfUtils.isNotEmpty(object.getString("sendernameformat"))))
          object.set("sendername", object.getString("sendernameformat"));
        if ((object != null) && (isDisplaySetting) && (WfUtils.isNotEmpty(object.getString("startnameformat")))) {
          object.set("startname", object.getString("startnameformat"));
        }
      }
      return ret;
    }
    catch (Throwable thrown)
    {
      primaryError = thrown; throw thrown;
    }
    finally
    {
      if (ds != null) if (primaryError != null) try { ds.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else ds.close();
    }
  }

  /**
   * Builds one count query for a category condition. The locale join and its language placeholder
   * are added only when filterSql is non-empty, matching how getToHandleTasksCount adds the
   * language parameter.
   */
  private StringBuilder getQueryCountSql(String filterSql, String where) {
    StringBuilder sql = new StringBuilder("select count(1) as num");
    sql.append(" from t_wf_task a");
    if (WfUtils.isNotEmpty(filterSql)) {
      sql.append(" left join t_wf_task_l b on a.fid=b.fid and b.flocaleid = ?");
      sql.append(" where  ").append(where);
      sql.append(WfUtils.isEmpty(filterSql) ? " " : filterSql);
    } else {
      sql.append(" where  ").append(where);
    }
    return sql;
  }

  /**
   * Sums four category counts: audit, user and bill tasks plus Yunzhijia subtasks (parent id > 0).
   * Yunzhijia parent tasks and other categories are not counted. Every query gets the same
   * parameter array; without a filter it is empty, and the caller's parameters are dropped as
   * well.
   */
  public long getToHandleTasksCount(String filterSql, List<Object> paramsList)
  {
    String lang = RequestContext.get().getLang().toString();
    StringBuilder sqlAuditTask = getQueryCountSql(filterSql, " A.FCATEGORY = 'AuditTask' ");

    StringBuilder sqlUserTask = getQueryCountSql(filterSql, " A.FCATEGORY = 'UserTask' ");

    StringBuilder yunzhijiaUserTask = getQueryCountSql(filterSql, " A.FCATEGORY = 'YunzhijiaTask' AND A.FPARENTTASKID>0 ");

    StringBuilder billTask = getQueryCountSql(filterSql, " A.FCATEGORY = 'BillTask' ");

    List<Object> params = new ArrayList<>();
    if (WfUtils.isNotEmpty(filterSql)) {
      params.add(lang);
      params.addAll(paramsList);
    }
    long count = 0L;
    DataSet ds = DB.queryDataSet(WF_TASK_CENTER_WF_TASK_QUERY_GRID_DATA, DBRoute.workflow, sqlAuditTask.toString(), params.toArray());
    Throwable primaryError = null;
    try {
      DataSet userTaskDs = DB.queryDataSet(WF_TASK_CENTER_WF_TASK_QUERY_GRID_DATA, DBRoute.workflow, sqlUserTask.toString(), params.toArray());
      DataSet yunzhijiaDs = DB.queryDataSet(WF_TASK_CENTER_WF_TASK_QUERY_GRID_DATA, DBRoute.workflow, yunzhijiaUserTask.toString(), params.toArray());
      DataSet billTaskDs = DB.queryDataSet(WF_TASK_CENTER_WF_TASK_QUERY_GRID_DATA, DBRoute.workflow, billTask.toString(), params.toArray());
      // The union stacks the four single-row results and the loop adds their num values. Example:
      // 3 audit, 5 user, 0 Yunzhijia, 2 bill → 10.
      DataSet retDs = ds.union(userTaskDs).union(yunzhijiaDs).union(billTaskDs);

      Iterator<Row> iter = retDs.iterator();
      while (iter.hasNext()) {
        Row row = iter.next();
        count += row.getLong("num").longValue();
      }
    }
    catch (Throwable thrown)
    {
      primaryError = thrown; throw thrown;
    }
    finally {
      if (ds != null) if (primaryError != null) try { ds.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else ds.close();
    }
    return count;
  }

  /**
   * Loads id, category, task key, process instance and processing page for the given ids through
   * the query service.
   */
  public DynamicObjectCollection findTaskCategorysByTaskIds(Long[] taskIds)
  {
    return QueryServiceHelper.query("wf_task", "id, category, taskdefinitionkey, processinstanceid, processingpage", new QFilter[] { new QFilter("id", "in", taskIds) });
  }

  public List<Map<String, Object>> getEntityByUser(Long uid)
  {
    String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", "a", "b", "fentityName", "entityname", "entityname");

    // Distinct entity names, bill types, entity numbers and business keys of the user's displayed
    // tasks not limited to PC, with names in the request language.
    String sql = "select distinct " + entityNameSQL + ",a.fbilltype billtype, a.FENTITYNUMBER entitynumber, a.fbusinesskey businesskey from t_wf_task a " + " INNER JOIN t_wf_task_l b on a.fid=b.fid " + " INNER JOIN t_wf_participant on a.fid=t_wf_participant.ftaskid " + "where t_wf_participant.fuserid = ? and a.FISDISPLAY = ? AND a.fendtype != 'pc' AND b.FLOCALEID =? ";
    Object[] params = { uid, "1", RequestContext.get().getLang().toString() };

    return WfUtils.getEntityProperties(sql, params);
  }

  /**
   * userIds is a comma-separated id list that may carry parentheses and quotes. Those characters
   * and whitespace are stripped, and each id becomes a bound parameter. Example: "('11', '12')" →
   * placeholders "?,?" bound to 11 and 12 after the instance id. A non-numeric entry makes
   * Long.valueOf throw.
   */
  public Map<String, Map<String, Object>> findTasksByProInstIdAndUserId(Long procInstId, String userIds)
  {
    Map<String, Map<String, Object>> result = new HashMap<>();
    if (WfUtils.isEmpty(userIds)) {
      return result;
    }
    List<Object> paramList = new ArrayList<>();
    paramList.add(procInstId);
    StringBuilder placeholders = new StringBuilder();
    for (String idText : userIds.replaceAll("[()'\\s]", "").split(",")) {
      if (idText.isEmpty()) {
        continue;
      }
      paramList.add(Long.valueOf(idText));
      placeholders.append(placeholders.length() == 0 ? "?" : ",?");
    }
    // When every entry is empty, as with "()", no query runs and an empty map is returned.
    if (placeholders.length() == 0) {
      return result;
    }
    String sql = "select t.FID taskId, t.FTASKDEFID actId, p.FID partId, p.FUSERID userId from t_wf_task t LEFT JOIN t_wf_participant p ON t.fid = p.FTASKID where t.FPROCINSTID = ? and t.FISDISPLAY = '1' AND p.FUSERID in (" + placeholders + ") AND p.fcompositetaskid = 0 AND t.fcategory = 'AuditTask'";
    Object[] params = paramList.toArray();
    DataSet ds = DB.queryDataSet("wf_task.XXX", DBRoute.workflow, sql, params);

    Throwable primaryError = null;
    try { Iterator<Row> iter = ds.iterator();
      while (iter.hasNext()) {
        Row r = iter.next();
        Map<String, Object> taskInfo = new HashMap<>();
        taskInfo.put("taskId", r.get("taskId"));
        taskInfo.put("actId", r.get("actId"));
        taskInfo.put("partId", r.get("partId"));
        taskInfo.put("userId", r.get("userId"));
        // Keyed by the user id text. When a user has several matching audit tasks, the last row
        // read replaces earlier ones.
        result.put(String.valueOf(r.get("userId")), taskInfo);
      }
    }
    catch (Throwable thrown)
    {
      primaryError = thrown; throw thrown;
    }
    finally {
      if (ds != null) if (primaryError != null) try { ds.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else ds.close();
    }
    return result;
  }

  /**
   * For a transferred member of a Yunzhijia task, rewrites the parent task's teamMembers,
   * teamMemberNames and teamMemberNamesFormat variables. The old member's id, per-locale name and
   * per-locale formatted name are replaced with the new member's. Other categories return at once,
   * and a missing parent is logged and skipped.
   */
  public void updateYzjTaskMemberInfoVariables(CommandContext commandContext, TaskEntity task, Object ownerId, Object transferId)
  {
    if (!"YunzhijiaTask".equals(task.getCategory())) {
      return;
    }

    Long fromId = null;
    Long toId = null;
    if ((ownerId instanceof String))
      fromId = Long.valueOf(ownerId.toString());
    else {
      fromId = (Long)ownerId;
    }

    // A String transfer id keeps only the leading digits before the first comma. Example:
    // "123,456" → 123. A non-String value is cast to Long.
    if ((transferId instanceof String))
      toId = Long.valueOf(transferId.toString().replaceFirst("(\\d+),?.*", "$1"));
    else {
      toId = (Long)transferId;
    }

    TaskEntity parentTask = task.getParentTaskInstance();
    if (parentTask == null) {
      this.logger.error(new StringBuilder().append("parentTask is null!").append(task.getId()).toString());
      return;
    }
    String memberIds = (String)parentTask.getVariableLocal("teamMembers");
    String merberNames = (String)parentTask.getVariableLocal("teamMemberNames");
    String merberNamesFormat = (String)parentTask.getVariableLocal("teamMemberNamesFormat");
    // Plain text replacement of every occurrence of the old id text with the new id text.
    if (WfUtils.isNotEmpty(memberIds))
      parentTask.setVariableLocal("teamMembers", memberIds.replace(String.valueOf(fromId), String.valueOf(toId)));
    if (WfUtils.isNotEmpty(merberNames)) {
      User fromUser = WfUtils.findUserById(fromId);
      User toUser = WfUtils.findUserById(toId);
      ILocaleString teamMerberNames = (ILocaleString)SerializationUtils.fromJsonString(merberNames, LocaleString.class);
      if ((fromUser != null) && (toUser != null))
      {
        ILocaleString fromName = WfUtils.findUserName(fromId);
        ILocaleString toName = WfUtils.findUserName(toId);
        // Names are stored as a JSON LocaleString. For each locale, the old user's name there is
        // replaced by the new user's, or removed when the new user has no name in that locale.
        // Both users must be found first.
        Iterator<Map.Entry<String, String>> entryIterator = teamMerberNames.entrySet().iterator();
        while (entryIterator.hasNext()) { Map.Entry<String, String> entry = entryIterator.next();
          String key = entry.getKey();
          String value = entry.getValue();
          String fromValue = fromName.get(key);
          String toValue = toName.get(key);
          if ((value != null) && (fromValue != null)) {
            teamMerberNames.put(key, value.replace(fromValue, toValue != null ? toValue : ""));
          }
        }
        parentTask.setVariableLocal("teamMemberNames", SerializationUtils.toJsonString(teamMerberNames));
      }
    }
    if (WfUtils.isNotEmpty(merberNamesFormat)) {
      // The old member's formatted name is read from the historic participant row for this task,
      // and the new member's from ParticipantHelper. Nothing changes unless both are non-empty.
      DynamicObject hiparticipant = ParticipantHelper.getUserNameFormatByDynamicObject(fromId, task.getId(), "wf_hiparticipant", "usernameformatter", null);

      ILocaleString fromNameFormat = new LocaleString();
      if (hiparticipant != null) {
        fromNameFormat = hiparticipant.getLocaleString("usernameformatter");
      }
      ILocaleString toUserFormat = ParticipantHelper.getParticipantDisplayInfo(task, toId);
      ILocaleString teamMerberNamesFormat = (ILocaleString)SerializationUtils.fromJsonString(merberNamesFormat, LocaleString.class);
      if ((WfUtils.isNotEmpty(fromNameFormat)) && (WfUtils.isNotEmpty(toUserFormat))) {
        Iterator<Map.Entry<String, String>> entryIterator = teamMerberNamesFormat.entrySet().iterator();
        while (entryIterator.hasNext()) { Map.Entry<String, String> entry = entryIterator.next();
          String key = entry.getKey();
          String value = entry.getValue();
          String fromValue = fromNameFormat.get(key);
          String toValue = toUserFormat.get(key);
          if ((value != null) && (fromValue != null)) {
            teamMerberNamesFormat.put(key, value.replace(fromValue, toValue != null ? toValue : ""));
          }
        }
        parentTask.setVariableLocal("teamMemberNamesFormat", SerializationUtils.toJsonString(teamMerberNamesFormat));
      }
    }
  }

  /**
   * Swaps src's name for dest's inside the task's multilingual participant name, or sets dest's
   * name when it is empty. The result is copied to the historic task, and both rows are updated.
   */
  public void updateTaskParticipantName(Long taskId, Long src, Long dest)
  {
    ILocaleString srcUserName = WfUtils.findUserName(src);
    ILocaleString destUserName = WfUtils.findUserName(dest);

    TaskEntity info = findById(taskId);
    ILocaleString participantName = info.getParticipantName();
    if (WfUtils.isEmpty(participantName)) {
      info.setParticipantName(destUserName);
    } else {
      WfUtils.replaceLocaleString(participantName, srcUserName, destUserName);
      info.setParticipantName(participantName);
    }
    Context.getCommandContext().getTaskEntityManager().update(info);

    HistoricTaskInstanceEntity his = Context.getCommandContext().getHistoricTaskInstanceEntityManager().findById(taskId);

    his.setParticipantName(info.getParticipantName());

    Context.getCommandContext().getHistoricTaskInstanceEntityManager().update(his);
  }

  /**
   * Tasks whose ids are in the array, further limited by the display flag.
   */
  public List<TaskEntity> findByTaskIds(Long[] taskids, boolean display)
  {
    EntityQueryBuilder eb = createQueryBuilder().addFilter("id", "in", taskids).addFilter("display", Boolean.valueOf(display));

    return findByQueryBuilder(eb);
  }

  public List<TaskEntity> findByTaskIds(List<Long> taskIds)
  {
    EntityQueryBuilder eb = createQueryBuilder().addFilter("id", "in", taskIds);
    return findByQueryBuilder(eb);
  }

  /**
   * Composed tasks: tasks in the instance whose participant row for the user points at taskId as
   * composite task. They are mapped to entities from the selected columns only.
   */
  public List<TaskEntity> findCompositeTasksByTaskId(Long taskId, Long procinstanceId, Long userId)
  {
    String sql = "SELECT a.ftaskdefid, a.fid, a.fprocinstid ,  a.FEXECUTIONID,  a.FCATEGORY, a.FPROCDEFID,  a.FBUSINESSKEY,  a.FENTITYNUMBER  FROM t_wf_task a inner join t_wf_participant b on a.fid=b.ftaskid  where a.fprocinstid = ? and b.ftaskid>0 and b.fcompositetaskid =? and b.fuserid = ?  ";

    Object[] params = { procinstanceId, taskId, userId };

    return findEntityBySQLFilter(sql, params);
  }

  /**
   * Ids of tasks whose participant row for the user names compositeTaskId. A task appears once per
   * matching participant row.
   */
  public List<Long> findComposedTaskIdsByCompositeTaskIdAndUserId(Long compositeTaskId, Long userId)
  {
    String sql = "SELECT a.fid,a.fprocinstid FROM t_wf_task a left join t_wf_participant b on a.fid=b.ftaskid where b.ftaskid>0 and b.fcompositetaskid = ? and b.fuserid = ? ";

    Object[] params = { compositeTaskId, userId };
    List<Long> composedTaskIds = new ArrayList<>();
    DataSet ds = DB.queryDataSet("wf_task.findComposedTaskIds", DBRoute.workflow, sql, params);

    Throwable primaryError = null;
    try { Iterator<Row> iter = ds.iterator();
      while (iter.hasNext()) {
        Row row = iter.next();
        composedTaskIds.add(row.getLong("fid"));
      }
    }
    catch (Throwable thrown)
    {
      primaryError = thrown; throw thrown;
    }
    finally {
      if (ds != null) if (primaryError != null) try { ds.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else ds.close();
    }
    return composedTaskIds;
  }

  /**
   * Top-level tasks (parentTaskId 0) of the business key at one node.
   */
  public List<TaskEntity> findTaskIdByBusinessKeyAndNodeId(String businesskey, String nodeId)
  {
    EntityQueryBuilder eb = createQueryBuilder().addFilter("businessKey", "=", businesskey).addFilter("taskDefinitionKey", nodeId).addFilter("parentTaskId", "=", Long.valueOf(0L));

    return findByQueryBuilder(eb);
  }

  /**
   * Filters on userid or delegateid go to the participant query and the rest to the task query.
   * Every filter is also rendered into one text where clause applied after the left join. The
   * result has one row per task-participant pair, ordered by createdate descending unless given an
   * order, and is paged by the DataSet engine.
   */
  public DynamicObjectCollection getTaskInTransitsListData(int start, int limit, List<QFilter> qFilters, String orderBy)
  {
    List<QFilter> taskFilters = new ArrayList<>();
    List<QFilter> partFilters = new ArrayList<>();
    List<String> partFields = new ArrayList<>();
    partFields.add("userid");
    partFields.add("delegateid");
    StringBuilder whereSb = new StringBuilder();
    if ((qFilters != null) && (!qFilters.isEmpty())) {
      int len = qFilters.size();
      for (int i = 0; i < len; i++) {
        QFilter filter = qFilters.get(i);
        if (partFields.contains(filter.getProperty()))
          partFilters.add(filter);
        else {
          taskFilters.add(filter);
        }
        getWhereCondition(whereSb, filter);
      }
    }

    String taskFields = "id,entityname,startname,subject,handlestate,name,sendername,createdate,billno,participantname";

    QFilter[] filters1 = taskFilters.toArray(new QFilter[taskFilters.size()]);
    DataSet ds1 = QueryServiceHelper.queryDataSet(createAlgoKey(), "wf_task", taskFields, filters1, null);

    QFilter[] filters2 = partFilters.toArray(new QFilter[partFilters.size()]);
    DataSet ds2 = QueryServiceHelper.queryDataSet(createAlgoKey(), "wf_participant", "taskid,userid,delegateid", filters2, null);

    // drop the trailing " and "
    String where = whereSb.toString();
    // Removes the final ' and ' (five characters) that getWhereCondition appends. Example: "name =
    // 'x' and " → "name = 'x'".
    if ((!WfUtils.isEmpty(where)) && (where.length() > 5)) {
      where = whereSb.substring(0, whereSb.length() - 5);
    }
    if (WfUtils.isEmpty(orderBy)) {
      orderBy = "createdate desc";
    }

    // limit(start, limit) pages inside the DataSet engine, unlike the native queries that fetch
    // top start+limit rows.
    DataSet ds3 = ds1.join(ds2, JoinType.LEFT).on("id", "taskid").select(taskFields.split(","), new String[] { "taskid", "userid", "delegateid" }).finish().where(where).orderBy(new String[] { orderBy }).limit(start, limit);
    try
    {
      return ORM.create().toPlainDynamicObjectCollection(ds3);
    } finally {
      ds3.close();
    }
  }

  /**
   * Same split and join as the list version without ordering or paging. The count runs over the id
   * column of the joined rows.
   */
  public Integer getTaskInTransitsListDataCount(List<QFilter> qFilters)
  {
    List<QFilter> taskFilters = new ArrayList<>();
    List<QFilter> partFilters = new ArrayList<>();
    List<String> partFields = new ArrayList<>();
    partFields.add("userid");
    partFields.add("delegateid");
    StringBuilder whereSb = new StringBuilder();
    if ((qFilters != null) && (!qFilters.isEmpty())) {
      int len = qFilters.size();
      for (int i = 0; i < len; i++) {
        QFilter filter = qFilters.get(i);
        if (partFields.contains(filter.getProperty()))
          partFilters.add(filter);
        else {
          taskFilters.add(filter);
        }
        getWhereCondition(whereSb, filter);
      }
    }

    QFilter[] filters1 = taskFilters.toArray(new QFilter[taskFilters.size()]);
    String taskFields = "id,entityname,startname,subject,handlestate,name,sendername,createdate,billno,participantname";

    DataSet ds1 = QueryServiceHelper.queryDataSet(createAlgoKey(), "wf_task", taskFields, filters1, null);

    QFilter[] filters2 = partFilters.toArray(new QFilter[partFilters.size()]);
    DataSet ds2 = QueryServiceHelper.queryDataSet(createAlgoKey(), "wf_participant", "taskid,userid,delegateid", filters2, null);

    String where = whereSb.toString();
    if ((!WfUtils.isEmpty(where)) && (where.length() > 5)) {
      where = whereSb.substring(0, whereSb.length() - 5);
    }

    DataSet ds3 = ds1.join(ds2, JoinType.LEFT).on("id", "taskid").select(taskFields.split(","), new String[] { "taskid", "userid", "delegateid" }).finish().where(where);
    try
    {
      return Integer.valueOf(ds3.count("id", true));
    } finally {
      ds3.close();
    }
  }

  /**
   * Renders one QFilter as "property cp value and ". Strings and non-empty list or array elements
   * are quoted, lists and arrays become a parenthesised comma list, and other values are appended
   * raw. An empty value leaves only the operator. Example: handlestate, '=', 'willApproval' →
   * "handlestate = 'willApproval' and "; id, 'in', [1, 2] → "id in('1','2') and ".
   */
  private void getWhereCondition(StringBuilder whereSb, QFilter filter) {
    whereSb.append(filter.getProperty()).append(" ");
    whereSb.append(filter.getCP());
    Object qFilterValue = filter.getValue();
    if ((qFilterValue instanceof String)) {
      if (!WfUtils.isEmptyString(qFilterValue))
        whereSb.append(" '").append(filter.getValue()).append("' and ");
      else
        whereSb.append(" and ");
    }
    else if ((qFilterValue instanceof List)) {
      List<Object> values = (List<Object>)filter.getValue();
      StringBuilder valueSb = new StringBuilder();
      for (Object value : values) {
        if (!WfUtils.isEmptyString(value))
          valueSb.append("'").append(value).append("'").append(",");
        else {
          whereSb.append(" and ");
        }
      }
      // A length above 1 means at least one quoted value was added; the trailing comma is dropped
      // before the list is closed.
      if (valueSb.length() > 1)
        whereSb.append("(").append(valueSb.substring(0, valueSb.length() - 1)).append(")").append(" and ");
    }
    else if ((qFilterValue instanceof Object[])) {
      Object[] values = (Object[])filter.getValue();
      StringBuilder valueSb = new StringBuilder();
      for (Object value : values) {
        if (!WfUtils.isEmptyString(value))
          valueSb.append("'").append(value).append("'").append(",");
        else {
          whereSb.append(" and ");
        }
      }
      if (valueSb.length() > 1)
        whereSb.append("(").append(valueSb.substring(0, valueSb.length() - 1)).append(")").append(" and ");
    }
    else if (!WfUtils.isEmptyString(qFilterValue))
      whereSb.append(" ").append(qFilterValue).append(" and ");
    else
      whereSb.append(" and ");
  }
}
