/*
 * Declares a participant record that links a user to a task and a process instance. It carries
 * owner, delegate, parent-task and composite-task ids, display and public flags, a priority, and
 * localized names, subject and transfer opinion. Besides these stored values it exposes the
 * related task object through getTask, for which no setter is declared.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface IdentityLinkEntity extends Entity {

    Long getCompositeTaskId();

    Date getCreateDate();

    Long getDelegateId();

    Boolean getIsPublic();

    Date getModifyDate();

    Long getOwnerId();

    /**
     * The implementation returns null when no parent task is stored.
     */
    Long getParenttaskid();

    Long getProcessDefId();

    Long getProcessInstanceId();

    /**
     * The implementation returns a transient in-memory reference here, not a value loaded by
     * getTaskId.
     */
    TaskEntity getTask();

    Long getTaskId();

    ILocaleString getTransferOpinion();

    ILocaleString getTrustName();

    String getType();

    Long getUserId();

    ILocaleString getUserName();

    ILocaleString getUserNameFormatter();

    Boolean isDisplay();

    void setCompositeTaskId(Long compositeTaskId);

    void setCurrentSubject(ILocaleString currentSubject);

    void setDelegateId(Long delegateId);

    void setDisplay(Boolean display);

    /**
     * Takes a primitive, so the flag cannot be cleared to null through this setter, although
     * getIsPublic returns a boxed value.
     */
    void setIsPublic(boolean isPublic);

    void setOwnerId(Long ownerId);

    void setPriority(Integer priority);

    void setTaskId(Long taskId);

    void setTransferOpinion(ILocaleString transferOpinion);

    void setTrustName(ILocaleString trustName);

    void setTrustNameFormat(ILocaleString trustNameFormat);

    ILocaleString getTrustNameFormat();

    ILocaleString getCurrentSubject();

    Integer getPriority();

    void setUserName(ILocaleString userName);

    void setType(String type);

    void setUserId(Long userId);

    void setUserNameFormatter(ILocaleString userNameFormatter);

    void setParenttaskid(Long parenttaskid);

    void setProcessDefId(Long processDefId);

    void setProcessInstanceId(Long processInstanceId);

    void setCreateDate(Date createDate);

    void setModifyDate(Date modifyDate);
}
