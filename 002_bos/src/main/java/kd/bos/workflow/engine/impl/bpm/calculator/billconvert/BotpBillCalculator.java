/*
 * Builds and runs a plain BOTP conversion from source bills to a target entity. createBillContext
 * claims the flow in one of two ways: from an incoming line whose relation is botpTargetBills, or,
 * with no incoming line, from a targetEntityNumber passed by the caller. Either way it attaches a
 * BillRelationshipModel as conversionInfo. convertRestBills reads that model back and, in auto
 * mode, converts all source PKs at once; otherwise it only marks the result for manual conversion.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFBillCalcException;

/**
 *
 * 工作流来源单目标单转换
 *
 */
public class BotpBillCalculator extends ExplicitBillCalculator {
    /**
     * Registry key in BillCalculatorFactory and the type this calculator sets on the contexts it
     * claims.
     */
    public static final String TYPE = "botpBillCalculate";

    /*
     * 根据入口线的单据关系或接口传入的目标实体创建BOTP单据计算上下文
     */
    @Override
    public BillCalculatorCtx createBillContext(ExecutionEntity execution, SequenceFlow incomgingFlow,
        Map<String, Object> extraVars) {
        extraVars = extraVars == null ? Collections.emptyMap() : extraVars;
        BillCalculatorCtx ctx = new BillCalculatorCtx();
        String entityNumber = execution.getEntityNumber();
        // Keys passed by the caller take precedence; otherwise the only source is the execution's
        // business key.
        List<String> srcPks = (List)extraVars.get("targetBusinesskeys");
        if(srcPks == null){
            srcPks = new ArrayList<>(1);
            srcPks.add(execution.getBusinessKey());
        }
        ctx.setSrcPkIds(srcPks);
        String targetEntityNumber =(String)extraVars.get("targetEntityNumber");
        // When an incoming line exists, targetEntityNumber from extraVars is ignored and the
        // target comes from the line's target element.
        if(incomgingFlow != null){
            BillRelationshipModel billReationInfo = incomgingFlow.getBillRelationshipModel();
            // A relation of any other kind leaves the type empty, so the factory falls back to the
            // next registered calculator.
            if(billReationInfo != null && "botpTargetBills".equals(billReationInfo.getRelationType())){
                IEntitySupport tagElement = (IEntitySupport)incomgingFlow.getTargetFlowElement();
                ctx.setTagEntityNumber(tagElement.getEntityNumber());
                ctx.setType(TYPE);
                Map<String, Object> extraVariable = new HashMap<>(1);
                extraVariable.put("conversionInfo", billReationInfo);
                ctx.setExtraVariable(extraVariable);
                ctx.setAfterOperation(billReationInfo.getAfteroperation());
            }
            ctx.setTargetFlowElement(incomgingFlow.getTargetFlowElement());
            ctx.setSrcFlowElement(incomgingFlow.getSourceFlowElement());
        } else if(WfUtils.isNotEmpty(targetEntityNumber)){ // 调用接口时,传递从哪个实体映射到哪个实体
            ctx.setType(TYPE);
            ctx.setTagEntityNumber(targetEntityNumber);
            BillRelationshipModel conversionInfo = new BillRelationshipModel();
            conversionInfo.setConversionMode("auto");
            String conversionMeth = (String) extraVars.get("");
            // Falls back to automatch when no conversion method is supplied.
            if(WfUtils.isEmpty(conversionMeth)){
                conversionMeth = "automatch";
            }
            conversionInfo.setConversionMethod(conversionMeth);
            Map<String, Object> extraVariable = new HashMap<>(1);
            extraVariable.put("conversionInfo", conversionInfo);
            ctx.setExtraVariable(extraVariable);
            ctx.setAfterOperation(conversionInfo.getAfteroperation());
        }
        ctx.setSrcEntityNumber(entityNumber);
        return ctx;
    }

    @Override
    public void convertRestBills(BillCalculatorResult result, ExecutionEntity execution, BillCalculatorCtx context){
        try{
            BillRelationshipModel convInfo = (BillRelationshipModel)context.getExtraVariable().get("conversionInfo");
            // Only auto mode converts here; any other mode leaves conversion to the user and just
            // records the conversion type.
            if("auto".equals(convInfo.getConversionMode())){
                doBotpConversion(context, result, context.getSrcPkIds(), execution);
            }else{
                result.setConversionType("manualConversion");
            }
        }catch(RuntimeException e){
            // Calculation exceptions are stored unchanged; other failures are first wrapped with
            // execution and context details.
            if(e instanceof WFBillCalcException){
                result.setException(e);
            }else{
                result.setException(ExceptionUtil.createBotpCalcExeption(e, execution, context));
            }
            result.logInfo(WfUtils.getExceptionStacktrace(e));
        }
    }

}
