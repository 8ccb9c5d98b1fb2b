/*
 * Base for calculators that find or create the target bills of a workflow node from the
 * execution's source bill. convert parses the business key as the source pk, collects bills of the
 * context's target entity already linked to it, and returns early when those satisfy the node;
 * otherwise it passes the result on to convertRestBills. doBotpConversion pushes source pks
 * through the BOTP conversion service, then saves the created bills and, depending on the
 * after-operation, submits and audits them via doOperation, which throws when any bill fails.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Abstract, so it is used only through subclasses; it implements convert but leaves
 * createBillContext to them.
 */
public abstract class ExplicitBillCalculator implements IBillCalculator {

    /**
     * Named after the runtime class, so log lines from subclasses carry the concrete calculator's
     * name.
     */
    protected Log logger = LogFactory.getLog(this.getClass().getName());

    /**
     * Key in the context's extra variables under which convert expects the BillRelationshipModel
     * that canCloseTask checks.
     */
    public static final String CONVERSIONINFO = "conversionInfo";

    /**
     * Records in result only those tracked target bills whose entity number equals the context's
     * target entity number. For example, a lookup of {billA:[1,2], billB:[3]} with target billB
     * adds just billB/3, and an empty lookup leaves result unchanged.
     */
    protected void tryFindTargetBillBySource(Long[] sourceBills, ExecutionEntity execution, BillCalculatorCtx context, BillCalculatorResult result) {

        // Keyed by target entity number, each value holding target pks; the search uses the
        // execution's entity number, not the context's source entity.
        Map<String, HashSet<Long>> tgtBillMap = BFTrackerServiceHelper.findTargetBills(execution.getEntityNumber(), sourceBills);
        if (!tgtBillMap.isEmpty()) {
            String targetEntityNumber = context.getTagEntityNumber();
            for (Map.Entry<String, HashSet<Long>> entry : tgtBillMap.entrySet()) {
                String tenFromRet = entry.getKey();
                for (Long pk : entry.getValue()) {
                    if (tenFromRet.equals(targetEntityNumber)) {
                        result.addTargetBill(tenFromRet, pk);
                    }
                }
            }
        }
    }

    /**
     * Returns the lookup result alone when targets were found, canCloseTask accepts them against
     * the conversion info, and the context type is not aggregationBillCalculate; if any condition
     * fails, convertRestBills may add more.
     */
    @Override
    public BillCalculatorResult convert(ExecutionEntity execution, BillCalculatorCtx context) {
        BillCalculatorResult result = BillCalculatorResult.createInstance(context, execution);
        // Long.valueOf throws NumberFormatException if the business key is not a decimal long.
        Long srcPk = Long.valueOf(execution.getBusinessKey());
        Long[] billIds = new Long[]{srcPk};
        tryFindTargetBillBySource(billIds, execution, context, result);

        BillRelationshipModel convInfo = (BillRelationshipModel) context.getExtraVariable().get(CONVERSIONINFO);

        logger.info(result.toString());
        //和当前的意向转单行为匹配，（非聚合），可以直接离开
        if (result.getTargetBills() != null && !result.getTargetBills().isEmpty() && BizFlowUtil.canCloseTask(execution, convInfo)
                && !context.getType().equals("aggregationBillCalculate")) {
            logger.info("隐式转换能够直接离开");
            return result;
        }
        convertRestBills(result, execution, context);
        return result;
    }

    /**
     * Does nothing in this class, so unless a subclass overrides it, convert returns only the
     * bills found by the lookup.
     */
    public void convertRestBills(BillCalculatorResult result, ExecutionEntity execution, BillCalculatorCtx context) {

    }

