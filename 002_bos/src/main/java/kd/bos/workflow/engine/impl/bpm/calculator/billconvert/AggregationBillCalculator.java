/*
 * Computes bill conversion for flows whose incoming line targets BOTP bills with data convergence
 * enabled, merging several source bills into one conversion. createBillContext claims such flows
 * by setting the aggregation type and leaves all other flows untyped for the next calculator.
 * convertRestBills keeps the source PKs that have reached the aggregation point in the process
 * variable aggregationPks and blocks until meetAggregateCondition is satisfied. It then drops
 * sources whose matching target bills already exist and whose task can close, runs one BOTP
 * conversion over the remaining PKs, and deactivates the other active executions. Failures are
 * recorded on the result instead of propagating.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.exception.ExceptionUtil;

/**
 *
 * 聚合关系计算
 *
 */
public class AggregationBillCalculator extends ExplicitBillCalculator {
    /**
     * Registry key in BillCalculatorFactory and the context type this calculator sets; the factory
     * dispatches on it.
     */
    public static final String TYPE = "aggregationBillCalculate";

    /*
     * 入口线为BOTP目标单且启用数据聚合时，创建聚合单据计算上下文
     */
    @Override
    public BillCalculatorCtx createBillContext(ExecutionEntity execution, SequenceFlow incomgingFlow,
        Map<String, Object> extraVars) {
        BillCalculatorCtx ctx = new BillCalculatorCtx();
        // Without an incoming flow the context keeps an empty type, so the factory moves on to the
        // next calculator.
        if (incomgingFlow == null) {
            return ctx;
        }
        extraVars = extraVars == null ? Collections.emptyMap() : extraVars;
        String entityNumber = execution.getEntityNumber();
        // Source keys passed by the caller take precedence; otherwise the single source is the
        // execution's own business key.
        List<String> srcPks = (List)extraVars.get("targetBusinesskeys");
        if(srcPks == null){
            srcPks = new ArrayList<>(1);
            srcPks.add(execution.getBusinessKey());
        }
        ctx.setSrcPkIds(srcPks);
        BillRelationshipModel billRelationInfo = incomgingFlow.getBillRelationshipModel();
        if (billRelationInfo != null) {
            Map<String, Object> extraVariable = new HashMap<>(1);
            // Stored under conversionInfo even when the type stays empty; convertRestBills reads
            // the relation back from here.
            extraVariable.put("conversionInfo", billRelationInfo);
            ctx.setExtraVariable(extraVariable);
            // Only this combination claims the flow. A BOTP target relation without convergence
            // stays untyped and is picked up later by BotpBillCalculator, which is registered
            // after this class.
            if("botpTargetBills".equals(billRelationInfo.getRelationType())
                    && billRelationInfo.isEnableDataConvergence()){
                IEntitySupport tagElement = (IEntitySupport)incomgingFlow.getTargetFlowElement();
                ctx.setTagEntityNumber(tagElement.getEntityNumber());
                ctx.setType(TYPE);
            }
            ctx.setAfterOperation(billRelationInfo.getAfteroperation());
        }
        ctx.setSrcEntityNumber(entityNumber);
        // 设置数据聚合相关上下文
        ctx.setTargetFlowElement(incomgingFlow.getTargetFlowElement());
        ctx.setSrcFlowElement(incomgingFlow.getSourceFlowElement());
        return ctx;
    }

