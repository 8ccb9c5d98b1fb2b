/*
 * Contract for one operation-log row in a process: who acted (assignee and owner, each as an id
 * plus a localized name), on which process instance, task and activity, of what type, with an
 * opinion and a note as localized text and a creation date. Process instance, task and owner ids
 * are Long, while assignee and activity ids are strings.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface OperationLogEntity extends Entity {

    String getAssigneeId();

    Long getProcInstId();

    String getType();

    void setActivityId(String activityId);

    void setActivityName(ILocaleString activityName);

    void setAssignee(ILocaleString assignee);

    void setAssigneeId(String assigneeId);

    void setCreateDate(Date createDate);

    void setOpinion(ILocaleString opinion);

    void setOwnerId(Long ownerId);

    void setProcInstId(Long procInstId);

    void setTaskId(Long taskId);

    void setType(String type);

    void setNote(ILocaleString note);

    void setOwner(ILocaleString owner);

    String getActivityId();

    ILocaleString getActivityName();

    ILocaleString getAssignee();

    Date getCreateDate();

    ILocaleString getOpinion();

    Long getOwnerId();

    Long getTaskId();

    ILocaleString getNote();

    ILocaleString getOwner();
}
