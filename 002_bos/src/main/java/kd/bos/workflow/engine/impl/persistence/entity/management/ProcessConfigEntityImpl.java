/*
 * Stores a process start configuration on a wf_processconfig dynamic object, with each getter and
 * setter pair sharing one key. Ids go through the inherited normalizeId when read, and booleans
 * are read with getBoolean. Nothing is cached, so every read reflects the object's current values.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ProcessConfigEntityImpl extends AbstractEntity implements ProcessConfigEntity {

    private static final long serialVersionUID = 1L;

    public ProcessConfigEntityImpl() {
    }

    public ProcessConfigEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_processconfig";
    }

    @Override
    public Long getProcDefId() {
        // The key here is procDefId, while DynamicConfigSchemeEntityImpl keeps its process
        // definition under processdefinitionid, so the two entities read different keys.
        return normalizeId(dynamicObject.getLong("procDefId"));
    }

    @Override
    public String getStartCondition() {
        return dynamicObject.getString("startCondition");
    }

    @Override
    public void setAllowNextPerson(boolean allowNextPerson) {
        // The allow-next-person flag uses the key isallownextperson, not allowNextPerson.
        // isAllowNextPerson reads the same key, so renaming it requires changing both.
        dynamicObject.set("isallownextperson", allowNextPerson);
    }

    @Override
    public void setAllowStart(boolean allowStart) {
        dynamicObject.set("allowStart", allowStart);
    }

    @Override
    public void setBatchNumName(String batchNumName) {
        dynamicObject.set("batchNumName", batchNumName);
    }

    @Override
    public void setBatchNumber(String batchNumber) {
        dynamicObject.set("batchNumber", batchNumber);
    }

    @Override
    public void setCondRuleId(Long condRuleId) {
        // Only the id is stored here. Unlike a participant model, there is no in-memory rule
        // object to keep in step.
        dynamicObject.set("condRuleId", condRuleId);
    }

    @Override
    public void setEnable(boolean enable) {
        // enable and allowStart are separate keys, so a disabled configuration can still carry
        // allowStart true.
        dynamicObject.set("enable", enable);
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entityNumber", entityNumber);
    }

    @Override
    public void setEventNumber(String eventNumber) {
        dynamicObject.set("eventNumber", eventNumber);
    }

    @Override
    public void setOperation(String operation) {
        dynamicObject.set("operation", operation);
    }

    @Override
    public void setProcDefId(Long procDefId) {
        dynamicObject.set("procDefId", procDefId);
    }

    @Override
    public void setProcessType(String processType) {
        dynamicObject.set("processType", processType);
    }

    @Override
    public void setStartCondition(String startCondition) {
        // The start condition is stored as given and is not checked against condRuleId. The string
        // from ConditionalRuleEntityImpl.getConditionRule is one value that can be placed here.
        dynamicObject.set("startCondition", startCondition);
    }

    @Override
    public void setStartType(String startType) {
        dynamicObject.set("startType", startType);
    }

    @Override
    public boolean isAllowNextPerson() {
        // These flag getters return primitive booleans, so callers never see null; the value is
        // whatever getBoolean yields.
        return dynamicObject.getBoolean("isallownextperson");
    }

    @Override
    public boolean isAllowStart() {
        return dynamicObject.getBoolean("allowStart");
    }

    @Override
    public String getBatchNumName() {
        return dynamicObject.getString("batchNumName");
    }

    @Override
    public String getBatchNumber() {
        return dynamicObject.getString("batchNumber");
    }

    @Override
    public Long getCondRuleId() {
        return normalizeId(dynamicObject.getLong("condRuleId"));
    }

    @Override
    public boolean isEnable() {
        return dynamicObject.getBoolean("enable");
    }

    @Override
    public String getEntityNumber() {
        return dynamicObject.getString("entityNumber");
    }

    @Override
    public String getEventNumber() {
        return dynamicObject.getString("eventNumber");
    }

    @Override
    public String getOperation() {
        return dynamicObject.getString("operation");
    }

    @Override
    public String getProcessType() {
        return dynamicObject.getString("processType");
    }

    @Override
    public String getStartType() {
        return dynamicObject.getString("startType");
    }
}
