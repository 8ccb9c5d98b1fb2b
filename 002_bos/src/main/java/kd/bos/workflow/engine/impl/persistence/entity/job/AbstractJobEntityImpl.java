/*
 * Implements the shared job accessors on the inherited DynamicObject, each getter or setter
 * reading or writing one named property with no checks. Id getters pass through the inherited
 * normalizeId, duration returns null when unset, and retries, success and exclusive come back as
 * primitives. The repeat model is held in a transient field beside the dynamic object, not inside
 * it. The class is abstract, so only subclasses are instantiated.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSON;

import java.util.Date;
import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 各类作业共有属性的存取。
 */
public abstract class AbstractJobEntityImpl extends AbstractEntity implements AbstractJobEntity {

    private static final long serialVersionUID = 1L;
    /**
     * This is not a dynamicObject property, so it is neither stored with the row nor filled from
     * it. Being transient, it is also left out of Java serialization.
     */
    private transient RepeatJobModel repeatJobModel;

    public AbstractJobEntityImpl() {
    }

    public AbstractJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public void setExceptionMessage(String exceptionMessage) {
        dynamicObject.set("exceptionMessage", exceptionMessage);
    }

    @Override
    public void setRetries(int retries) {
        // Stored as given; a zero or negative count is not rejected here.
        dynamicObject.set("retries", retries);
    }

    @Override
    public void setDuedate(Date duedate) {
        dynamicObject.set("duedate", duedate);
    }

    @Override
    public String getBizTraceNo() {
        return dynamicObject.getString("bizTraceNo");
    }

    @Override
    public String getBusinessKey() {
        return dynamicObject.getString("businessKey");
    }

    @Override
    public Date getDuedate() {
        return dynamicObject.getDate("duedate");
    }

    @Override
    public Long getDuration() {
        // Checks the raw value first, so an unset duration comes back as null rather than through
        // getLong.
        Object v = dynamicObject.get("duration");
        return v == null ? null : dynamicObject.getLong("duration");
    }

    @Override
    public String getElementId() {
        return dynamicObject.getString("elementId");
    }

    @Override
    public Date getEndTime() {
        return dynamicObject.getDate("endTime");
    }

    @Override
    public String getEntityNumber() {
        return dynamicObject.getString("entityNumber");
    }

    @Override
    public String getExceptionMessage() {
        return dynamicObject.getString("exceptionMessage");
    }

    @Override
    public Long getExecutionId() {
        // Execution, process definition, process instance, root job and source job ids all go
        // through the inherited normalizeId.
        return normalizeId(dynamicObject.getLong("executionId"));
    }

    @Override
    public String getExecutor() {
        return dynamicObject.getString("executor");
    }

    @Override
    public String getJobHandlerConfiguration() {
        return dynamicObject.getString("jobHandlerConfiguration");
    }

    @Override
    public String getJobHandlerType() {
        return dynamicObject.getString("jobHandlerType");
    }

    @Override
    public String getJobType() {
        return dynamicObject.getString("jobType");
    }

    @Override
    public Date getLockExpirationTime() {
        return dynamicObject.getDate("lockExpirationTime");
    }

    @Override
    public String getLockOwnerId() {
        return dynamicObject.getString("lockOwnerId");
    }

    @Override
    public String getOperation() {
        return dynamicObject.getString("operation");
    }

    @Override
    public Long getProcessDefinitionId() {
        return normalizeId(dynamicObject.getLong("processDefinitionId"));
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public String getRepeat() {
        return dynamicObject.getString("repeat");
    }

    @Override
    public RepeatJobModel getRepeatJobModel() {
        // Returns the transient field, not anything read from the dynamic object.
        return this.repeatJobModel;
    }

    @Override
    public int getRetries() {
        // Primitive int: unlike getDuration, this getter has no null case.
        return dynamicObject.getInt("retries");
    }

    @Override
    public Long getRootJobId() {
        return normalizeId(dynamicObject.getLong("rootJobId"));
    }

    @Override
    public String getRootTraceNo() {
        return dynamicObject.getString("rootTraceNo");
    }

    @Override
    public String getSource() {
        return dynamicObject.getString("source");
    }

    @Override
    public Long getSrcJobId() {
        return normalizeId(dynamicObject.getLong("srcJobId"));
    }

    @Override
    public String getState() {
        return dynamicObject.getString("state");
    }

    @Override
    public boolean isSuccess() {
        // Primitive boolean, like isExclusive, so neither flag has a null state through this
        // class.
        return dynamicObject.getBoolean("success");
    }

    @Override
    public void setBizTraceNo(String bizTraceNo) {
        dynamicObject.set("bizTraceNo", bizTraceNo);
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businessKey", businessKey);
    }

    @Override
    public void setElementId(String elementId) {
        dynamicObject.set("elementId", elementId);
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entityNumber", entityNumber);
    }

    @Override
    public void setExclusive(boolean exclusive) {
        dynamicObject.set("exclusive", exclusive);
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionId", executionId);
    }

    @Override
    public void setJobHandlerConfiguration(String jobHandlerConfiguration) {
        dynamicObject.set("jobHandlerConfiguration", jobHandlerConfiguration);
    }

    @Override
    public void setJobHandlerType(String jobHandlerType) {
        dynamicObject.set("jobHandlerType", jobHandlerType);
    }

    @Override
    public void setJobType(String jobType) {
        dynamicObject.set("jobType", jobType);
    }

    @Override
    public void setLockExpirationTime(Date lockExpirationTime) {
        // Lock expiration and lock owner are written by separate setters, and neither one updates
        // the other.
        dynamicObject.set("lockExpirationTime", lockExpirationTime);
    }

    @Override
    public void setLockOwnerId(String lockOwnerId) {
        dynamicObject.set("lockOwnerId", lockOwnerId);
    }

    @Override
    public void setOperation(String operation) {
        dynamicObject.set("operation", operation);
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processDefinitionId", processDefinitionId);
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    public void setRootJobId(Long rootJobId) {
        dynamicObject.set("rootJobId", rootJobId);
    }

    @Override
    public void setRootTraceNo(String rootTraceNo) {
        dynamicObject.set("rootTraceNo", rootTraceNo);
    }

    @Override
    public void setSource(String source) {
        dynamicObject.set("source", source);
    }

    @Override
    public void setState(String state) {
        dynamicObject.set("state", state);
    }

    @Override
    public void setSuccess(boolean success) {
        // Stored independently of state and exceptionMessage; setting one leaves the others
        // unchanged.
        dynamicObject.set("success", success);
    }

    @Override
    public void setDuration(Long duration) {
        // Duration and end time are both stored as given; neither is derived from the other or
        // from the create date.
        dynamicObject.set("duration", duration);
    }

    @Override
    public void setEndTime(Date endTime) {
        dynamicObject.set("endTime", endTime);
    }

    @Override
    public void setExecutor(String executor) {
        dynamicObject.set("executor", executor);
    }

    @Override
    public void setRepeat(String repeat) {
        // Only the repeat string changes; the transient repeatJobModel is left as it was.
        dynamicObject.set("repeat", repeat);
    }

    @Override
    public void setSrcJobId(Long srcJobId) {
        dynamicObject.set("srcJobId", srcJobId);
    }

    @Override
    public String getAppId() {
        // Read-only here: appId has no setter in this class or in AbstractJobEntity, and this
        // getter overrides a method declared on a supertype.
        return dynamicObject.getString("appId");
    }

    @Override
    public boolean isExclusive() {
        return dynamicObject.getBoolean("exclusive");
    }
}
