/*
 * Resolves the comma-separated execution ids held in the execution's upExecutions variable into
 * execution entities for the result. createBillContext marks the context with TYPE only while that
 * variable is set, and convert consumes and removes it, so the context must be built before
 * convert runs.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 手工
 */
public class ManualMountMultiSrcsBillCalculator implements IBillCalculator {

	public static final String TYPE = "manualMountMultiSrcsBillCalculate";
	
	@Override
	public BillCalculatorCtx createBillContext(ExecutionEntity execution, SequenceFlow incomgingFlow, Map<String, Object> extraVars) {
		 
		BillCalculatorCtx ctx = new BillCalculatorCtx();
		
		if(execution.getVariable("upExecutions")!=null){
			ctx.setType(TYPE);
		}
		
		if(incomgingFlow!=null){
			ctx.setTargetFlowElement(incomgingFlow.getTargetFlowElement());
			ctx.setSrcFlowElement(incomgingFlow.getSourceFlowElement());	
		}
		
		return ctx;
	}

	@Override
	public BillCalculatorResult convert(ExecutionEntity execution, BillCalculatorCtx context) {
		
		BillCalculatorResult result = BillCalculatorResult.createInstance(context, execution);
 
		Object originalExecutionIds = execution.getVariable("upExecutions");
		// Removed before parsing, so a second convert call on the same execution finds nothing and
		// returns a result without original executions.
		execution.removeVariable("upExecutions");
		if(originalExecutionIds!=null){
			String[] oeIds = String.valueOf(originalExecutionIds).split("\\,");
			// A single id such as "101" sets no original executions; two or more, such as
			// "101,102", are fetched in one query by id, and a non-numeric id throws
			// NumberFormatException.
			if(oeIds.length>1){
				List<Long> exeIds = new  ArrayList<Long>(oeIds.length);
				for(int i=0; i<oeIds.length;i++){
					exeIds.add(Long.valueOf(oeIds[i]));
				}
				QFilter idFilter = new QFilter("id","in",exeIds);
				List<ExecutionEntity> originalExecutions = Context.getCommandContext().getExecutionEntityManager().findByQueryFilters(new QFilter[]{idFilter});
				result.setOriginalExecutions(originalExecutions);
			}
		}		
		
		return result;
	}

}
