/*
 * Holds the configuration for relating bills in a workflow model: the relation type, the
 * data-fetch plugin, which target bills apply, the conversion mode, type, method and timing, the
 * withdraw settings, the aggregate completion type, a data-convergence switch and two conditional
 * rules. State lives only in plain fields, which the getters and setters read and write without
 * checks. clone builds a fresh instance and copies every string and the flag straight across. For
 * the two rules it gives the copy objects made by each rule's own clone rather than the originals.
 * Only fields declared in this class are copied; no field inherited from BaseElement is carried
 * over.
 */
package kd.bos.workflow.bpmn.model;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;

/**
 * 单据流转
 */
public class BillRelationshipModel extends BaseElement implements Serializable{

    private static final long serialVersionUID = 1L;
    /**
     * 组合完成类型 执行结果完成
     */
    public static final String AGGREGATETTYPE_EXECUTIONAGGREGATE = "executionAggregate";
    /**
     * 组合完成类型 条件组合完成
     */
    public static final String AGGREGATETTYPE_CONDITIONAGGREGATE ="conditionAggregate";
    //关联单据类型
    private String relationType;
    //取数方案
    private String plugin;
    //指定目标单据（全部：全部allBill，已分配：allocated，未分配：unallocated）
    private String targetBillRage;
    //方式（自动：automatic，按序下发：sequential，同时下发：simultaneously，选择性分配：selective）
    private String conversionMode;
    //下发方式（按单据：byOrder，按分录：byEntry）
    private String conversionType;
    //下发方式
    private String  conversionMethod;
    //时机（提交时转换：conversionOnSubmit，审核后转换：conversionAfterAudit，编辑提交后转换：conversionAfterEdit）
    private String conversionTime;

    /**
     * The withdraw settings are free strings with no allowed values declared here, and clone
     * copies both exactly as they are.
     */
    private String withdrawType;

    private String withdrawMethod;
    //组合完成类型(执行结果完成:executionAggregate, 条件组合完成:conditionAggregate)
    private String aggregateType;

    // 是否启用数据集中
    private boolean enableDataConvergence = false;

    /**
     * 数据集中完成条件
     */
    private ConditionalRuleEntity dataConvergenceRule;

    /**
     * 单据生命周期完成条件
     */
    private ConditionalRuleEntity taskCloseRule;

    //关联单据操作延迟时长
    private String afteroperation;



    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public String getTargetBillRage() {
        return targetBillRage;
    }

    public void setTargetBillRage(String targetBillRage) {
        this.targetBillRage = targetBillRage;
    }

    public String getConversionMode() {
        return conversionMode;
    }

    public void setConversionMode(String conversionMode) {
        this.conversionMode = conversionMode;
    }

    public String getConversionType() {
        return conversionType;
    }

    public void setConversionType(String conversionType) {
        this.conversionType = conversionType;
    }

    public String getConversionMethod() {
        return conversionMethod;
    }

    public void setConversionMethod(String conversionMethod) {
        this.conversionMethod = conversionMethod;
    }

    public String getConversionTime() {
        return conversionTime;
    }

    public void setConversionTime(String conversionTime) {
        this.conversionTime = conversionTime;
    }

    public String getWithdrawType() {
        return withdrawType;
    }

    public void setWithdrawType(String withdrawType) {
        this.withdrawType = withdrawType;
    }

    public String getWithdrawMethod() {
        return withdrawMethod;
    }

    public void setWithdrawMethod(String withdrawMethod) {
        this.withdrawMethod = withdrawMethod;
    }

    public String getAggregateType() {
        return aggregateType;
    }

    public void setAggregateType(String aggregateType) {
        this.aggregateType = aggregateType;
    }

    public boolean isEnableDataConvergence() {
        return enableDataConvergence;
    }

    public void setEnableDataConvergence(boolean enableDataConvergence) {
        this.enableDataConvergence = enableDataConvergence;
    }

    public ConditionalRuleEntity getDataConvergenceRule() {
        return dataConvergenceRule;
    }

    public void setDataConvergenceRule(ConditionalRuleEntity dataConvergenceRule) {
        this.dataConvergenceRule = dataConvergenceRule;
    }

    public ConditionalRuleEntity getTaskCloseRule() {
        return taskCloseRule;
    }

    public void setTaskCloseRule(ConditionalRuleEntity taskCloseRule) {
        this.taskCloseRule = taskCloseRule;
    }

    public String getAfteroperation() {
        return afteroperation;
    }

    public void setAfteroperation(String afteroperation) {
        this.afteroperation = afteroperation;
    }

    /**
     * Strings are passed across by reference because they cannot change. The order of the setter
     * calls carries no meaning, since each one writes a separate field.
     */
    @Override
    public BillRelationshipModel clone() {
        BillRelationshipModel ret = new BillRelationshipModel();
        ret.setRelationType(this.getRelationType());
        ret.setPlugin(this.getPlugin());
        ret.setTargetBillRage(this.getTargetBillRage());
        ret.setConversionMode(this.getConversionMode());
        ret.setConversionType(this.getConversionType());
        ret.setConversionMethod(this.getConversionMethod());
        ret.setConversionTime(this.getConversionTime());
        ret.setAfteroperation(this.getAfteroperation());
        ret.setAggregateType(this.getAggregateType());
        // The flag defaults to false on a new instance, so copying it only changes the result when
        // the source has it turned on.
        ret.setEnableDataConvergence(this.isEnableDataConvergence());
        ret.setWithdrawMethod(this.getWithdrawMethod());
        ret.setWithdrawType(this.getWithdrawType());
        // A null rule is skipped, so the copy's field stays null. Otherwise the held rule must be
        // a BaseConditionalRuleEntity for the cast to pass, and its clone must return a
        // ConditionalRuleEntityImpl, or a ClassCastException is thrown here.
        if (null != this.getDataConvergenceRule()) {
            ConditionalRuleEntityImpl rule = (ConditionalRuleEntityImpl) ((BaseConditionalRuleEntity)this.getDataConvergenceRule()).clone();
            ret.setDataConvergenceRule(rule);
        }
        // The task-close rule gets the same handling as the data-convergence rule: it is skipped
        // when null, and otherwise replaced by the rule's own clone under the same two casts.
        if (null != this.getTaskCloseRule()) {
            ConditionalRuleEntityImpl rule = (ConditionalRuleEntityImpl) ((BaseConditionalRuleEntity)this.getTaskCloseRule()).clone();
            ret.setTaskCloseRule(rule);
        }
        return ret;
    }
}
