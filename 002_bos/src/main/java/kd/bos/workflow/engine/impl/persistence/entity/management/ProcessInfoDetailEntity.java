/*
 * Declares one activity entry of process info: its activity id, its activity type and the id of
 * the process info it belongs to.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface ProcessInfoDetailEntity extends Entity {

    String getActivityId();

    String getActivityType();

    Long getProcessInfoId();

    void setActivityId(String activityId);

    void setActivityType(String activityType);

    void setProcessInfoId(Long processInfoId);
}
