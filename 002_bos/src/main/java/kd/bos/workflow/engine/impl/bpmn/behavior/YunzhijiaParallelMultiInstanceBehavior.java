package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculatorImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Joint approval (会审) node: a hidden parent task on the multi-instance root lists all team members
 * ("teamMembers"), its participant rows composed into itself so that no to-do list shows it; each
 * member gets a split task in his own instance. The vote's business model (one-vote veto, pass by
 * one, vote on proportion) decides when the node is complete and its verdict ("yzjParentApprovl"),
 * which the node's execution carries on.
 */
public class YunzhijiaParallelMultiInstanceBehavior extends ParallelMultiInstanceBehavior {

    private static final long serialVersionUID = 1L;

    public static final String TEAM_MEMBERS = "teamMembers";
    public static final String PARENT_APPROVAL = "yzjParentApprovl";

    public YunzhijiaParallelMultiInstanceBehavior(Activity activity, AbstractBpmnActivityBehavior innerActivityBehavior) {
        super(activity, innerActivityBehavior);
    }

    @Override
    protected void prepareRoot(ExecutionEntity root, List<Object> items) {
        CommandContext commandContext = Context.getCommandContext();
        YunzhijiaTask yunzhijiaTask = (YunzhijiaTask)activity;
        TaskEntity parentTask = TaskBehaviorUtil.buildTaskEntity(root, yunzhijiaTask);
        parentTask.setSubject(TaskBehaviorUtil.getTaskSubject(yunzhijiaTask, parentTask, root.getBusinessKey(),
            root.getEntityNumber()));
        parentTask.setDisplay(false);
        commandContext.getTaskEntityManager().insert(parentTask, root);
        List<Long> userIds = new ArrayList<>(items.size());
        for (Object item : items) {
            // Each item's text must parse as a long; a null or non-numeric item throws and stops
            // the preparation.
            Long userId = Long.valueOf(item.toString());
            userIds.add(userId);
            IdentityLinkEntity participant = parentTask.addUserIdentityLink(userId, "participant");
            participant.setDisplay(Boolean.FALSE);
            participant.setCompositeTaskId(parentTask.getId());
        }
        parentTask.setVariableLocal(TEAM_MEMBERS, WfUtils.listToString(userIds, ","));
        // leave() reads the parent task back from the root through this link.
        root.setCurrentTask(parentTask);
        root.setCurrentTaskId(parentTask.getId());
    }

    @Override
    protected boolean completionConditionSatisfied(ExecutionEntity instance) {
        // Only ParticipantCalculatorImpl can judge the vote; with any other calculator this check
        // never completes the node early.
        ParticipantCalculator calculator = Context.getProcessEngineConfiguration().getParticipantCalculator();
        if (calculator instanceof ParticipantCalculatorImpl) {
            return ((ParticipantCalculatorImpl)calculator).hasCompleted(instance);
        }
        return false;
    }

    @Override
    public void leave(kd.bos.workflow.engine.delegate.DelegateExecution execution) {
        ExecutionEntity instance = (ExecutionEntity)execution;
        ExecutionEntity root = instance.getParent();
        // Only an instance directly under a multi-instance root that has a parent of its own, the
        // node's execution, takes this path; any other execution leaves in the plain way.
        if (root != null && root.isMultiInstanceRoot() && root.getParent() != null) {
            // The verdict is decided while the instance leaves; the node's execution keeps it.
            ExecutionEntity nodeExecution = root.getParent();
            // Both the node's execution and the hidden parent task are read before super.leave,
            // which can end the root, as the root.isActive() check below shows.
            TaskEntity parentTask = root.getCurrentTask();
            super.leave(execution);
            Object verdict = root.getTransientVariable(PARENT_APPROVAL);
            // The verdict is copied only when one was set, so a verdict already on the node's
            // execution is not replaced with null.
            if (verdict != null) {
                nodeExecution.setTransientVariable(PARENT_APPROVAL, verdict);
            }
            // The parent task's history is ended only once the root has stopped and the node's
            // execution goes on, i.e. when the vote has closed the node.
            if (parentTask != null && !root.isActive() && nodeExecution.isActive()) {
                Context.getCommandContext().getHistoryManager().recordTaskEnd(parentTask.getId(), "completed");
            }
            return;
        }
        super.leave(execution);
    }
}
