/*
 * Builds the start-up data the workflow designer needs to show a sub-process diagram.
 * getDesignerInitData reads "subProcessId", "id" and "formId" from the params and returns null if
 * any of them is missing. For the flowchart viewer form, the XML is generated from the
 * sub-process's BPMN model. For any other form, the model's stored "graph_xml" resource text is
 * used as is. The result map holds the XML under "graph_xml", the sub-process id under "id" and
 * the caller's item id under "key".
 */
package kd.bos.workflow.design.subprocess;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.design.plugin.IWorkflowDesigner;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 打开子流程
 */
public class WorkflowSubProcessInit implements IWorkflowDesigner {
    //查看流程图的id
    private String FORMID_VIEW_FLOWCHART = "wf_viewflowchart";

    @Override
    public Map<String, Object> getDesignerInitData(Map<String, Object> params) {
        Object subProcessId = params.get("subProcessId");
        Object itemId = params.get("id");
        Object formId = params.get("formId");

        // All three keys are required; a caller gets null rather than an empty map, so it must
        // check before reading the result.
        if(subProcessId==null || itemId==null || formId==null){
            return null;
        }

        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        String content = null;
        //这里有两种形态：打开子流程图、查看子流程图
        if(FORMID_VIEW_FLOWCHART.equals(formId.toString())){
            //如果是查看子流程
            //查找子流程的流程模型
            BpmnModel bpmnModel= service.getRepositoryService().getBpmnModel(Long.valueOf(subProcessId.toString()), null);
            // subProcessId must be a decimal number string, or Long.valueOf throws
            // NumberFormatException before any lookup.
            content = GraphCodecUtils.convertBpmnModelToXML(bpmnModel);
        }else{
            //打开子流程
            ResourceEntity resource = service.getRepositoryService().getResourceByModelIdAndType(Long.valueOf(subProcessId.toString()), "graph_xml");
            // A model with no "graph_xml" resource leaves resource null, so content stays null.
            content = resource == null ? null : resource.getData();
        }
        Map<String, Object> result = new HashMap<>();
        result.put("graph_xml", content);
        // The sub-process id goes back as "id", while the incoming "id" param moves to "key".
        result.put("id", subProcessId);
        result.put("key", itemId);

        return result;
    }
}
