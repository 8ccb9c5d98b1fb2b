/*
 * Handles flows whose bill relationship has type findByPlugin: a business plugin, called remotely
 * in the source entity's application, supplies the target bill pks. createBillContext stores the
 * relationship model under "relation" in the context's extra variables, and convert reads it back,
 * works out the target entity and records each returned pk under that entity number. If no pk
 * comes back, convert throws instead of returning an empty result.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;

public class PluginBillCalculator implements IBillCalculator {

	public static final String TYPE = "pluginBillCalculate";

	@Override
	public BillCalculatorCtx createBillContext(ExecutionEntity execution, SequenceFlow incomgingFlow,
			Map<String, Object> extraVars) {

		BillCalculatorCtx ctx = new BillCalculatorCtx();
		// Without a flow or a relationship model, the context has no type and no flow elements.
		if (incomgingFlow == null || incomgingFlow.getBillRelationshipModel() == null) {
			return ctx;
		}
		BillRelationshipModel relationModel = incomgingFlow.getBillRelationshipModel();
		// Any other relation type leaves the context untyped and without the relation entry,
		// though the flow elements are still set below.
		if (relationModel != null && "findByPlugin".equals(relationModel.getRelationType())) {
			ctx.setType(TYPE);
			Map<String, Object> extVars = new HashMap<>();
			extVars.put("relation", relationModel);
			ctx.setExtraVariable(extVars);
		}

		if (incomgingFlow != null) {
			ctx.setTargetFlowElement(incomgingFlow.getTargetFlowElement());
			ctx.setSrcFlowElement(incomgingFlow.getSourceFlowElement());
		}
		 
		return ctx;
	}

	/**
	 * Expects a context built for the findByPlugin case, since the relation entry is read without
	 * a check.
	 */
	@Override
	public BillCalculatorResult convert(ExecutionEntity execution, BillCalculatorCtx context) {
		BillCalculatorResult result = BillCalculatorResult.createInstance(context, execution);
		BillRelationshipModel relation = (BillRelationshipModel) context.getExtraVariable().get("relation");
		String srcEntityNumber = execution.getEntityNumber();
		String srcPk = execution.getBusinessKey();
		// The target entity is the relation's configured range or, when that is empty, the entity
		// number of the target node if that node implements IEntitySupport.
		String targetBillRageStr = relation.getTargetBillRage();
		if (WfUtils.isEmpty(targetBillRageStr) && context.getTargetFlowElement() != null
				&& context.getTargetFlowElement() instanceof IEntitySupport) {
			targetBillRageStr = ((IEntitySupport) context.getTargetFlowElement()).getEntityNumber();
		}

		String plugin = relation.getPlugin();
		if (WfUtils.isNotEmpty(plugin)) {
			// The stored plugin setting is a JSON object and only its value field is passed on; an
			// empty setting is passed unchanged.
			JSONObject data = (JSONObject) JSONObject.parse(plugin);
			plugin = data.getString("value");
		}

		MainEntityType dt = EntityMetadataCache.getDataEntityType(srcEntityNumber);
		String appId = dt.getAppId();

		// Calls invokeBizPlugin on the workflow service of the source entity's application, asking
		// the plugin's getTargetBills for the source entity number, business key and target
		// entity.
		Object targetBills = 
				DispatchServiceHelper.invokeBOSServiceByAppId(appId, IWorkflowService.class.getSimpleName(),
						"invokeBizPlugin", new Object[] { plugin, "getTargetBills",
						new Object[] { srcEntityNumber, srcPk, targetBillRageStr } });
		// Only a non-empty Set is used, and its elements are taken as Long pks; any other return
		// value adds nothing.
		if (targetBills instanceof Set && !((Set) targetBills).isEmpty()) {
			for (Long pk : (Set<Long>) targetBills){
				result.addTargetBill(targetBillRageStr, pk);
			}
		}
		// Getting no target bill from the plugin is raised as an engine error rather than returned
		// as an empty result.
		if (result.getTargetBills().isEmpty()) {
			throw new KDException(WFErrorCode.engineError(),
					new Object[] { ResManager.loadKDString("单据计算失败，竟然没有目标单！原因%s",
							"BotpBillCalculator_4", "bos-wf-engine",
							new Object[0]) });
		}
		return result;
	}

}
