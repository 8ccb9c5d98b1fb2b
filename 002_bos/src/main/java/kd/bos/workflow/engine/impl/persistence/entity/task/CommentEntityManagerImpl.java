/*
 * Stores and reads workflow comments in the wf_hicomment entity and keeps them in line with the
 * process model and the task they belong to. Every read, insert and delete except findComment and
 * calculateStep first calls checkHistoryEnabled, so none of them works while history is off.
 * insert fills in the node name, decision name, business identity key and task data before it
 * persists. The insert and delete paths then dispatch their entity events themselves when the
 * dispatcher is enabled. Most finders filter through an EntityQueryBuilder and sort newest first,
 * while the by-task lookup also goes through a cache matcher; calculateStep hands out the next
 * step number for a process instance.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.CommentsByTaskIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.exception.WFEngineException;

/**
 * @description 评论服务
 */
public class CommentEntityManagerImpl extends AbstractEntityManager<CommentEntity> implements CommentEntityManager {

	/**
	 * Floor for step numbering: calculateStep never returns less than STARTSTEP + 1, so the first
	 * comment of an instance gets step 10.
	 */
	public static final int STARTSTEP = 9;
	
    /**
     * Cache matcher used only by findCommentsByTaskId, paired there with a parameter map that
     * mirrors the query filters.
     */
    protected CachedEntityMatcher<CommentEntity> commentsByTaskIdMatcher = new CommentsByTaskIdMatcher();
    
    /**
     * Sort clause shared by most finders: newest comment first by the time field.
     */
    private String QUERYTIMEDESC = "time desc";
    
    public CommentEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends CommentEntity> getManagedEntityClass() {
        return CommentEntityImpl.class;
    }

    @Override
    public CommentEntity create() {
        return new CommentEntityImpl();
    }

    /**
     * Wraps an existing dynamic object of wf_hicomment, where the no-argument create() starts a
     * blank entity.
     */
    @Override
	public CommentEntity create(DynamicObject commentDynObj) {
    	return new CommentEntityImpl(commentDynObj);
	}

	@Override
	public String getEntityName() {
		return "wf_hicomment";
	}

	/**
	 * Comma-separated property list read for each comment; the last entry has no trailing comma,
	 * so a field added at the end needs the separator moved.
	 */
	@Override
	public String getSelectFields() {
		return new StringBuilder(256)
				.append("id,")
				//评论类型
				.append("type,")
				.append("userId,")
				//评论工作内容任务id
				.append("taskId,")
				.append("processInstanceId,")
				//流程节点id（单据任务节点）
				.append("activityId,")
				//评论工作内容
				.append("message,")
				//决策编码
				.append("resultNumber,")
				//决策名称
				.append("resultName,")
				//评论时间
				.append("time,")
				//转交人
				.append("assignee,")
				.append("decisionType,")
				.append("groupId,")
				.append("backToBack,")
				//节点名称
				.append("activityName,")
				//子流程节点名称
				.append("subactivityname,")
				.append("entityNumber,")
				.append("businessKey,")
				.append("ownerId,")
				.append("bizidentifykey,")
				.append("step,")
				.append("usernameformatter,")
				.append("terminalway,")
				.append("assignorname")
				.toString();
	}

