package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.task.Attachment;


public interface HistoricAttachmentEntity extends Attachment, Entity {
}
