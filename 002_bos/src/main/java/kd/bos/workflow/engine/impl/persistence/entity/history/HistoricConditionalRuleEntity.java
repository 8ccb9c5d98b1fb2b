/*
 * Declares a conditional rule history record whose only property of its own is the time the rule
 * became invalid.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface HistoricConditionalRuleEntity extends Entity {

    void setInvalidTime(Date invalidTime);

    Date getInvalidTime();
}
