/*
 * Entry point for business-flow bill calculation: it asks the shared factory to build a typed
 * context, then runs the calculator that the context names.
 */
package kd.bos.workflow.engine.impl.bpm.calculator;

import java.util.Map;

import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.BillCalculatorFactory;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 *
 * 业务流单据计算
 *
 */
public class BillCalculatorExecutor {

    private BillCalculatorFactory bcFactory =BillCalculatorFactory.get();

    public BillCalculatorResult execute(ExecutionEntity execution, SequenceFlow incomgingFlow, Map<String, Object> extraVars) {
        // Throws when no calculator claims the flow, so execute only ever receives a typed
        // context.
        BillCalculatorCtx ctx = bcFactory.buildContext(execution, incomgingFlow, extraVars);
        return bcFactory.execute(execution, ctx);
    }

}
