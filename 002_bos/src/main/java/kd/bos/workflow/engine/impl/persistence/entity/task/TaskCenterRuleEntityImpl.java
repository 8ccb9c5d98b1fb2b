/*
 * Stores the rule's condition and operations as string properties of a wf_taskcenterrule dynamic
 * object, with no parsing or validation here.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TaskCenterRuleEntityImpl extends AbstractEntity implements TaskCenterRuleEntity {

    private static final long serialVersionUID = 1L;

    public TaskCenterRuleEntityImpl() {
    }

    public TaskCenterRuleEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // Matches the entity number that navigation nodes pass to getEntityManagerByEntityNumber
        // when they load their rule.
        return "wf_taskcenterrule";
    }

    @Override
    public String getCondition() {
        return dynamicObject.getString("condition");
    }

    @Override
    public void setCondition(String condition) {
        dynamicObject.set("condition", condition);
    }

    @Override
    public String getOperations() {
        return dynamicObject.getString("operations");
    }

    @Override
    public void setOperations(String operations) {
        dynamicObject.set("operations", operations);
    }
}
