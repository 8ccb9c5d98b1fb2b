/*
 * Contract for a resource attached to a running process at one activity. It links the resource to
 * a process definition, a process instance and an activity instance, and carries a type code and a
 * localized name and content. Each property has a getter and setter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface DynamicResourceEntity extends Entity {

    String getActivityId();

    Long getActivityInstanceId();

    ILocaleString getContent();

    ILocaleString getName();

    Long getProcessDefineId();

    Long getProcessInstanceId();

    String getType();

    void setActivityId(String activityId);

    void setActivityInstanceId(Long activityInstanceId);

    void setContent(ILocaleString content);

    void setName(ILocaleString name);

    void setProcessDefineId(Long processDefineId);

    void setProcessInstanceId(Long processInstanceId);

    void setType(String type);
}
