/*
 * Backs that link with a DynamicObject of type wf_procdefinfo; each accessor reads or writes one
 * named property, and the definition id is normalized on read.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ProcessDefinitionInfoEntityImpl extends AbstractEntity implements ProcessDefinitionInfoEntity {

    private static final long serialVersionUID = 1L;

    public ProcessDefinitionInfoEntityImpl() {
    }

    public ProcessDefinitionInfoEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // Matches the entity that ProcessDefinitionInfoEntityManagerImpl queries.
        return "wf_procdefinfo";
    }

    @Override
    public String getOperation() {
        // The manager's operation collectors ignore rows where this is empty.
        return dynamicObject.getString("operation");
    }

    @Override
    public void setActId(String actId) {
        dynamicObject.set("actId", actId);
    }

    @Override
    public String getActId() {
        return dynamicObject.getString("actId");
    }

    @Override
    public String getEntityNumber() {
        return dynamicObject.getString("entityNumber");
    }

    @Override
    public Long getProcessDefinitionId() {
        // processDefinitionId is also the property the manager filters on through its PROC_DEF_ID
        // constant.
        return normalizeId(dynamicObject.getLong("processDefinitionId"));
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entityNumber", entityNumber);
    }

    @Override
    public void setOperation(String operation) {
        dynamicObject.set("operation", operation);
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processDefinitionId", processDefinitionId);
    }
}
