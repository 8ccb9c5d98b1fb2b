/*
 * Contract for workflow bill calculators: createBillContext builds a BillCalculatorCtx from the
 * execution, its incoming flow and extra variables, and convert takes that context with the
 * execution to produce a BillCalculatorResult.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.Map;

import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public interface IBillCalculator {

	/**
	 * 创建上下文信息，基于节点定义和提交信息。
	 * 
	 * @param incomgingFlow
	 *            当前节点的入向连线
	 */
	public BillCalculatorCtx createBillContext(ExecutionEntity execution, SequenceFlow incomgingFlow,
			Map<String, Object> extraVars);

	public BillCalculatorResult convert(ExecutionEntity execution, BillCalculatorCtx context);
}
