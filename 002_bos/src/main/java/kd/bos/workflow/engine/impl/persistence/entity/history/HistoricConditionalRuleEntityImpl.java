/*
 * Stores the invalid time of a conditional rule history record in the wrapped dynamicObject of
 * type wf_hiconditionalrulemodel. The date is written with set and read back with getDate under
 * the same invalidTime key.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricConditionalRuleEntityImpl extends AbstractEntity implements HistoricConditionalRuleEntity {

    private static final long serialVersionUID = 1L;

    public HistoricConditionalRuleEntityImpl() {
    }

    public HistoricConditionalRuleEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_hiconditionalrulemodel";
    }

    @Override
    public void setInvalidTime(Date invalidTime) {
        dynamicObject.set("invalidTime", invalidTime);
    }

    /**
     * Unlike the id getters elsewhere, the date is returned as getDate gives it, with no
     * normalizeId step.
     */
    @Override
    public Date getInvalidTime() {
        return dynamicObject.getDate("invalidTime");
    }
}
