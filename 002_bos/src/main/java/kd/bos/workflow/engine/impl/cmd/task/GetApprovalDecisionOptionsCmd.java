/*
 * Reads the decision options set on the process node behind a task and returns them as
 * WFDecisionOption objects. execute resolves the task and loads the BPMN model for its definition
 * and instance. It finds the node by the task definition key and hands each DecisionOption to
 * packageDecisionOption, which maps each reject option through packageRejectNodeModel. The output
 * keeps the model's option order, and an unknown task id yields an empty list.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.cmd.GetBpmnModelCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * @Description： 获取审核节点决策项
 *
 */
public class GetApprovalDecisionOptionsCmd implements Command<List<WFDecisionOption>>, Serializable {

    private static final long serialVersionUID = 3654652784229663839L;
    /**
     * Id of the task whose node options are read; it is resolved only when execute runs.
     */
    private Long taskId;

    public GetApprovalDecisionOptionsCmd(Long taskId){
        this.taskId = taskId;
    }

    @Override
    public List<WFDecisionOption> execute(CommandContext commandContext) {
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
        // No task with this id gives Collections.emptyList(), which is immutable, unlike the
        // ArrayList returned otherwise.
        if (taskEntity == null) {
            return Collections.emptyList();
        }
        // Both ids go to GetBpmnModelCmd, and the task definition key then names the node inside
        // that model.
        long procDefId = taskEntity.getProcessDefinitionId();
        long procInstId = taskEntity.getProcessInstanceId();
        String activityId = taskEntity.getTaskDefinitionKey();

        // 获取bpmn流程结构
        BpmnModel bpmnModel = new GetBpmnModelCmd(procDefId, procInstId).execute(commandContext);
        FlowElement flowElement = bpmnModel.getFlowElement(activityId);
        List<DecisionOption> decisionOptions = flowElement.getDecisionOptions();

        // Each option maps to exactly one result entry in the same order, so three options in the
        // model give three WFDecisionOption entries.
        List<WFDecisionOption> result = new ArrayList<>(16);
        for (DecisionOption dOption : decisionOptions){
            WFDecisionOption wfDecisionOption = packageDecisionOption(dOption);
            result.add(wfDecisionOption);

        }
        return result;
    }

    /**
     * Copies number, default flag and audit type as they are, and wraps the plain name in a new
     * LocaleString.
     */
    private WFDecisionOption packageDecisionOption(DecisionOption dOption) {
        String number = dOption.getNumber();
        String name = dOption.getName();
        boolean isDefaultDecision = dOption.isDefaultDecision();
        String auditType = dOption.getAuditType();
        List<SelectNodesModel> rejectOptions = dOption.getRejectOptions();

        // Reject options are converted one by one, keeping their order.
        List<WFRejectNodesModel> wfRejectNodesModels = new ArrayList<>(16);
        for (SelectNodesModel selectNodesModel: rejectOptions){
            WFRejectNodesModel rejectNodesModel = packageRejectNodeModel(selectNodesModel);
            wfRejectNodesModels.add(rejectNodesModel);
        }

        WFDecisionOption wOption = new WFDecisionOption();
        wOption.setNumber(number);
        wOption.setName(new LocaleString(name));
        wOption.setDefaultDecision(isDefaultDecision);
        wOption.setAuditType(auditType);
        wOption.setRejectOptions(wfRejectNodesModels);
        return wOption;
    }

    /**
     * Copies only the name and item id of a selectable node.
     */
    private WFRejectNodesModel packageRejectNodeModel(SelectNodesModel selectNodesModel) {
        WFRejectNodesModel rejectNodesModel = new WFRejectNodesModel();
        String name = selectNodesModel.getName();
        String itemId = selectNodesModel.getItemId();
        rejectNodesModel.setName(name);
        rejectNodesModel.setItemId(itemId);
        return rejectNodesModel;
    }
}
