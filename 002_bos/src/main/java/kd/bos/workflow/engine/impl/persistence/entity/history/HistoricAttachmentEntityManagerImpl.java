/*
 * Reads and deletes historic workflow attachment records stored under the entity name
 * wf_hiattachment, using the query and delete helpers inherited from AbstractEntityManager. Each
 * public query and the delete first call checkHistoryEnabled, which throws WFEngineException when
 * the history manager reports history as disabled. Deleting by task loads the task's attachments
 * through findAttachmentsByTaskId and removes them one at a time. When the event dispatcher is
 * enabled, it also fires an ENTITY_DELETED event per attachment, carrying the task's execution,
 * process instance and process definition ids.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.task.Attachment;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.exception.WFEngineException;

public class HistoricAttachmentEntityManagerImpl extends AbstractEntityManager<HistoricAttachmentEntity> implements HistoricAttachmentEntityManager {

	public HistoricAttachmentEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends HistoricAttachmentEntity> getManagedEntityClass() {
		return HistoricAttachmentEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_hiattachment";
	}

	@Override
	public String getSelectFields() {
		// Columns loaded into each entity by both find methods; a column not named here is not
		// read from the store.
		return "id,userId,name,description,type,taskId,urlId,processInstanceId,contentId,createDate,modifyDate";
	}

	@Override
	public List<HistoricAttachmentEntity> findAttachmentsByProcessInstanceId(final Long processInstanceId) {
		checkHistoryEnabled();

		QFilter q = new QFilter("processInstanceId", "=", processInstanceId);
		QFilter[] qFilters = new QFilter[] {q};
		// Newest attachments come first; the leading space is part of the order string as passed
		// to findByQueryFilters.
		String orderby = " createDate desc";
		return findByQueryFilters(qFilters, getSelectFields(), orderby);
	}

	@Override
	public List<HistoricAttachmentEntity> findAttachmentsByTaskId(final Long taskId) {
		checkHistoryEnabled();

		QFilter q = new QFilter("taskId", "=", taskId);
		QFilter[] qFilters = new QFilter[] {q};
		String orderby = " createDate desc";
		return findByQueryFilters(qFilters, getSelectFields(), orderby);
	}

	@Override
	public void deleteAttachmentsByTaskId(Long taskId) {
		checkHistoryEnabled();

		// findAttachmentsByTaskId runs the history check again, so this path calls
		// checkHistoryEnabled twice.
		List<HistoricAttachmentEntity> attachments = findAttachmentsByTaskId(taskId);
		// Read once, so that the task lookup and the per-attachment events below follow the same
		// on/off decision.
		boolean dispatchEvents = getEventDispatcher().isEnabled();
		
		Long processInstanceId = null;
		Long processDefinitionId = null;
		Long executionId = null;
		if (dispatchEvents) {
			// The task is looked up only when events will be sent. If no task is found, the three
			// ids stay null and events are still dispatched with null ids.
			Task task = getTaskEntityManager().findById(taskId);
			if (task != null) {
				processDefinitionId = task.getProcessDefinitionId();
				processInstanceId = task.getProcessInstanceId();
				executionId = task.getExecutionId();
			}
		}
		
	    if(attachments != null && !attachments.isEmpty()) {
	      for(Attachment attachment : attachments) {
	        // The cast holds because the list comes from findAttachmentsByTaskId, typed as
	        // HistoricAttachmentEntity.
	        delete((HistoricAttachmentEntity)attachment);
	        // Record historic attachment delete event
	        if (dispatchEvents) {
				// Each event is sent right after its own attachment is deleted, not once for the
				// whole batch.
				getEventDispatcher().dispatchEvent(
						ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_DELETED, 
								attachment, executionId, processInstanceId, processDefinitionId));
			}
	      }
	    }

	}

	/**
	 * Protected so a subclass can change the history rule for every method above.
	 */
	protected void checkHistoryEnabled() {
		if (!getHistoryManager().isHistoryEnabled()) {
			throw new WFEngineException("In order to use attachments, history should be enabled");
		}
	}
	
}
