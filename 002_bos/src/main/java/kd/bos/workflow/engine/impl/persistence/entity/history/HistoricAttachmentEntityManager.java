/*
 * Declares the persistence contract for attachment history. It finds attachments by process
 * instance or by task and deletes the attachments of a task, in addition to the generic
 * EntityManager operations. Results use the HistoricAttachmentEntity type, so callers get records
 * that also expose its setters.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.task.Attachment;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.exception.WFEngineException;

public interface HistoricAttachmentEntityManager extends EntityManager<HistoricAttachmentEntity> {
    List<HistoricAttachmentEntity> findAttachmentsByProcessInstanceId(final Long processInstanceId);
    List<HistoricAttachmentEntity> findAttachmentsByTaskId(final Long taskId);
    void deleteAttachmentsByTaskId(Long taskId);
}
