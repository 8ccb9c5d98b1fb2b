package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

/**
 * 单据流转关系 EntityManager
 */
public interface CirculateRelationEntityManager extends EntityManager<CirculateRelationEntity> {

    /**
	 * 记录单据流转数据
	 * @param execution
	 * @param currentElement
	 */
	void recordCirculateRelationShip(ExecutionEntity execution, FlowElement currentElement);

	/**
	 * 获取单据流转关系
	 * @param processInstanceId
	 * @return
	 */
	List<BillRelation> getBillCirculateRelations(Long processInstanceId);

	/**
	 * 根据历史活动实例更新单据流转关系的节点数据
	 * @param  hisActInst
	 */
	void updateCriculateRelation(HistoricActivityInstanceEntity hisActInst);
	
}
