/*
 * Persists process feedback entries in the wf_feedback entity and mirrors each insert and each
 * id-based delete into the history manager; reads filter by process instance id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class FeedbackEntityManagerImpl extends AbstractEntityManager<FeedbackEntity> implements FeedbackEntityManager {

    public FeedbackEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends FeedbackEntity> getManagedEntityClass() {
        return FeedbackEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        return new StringBuilder(256).append("id,")
                .append("processInstanceId,")
                .append("businessKey,")
                .append("feedbackMsg,")
                .append("feedbackImg,")
                .append("feedbackAttach,")
                .append("creatorId,")
                .append("createDate,")
                .append("modifierId,")
                .append("modifyDate").toString();
    }

    @Override
    public String getEntityName() {
        return "wf_feedback";
    }
    
    /**
     * The instance id arrives as a string and is parsed to a long for the filter; an empty id
     * returns a new empty list without querying, and a non-numeric one throws
     * NumberFormatException from Long.parseLong.
     */
    @Override
	public List<FeedbackEntity> findFeedbacksByProcessInstanceId(String processInstanceId) {
        if (WfUtils.isNotEmpty(processInstanceId)) {
            EntityQueryBuilder<FeedbackEntity> eb = createQueryBuilder().addFilter("processInstanceId",
                    Long.parseLong(processInstanceId));
            return findByQueryBuilder(eb);
        }
        return new ArrayList<>();
	}

	/**
	 * History is recorded after the base insert, so it is written only when super.insert returns
	 * without throwing.
	 */
	@Override
    public void insert(FeedbackEntity entity, boolean fireCreateEvent) {
        super.insert(entity, fireCreateEvent);
        getHistoryManager().recordFeedbackEntityCreated(entity);

    }

	/**
	 * Same order as insert: the base delete runs first, then the history manager is given the
	 * deleted id.
	 */
	@Override
	public void delete(Long id) {
		super.delete(id);
		getHistoryManager().recordFeedbackEntityDelete(id);
	}
}
