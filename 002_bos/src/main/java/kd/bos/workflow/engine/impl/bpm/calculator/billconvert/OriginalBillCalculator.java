/*
 * Handles flows without a bill conversion: the context gets TYPE and the flow's end elements, and
 * convert marks the result successful with conversion type noConversion. convert still rejects the
 * transition when the target node declares an entity number that differs, ignoring case, from the
 * execution's; for example a_bill against A_BILL passes.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 流转过来直接离开，无需计算。
 */
public class OriginalBillCalculator implements IBillCalculator {

	public static final String TYPE = "originalBillCalculate";
	
	@Override
	public BillCalculatorCtx createBillContext(ExecutionEntity execution, SequenceFlow incomgingFlow, Map<String, Object> extraVars) {

		BillCalculatorCtx ctx = new BillCalculatorCtx();
		ctx.setType(TYPE);
		ctx.setTagEntityNumber(ctx.getSrcEntityNumber());
		if(incomgingFlow!=null){
			ctx.setTargetFlowElement(incomgingFlow.getTargetFlowElement());
			ctx.setSrcFlowElement(incomgingFlow.getSourceFlowElement());	
		}
		 
		return ctx;
	}

	@Override
	public BillCalculatorResult convert(ExecutionEntity execution, BillCalculatorCtx context) {
		
		BillCalculatorResult result = BillCalculatorResult.createInstance(context, execution);
		result.setScuess(true);
		result.setConversionType("noConversion");
		// Only target elements implementing IEntitySupport are checked; any other element passes.
		// The thrown exception carries the execution's entity number, its activity id and the
		// expected entity number.
		if (context.getTargetFlowElement() instanceof IEntitySupport
				&& !((IEntitySupport) context.getTargetFlowElement()).getEntityNumber()
						.equalsIgnoreCase(execution.getEntityNumber())) {
			WFEngineException e = new WFEngineException(WFErrorCode.entityNotMatchError(),new Object[]{execution.getEntityNumber(),execution.getActivityId(),((IEntitySupport) context.getTargetFlowElement()).getEntityNumber()});
			 throw ExceptionUtil
					.createBillCalcExeption(e, execution, result,
							context.getTargetFlowElement());
		}
		result.logInfo(ResManager.loadKDString("没有定义单据转换，可以直接离开。",
				"OriginalBillCalculator_1", "bos-wf-engine", new Object[0]));
		return result;
	}

}
