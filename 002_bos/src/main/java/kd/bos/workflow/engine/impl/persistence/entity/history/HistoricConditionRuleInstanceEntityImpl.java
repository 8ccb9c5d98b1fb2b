/*
 * Stores a history record in the wf_hiconditioninst data type that links a conditional rule, given
 * by id and version, to an execution, an activity and an activity instance. The record also holds
 * the rule's key, its expression, a business key and a log message. Process instance and
 * definition ids, end time and duration come from HistoricScopeInstanceEntityImpl, including
 * calRealDuration. Every accessor here reads or writes the wrapped dynamicObject directly under
 * its field key, and id getters go through normalizeId.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.DynamicObject;

public class HistoricConditionRuleInstanceEntityImpl extends HistoricScopeInstanceEntityImpl implements HistoricConditionRuleInstanceEntity {

    private static final long serialVersionUID = 1L;

    public HistoricConditionRuleInstanceEntityImpl() {
    }

    public HistoricConditionRuleInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_hiconditioninst";
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionId", executionId);
    }

    @Override
    public Long getExecutionId() {
        return normalizeId(dynamicObject.getLong("executionId"));
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set("activityId", activityId);
    }

    @Override
    public String getActivityId() {
        return dynamicObject.getString("activityId");
    }

    @Override
    public void setActivityInstId(Long activityInstId) {
        dynamicObject.set("activityInstId", activityInstId);
    }

    @Override
    public Long getActivityInstId() {
        return normalizeId(dynamicObject.getLong("activityInstId"));
    }

    /**
     * conditionalRuleId together with version identifies the rule.
     * HistoricConditionalRuleEntityManager.setInvalidTime takes the same pair of values to pick a
     * rule history record.
     */
    @Override
    public void setConditionalRuleId(Long conditionalRuleId) {
        dynamicObject.set("conditionalRuleId", conditionalRuleId);
    }

    @Override
    public Long getConditionalRuleId() {
        return normalizeId(dynamicObject.getLong("conditionalRuleId"));
    }

    /**
     * The version is kept as a String, not a number, and is stored exactly as given.
     */
    @Override
    public void setVersion(String version) {
        dynamicObject.set("version", version);
    }

    @Override
    public String getVersion() {
        return dynamicObject.getString("version");
    }

    @Override
    public String getLogMsg() {
        return dynamicObject.getString("logMsg");
    }

    @Override
    public void setLogMsg(String logMsg) {
        dynamicObject.set("logMsg", logMsg);
    }

    /**
     * The key, the expression and the business key are plain strings. This class stores them
     * without validation or parsing.
     */
    @Override
    public void setKey(String key) {
        dynamicObject.set("key", key);
    }

    @Override
    public String getKey() {
        return dynamicObject.getString("key");
    }

    @Override
    public void setExpression(String expression) {
        dynamicObject.set("expression", expression);
    }

    @Override
    public String getExpression() {
        return dynamicObject.getString("expression");
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businessKey", businessKey);
    }

    @Override
    public String getBusinessKey() {
        return dynamicObject.getString("businessKey");
    }
}
