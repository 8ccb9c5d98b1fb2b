/*
 * A serializable holder for one start item of a process definition. It has no logic beyond get and
 * set; setEventName has a second overload that takes a plain String. The two id fields are boxed
 * Longs and stay null until set, so callers must check them before unboxing.
 */
package kd.bos.workflow.engine.impl.bpm.model;

import java.io.Serializable;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * One way a business flow can start: a bill (entity, operation, batch number) or an event, the start condition (JSON, its id and display text), and whether starting is allowed.
 */
public class BpmStartupItem implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long procDefId;
    private Long processConfigId;
    private String startType;
    private String entityNumber;
    /**
     * Entity and event names are ILocaleString, so they can hold one text per language, unlike the
     * plain String numbers beside them.
     */
    private ILocaleString entityName;
    private String operation;
    private String batchNumber;
    private String batchNumName;
    private String eventNumber;
    private ILocaleString eventName;
    private String condition;
    private Long conditionId;
    private String condShowText;
    /**
     * Both flags are primitive and default to false, so an item built without calling
     * setAllowStart reports that starting is not allowed.
     */
    private boolean condRuleDeleted;
    private boolean allowStart;

    public Long getProcDefId() {
        return procDefId;
    }

    public void setProcDefId(Long procDefId) {
        this.procDefId = procDefId;
    }

    public Long getProcessConfigId() {
        return processConfigId;
    }

    public void setProcessConfigId(Long processConfigId) {
        this.processConfigId = processConfigId;
    }

    public String getStartType() {
        return startType;
    }

    public void setStartType(String startType) {
        this.startType = startType;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public ILocaleString getEntityName() {
        return entityName;
    }

    public void setEntityName(ILocaleString entityName) {
        this.entityName = entityName;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public String getBatchNumName() {
        return batchNumName;
    }

    public void setBatchNumName(String batchNumName) {
        this.batchNumName = batchNumName;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public void setEventNumber(String eventNumber) {
        this.eventNumber = eventNumber;
    }

    public ILocaleString getEventName() {
        return eventName;
    }

    public void setEventName(ILocaleString eventName) {
        this.eventName = eventName;
    }

    /** The event name in the current language only. */
    public void setEventName(String eventName) {
        // A null argument clears the name rather than wrapping null. Because String and
        // ILocaleString are unrelated types, a bare setEventName(null) call is ambiguous and needs
        // a cast to pick one overload.
        this.eventName = eventName == null ? null : new kd.bos.dataentity.entity.LocaleString(eventName);
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public Long getConditionId() {
        return conditionId;
    }

    public void setConditionId(Long conditionId) {
        this.conditionId = conditionId;
    }

    public String getCondShowText() {
        return condShowText;
    }

    public void setCondShowText(String condShowText) {
        this.condShowText = condShowText;
    }

    public boolean isCondRuleDeleted() {
        return condRuleDeleted;
    }

    public void setCondRuleDeleted(boolean condRuleDeleted) {
        this.condRuleDeleted = condRuleDeleted;
    }

    public boolean isAllowStart() {
        return allowStart;
    }

    public void setAllowStart(boolean allowStart) {
        this.allowStart = allowStart;
    }
}
