/*
 * Expands one node into parallel instances and gathers them back. execute on the node's execution
 * builds a root with counters and plans each instance to run. Each instance's execute and trigger
 * go to the inner behaviour. When the inner behaviour leaves, its back-link routes the instance to
 * leave here, which moves the counters and, once the node is complete, removes the root and the
 * remaining instances so the node's execution takes its outgoing flows. addInstances,
 * removeInstances and recoverInstances change the counters of a running root.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.delegate.SubProcessActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Runs a node as parallel instances, one per participant (or per item of the collection variable
 * "&lt;activityId&gt;.collection"). The node's execution gets a multi-instance root child holding the
 * counters nrOfInstances, nrOfActiveInstances and nrOfCompletedInstances; each instance is a child
 * of the root with its own "participant". The node is left when the completion condition holds or
 * every instance has ended; remaining instances are then removed.
 */
public class ParallelMultiInstanceBehavior extends AbstractBpmnActivityBehavior implements SubProcessActivityBehavior {

    private static final long serialVersionUID = 1L;

    /**
     * These counters are stored as local variables on the root; getLoopVariable finds them from
     * any execution below it.
     */
    public static final String NUMBER_OF_INSTANCES = "nrOfInstances";
    public static final String NUMBER_OF_ACTIVE_INSTANCES = "nrOfActiveInstances";
    public static final String NUMBER_OF_COMPLETED_INSTANCES = "nrOfCompletedInstances";
    public static final String LOOP_COUNTER = "loopCounter";
    /**
     * A local variable on each instance holding its item; removeInstances matches it against
     * participant ids.
     */
    public static final String PARTICIPANT = "participant";
    public static final String DELETE_REASON = "multiInstance delete";

    protected Activity activity;
    /**
     * The node's own behaviour, which does the work of each instance.
     */
    protected AbstractBpmnActivityBehavior innerActivityBehavior;

    public ParallelMultiInstanceBehavior(Activity activity, AbstractBpmnActivityBehavior innerActivityBehavior) {
        this.activity = activity;
        // Set through the setter so that the inner behaviour gets its back-link to this object.
        setInnerActivityBehavior(innerActivityBehavior);
    }

    @Override
    public void execute(DelegateExecution execution) {
        // The same behaviour is called both for the node's execution and for each instance; an
        // instance is recognised by having a multi-instance root as its parent.
        if (execution.getParent() != null && execution.getParent().isMultiInstanceRoot()) {
            // an instance: the node's own behaviour does the work
            innerActivityBehavior.execute(execution);
            return;
        }
        int nrOfInstances = createInstances(execution);
        // With no items no root was built, so the node is passed at once through super.leave, not
        // this class's leave, and no counters are touched.
        if (nrOfInstances == 0) {
            super.leave(execution);
        }
    }

    /** An instance waiting in the node's own behaviour (a task) is triggered there. */
    @Override
    public void trigger(DelegateExecution execution, String signalName, Object signalData) {
        if (execution.getParent() != null && execution.getParent().isMultiInstanceRoot()) {
            innerActivityBehavior.trigger(execution, signalName, signalData);
            return;
        }
        super.trigger(execution, signalName, signalData);
    }

    /** Creates the root and the instances; returns how many instances were started. */
    protected int createInstances(DelegateExecution execution) {
        CommandContext commandContext = Context.getCommandContext();
        ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
        ExecutionEntity nodeExecution = (ExecutionEntity)execution;
        List<Object> items = resolveInstanceItems(nodeExecution);
        // Only a user task with no resolved participants reaches this, because the collection
        // branch always adds at least one item.
        if (items.isEmpty()) {
            return 0;
        }
        // The root is a child of the node's execution, and each instance is a child of the root.
        // Both the root and the node's execution stay inactive while the instances run.
        ExecutionEntity root = executionEntityManager.createChildExecution(nodeExecution);
        root.setCurrentFlowElement(activity);
        root.setMultiInstanceRoot(true);
        root.setActive(false);
        nodeExecution.setActive(false);
        prepareRoot(root, items);
        // For three items the counters start at nrOfInstances 3, nrOfCompletedInstances 0 and
        // nrOfActiveInstances 3.
        setLoopVariable(root, NUMBER_OF_INSTANCES, items.size());
        setLoopVariable(root, NUMBER_OF_COMPLETED_INSTANCES, 0);
        setLoopVariable(root, NUMBER_OF_ACTIVE_INSTANCES, items.size());
        List<ExecutionEntity> instances = new ArrayList<>(items.size());
        // The index becomes the instance's loopCounter, so three items give loopCounters 0, 1 and
        // 2.
        for (int i = 0; i < items.size(); i++) {
            instances.add(createInstance(root, items.get(i), i));
        }
        // The root is stored with its counters before any instance is planned to run.
        executionEntityManager.update(root);
        for (ExecutionEntity instance : instances) {
            Context.getAgenda().planContinueMultiInstanceOperation(instance);
        }
        return items.size();
    }

