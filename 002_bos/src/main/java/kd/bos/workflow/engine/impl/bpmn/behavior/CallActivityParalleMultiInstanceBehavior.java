/*
 * Handles parallel multi-instance call activities. Before creating instances it checks whether the
 * node should be skipped; if so, it records the activity start and execution type in history and
 * creates zero instances. When an instance leaves, it inserts a "message" comment describing the
 * subprocess outcome, linked to the subprocess instance when that id is known. Delete reasons for
 * child executions come from the parent's "dynType" before falling back to the parent class.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;

/**
 * 进入一个子流程时多实例的处理行为。
 */
public class CallActivityParalleMultiInstanceBehavior extends ParallelMultiInstanceBehavior {
    public CallActivityParalleMultiInstanceBehavior(Activity activity,
        AbstractBpmnActivityBehavior originalActivityBehavior) {
        super(activity, originalActivityBehavior);
    }

    @Override
    protected int createInstances(DelegateExecution execution) {
        SkipInfo skipInfo = getSkipInfo((ExecutionEntity)execution);
        if(skipInfo.isSkip()){
            Context.getCommandContext().getHistoryManager().recordActivityStart((ExecutionEntity)execution);
            Context.getCommandContext().getHistoryManager().
                recordActivityExecutionType((ExecutionEntity)execution, skipInfo.getExecutionType(), skipInfo.getSkipReason());
            // Returning zero means no child executions are created for a skipped node.
            return 0;
        }
        return super.createInstances(execution);
    }

    private SkipInfo getSkipInfo(ExecutionEntity execution){
        // Assumes the current element is a CallActivity; any other element type fails on this
        // cast.
        CallActivity callActivity = (CallActivity)execution.getCurrentFlowElement();
        return DynamicFlowUtil.isSkipTask(callActivity, null, execution);
    }

    @Override
    protected TaskEntity handleTaskLeave(DelegateExecution execution, boolean jump,
        ExecutionEntity executionToUse) {
            //创建子流程的message意见
            CallActivity callActivity = (CallActivity) executionToUse.getCurrentFlowElement();
            CommandContext commandContext = Context.getCommandContext();
            CommentEntity commentEntity = commandContext.getCommentEntityManager().create();
            commentEntity.setActivityId(executionToUse.getCurrentActivityId());

            commentEntity.setType("message");
            commentEntity.setTime(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
            commentEntity.setProcessInstanceId(executionToUse.getProcessInstanceId());
            // The step is computed from the comments already stored for this process instance.
            commentEntity.setStep(commandContext.getCommentEntityManager().calculateStep(executionToUse.getProcessInstanceId()));
            commentEntity.setActivityName(callActivity.getCallProcessName());

            // The subprocess instance id is read from a variable named
            // "<activityId>.subProcessInstanceId", e.g. "call1.subProcessInstanceId". It uses the
            // activity id of execution, while the comment uses executionToUse.
            Long callProcessInstId = (Long)execution.getVariable(String.format("%s.%s", execution.getCurrentActivityId(), "subProcessInstanceId"));
            if (WfUtils.isNotEmpty(callProcessInstId)) {
                commentEntity.setSubProcessInstanceId(callProcessInstId);
            }
            // A null result yields the contact-administrator message. Unlisted values fall to
            // default, so the comment is still inserted, with a null message.
            Object subProcessResult = executionToUse.getVariable("subProcessResult");
            ILocaleString message = null;
            if (subProcessResult == null) {
                message = WfUtils.getPromptWordLocaleString("子流程没有返回结果，请联系管理员。",
                    "CallActivityParalleMultiInstanceBehavior_0", "bos-wf-engine");
            } else {
                switch (subProcessResult.toString()) {
                    case "approve":
                        message = WfUtils.getPromptWordLocaleString("子流程审批通过。",
                            "CallActivityParalleMultiInstanceBehavior_1", "bos-wf-engine");
                        break;
                    case "reject":
                        message = WfUtils.getPromptWordLocaleString("子流程审批不通过。",
                            "CallActivityParalleMultiInstanceBehavior_2", "bos-wf-engine");
                        break;
                    case "20":
                        message = WfUtils.getPromptWordLocaleString("子流程由于撤回删除了。",
                            "CallActivityParalleMultiInstanceBehavior_3", "bos-wf-engine");
                        break;
                    case "30":
                        message = WfUtils.getPromptWordLocaleString("子流程被审批终止了。",
                            "CallActivityParalleMultiInstanceBehavior_4", "bos-wf-engine");
                        break;
                    case "40":
                        message = WfUtils.getPromptWordLocaleString("子流程被管理员强制终止了。",
                            "CallActivityParalleMultiInstanceBehavior_5", "bos-wf-engine");
                        break;
                    case "50":
                        message = WfUtils.getPromptWordLocaleString("子流程由于单据例外终止了。",
                            "CallActivityParalleMultiInstanceBehavior_6", "bos-wf-engine");
                        break;
                    case "60":
                        message = WfUtils.getPromptWordLocaleString("子流程被整单撤回了。",
                            "CallActivityParalleMultiInstanceBehavior_7", "bos-wf-engine");
                        break;
                    default:
                        break;
                }
            }
            commentEntity.setMessage(message);
            commandContext.getCommentEntityManager().insert(commentEntity);
            // Returns null, so no task entity results from leaving this instance.
            return null;
    }

    @Override
    protected String getCallActivityDeleteReason(ExecutionEntity parentExecution, ExecutionEntity childExecution) {
        // "dynJump", "forceAbort" and "billAbort" map to fixed reasons. Any other or missing value
        // uses the parent class's reason.
        Object dynType = parentExecution.getVariable("dynType");
        if (dynType != null) {
            String type = dynType.toString();
            switch (type) {
                case "dynJump":
                    return "parent process jump";
                case "forceAbort":
                    return "parent process abort";
                case "billAbort":
                    return "parent process enforce withdraw";
                default:
                    break;
            }
        }
        return super.getCallActivityDeleteReason(parentExecution, childExecution);
    }

}
