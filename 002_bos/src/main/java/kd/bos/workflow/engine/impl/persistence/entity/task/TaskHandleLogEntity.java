/*
 * Declares one handling record of a task, stored as its own entity. It holds who handled it
 * (assignee and owner, with display formats) and which task, activity, process and bill it belongs
 * to. It also carries the opinion and note, its type and scenes, and flags for status,
 * subscription and admin forwarding.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface TaskHandleLogEntity extends Entity {

    ILocaleString getAssignee();

    ILocaleString getAssigneeFormat();

    /**
     * Unlike getOwnerId, TaskHandleLogEntityImpl returns null here when the value is unset,
     * without normalizeId.
     */
    Long getAssigneeid();

    String getBillNo();

    String getBusinessKey();

    Date getCreateDate();

    boolean getIsadminforward();

    Date getModifyDate();

    ILocaleString getOpinion();

    ILocaleString getOwnerFormat();

    Long getOwnerId();

    Long getProcessDefinitionId();

    Long getProcessInstanceId();

    String getScenes();

    Long getTaskId();

    String getType();

    boolean isStatus();

    boolean isSubscribe();

    void setAssignee(ILocaleString assignee);

    void setAssigneeFormat(ILocaleString assigneeFormat);

    void setAssigneeid(Long assigneeid);

    void setCreateDate(Date createDate);

    void setIsadminforward(boolean isadminforward);

    void setModifyDate(Date modifyDate);

    void setOpinion(ILocaleString opinion);

    void setOwnerFormat(ILocaleString ownerFormat);

    void setOwnerId(Long ownerId);

    void setScenes(String scenes);

    /**
     * Takes a boxed Boolean, while isSubscribe returns a primitive boolean.
     */
    void setSubscribe(Boolean subscribe);

    void setTaskId(Long taskId);

    void setType(String type);

    void setActivityId(String activityId);

    void setActivityName(ILocaleString activityName);

    void setBillNo(String billNo);

    void setBusinessKey(String businessKey);

    void setProcessDefinitionId(Long processDefinitionId);

    void setProcessInstanceId(Long processInstanceId);

    void setStatus(boolean status);

    void setNote(ILocaleString note);

    String getActivityId();

    ILocaleString getActivityName();

    ILocaleString getNote();
}