	/**
	 * Persists a comment after enriching it; all enrichment happens before insert(commentEntity,
	 * false), so the stored row already carries the derived values. Throws WFEngineException when
	 * history is disabled.
	 */
	@Override
    public void insert(CommentEntity commentEntity) {
		
        checkHistoryEnabled();

        ILocaleString activityName =commentEntity.getNodeName();
        //判空活动名称
        if (WfUtils.isEmpty(activityName)) {
        	
        	//从流程模型中补全节点名称
            CommandContext commandContext = Context.getCommandContext();
            // Model data is consulted only when the node name is empty; a comment that arrives
            // with a name keeps its own bizIdentifyKey, resultName and activity name untouched.
            Long proinstId = commentEntity.getProcessInstanceId();
            HistoricProcessInstanceEntity processInstanceEntity = commandContext.getHistoricProcessInstanceEntityManager()
                    .findById(proinstId);
            // Without a historic process instance there is no definition to read, so the comment
            // is stored without any model-derived fields.
            if (processInstanceEntity != null) {
                Long processDefinitionId = processInstanceEntity.getProcessDefinitionId();
				BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, proinstId);
                // The element is searched by the comment's activityId in the main process of the
                // model resolved for this definition and instance.
                FlowElement flowElement = bpmnModel.getMainProcess().getFlowElement(commentEntity.getActivityId(), true);
                FlowElement element = flowElement;
                // Only user tasks supply bizIdentifyKey and decision options here; other element
                // types go straight to the activity name.
                if (element instanceof UserTask) {
					String bizIdentifyKey = ((UserTask) element).getBizIdentifyKey();
					if (WfUtils.isNotEmpty(bizIdentifyKey)) {
						commentEntity.setBizIdentifyKey(bizIdentifyKey);
					}
					String resultNumber =commentEntity.getResultNumber();
					String resultName = commentEntity.getResultName();
					// A decision name is looked up only when absent and a resultNumber is given.
					// resultNumber is compared case-insensitively.
					if (WfUtils.isEmpty(resultName) && WfUtils.isNotEmpty(resultNumber)) {
						List<DecisionOption> decisionOptions = flowElement.getDecisionOptions();
						// The first option whose number matches wins; e.g. resultNumber "agree"
						// matches an option numbered "AGREE", and its name is read as a
						// multi-language value keyed by element id and option id, with
						// decision.getName() passed along.
						for (DecisionOption decision : decisionOptions) {
							if (resultNumber.equalsIgnoreCase(decision.getNumber())) {
								String designMultiKey = BpmnModelUtil.getDecisionNameMultiKey(flowElement.getId(), decision.getId());
								ILocaleString decisionName = BpmnModelUtil.getMultiLangFieldValue(proinstId, designMultiKey, decision.getName());
								commentEntity.setResultName(decisionName);
								break;
							}
						}
					}
				}
                // Inside this branch the activity name is always replaced by the model's
                // multi-language value for the activity id, with the element's own name passed
                // along.
                String multiKey = BpmnModelUtil.getActivityNameMultiKey(commentEntity.getActivityId());
                commentEntity.setActivityName(BpmnModelUtil.getMultiLangFieldValue(proinstId, multiKey, flowElement.getName()));
                // For a YunzhijiaTask element the back-to-back vote flag is copied onto the
                // comment as well.
                if(flowElement instanceof YunzhijiaTask) {
                	YunzhijiaTask yFlowElement = (YunzhijiaTask)flowElement;
                	commentEntity.setBackToBack(yFlowElement.getBackToBackVote());
                }
            }
        }
        // Task-derived fields are filled whether or not the node-name branch ran; when findById
        // returns null the comment keeps whatever businessKey, entityNumber and formatter it had.
        if(WfUtils.isNotEmpty(commentEntity.getTaskId())){
        	TaskEntity taskEntity = getTaskEntityManager().findById(commentEntity.getTaskId());
        	if(taskEntity != null) {
	            commentEntity.setBusinessKey(taskEntity.getBusinessKey());
	        	commentEntity.setEntityNumber(taskEntity.getEntityNumber());
	        	// the approver as the task shows the user, for the records and the print of the comments
	        	if (WfUtils.isEmpty(commentEntity.getUserNameFormatter())) {
	        		commentEntity.setUserNameFormatter(ParticipantHelper.getParticipantDisplayInfo(taskEntity, commentEntity.getUserId()));
	        	}
        	}
        }
        	
        
        // The false flag keeps the base insert from firing its own create event; ENTITY_CREATED
        // and ENTITY_INITIALIZED are dispatched below instead, once the definition id is resolved.
        insert(commentEntity, false);

