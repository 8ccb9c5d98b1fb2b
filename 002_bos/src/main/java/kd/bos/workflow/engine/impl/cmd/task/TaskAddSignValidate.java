/*
 * Checks whether an add-sign request may be applied to a task and returns a localized error
 * message for the first rule that fails, or null when every rule passes. The checks run in a fixed
 * order: the task exists, the current user takes part in it, a process instance id was given, the
 * instance is in a usable state, an execution can be found, and finally rules on the current
 * node's type and flow counts. Those last rules depend on the addSignType values "addsignbefore"
 * and "addsignafter". The task is loaded twice: once directly and once through getExecutionEntity
 * to reach its execution.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHandleState;

public class TaskAddSignValidate {

    /**
     * Returns null on success and a message string otherwise; the first failed check wins, so a
     * missing task is reported before a missing process instance id even though the id check does
     * not use the task.
     */
    public String validate(CommandContext commandContext, Long processInstanceId, Long taskId, String addSignType){
        if(WfUtils.isNotEmpty(taskId)){
            TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
            if(task == null){
                return ResManager.loadKDString("该任务不存在，可能已经被处理！", "TaskAddSignValidate_0", "bos-wf-engine");
            }

            //检查当前用户是否为该任务的可操作人
            Set<Long> participants = task.getParticipants();
            // The request context user id is converted to Long because the participant set holds
            // Long values; a user not in the set is rejected.
            if(!participants.contains(Long.valueOf(RequestContext.get().getUserId()))){
                return ResManager.loadKDString("您已不是该任务的参与人，可能已经被处理！", "TaskAddSignValidate_1", "bos-wf-engine");
            }

            //验证流程实例Id
            if(WfUtils.isEmpty(processInstanceId)){
                return ResManager.loadKDString("加签传的流程实例Id为空，请检查代码是否传对参数！", "TaskAddSignValidate_11", "bos-wf-engine");
            }

            ProcessInstanceHandleState state = commandContext.getProcessEngineConfiguration().getRepositoryService().isProcessInstanceHandled(processInstanceId);
            // A null state, or any state other than the three compared below, lets validation
            // continue.
            if(state != null){
                if(ProcessInstanceHandleState.NOTEXIST == state){
                    return ResManager.loadKDString("该流程实例已经被删除,请刷新！", "TaskAddSignValidate_3", "bos-wf-engine");
                } else if(ProcessInstanceHandleState.ISRUNNING == state){
                    return ResManager.loadKDString("该流程实例正在运行，请稍后再试！", "TaskAddSignValidate_4", "bos-wf-engine");
                } else if(ProcessInstanceHandleState.ISRETRYING == state){
                    return ResManager.loadKDString("该流程实例正在重试，请稍后再试！", "TaskAddSignValidate_5", "bos-wf-engine");
                }
            }

            // The execution is reached through a second lookup of the same task id, and its
            // current task, not the task loaded above, drives the remaining checks.
            ExecutionEntity execution = getExecutionEntity(commandContext, taskId);
            if(execution == null){
                return ResManager.loadKDString("无法找到可加签的执行实例！", "TaskAddSignValidate_6", "bos-wf-engine");
            }
            TaskEntity currentTask = execution.getCurrentTask();

            // For this task category only "addsignafter" is rejected here; a before-sign request
            // still goes on to the model checks below.
            if(BpmnModelUtil.instanceofYunzhijiaTask(currentTask.getCategory())){

                //云之家的会审节点不支持 后加签
                if("addsignafter".equals(addSignType)){
                    return ResManager.loadKDString("会审节点不支持后加签！", "TaskAddSignValidate_7", "bos-wf-engine");
                }
            }
            // The node is found by the current task's definition key in the main process of its
            // model; any element that is not an AuditTask skips the flow-count rules.
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(currentTask.getProcessDefinitionId(), currentTask.getProcessInstanceId());
            FlowElement flowElement = bpmnModel.getMainProcess().getFlowElement(currentTask.getTaskDefinitionKey());
            if(flowElement instanceof AuditTask){

                AuditTask currentNode = (AuditTask)flowElement;
                // Only non-dynamic flows are counted: two static outgoing flows plus one dynamic
                // flow give 2 and reject after-sign, while one static plus two dynamic give 1 and
                // allow it.
                int staticOutgoingFlows = 0;
                List<SequenceFlow> outgoingFlows = currentNode.getOutgoingFlows();
                for(SequenceFlow sequenceFlow : outgoingFlows){
                    if(!sequenceFlow.isDynamic()){
                        staticOutgoingFlows++;
                    }
                }
                if(staticOutgoingFlows >= 2){
                    if("addsignafter".equals(addSignType)) {
                        return ResManager.loadKDString("当前节点有多条出口线，不支持后加签！", "TaskAddSignValidate_8", "bos-wf-engine");
                    }
                }

                // The same static-only count is applied to incoming flows, and it blocks only
                // before-sign requests.
                int staticInComingFlows = 0;
                List<SequenceFlow> incomingFlows = currentNode.getIncomingFlows();
                for(SequenceFlow sequenceFlow : incomingFlows){
                    if(!sequenceFlow.isDynamic()){
                        staticInComingFlows++;
                    }
                }
                if(staticInComingFlows >= 2){
                    if("addsignbefore".equals(addSignType)) {
                        return ResManager.loadKDString("当前节点有多条入口线，不支持前加签！", "TaskAddSignValidate_9", "bos-wf-engine");
                    }
                }
            }

        } else {
            // Reached only when taskId is empty, before any lookup is made.
            return ResManager.loadKDString("加签传的任务id为空，请检查代码是否传对参数！", "TaskAddSignValidate_10", "bos-wf-engine");
        }
        // Null signals that the add-sign request passed every check.
        return null;
    }

    public ExecutionEntity getExecutionEntity(CommandContext commandContext, Long taskId) {
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
        return taskEntity.getExecution();
    }

}
