/*
 * Entity whose clone is public and returns an untyped Object.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface BaseConditionalRuleEntity extends Entity {

    Object clone();
}
