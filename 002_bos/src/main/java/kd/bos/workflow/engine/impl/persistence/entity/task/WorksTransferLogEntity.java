/*
 * Declares the fields of one batch work transfer record as getter and setter pairs. These are the
 * user who handed the work over, the receiving users as a single string, the task, the process
 * definition and instance, an opinion, a type and a creation date.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 工作批量移交日志
 */
public interface WorksTransferLogEntity extends Entity {

    Long getOriginUserId();

    void setOriginUserId(Long originUserId);

    String getTransferUserIds();

    void setTransferUserIds(String transferUserIds);

    Long getTaskId();

    void setTaskId(Long taskId);

    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    String getOpinion();

    void setOpinion(String opinion);

    String getType();

    void setType(String type);

    Date getCreateDate();

    void setCreateDate(Date createDate);
}
