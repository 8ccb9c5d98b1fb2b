/*
 * Models an activity that starts another process from the current one. It records how the called
 * process is located (calledWay), which kind it is (calledType), the called process's id, name and
 * number, an address key and name, and the business entity. It also records whether the caller
 * waits and whether the business key and variables are inherited. Alongside these it holds input
 * and output IOParameter lists, inbound and outbound message lists, an optional skip condition and
 * two summary texts. clone makes an empty instance and calls setValues, which copies Activity
 * state through super, then the scalar fields, then clones of each list entry and of the skip
 * condition.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

public class CallActivity extends Activity implements IMessageSupport, IEntitySupport, ISupportSkipCondition {

    private static final long serialVersionUID = 1L;

    /**
     * String values for calledWay; nothing in this class compares calledWay against them.
     */
    public static final String CALLEDWAY_PROCESSADDRESS = "processAddress";

    public static final String CALLEDWAY_BINDBYPRODEFID = "bindByProdefId";

    /**
     * String values for calledType; like the calledWay constants, they are not checked anywhere in
     * this class.
     */
    public static final String CALLEDTYPE_AUDITFLOW = "auditFlow";

    public static final String CALLEDTYPE_BIZFLOW = "bizFlow";

    protected String entityName;

    protected String entityId;

    protected String entityNumber;

    protected String calledType;

    /**
     * 默认阻塞调用方流程
     */
    protected boolean blockMainProcess = true;

    protected String calledWay;

    protected String callProcessName;

    protected String callProcessNumber;

    /**
     * This is a boxed Long, so it is null until a process id is set.
     */
    protected Long callProcessId;

    protected String addressKey;

    protected String addressKeyName;

    protected ConditionalRuleEntity skipCondition;

    /**
     * The parameter lists start empty rather than null, so the getters return a list unless a
     * setter was passed null.
     */
    protected List<IOParameter> inParameters = new ArrayList<>();

    protected List<IOParameter> outParameters = new ArrayList<>();

    /**
     * Unlike the parameter lists, the message lists start as null.
     */
    protected List<MessageSendModel> inMsg;

    protected List<MessageSendModel> outMsg;

    /**
     * 浮层单据概述
     */
    private String floatLayerBillSummary;

    /**
     * 业务流单据概述
     */
    private String bizFlowbillSummary;

    /**
     * 是否继承实体
     */
    protected boolean inheritBusinessKey;

    /**
     * 审批流Id
     */
    protected String auditFlowId;

    /**
     * 子流程标识
     */
    protected String calledElement;

    /**
     * 是否继承变量
     */
    protected boolean inheritVariables;

    public String getCalledElement() {

        return calledElement;
    }

    public void setCalledElement(String calledElement) {

        this.calledElement = calledElement;
    }

    public boolean isInheritVariables() {

        return inheritVariables;
    }

    public void setInheritVariables(boolean inheritVariables) {

        this.inheritVariables = inheritVariables;
    }

    /**
     * Returns the held list itself, so callers that add to it change this activity's parameters.
     */
    public List<IOParameter> getInParameters() {
        return inParameters;
    }

    public void setInParameters(List<IOParameter> inParameters) {
        this.inParameters = inParameters;
    }

    public List<IOParameter> getOutParameters() {
        return outParameters;
    }

    public void setOutParameters(List<IOParameter> outParameters) {
        this.outParameters = outParameters;
    }

    public boolean isInheritBusinessKey() {
        return inheritBusinessKey;
    }

    public void setInheritBusinessKey(boolean inheritBusinessKey) {
        this.inheritBusinessKey = inheritBusinessKey;
    }

    public String getAuditFlowId() {
        return auditFlowId;
    }

    public void setAuditFlowId(String auditFlowId) {
        this.auditFlowId = auditFlowId;
    }

    public String getCalledType() {
        return calledType;
    }

    public void setCalledType(String calledType) {
        this.calledType = calledType;
    }

    public boolean isBlockMainProcess() {
        return blockMainProcess;
    }

    public void setBlockMainProcess(boolean blockMainProcess) {
        this.blockMainProcess = blockMainProcess;
    }

    public String getCalledWay() {
        return calledWay;
    }

    public void setCalledWay(String calledWay) {
        this.calledWay = calledWay;
    }

    @Override
    public List<MessageSendModel> getInMsg() {
        return inMsg;
    }

    @Override
    public void setInMsg(List<MessageSendModel> inMsg) {
        this.inMsg = inMsg;
    }

    @Override
    public List<MessageSendModel> getOutMsg() {
        return outMsg;
    }

    @Override
    public void setOutMsg(List<MessageSendModel> outMsg) {
        this.outMsg = outMsg;
    }

    @Override
    public String getEntityNumber() {
        return this.entityNumber;
    }

    /**
     * Null until a skip condition is set; setValues replaces it with a clone of the source's
     * condition.
     */
    @Override
    public ConditionalRuleEntity getSkipCondition() {
        return skipCondition;
    }

    public void setSkipCondition(ConditionalRuleEntity skipCondition) {
        this.skipCondition = skipCondition;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getCallProcessName() {
        return callProcessName;
    }

    public void setCallProcessName(String callProcessName) {
        this.callProcessName = callProcessName;
    }

    public String getCallProcessNumber() {
        return callProcessNumber;
    }

    public void setCallProcessNumber(String callProcessNumber) {
        this.callProcessNumber = callProcessNumber;
    }

    public Long getCallProcessId() {
        return callProcessId;
    }

    public void setCallProcessId(Long callProcessId) {
        this.callProcessId = callProcessId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getAddressKey() {
        return addressKey;
    }

    public void setAddressKey(String addressKey) {
        this.addressKey = addressKey;
    }

    public String getAddressKeyName() {
        return addressKeyName;
    }

    public void setAddressKeyName(String addressKeyName) {
        this.addressKeyName = addressKeyName;
    }

    public String getFloatLayerBillSummary() {
        return floatLayerBillSummary;
    }

    public void setFloatLayerBillSummary(String floatLayerBillSummary) {
        this.floatLayerBillSummary = floatLayerBillSummary;
    }

    public String getBizFlowbillSummary() {
        return bizFlowbillSummary;
    }

    public void setBizFlowbillSummary(String bizFlowbillSummary) {
        this.bizFlowbillSummary = bizFlowbillSummary;
    }

    /**
     * The copy starts with empty parameter lists and a null message list and skip condition, and
     * setValues fills in whatever the source has.
     */
    @Override
    public CallActivity clone() {
        CallActivity clone = new CallActivity();
        clone.setValues(this);
        return clone;
    }

    public void setValues(CallActivity otherElement) {
        // Copies the state held by Activity before the fields declared here.
        super.setValues(otherElement);

        // Skip conditions are handled apart from this list.
        setCalledElement(otherElement.getCalledElement());
        setInheritVariables(otherElement.isInheritVariables());
        setAuditFlowId(otherElement.getAuditFlowId());
        setInheritBusinessKey(otherElement.isInheritBusinessKey());
        setBlockMainProcess(otherElement.isBlockMainProcess());
        setCalledType(otherElement.getCalledType());
        setCalledWay(otherElement.getCalledWay());
        setEntityNumber(otherElement.getEntityNumber());
        setEntityName(otherElement.getEntityName());
        setCallProcessId(otherElement.getCallProcessId());
        setCallProcessName(otherElement.getCallProcessName());
        setCallProcessNumber(otherElement.getCallProcessNumber());
        setEntityId(otherElement.getEntityId());
        setAddressKey(otherElement.getAddressKey());
        setAddressKeyName(otherElement.getAddressKeyName());
        setBizFlowbillSummary(otherElement.getBizFlowbillSummary());
        setFloatLayerBillSummary(otherElement.getFloatLayerBillSummary());

        // A null or empty source list leaves this activity's current list untouched. On a fresh
        // clone that is the default empty list. But if setValues runs on an object that already
        // holds entries a and b, those two remain.
        List<IOParameter> ti = otherElement.getInParameters();
        if (ti != null && !ti.isEmpty()) {
            // The field is assigned directly, without going through setInParameters, using a new
            // list sized to the source.
            inParameters = new ArrayList<IOParameter>(ti.size());
            for (IOParameter parameter : ti) {
                inParameters.add(parameter.clone());
            }
        }
        // The source's condition must be a BaseConditionalRuleEntity for the cast to pass. When
        // the source has no condition, this activity keeps whatever condition it already had.
        if (otherElement.getSkipCondition() != null) {
            setSkipCondition((ConditionalRuleEntity) ((BaseConditionalRuleEntity)otherElement.getSkipCondition()).clone());
        }

        // Output parameters follow the same rules as input parameters: they are skipped when null
        // or empty, and otherwise rebuilt from per-entry clones.
        List<IOParameter> to = otherElement.getOutParameters();
        if (to != null && !to.isEmpty()) {
            outParameters = new ArrayList<IOParameter>(to.size());
            for (IOParameter parameter : to) {
                outParameters.add(parameter.clone());
            }
        }

        // Each message model is cloned into a list sized to the source, and that list is stored
        // through the setter. A null or empty source list leaves this activity's list as it was.
        List<MessageSendModel> s = otherElement.getInMsg();
        if (s != null && !s.isEmpty()) {
            List<MessageSendModel> t = new ArrayList<MessageSendModel>(s.size());
            for (MessageSendModel tmp : s) {
                t.add(tmp.clone());
            }
            this.setInMsg(t);
        }

        // The local s is reused for the outbound list, which gets the same treatment as the
        // inbound one.
        s = otherElement.getOutMsg();
        if (s != null && !s.isEmpty()) {
            List<MessageSendModel> t = new ArrayList<MessageSendModel>(s.size());
            for (MessageSendModel tmp : s) {
                t.add(tmp.clone());
            }
            this.setOutMsg(t);
        }
    }

}
