package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;

/**
 * Extra data for the chart of a business flow.
 */
public class ViewBizFlowChartUtil {

    private ViewBizFlowChartUtil() {
    }

    /**
     * Names the cells that show a bill summary in a floating layer (the nodes with a float-layer
     * summary configured) under "floatLayerCellIds".
     */
    public static void initFloatLayerCellIds(Map<String, Object> data, Long procInstId) {
        // Without a map or an instance, nothing is written and the key is absent.
        if (data == null || procInstId == null) {
            return;
        }
        BpmnModel model = ProcessDefinitionUtil.getBpmnModelByProcInstId(procInstId);
        List<String> cellIds = new ArrayList<>();
        // A missing model or main process still stores an empty list. Once both arguments are
        // given, "floatLayerCellIds" is always present.
        if (model != null && model.getMainProcess() != null) {
            for (FlowElement element : model.getMainProcess().getFlowElementList()) {
                if (element instanceof UserTask && WfUtils.isNotEmpty(((UserTask) element).getFloatLayerBillSummary())) {
                    cellIds.add(element.getId());
                }
            }
        }
        data.put("floatLayerCellIds", cellIds);
    }
}