    @Override
    public void convertRestBills(BillCalculatorResult result, ExecutionEntity execution, BillCalculatorCtx context){
        try{
            // Set before any check, so a blocked or failed result still reports multi-aggregation.
            result.setConversionType("multiAggregation");
            BillRelationshipModel convInfo = (BillRelationshipModel)context.getExtraVariable().get("conversionInfo");
            CommandContext commandContext = Context.getCommandContext();
            // 判断时是否满足最后一次聚合
            Long procinstId = execution.getProcessInstanceId();
            QFilter filter = new QFilter("scope","=",Boolean.FALSE);//只统计业务实体节点执行信息，流程节点执行信息不影响来源单据
            QFilter procFilter = new QFilter("processInstanceId", "=", procinstId);
            QFilter activeFilter = new QFilter("active","=",Boolean.TRUE);//只查询活动的任务
            QFilter processTypeFilter = new QFilter("processtype", "=", ModelType.BizFlow.name());//只查询业务流
            // Active, non-scope business-flow executions of this process instance; they drive both
            // the arrival check and the final deactivation.
            List<ExecutionEntity> activeExecutions = commandContext.getExecutionEntityManager().findByQueryFilters(
                    new QFilter[]{procFilter, processTypeFilter, filter, activeFilter});
            String srcPk = execution.getBusinessKey();
            // 之前已到达聚合点的PK从流程变量中获取
            List<String> aggregationPkCols = new ArrayList<>();
            String aggregationPks = (String)execution.getProcessInstance().getVariable("aggregationPks");
            logger.info(String.format("获取到聚合pk%s", aggregationPks));
            // The variable holds a JSON list of PKs that arrived earlier, written by
            // meetAggregateCondition each time it blocks; an absent or empty value means this is
            // the first arrival.
            if(WfUtils.isNotEmpty(aggregationPks)){
                aggregationPkCols = SerializationUtils.fromJsonStringToList(aggregationPks, String.class);
            }
            // 将当前单据加入聚合PK
            if(!aggregationPkCols.contains(srcPk)) {
                aggregationPkCols.add(srcPk);
            }
            // 满足聚合条件后记录起点，初始化在下条连线对应的源目标任务
            List<ExecutionEntity> originalExecutions = new ArrayList<>(aggregationPkCols.size());
            // When blocking, the PK list has already been saved to the process variable, so the
            // next arrival resumes from it.
            if(!meetAggregateCondition(execution, convInfo, activeExecutions, aggregationPkCols, originalExecutions)){
                result.setState("blocking");
                return;
            }
            // 查找其它已转换源单的目标单据，可关闭的源单不再参与转换
            findOtherBillsTargets(result, context, convInfo, activeExecutions, srcPk, aggregationPkCols);
            result.setOriginalExecutions(originalExecutions);
            // 聚合满足后，将相关 pk 拼接查询转单计算结果，只查询一次
            if(!aggregationPkCols.isEmpty()){
                // One conversion call covers all remaining PKs; for example, sources 1 and 2
                // arriving separately yield a single conversion over [1, 2].
                doBotpConversion(context, result, aggregationPkCols, execution);
            }
            // 将当前执行实例及其父实例以外的活动执行实例置为无效
            for(ExecutionEntity e : activeExecutions){
                // The current execution and its parent are kept, so this branch carries on while
                // the other merged branches stop counting as active.
                if(!e.getId().equals(execution.getId()) && !e.getId().equals(execution.getParentId())){
                    e.setActive(false);
                }
            }
        }catch(RuntimeException e){
            result.setException(ExceptionUtil.createBotpCalcExeption(e, execution, context));
            result.logInfo(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * For each aggregated PK that still has an active bill execution, looks up its existing BOTP
     * target bills. Targets of the flow's target entity are added to the result, and if any were
     * found and the task can close, the PK is removed so it is not converted again.
     */
    private void findOtherBillsTargets(BillCalculatorResult result, BillCalculatorCtx context,
        BillRelationshipModel convInfo, List<ExecutionEntity> activeExecutions, String srcPk,
        List<String> aggregationPkCols){
        Map<String, ExecutionEntity> pkMapExecution = new HashMap<>(16);
        // Keyed by business key and limited to executions whose parent is a bill execution; PKs
        // with no entry here are skipped below.
        for(ExecutionEntity ae : activeExecutions){
            if(ae.getParent().isBillExecution()){
                pkMapExecution.put(ae.getBusinessKey(), ae);
            }
        }
        if(aggregationPkCols.size() > 1){ // 只有至少两个单据聚合，且至少一个不是当前单据
            // Iterates a copy so that removing entries from aggregationPkCols inside the loop is
            // allowed.
            List<String> otherSrcBills = new ArrayList<>(aggregationPkCols);
            String targetEntityNumber = context.getTagEntityNumber();
            Iterator<String> iter = otherSrcBills.iterator();
            // 查询聚合中其它源单的目标单据，如相应也是已转换，避免拦截后的单据未流转
            while(iter.hasNext()){
                String pk = iter.next();
                ExecutionEntity aggExe = pkMapExecution.get(pk);
                if(aggExe != null){
                    // Long.valueOf requires the PK to be numeric; the tracker result maps target
                    // entity numbers to target bill ids.
                    Map<String, HashSet<Long>> tgtBillMap = BFTrackerServiceHelper.findTargetBills(aggExe.getEntityNumber(), new Long[]{Long.valueOf(pk)});
                    if(!tgtBillMap.isEmpty()){
                        boolean isConvert = false;
                        for(Map.Entry<String, HashSet<Long>> entry : tgtBillMap.entrySet()){
                            String tenFromRet = entry.getKey();
                            for(Long tagPk : entry.getValue()){
                                // 为避免其它来源单转出到其它单据，需目标实体一致才行
                                if(tenFromRet.equals(targetEntityNumber)){
                                    result.addTargetBill(tenFromRet, tagPk);
                                    isConvert = true;
                                }
                            }
                        }
                        if(isConvert && BizFlowUtil.canCloseTask(aggExe, convInfo)){
                            aggregationPkCols.remove(pk);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when conversion may proceed; on false it first writes the current PK list to
     * aggregationPks. It fills originalExecutions only in the arrival-based mode.
     */
    private boolean meetAggregateCondition(ExecutionEntity execution, BillRelationshipModel convInfo,
        List<ExecutionEntity> activeExecutions, List<String> aggregationPkCols, List<ExecutionEntity> originalExecutions){
        // 条件聚合时，单据到达且聚合条件成立即触发转单；未设置条件时直接满足
        if("conditionAggregate".equals(convInfo.getAggregateType())){
            ConditionalRuleEntity conditionalRule = convInfo.getDataConvergenceRule();
            if(conditionalRule == null || ConditionUtil.hasTrueCondition(conditionalRule, execution, ConditionalRuleType.dataConvergenceRule.name())){
                return true;
            }
            execution.getProcessInstance().setVariable("aggregationPks", SerializationUtils.toJsonString(aggregationPkCols));
            return false;
        }
        // 其它活动单据都已到达聚合节点时才满足聚合，并记录到达聚合节点的执行实例
        String aggregationActivityId = execution.getActivityId();
        // Example: PK 1 is at the aggregation node while PK 2's execution is at another activity
        // and not in the list, so [1] is stored and the call blocks; when 2 arrives, the list
        // becomes [1, 2] and the loop passes.
        for(ExecutionEntity e : activeExecutions){
            if(!aggregationActivityId.equals(e.getActivityId()) && !aggregationPkCols.contains(e.getBusinessKey())){
                // 别的正在聚合的单据未到达聚合点，聚合未完成
                execution.getProcessInstance().setVariable("aggregationPks", SerializationUtils.toJsonString(aggregationPkCols));
                return false;
            }
            // Bill executions already at this node are recorded as origins, and their PKs join the
            // list even if they were never stored in the variable.
            if(e.getParent().isBillExecution() && aggregationActivityId.equals(e.getActivityId())){
                originalExecutions.add(e);
                if(!aggregationPkCols.contains(e.getBusinessKey())){
                    aggregationPkCols.add(e.getBusinessKey());
                }
            }
        }
        return true;
    }
}
