/*
 * Returns the fields that the node behind a task lets the approver edit, for either the pc or the
 * mobile page. execute resolves the task, loads the BPMN model for its definition and instance,
 * and finds the node by the task definition key. Only a UserTask with a BillSetting adds anything.
 * getCanModifiedAttrs picks the pc or mobile attribute config by type, and putResults emits one
 * single-entry map, from field number to field name, for each entry marked as modifiable.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.GetBpmnModelCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * @Description： 获取审核节点支持变更的字段
 *
 */
public class GetAuditAllowModifiedFieldsCmd implements Command<List<Map<String, String>>>, Serializable {

    private static final long serialVersionUID = 4784475301027144896L;
    private static final String PC = "pc";
    private static final String MOBILE = "mobile";
    private Long taskId;
    /**
     * Expected to be "pc" or "mobile". Any other value, including null, selects no config, so the
     * result is empty.
     */
    private String type;

    public GetAuditAllowModifiedFieldsCmd(Long taskId,String type){
        this.taskId = taskId;
        this.type = type;
    }

    @Override
    public List<Map<String, String>> execute(CommandContext commandContext) {
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
        // No task with this id gives an immutable empty list.
        if (taskEntity == null) {
            return Collections.emptyList();
        }
        long procDefId = taskEntity.getProcessDefinitionId();
        long procInstId = taskEntity.getProcessInstanceId();
        String activityId = taskEntity.getTaskDefinitionKey();

        // 获取bpmn流程结构
        BpmnModel bpmnModel = new GetBpmnModelCmd(procDefId, procInstId).execute(commandContext);
        FlowElement flowElement = bpmnModel.getFlowElement(activityId);

        // Stays empty when the node is not a UserTask or has no bill setting.
        List<Map<String,String>> result = new ArrayList<>();
        if(flowElement instanceof UserTask){
            UserTask userTask = (UserTask)flowElement;
            BillSetting billSetting = userTask.getBillSetting();
            if(billSetting!=null){
                getCanModifiedAttrs(billSetting,result);
            }
        }
        return result;
    }

    private void getCanModifiedAttrs(BillSetting billSetting, List<Map<String, String>> result) {
        List<BillPageAttributeConfigEntity> pageAttrConfigs = null;
        // Calling equals on the constant keeps a null type from throwing.
        if(PC.equals(type)){
            pageAttrConfigs = billSetting.getPageAttrConfig();
        }else if(MOBILE.equals(type)){
            pageAttrConfigs = billSetting.getMobilePageAttrConfig();
        }

        putResults(result,pageAttrConfigs);
    }

    private void putResults(List<Map<String, String>> result, List<BillPageAttributeConfigEntity> pageAttrConfigs) {

        // A null or empty config list leaves the result unchanged.
        if(WfUtils.isEmptyForCollection(pageAttrConfigs)){
            return;
        }

        for(BillPageAttributeConfigEntity entity: pageAttrConfigs){
            if(entity.isModify()){
                // Each modifiable field gets its own map, so two modifiable fields give a list of
                // two maps with one key each.
                Map<String,String> attrMap = new HashMap<>();
                attrMap.put(entity.getFieldnumber(),entity.getFieldname());
                result.add(attrMap);
            }
        }
    }
}
