/*
 * Declares the writable history view of a workflow attachment. It adds setters and getters for
 * content, URL, user, task and process instance ids, the name and the creation date on top of the
 * Attachment and Entity contracts it extends.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.task.Attachment;

public interface HistoricAttachmentEntity extends Attachment, Entity {

    void setContentId(Long contentId);

    void setCreateDate(Date createDate);

    void setName(String name);

    void setProcessInstanceId(Long processInstanceId);

    void setTaskId(Long taskId);

    void setUrlId(Long urlId);

    void setUserId(Long userId);

    Long getContentId();

    Date getCreateDate();

    String getName();

    Long getProcessInstanceId();

    Long getTaskId();

    Long getUrlId();

    Long getUserId();
}