    /** Hook run on the root before the instances are created. */
    protected void prepareRoot(ExecutionEntity root, List<Object> items) {
    }

    /**
     * Each instance starts active and keeps its own item and loop counter as local variables.
     */
    protected ExecutionEntity createInstance(ExecutionEntity root, Object item, int loopCounter) {
        ExecutionEntity instance = Context.getCommandContext().getExecutionEntityManager().createChildExecution(root);
        instance.setCurrentFlowElement(activity);
        instance.setActive(true);
        instance.setVariableLocal(PARTICIPANT, item);
        instance.setVariableLocal(LOOP_COUNTER, loopCounter);
        return instance;
    }

    /** The participants of a user task, otherwise the collection variable of the activity. */
    @SuppressWarnings("unchecked")
    protected List<Object> resolveInstanceItems(ExecutionEntity execution) {
        List<Object> items = new ArrayList<>();
        // For a user task the items come from the participant calculator; a null result leaves the
        // list empty, so the node is passed.
        if (activity instanceof UserTask) {
            List<Long> userIds = Context.getProcessEngineConfiguration().getParticipantCalculator().getUserIds(
                execution.getProcessInstanceId(), activity.getId(), execution.getBusinessKey(), execution, true);
            if (userIds != null) {
                for (Long userId : userIds) {
                    // Duplicate user ids are dropped and first order is kept: ids 5, 7, 5 give two
                    // instances, for 5 and 7.
                    if (!items.contains(userId)) {
                        items.add(userId);
                    }
                }
            }
            return items;
        }
        // The variable is named after the activity id, so an activity with id task1 reads
        // task1.collection.
        Object collection = execution.getVariable(activity.getId() + ".collection");
        if (collection instanceof Collection) {
            items.addAll((Collection<Object>)collection);
        } else if (collection != null) {
            items.add(collection);
        } else {
            // With no variable at all, one instance still runs, with a null participant.
            items.add(null);
        }
        return items;
    }

    /**
     * An instance has ended: the counters move, and when the node is complete the remaining
     * instances are removed and the node's execution leaves.
     */
    @Override
    public void leave(DelegateExecution execution) {
        ExecutionEntity instance = (ExecutionEntity)execution;
        ExecutionEntity root = instance.getParent();
        // An execution that is not under a root is left as a plain node.
        if (root == null || !root.isMultiInstanceRoot()) {
            super.leave(execution);
            return;
        }
        CommandContext commandContext = Context.getCommandContext();
        // With three instances and none done yet, the first to leave gives completed 1 and active
        // 2.
        int completed = getLoopVariable(root, NUMBER_OF_COMPLETED_INSTANCES) + 1;
        int active = getLoopVariable(root, NUMBER_OF_ACTIVE_INSTANCES) - 1;
        setLoopVariable(root, NUMBER_OF_COMPLETED_INSTANCES, completed);
        setLoopVariable(root, NUMBER_OF_ACTIVE_INSTANCES, active);
        handleTaskLeave(execution, false, instance);
        commandContext.getHistoryManager().recordActivityEnd(instance, null);
        // Completion is decided while the instance still exists. It is true at the latest once no
        // instance is active.
        boolean completeNode = active <= 0 || completionConditionSatisfied(instance);
        // The instance is deleted whether or not the node completes.
        commandContext.getExecutionEntityManager().deleteExecutionAndRelatedData(instance, null, false);
        if (!completeNode) {
            // If the node is not complete, only the new counters are stored and the node keeps
            // waiting for the other instances.
            commandContext.getExecutionEntityManager().update(root);
            return;
        }
        // The node's execution is taken before the root is deleted.
        ExecutionEntity nodeExecution = root.getParent();
        for (ExecutionEntity other : commandContext.getExecutionEntityManager()
            .findChildExecutionsByParentExecutionId(root.getId())) {
            // The instance that just left was deleted above and is skipped; each other instance is
            // removed with its tasks and any called process.
            if (!other.getId().equals(instance.getId())) {
                deleteInstance(root, other);
            }
        }
        commandContext.getExecutionEntityManager().deleteExecutionAndRelatedData(root, null, false);
        // The node's execution is reactivated and pointed back at the activity so that its
        // outgoing flows are the ones taken; super.leave is used so it is not counted as an
        // instance.
        nodeExecution.setActive(true);
        nodeExecution.setCurrentFlowElement(activity);
        commandContext.getExecutionEntityManager().update(nodeExecution);
        super.leave(nodeExecution);
    }

