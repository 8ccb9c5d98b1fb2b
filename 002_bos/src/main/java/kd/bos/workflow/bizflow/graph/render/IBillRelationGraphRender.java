package kd.bos.workflow.bizflow.graph.render;

import java.util.List;

import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bpmn.model.BpmnModel;

/**
 * <p>单据流转图生成器接口</p>
 */
public interface IBillRelationGraphRender {

    /**
     * 生成单据流转图模型
     *
     * @param nodeList    单据流转数据
     * @param businessKey 当前单据业务主键
     * @return 单据流转图模型
     */
    BpmnModel getBillRelationModel(List<BillRelation> nodeList, String businessKey);

}
