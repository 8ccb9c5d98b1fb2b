/*
 * Keeps one shared, ordered registry of bill calculators and picks one for each flow. buildContext
 * offers the execution to each calculator in registration order and keeps the first context that
 * comes back with a type. execute then looks up the calculator under that type and runs its
 * conversion, so a context's type must match a registry key.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * 单据计算器创建工厂
 *
 */
public class BillCalculatorFactory {
    private Log logger = LogFactory.getLog(getClass());
    private static BillCalculatorFactory instance = null;
    /**
     * LinkedHashMap keeps insertion order, which is the order in which buildContext tries the
     * calculators.
     */
    private Map<String, IBillCalculator> billCalculators;// 按注册顺序依次尝试的计算器
    private BillCalculatorFactory(){
        billCalculators = new LinkedHashMap<>(16);
        billCalculators.put("pluginBillCalculate", new PluginBillCalculator());
        billCalculators.put("queryBotpResultBillCalculate", new QueryBotpResultBillCalculator());
        billCalculators.put("manualMountMultiSrcsBillCalculate", new ManualMountMultiSrcsBillCalculator());
        // Must stay ahead of BotpBillCalculator: both accept BOTP target relations, and this one
        // claims them only when data convergence is enabled.
        billCalculators.put(AggregationBillCalculator.TYPE, new AggregationBillCalculator());
        billCalculators.put(BotpBillCalculator.TYPE, new BotpBillCalculator());
        billCalculators.put("originalBillCalculate", new OriginalBillCalculator());
        // 顺序不要变，插件优先占用
    }

    /**
     * Creates the instance lazily, with a second null check inside the lock so that only one
     * instance is constructed.
     */
    public static BillCalculatorFactory get(){
        if(instance == null){
            synchronized(BillCalculatorFactory.class){
                if(instance == null){
                    instance = new BillCalculatorFactory();
                }
            }
        }
        return instance;
    }

    public BillCalculatorCtx buildContext(ExecutionEntity execution, SequenceFlow incomgingFlow,
        Map<String, Object> extraVars){
        // Localized message used for the exception thrown when no calculator claims the flow.
        String argsDesc = String.format(
            ResManager.loadKDString("业务流单据计算异常，超出单据计算范围-无法创建单据计算上下文；参数execution[%s],入口线[%s],其他参数[%s]",
                "BillCalculatorFactory_1", "bos-wf-engine"),
            execution, incomgingFlow == null ? "null" : incomgingFlow.getId(),
            extraVars == null ? "null" : SerializationUtils.toJsonString(extraVars));
        logger.info(String.format(
            "业务流单据计算异常，超出单据计算范围-无法创建单据计算上下文；参数execution[%s],入口线[%s],其他参数[%s]",
            execution, incomgingFlow == null ? "null" : incomgingFlow.getId(),
            extraVars == null ? "null" : SerializationUtils.toJsonString(extraVars)));
        BillCalculatorCtx ctx = null;
        // Each calculator returns a fresh context, and an empty type means it declines. The loop
        // stops at the first non-empty type, so later calculators are not consulted.
        for(IBillCalculator ibc : billCalculators.values()){
            ctx = ibc.createBillContext(execution, incomgingFlow, extraVars);
            if(WfUtils.isNotEmpty(ctx.getType())){
                break;
            }
        }
        // Thrown when every calculator declined, for example a flow whose relation fits none of
        // them.
        if(ctx == null || WfUtils.isEmpty(ctx.getType())){
            throw new WFException(WFErrorCode.engineError(), argsDesc);
        }
        return ctx;
    }

    public BillCalculatorResult execute(ExecutionEntity execution, BillCalculatorCtx context){
        logger.info(String.format("执行单据计算，参数[%s][%s]", execution, context));
        // Dispatches on the context type; the calculator that set the type is the one registered
        // under that key.
        return billCalculators.get(context.getType()).convert(execution, context);
    }

}