    /** Whether the node is complete before every instance has ended; no by default. */
    protected boolean completionConditionSatisfied(ExecutionEntity instance) {
        return false;
    }

    /** Work done for an instance that leaves; returns the task it ended, if any. */
    protected TaskEntity handleTaskLeave(DelegateExecution execution, boolean jump, ExecutionEntity executionToUse) {
        return executionToUse.getCurrentTask();
    }

    protected void deleteInstance(ExecutionEntity root, ExecutionEntity instance) {
        CommandContext commandContext = Context.getCommandContext();
        for (TaskEntity task : commandContext.getTaskEntityManager().findTasksByExecutionId(instance.getId())) {
            // The reason is also set on the task as a transient local variable before deleteTask
            // is called.
            task.setTransientVariableLocal("deleteReason", DELETE_REASON);
            commandContext.getTaskEntityManager().deleteTask(task, DELETE_REASON, false, true);
        }
        // A process this instance started as a called activity is deleted too, with the reason
        // from getCallActivityDeleteReason.
        ExecutionEntity subProcessInstance =
            commandContext.getExecutionEntityManager().findSubProcessInstanceBySuperExecutionId(instance.getId());
        if (subProcessInstance != null) {
            commandContext.getExecutionEntityManager().deleteProcessInstance(subProcessInstance.getId(),
                getCallActivityDeleteReason(root, instance), true);
        }
        // History is closed with the delete reason before the execution and its data are removed.
        commandContext.getHistoryManager().recordActivityEnd(instance, DELETE_REASON);
        commandContext.getExecutionEntityManager().deleteExecutionAndRelatedData(instance, DELETE_REASON, false);
    }

    /** The reason given to a called process that is removed with its instance. */
    protected String getCallActivityDeleteReason(ExecutionEntity parentExecution, ExecutionEntity childExecution) {
        return DELETE_REASON;
    }

    /** Adds instances for new participants of a running node (added joint approvers). */
    public void addInstances(ExecutionEntity execution, List<Long> participants) {
        // Either the root or one of its instances may be passed; anything else, or no
        // participants, does nothing.
        ExecutionEntity root = execution.isMultiInstanceRoot() ? execution : execution.getParent();
        if (root == null || !root.isMultiInstanceRoot() || participants == null || participants.isEmpty()) {
            return;
        }
        CommandContext commandContext = Context.getCommandContext();
        // New loop counters continue from nrOfInstances: with three instances, adding two gives
        // loopCounters 3 and 4, nrOfInstances 5 and two more active.
        int nrOfInstances = getLoopVariable(root, NUMBER_OF_INSTANCES);
        List<ExecutionEntity> created = new ArrayList<>();
        for (Long participant : participants) {
            created.add(createInstance(root, participant, nrOfInstances++));
        }
        setLoopVariable(root, NUMBER_OF_INSTANCES, nrOfInstances);
        setLoopVariable(root, NUMBER_OF_ACTIVE_INSTANCES, getLoopVariable(root, NUMBER_OF_ACTIVE_INSTANCES) + created.size());
        commandContext.getExecutionEntityManager().update(root);
        for (ExecutionEntity instance : created) {
            // As in createInstances, the new instances are planned only after the counters are
            // stored.
            Context.getAgenda().planContinueMultiInstanceOperation(instance);
        }
    }