        Comment comment = commentEntity;
        if (getEventDispatcher().isEnabled()) {
            // processDefinitionId stays null when the comment has no instance id or no runtime
            // execution is found for it; the events are still sent in that case.
            Long processDefinitionId = null;
            Long processInstanceId = comment.getProcessInstanceId();
            
            if (comment.getProcessInstanceId() != null) {
                ExecutionEntity process = getExecutionEntityManager().findById(comment.getProcessInstanceId());
                if (process != null) {
                    processDefinitionId = process.getProcessDefinitionId();
                }
            } 

            // processInstanceId is passed for two of the event's id arguments.
            getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_CREATED, commentEntity,
                            processInstanceId, processInstanceId, processDefinitionId));
            getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_INITIALIZED,
                            commentEntity, processInstanceId, processInstanceId,
                            processDefinitionId));
        }

    }

    @Override
    @SuppressWarnings("unchecked")
    public List<CommentEntity> findCommentsByTaskId(Long taskId) {
        checkHistoryEnabled();
        EntityQueryBuilder<CommentEntity> eb = createQueryBuilder().addFilter("taskId", taskId)
        		.addFilter("type", "comment");

        Map<String, Object> parameters = new HashMap<>(2);
        parameters.put("taskId", taskId);
        parameters.put("type", "comment");
        return getList(eb, commentsByTaskIdMatcher, parameters, true);
    }
    
	@Override
    public List<CommentEntity> findCommentsByTaskIdAndType(Long taskId, String type) {
        checkHistoryEnabled();
        EntityQueryBuilder<CommentEntity> eb = createQueryBuilder().addFilter("taskId", taskId)
        		.addFilter("type", type).orderBy(QUERYTIMEDESC);
		return findByQueryBuilder(eb);
    }
	
    @Override
    @SuppressWarnings("unchecked")
    public List<CommentEntity> findCommentsByType(String type) {
        checkHistoryEnabled();
        EntityQueryBuilder<CommentEntity> eb = createQueryBuilder().addFilter("type", type).orderBy(QUERYTIMEDESC);
		return findByQueryBuilder(eb);
    }

    @Override
    public void deleteCommentsByTaskId(Long taskId) {
        checkHistoryEnabled();
        List<CommentEntity> comments = findCommentsByTaskId(taskId);
        for (Comment comment : comments) {
            delete((CommentEntity) comment);
        }
    }

    @Override
    public void deleteCommentsByProcessInstanceId(Long processInstanceId) {
    	// 根据实例id删除评论信息
        checkHistoryEnabled();
        QFilter q = new QFilter("processInstanceId","=",processInstanceId);
        QFilter[] qFilters = {q};
        this.deleteByFilters(qFilters);
    }
    /**
     * Every comment of the instance regardless of type, newest first.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<CommentEntity> findCommentsByProcessInstanceId(Long processInstanceId) {
        checkHistoryEnabled();
        EntityQueryBuilder<CommentEntity> eb = createQueryBuilder().addFilter("processInstanceId", processInstanceId).orderBy(QUERYTIMEDESC);
		return findByQueryBuilder(eb);
    }

	/**
	 * Plain id lookup; unlike the other readers it does not check that history is enabled.
	 */
	@Override
	public CommentEntity findComment(Long commentId) {
		return this.findById(commentId);
	}
	
	/**
	 * Deletes through delete(commentEntity, false), then dispatches ENTITY_DELETED itself when the
	 * dispatcher is enabled; the definition id comes from the runtime execution and stays null
	 * when none is found.
	 */
	@SuppressWarnings("unchecked")
    @Override
    public void delete(CommentEntity commentEntity) {
        checkHistoryEnabled();

        delete(commentEntity, false);

        Comment comment = commentEntity;
        if (getEventDispatcher().isEnabled()) {
            Long processDefinitionId = null;
            Long processInstanceId = comment.getProcessInstanceId();
            
            if (comment.getProcessInstanceId() != null) {
                ExecutionEntity process = getExecutionEntityManager().findById(comment.getProcessInstanceId());
                if (process != null) {
                    processDefinitionId = process.getProcessDefinitionId();
                }
            } 

            getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_DELETED, commentEntity,
                            processInstanceId, processInstanceId, processDefinitionId));
        }
    }

    /**
     * Guard run first by the public readers and writers; throws WFEngineException when the history
     * manager reports history as disabled.
     */
    protected void checkHistoryEnabled() {
        if (!getHistoryManager().isHistoryEnabled()) {
            throw new WFEngineException("In order to use comments, history should be enabled");
        }
    }

	/**
	 * Comments of one node within one instance, newest first.
	 */
	@Override
	public List<CommentEntity> findCommentsByProcessInstanceIdAndActivityId(Long processInstanceId, String activityId) {
		checkHistoryEnabled();
        EntityQueryBuilder<CommentEntity> eb = 
        		createQueryBuilder().addFilter("processInstanceId", processInstanceId).addFilter("activityId", activityId).orderBy(QUERYTIMEDESC);
		return findByQueryBuilder(eb);
	}
	
	/**
	 * Reads only the first row of fstep sorted descending, which is the instance's highest step,
	 * raises it to at least STARTSTEP and adds one. Example: no rows gives 9 + 1 = 10, a highest
	 * step of 14 gives 15, and a highest step of 3 still gives 10.
	 */
	@Override
	public int calculateStep(Long processInstanceId) {
		int step = STARTSTEP;
        String sql = "SELECT fstep FROM t_wf_hicomment WHERE fprocinstid = ? ORDER BY fstep DESC";
        Object[] params = { processInstanceId };

        try (DataSet ds = DB.queryDataSet("wf.calculateStep", DBRoute.workflow, sql, params)) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();
                step = Math.max(step, row.getInteger("fstep"));
            }
        }
        step = step + 1;
        return step;
    }

}
