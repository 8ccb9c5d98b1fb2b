/*
 * Builds a context that claims the calculation for this calculator only when the caller asks to
 * query a conversion's result. It then turns the execution's business key into a numeric source
 * bill id and hands it to the inherited lookup, which fills the result with the bills already
 * traced from it.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Takes the target bills a conversion has already made: when the caller asks for it (extra
 * variable "queryBotpResult") the bills of the target entity traced from the source bills are the
 * result; nothing is converted.
 */
public class QueryBotpResultBillCalculator extends ExplicitBillCalculator {

    public static final String TYPE = "queryBotpResultBillCalculate";

    @Override
    public BillCalculatorCtx createBillContext(ExecutionEntity execution, SequenceFlow incomgingFlow,
            Map<String, Object> extraVars) {
        BillCalculatorCtx ctx = new BillCalculatorCtx();
        String targetEntityNumber = extraVars == null ? null : (String) extraVars.get("targetEntityNumber");
        // All three checks must pass for the type to be set; otherwise type stays null and this
        // context makes no claim for this calculator, while the source and flow fields below are
        // still filled.
        if (extraVars != null && Boolean.TRUE.equals(extraVars.get("queryBotpResult")) && WfUtils.isNotEmpty(targetEntityNumber)) {
            ctx.setType(TYPE);
            ctx.setTagEntityNumber(targetEntityNumber);
        }
        // The source is always one bill, the business key of the bill this execution runs for.
        List<String> srcPks = new ArrayList<>(1);
        srcPks.add(execution.getBusinessKey());
        ctx.setSrcPkIds(srcPks);
        ctx.setSrcEntityNumber(execution.getEntityNumber());
        // Without an incoming flow, both flow elements stay null.
        if (incomgingFlow != null) {
            ctx.setTargetFlowElement(incomgingFlow.getTargetFlowElement());
            ctx.setSrcFlowElement(incomgingFlow.getSourceFlowElement());
        }
        return ctx;
    }

    @Override
    public BillCalculatorResult convert(ExecutionEntity execution, BillCalculatorCtx context) {
        BillCalculatorResult result = BillCalculatorResult.createInstance(context, execution);
        Long[] sourceBills = new Long[context.getSrcPkIds().size()];
        for (int i = 0; i < sourceBills.length; i++) {
            // Each pk must parse as a long: business key "1001" gives 1001L, while a non-numeric
            // or null key throws NumberFormatException here, before any lookup runs.
            sourceBills[i] = Long.valueOf(context.getSrcPkIds().get(i));
        }
        tryFindTargetBillBySource(sourceBills, execution, context, result);
        result.setConversionType("queryBotpResult");
        // Success means the lookup put at least one entity into the target bills; an empty map
        // marks the result failed, yet it is still returned.
        result.setScuess(!result.getTargetBills().isEmpty());
        return result;
    }
}