    /**
     * Removes the instances of the given participants from the running node of the task; when no
     * instance is left, the node is left as after its last completion.
     */
    public void removeInstances(TaskEntity task, List<Long> participants) {
        ExecutionEntity execution = task.getExecution();
        ExecutionEntity root = execution.isMultiInstanceRoot() ? execution : execution.getParent();
        if (root == null || !root.isMultiInstanceRoot() || participants == null) {
            return;
        }
        CommandContext commandContext = Context.getCommandContext();
        int removed = 0;
        for (ExecutionEntity instance : commandContext.getExecutionEntityManager()
            .findChildExecutionsByParentExecutionId(root.getId())) {
            Object participant = instance.getVariableLocal(PARTICIPANT);
            // The participant is compared as its text parsed to a Long, so a Long or a numeric
            // string both match; a non-numeric value throws NumberFormatException.
            if (participant != null && participants.contains(Long.valueOf(participant.toString()))) {
                deleteInstance(root, instance);
                removed++;
            }
        }
        // Removed instances lower nrOfInstances and nrOfActiveInstances but are not counted as
        // completed: with active 2, removing both gives 0 and the node is left.
        if (removed > 0) {
            setLoopVariable(root, NUMBER_OF_INSTANCES, getLoopVariable(root, NUMBER_OF_INSTANCES) - removed);
            setLoopVariable(root, NUMBER_OF_ACTIVE_INSTANCES, getLoopVariable(root, NUMBER_OF_ACTIVE_INSTANCES) - removed);
            commandContext.getExecutionEntityManager().update(root);
            if (getLoopVariable(root, NUMBER_OF_ACTIVE_INSTANCES) <= 0) {
                // This is the same ending as in leave: the root is deleted and the node's
                // execution is reactivated at the activity and left.
                ExecutionEntity nodeExecution = root.getParent();
                commandContext.getExecutionEntityManager().deleteExecutionAndRelatedData(root, null, false);
                nodeExecution.setActive(true);
                nodeExecution.setCurrentFlowElement(activity);
                commandContext.getExecutionEntityManager().update(nodeExecution);
                super.leave(nodeExecution);
            }
        }
    }

    /**
     * Counts again as completed the approvals earlier instances of the node already gave (when a
     * node is recovered), so they need not approve again.
     */
    public void recoverInstances(List<HistoricTaskInstanceEntity> approvedTasks, Map<String, ?> variables) {
        if (approvedTasks == null || approvedTasks.isEmpty()) {
            return;
        }
        CommandContext commandContext = Context.getCommandContext();
        // Only the first task is used to find the root, through its parent task's execution.
        HistoricTaskInstanceEntity first = approvedTasks.get(0);
        TaskEntity parentTask = commandContext.getTaskEntityManager().findById(first.getParentTaskId());
        if (parentTask == null || parentTask.getExecution() == null) {
            return;
        }
        ExecutionEntity root = parentTask.getExecution();
        if (!root.isMultiInstanceRoot()) {
            return;
        }
        // Each recovered approval raises both nrOfInstances and nrOfCompletedInstances and leaves
        // active unchanged: a root with 2 instances and 3 approvals gets nrOfInstances 5.
        setLoopVariable(root, NUMBER_OF_INSTANCES, getLoopVariable(root, NUMBER_OF_INSTANCES) + approvedTasks.size());
        setLoopVariable(root, NUMBER_OF_COMPLETED_INSTANCES,
            getLoopVariable(root, NUMBER_OF_COMPLETED_INSTANCES) + approvedTasks.size());
        if (variables != null) {
            // The given variables are stored locally on the root, beside the counters.
            root.setVariablesLocal(variables);
        }
        commandContext.getExecutionEntityManager().update(root);
    }

    @Override
    public void completing(DelegateExecution execution, DelegateExecution subProcessInstance) {
        // The call is passed on only when the inner behaviour handles called processes itself.
        if (innerActivityBehavior instanceof SubProcessActivityBehavior) {
            ((SubProcessActivityBehavior)innerActivityBehavior).completing(execution, subProcessInstance);
        }
    }

    @Override
    public void completed(DelegateExecution execution) {
        if (innerActivityBehavior instanceof SubProcessActivityBehavior) {
            ((SubProcessActivityBehavior)innerActivityBehavior).completed(execution);
        } else {
            // Otherwise the instance is counted as ended here and may complete the node.
            leave(execution);
        }
    }

    /**
     * Looks on the execution, then on each ancestor in turn, until the variable is found. A
     * missing value counts as 0. The value is parsed from its text, so an Integer or the string 3
     * both work.
     */
    protected int getLoopVariable(DelegateExecution execution, String variableName) {
        Object value = execution.getVariableLocal(variableName);
        DelegateExecution parent = execution.getParent();
        while (value == null && parent != null) {
            value = parent.getVariableLocal(variableName);
            parent = parent.getParent();
        }
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    protected void setLoopVariable(DelegateExecution execution, String variableName, Object value) {
        // Always local to the given execution, so counters set on the root stay on the root.
        execution.setVariableLocal(variableName, value);
    }

    public AbstractBpmnActivityBehavior getInnerActivityBehavior() {
        return innerActivityBehavior;
    }

    public void setInnerActivityBehavior(AbstractBpmnActivityBehavior innerActivityBehavior) {
        this.innerActivityBehavior = innerActivityBehavior;
        // With this back-link, the inner behaviour's leave sends any instance whose parent is a
        // root to this object's leave.
        if (innerActivityBehavior != null) {
            innerActivityBehavior.setMultiInstanceActivityBehavior(this);
        }
    }

    public Activity getActivity() {
        return activity;
    }
}