    /**
     * Each stage after the push works only on the pks the previous stage reported as successful,
     * and doOperation throws on any partial failure, so a later stage never runs after a failed
     * one. A push that yields no target bills throws a BOTP calculation exception.
     */
    protected void doBotpConversion(BillCalculatorCtx context, BillCalculatorResult result,
                                    Collection<String> aggregationPkCols, ExecutionEntity execution) {
        String srcEntityNumber = context.getSrcEntityNumber();
        String targetEntityNumber = context.getTagEntityNumber();
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcEntityNumber);
        pushArgs.setTargetEntityNumber(targetEntityNumber);
        pushArgs.setHasRight(true);
        pushArgs.setAutoSave(true);

        List<ListSelectedRow> rows = new ArrayList<>(aggregationPkCols.size());
        ListSelectedRow row;
        // The row pk type must match the source primary key: with a LongProp key "1001" becomes
        // 1001L, otherwise the string is kept; a non-numeric string with a LongProp key throws
        // NumberFormatException.
        boolean isLongPk = EntityMetadataCache.getDataEntityType(srcEntityNumber).getPrimaryKey() instanceof LongProp;
        for (String obj : aggregationPkCols) {
            if (isLongPk) {
                row = new ListSelectedRow(Long.valueOf(obj), true);
            } else
                row = new ListSelectedRow(obj, true);
            rows.add(row);
        }
        pushArgs.setSelectedRows(rows);
        // The log text lists the source entity, the pks joined by commas, and the target entity.
        result.logInfo(String.format(ResManager.loadKDString("开始执行botp单据转化，原单[%s]Pks[%s]，目标单[%s]",
                "BotpBillCalculator_1", "bos-wf-engine",
                new Object[0]), srcEntityNumber, WfUtils.listToString(aggregationPkCols, ","), targetEntityNumber));

        ConvertOperationResult convResult = ConvertServiceHelper.push(pushArgs);

