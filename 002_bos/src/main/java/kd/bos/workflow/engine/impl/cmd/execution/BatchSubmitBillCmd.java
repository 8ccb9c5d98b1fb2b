/*
 * Creates batches of either messages to the current user or new wf_performance_bill records
 * submitted in one operation. Execute picks the path from procdefid. The bill path builds each
 * record with getOneBill and submits them all together, optionally bound to the given process
 * definition. When submission fails it raises a KDBizException carrying the collected error text.
 * One SecureRandom supplies the numeric suffixes for both paths.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 用于批量的提交单据
 */
public class BatchSubmitBillCmd implements Command<Void> {
    private static final String BILLNO = "billno";

    private static final String PERFORMANCE_BILL_ENTITY_NUMBER = "wf_performance_bill";

    /**
     * Prefix of generated bill numbers and message texts; the full form is prefix-yyyyMMdd-suffix
     * with an unpadded suffix from 0 to 99999, so suffix 42 gives
     * auto_import_wf_performance_bill-yyyyMMdd-42.
     */
    private static final String AUTO_IMPORT_BILLNO = "auto_import_wf_performance_bill";

    // 单据状态
    private static final String BILLSTATUS = "billstatus";

    /**
     * Number of messages or bills to create; zero makes the bill path throw and the message path
     * send nothing, and a negative value makes the ArrayList capacity in batchSubmitBill throw
     * IllegalArgumentException.
     */
    private int amount;

    private Log log = LogFactory.getLog(getClass());
    
    // 指定流程模板
    private String procdefid;
    
    private Random random = new SecureRandom() ;

    public BatchSubmitBillCmd(int amount, String procdefid) {
        this.amount = amount;
        this.procdefid = procdefid;
    }
    

    @Override
    public Void execute(CommandContext commandContext) {
        // Only the string -1 selects messages; null or any other value takes the bill path, where
        // a null or WfUtils-empty id is simply not forwarded.
        if ("-1".equalsIgnoreCase(this.procdefid)) {
            // procdefid 为 -1 时，改为批量发送消息
            batchSubmitMsg(this.amount);
        } else {
            batchSubmitBill(this.amount, this.procdefid);
        }
        return null;
    }

    private void batchSubmitMsg(int amount) {
        // 消息内容：AUTO_IMPORT_BILLNO-日期（yyyyMMdd）-随机数
        String currentDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // The suffix is drawn once, so every message in this batch carries the same title and
        // content.
        Integer suffix = random.nextInt(100000);
        String msgContent = String.format("%s-%s-%s", AUTO_IMPORT_BILLNO, currentDate, suffix.toString());

        for (int i = 0; i < amount; i++) {
            MessageInfo msg = new MessageInfo();
            List<Long> ap = new ArrayList<>();
            // Each message gets its own recipient list holding only the user of the current
            // request.
            ap.add(Long.valueOf(RequestContext.get().getUserId())); // 当前用户
            msg.setUserIds(ap);
            // 使用该编号标识自动发送的消息
            ILocaleString cc = new LocaleString();
            cc.setLocaleValue_zh_CN(msgContent);
            msg.setMessageContent(cc);
            msg.setTitle(msgContent);
            msg.setType("message");
            // 发布消息
            MessageCenterServiceHelper.sendMessage(msg);
        }

    }

    /**
     * 生成一张单据对象
     */
    public DynamicObject getOneBill(int index) {
        MainEntityType entityType =
            EntityMetadataCache.getDataEntityType(PERFORMANCE_BILL_ENTITY_NUMBER);
        DynamicObject billObj = new DynamicObject(entityType);

        // 单据号：AUTO_IMPORT_BILLNO-日期（yyyyMMdd）-随机数
        String billno = null;
        // Bill number and status are set only when the entity type declares those properties;
        // date, reason and id are set unconditionally.
        if (billObj.getDynamicObjectType().getProperty(BILLNO) != null) {
            String currentDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
            // Drawn anew for every bill, unlike the message path where one suffix serves the whole
            // batch.
            Integer suffix = random.nextInt(100000);
            billno = String.format("%s-%s-%s", AUTO_IMPORT_BILLNO, currentDate, suffix.toString());
            billObj.set(BILLNO, billno);
        }
        if (billObj.getDynamicObjectType().getProperty(BILLSTATUS) != null) {
            billObj.set(BILLSTATUS, "A");
        }
        
        billObj.set("date", new Date());
        billObj.set("reason", "test" + index);
        // Each bill gets a fresh key from the ORM id generator for this entity before it is
        // submitted.
        billObj.set("id", ORM.create().genLongId(PERFORMANCE_BILL_ENTITY_NUMBER)); // 生成主键id
        return billObj;
    }

    private void batchSubmitBill(int amount, String procdefid) {
        List<DynamicObject> dyns = new ArrayList<>(amount); // 初始化集合长度
        // 根据数量循环生成单据对象
        for (int i = 0; i < amount; i++) {
            DynamicObject bill = getOneBill(i);
            dyns.add(bill);

            log.info(String.format("genenateBill\uff1a%s", bill.get(BILLNO)));
        }
        // The list is empty only when amount is zero, which leads to the exception at the end.
        if (null != dyns && !dyns.isEmpty()) {

            OperateOption options = OperateOption.create();
            // 设置有权限
            options.setVariableValue("ishasright", String.valueOf(true));
            // 设置非严格模式
            options.setVariableValue("isStrict", "false");
            if (procdefid != null && WfUtils.isNotEmpty(procdefid)) {
                options.setVariableValue("procdefid", procdefid);
            }
            // All bills go through a single submit call, so one result covers the whole batch.
            OperationResult ret =
                OperationServiceHelper.executeOperate("submit", PERFORMANCE_BILL_ENTITY_NUMBER,
                    dyns.toArray(new DynamicObject[dyns.size()]), options);
            // On success only the number of successful keys is logged; a null result is neither
            // logged nor raised.
            if (null != ret && ret.isSuccess()) {
                log.info(String.format("batch submit bill ok [%s]", ret.getSuccessPkIds().size()));
            } else if (ret != null) {
                List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();
                // The error text starts with the overall message, followed by title:message for
                // every error or validation entry, joined without separators.
                StringBuilder sb = new StringBuilder();
                sb.append(ret.getMessage());
                if (errs != null && !errs.isEmpty()) {
                    for (IOperateInfo info : errs) {
                        sb.append(info.getTitle()).append(":").append(info.getMessage());
                    }
                }

                throw new KDBizException(String.format(
                    ResManager.loadKDString("\u63d0\u4ea4\u5355\u636e\u5931\u8d25\uff01\u539f\u56e0\uff1a%s", "BatchSumbitBillCmd_0", "bos-wf-engine", new Object[0]),
                    sb.toString()));
            }
        } else {
            throw new KDBizException(String.format(
                ResManager.loadKDString("\u63d0\u4ea4\u5355\u636e\u5931\u8d25\uff01\u539f\u56e0\uff1a%s", "BatchSumbitBillCmd_0", "bos-wf-engine", new Object[0]),
                "the num is zero."));
        }

    }

    /**
     * Plain holder pairing a business key with a bill number.
     */
    public static class BillInfo {
        private String businessKey;

        private String billNo;

        public BillInfo(String businessKey, String billNo) {
            this.businessKey = businessKey;
            this.billNo = billNo;
        }

        public String getBusinessKey() {
            return businessKey;
        }

        public void setBusinessKey(String businessKey) {
            this.businessKey = businessKey;
        }

        public String getBillNo() {
            return billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }
    }

}