        // Metadata comes from the entity number the conversion reports, not from the context.
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(convResult.getTargetEntityNumber());
        // The provider fills referenced data into the loaded objects through BusinessDataReader.
        List<DynamicObject> targetBillObjList = convResult.loadTargetDataObjects(new IRefrencedataProvider() {

            @Override
            public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                BusinessDataReader.loadRefence(objs, dType);
            }
            //数据加载
        }, targetMainType, true);

        result.logInfo(String.format(ResManager.loadKDString("botp单据转化完成，生成目标单[%s]个，准备执行提交。",
                "BotpBillCalculator_2", "bos-wf-engine",
                new Object[0]), targetBillObjList.size()));

        if (!targetBillObjList.isEmpty()) {
            DynamicObject[] targetBillObjs = targetBillObjList.toArray(new DynamicObject[targetBillObjList.size()]);
            // The entity number of the first created bill is used for every operation and for
            // recording all targets.
            String entityNumber = targetBillObjs[0].getDataEntityType().getName();
            Operations targetOperations = EntityMetadataCache.getDataEntityOperations(convResult.getTargetEntityNumber());
            String opKey = context.getAfterOperation();
            OperationResult opRet = doOperation(entityNumber, targetBillObjs, targetOperations.getSave());
            // opKey decides the chain, ignoring case: "submit" gives save then submit, "audit"
            // gives save, submit and audit, and any other value, null included, gives save only.
            boolean isSubmit = "submit".equalsIgnoreCase(opKey) || "audit".equalsIgnoreCase(opKey);
            if (isSubmit && opRet != null && WfUtils.isNotEmptyForCollection(opRet.getSuccessPkIds())) {
                opRet = doOperation(entityNumber, opRet.getSuccessPkIds().toArray(), targetOperations.getSubmit());
                boolean isAudit = "audit".equalsIgnoreCase(opKey);
                if (isAudit && opRet != null && WfUtils.isNotEmptyForCollection(opRet.getSuccessPkIds())) {
                    doOperation(entityNumber, opRet.getSuccessPkIds().toArray(), targetOperations.getAudit());
                }
            }
            result.logInfo(String.format(ResManager.loadKDString("执行操作[%s]完毕！",
                    "BotpBillCalculator_3", "bos-wf-engine", new Object[0]), opKey));
            // Every created bill is recorded with opKey, whichever chain actually ran.
            for (DynamicObject d : targetBillObjList) {
                result.addTargetBill(entityNumber, d.getPkValue());
                result.addTargetBillOperation(d.getPkValue(), opKey);
            }
            result.setScuess(true);
            result.setConversionType("autoBotpConversion");
        } else {

            // Reached when the push produced no target bills; the service's message goes into the
            // error text before ExceptionUtil wraps it with the execution and context.
            KDBizException e = new KDBizException(WFErrorCode.billCalculateError(),
                    new Object[]{String.format(ResManager.loadKDString("单据botp转化失败，原因%s",
                            "BotpBillCalculator_4", "bos-wf-engine",
                            new Object[0]), convResult.getMessage())});

            throw ExceptionUtil.createBotpCalcExeption(e, execution, context);
        }
    }

    /**
     * Runs opKey on the bill objects with workflow option variables that grant rights and ignore
     * validation, interaction and warnings. It throws WFBizOperationException carrying the result
     * when that result reports failure or fewer successful pks than bills, e.g. 3 bills with 2
     * successes; a null result is returned as is.
     */
    private OperationResult doOperation(String entityNumber, DynamicObject[] targetBillObjs, String opKey) {
        OperateOption options = OperateOption.create();
        options.setVariableValue("WF", "TRUE");
        options.setVariableValue("ishasright", String.valueOf(true));
        options.setVariableValue("isStrict", "false");
        options.setVariableValue("ignoreValidation", "true");
        options.setVariableValue("ignoreinteraction", String.valueOf(true));
        options.setVariableValue("ignorewarn", String.valueOf(true));
        OperationResult ret = OperationServiceHelper.executeOperate(opKey, entityNumber, targetBillObjs, options);
        if (ret != null && (!ret.isSuccess() || targetBillObjs.length != ret.getSuccessPkIds().size())) {
            StringBuilder ssb = new StringBuilder();
            List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();

            if (errs != null && !errs.isEmpty()) {
                // Each error or validation entry adds a newline, its title, a colon and its
                // message.
                for (IOperateInfo info : errs) {
                    ssb.append("\n").append(info.getTitle()).append(":").append(info.getMessage());
                }
            }

            WFBizOperationException bizErr = new WFBizOperationException(null, WFErrorCode.businessBizOperationError(),
                    ssb.toString());

            bizErr.setOperationResult(ret);
            throw bizErr;
        }

        return ret;
    }

    /**
     * Same options as the object variant, but it takes pks and throws only on a count mismatch: 2
     * ids with 2 successful pks return even if isSuccess is false.
     */
    private OperationResult doOperation(String entityNumber, Object[] ids, String opKey) {
        OperateOption options = OperateOption.create();
        options.setVariableValue("WF", "TRUE");
        options.setVariableValue("ishasright", String.valueOf(true));
        options.setVariableValue("isStrict", "false");
        options.setVariableValue("ignoreValidation", "true");
        options.setVariableValue("ignoreinteraction", String.valueOf(true));
        options.setVariableValue("ignorewarn", String.valueOf(true));
        OperationResult ret = OperationServiceHelper.executeOperate(opKey, entityNumber, ids, options);
        if (ret != null && (ids.length != ret.getSuccessPkIds().size())) {
            StringBuilder ssb = new StringBuilder();

            List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();

            if (errs != null && !errs.isEmpty()) {
                for (IOperateInfo info : errs) {
                    ssb.append("\n").append(info.getTitle()).append(":").append(info.getMessage());
                }
            }
            WFBizOperationException bizErr = new WFBizOperationException(null, WFErrorCode.businessBizOperationError(), ssb.toString());
            bizErr.setOperationResult(ret);
            throw bizErr;
        }
        return ret;
    }
}
