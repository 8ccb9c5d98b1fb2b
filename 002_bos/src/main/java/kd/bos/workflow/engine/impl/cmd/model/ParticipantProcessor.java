/*
 * Saves the participant lists of a dynamic model partial as rows in T_WF_PARTICIPANTMODEL, and
 * writes stored participant values back into a BPMN model. Each process overload calls
 * saveParticipants, which picks the participant list by partial type and tags each entry with a
 * property name. saveParticipant then queues deletion of the task's existing rows and inserts the
 * new ones, all through Context.getCommandContext(), so every call must run inside a command
 * context. updateBpmnModel groups stored entities by process or model id, activity id and
 * property, then copies changed values onto matching "person" participants in the model.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.workflow.bpmn.model.AutoCoordinate;
import kd.bos.workflow.bpmn.model.AutoCoordinateModel;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.BroadcastTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.Circulate;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.ParticipantRangeSettingModel;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.bpmn.model.dynamicpartial.DynamicModelPartial;
import kd.bos.workflow.bpmn.model.dynamicpartial.IDynamicPartial;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 参与者处理器.
 *
 */
public class ParticipantProcessor extends AbstractProcessor {

	@Override
	public void process(Long modelId, DynamicModelPartial partial) {
		// Any failure is logged with its full stack trace and rethrown as a KDException with the
		// saveParticipantModelError code and only the original message.
		try {
			// Model path: procDefId and schemeId are null, so rows are keyed and deleted by model
			// id.
			saveParticipants(partial, modelId, null,null);
		} catch (Exception e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
			throw new KDException(WFErrorCode.saveParticipantModelError(),e.getMessage());
		}
	}

	@Override
	public void process(DynamicModelPartial dynPartial, Long procDefId) {
		// Same as the scheme overload with a null scheme id.
		process(dynPartial, procDefId,null);
	}

	@Override
	public void process(DynamicModelPartial partial, Long procDefId,Long schemeId) {
		try {
			// Process-definition path: modelId is null, so deleteParticipant selects by schemeId
			// alone; with a null schemeId nothing is deleted, although the inserts still run.
			saveParticipants(partial, null, procDefId,schemeId);
		} catch (Exception e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
			throw new KDException(WFErrorCode.saveParticipantModelError(),e.getMessage());
		}
	}

	/**
	 * 根据任务查找参与者, 先删除与任务有关的参与者
	 * @param activityId  任务ID
	 * @param modelId
	 */
	private void deleteParticipant(String activityId, Long modelId, Long schemeId) {
		// modelId takes precedence over schemeId when choosing the filter, and procDefId is never
		// used to select rows; with both empty the method logs and returns without deleting
		// anything.
		Object[] params =null;
		CommandContext commandContext = Context.getCommandContext();
		StringBuilder sql = new StringBuilder("SELECT FID FROM T_WF_PARTICIPANTMODEL WHERE FTASKACTIVITYID = ? ");
		if (WfUtils.isNotEmpty(modelId)) {
			sql.append("AND FMODELID = ? ");
			params = new Object[] {activityId,modelId};
		} else if (WfUtils.isNotEmpty(schemeId)) {
			sql.append("AND FSCHEMEID = ? ");
			params = new Object[] {activityId,schemeId};
		}else {
			logger.info("modelId or schemeId is empty!");
			return;
		}

		// Each matching FID becomes a one-element parameter array, which is the shape the batch
		// DELETE below expects.
		List<Object[]> batchParams = new ArrayList<>(16);
		try (DataSet ds = DB.queryDataSet("wf.engine.queryParticipantModel", DBRoute.workflow, sql.toString(), params);){
			for(Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
				Row row = iter.next();
				batchParams.add(new Object[] { row.getLong("FID") });
			}
		}
		// The deletes are queued on the command context's SQL session, not run here; the same FIDs
		// are removed from both the main table and its _L table, in batches of 500.
		if(!batchParams.isEmpty()) {
			BatchSQLInfo info = new BatchSQLInfo("DELETE FROM T_WF_PARTICIPANTMODEL WHERE FID = ? ",batchParams,500);
			commandContext.getDbSqlSession().addBatchSQLInfo(info);
			info = new BatchSQLInfo("DELETE FROM T_WF_PARTICIPANTMODEL_L WHERE FID = ? ",batchParams,500);
			commandContext.getDbSqlSession().addBatchSQLInfo(info);
		}
	}

	/**
	 * Chooses the participant list by partial type and tags every entry with the property it
	 * belongs to. For a range setting, the allow list and the black list are tagged "allowlistor"
	 * and "blacklistor" and merged into one list. For the other types the partial's own list is
	 * used, so tagging changes the partial's entities. Any other partial type leaves the list
	 * empty, so the task's rows are deleted and none are inserted.
	 */
	private void saveParticipants(DynamicModelPartial dynamicModelPartial, Long modelId, Long procDefId,Long schemeId) {
		BaseElement flowElement = dynamicModelPartial.getFlowElement();
		List<ParticipantModelEntityImpl> participants = new ArrayList<>();
		IDynamicPartial dynamicPartial = dynamicModelPartial.getPartial();
		if (dynamicPartial instanceof ParticipatantModel) {
			participants = ((ParticipatantModel) dynamicPartial).getParticipant();
			setPropertyName(dynamicModelPartial.getPartialPropertyName(), participants);

		} else if (dynamicPartial instanceof ParticipantRangeSettingModel) {
			ParticipantRangeSettingModel participantRangeSettingModel = (ParticipantRangeSettingModel) dynamicPartial;
			List<ParticipantModelEntityImpl> participantAllow = participantRangeSettingModel.getParticipantAllow();
			if (participantAllow != null && !participantAllow.isEmpty()) {
				setPropertyName("allowlistor", participantAllow);
				participants.addAll(participantAllow);
			}
			List<ParticipantModelEntityImpl> participantBlackList = participantRangeSettingModel.getParticipantBlackList();
			if (participantBlackList != null && !participantBlackList.isEmpty()) {
				setPropertyName("blacklistor", participantBlackList);
				participants.addAll(participantBlackList);
			}
		} else if (dynamicPartial instanceof MessageSendModel) {
			// Receivers are tagged only when the partial type is "receiver"; otherwise their
			// property is left unchanged.
			participants = ((MessageSendModel) dynamicPartial).getReceiver();
			setMsgSendModelPropName(participants, dynamicPartial);
		} else if (dynamicPartial instanceof Circulate) {
			participants = ((Circulate) dynamicPartial).getParticipant();
			setPropertyName(dynamicModelPartial.getPartialPropertyName(), participants);
		} else if (dynamicPartial instanceof AutoCoordinate) {
			participants = ((AutoCoordinate) dynamicPartial).getParticipant();
			setPropertyName(dynamicModelPartial.getPartialPropertyName(), participants);
		}

		saveParticipant(flowElement, participants, modelId, procDefId,schemeId);
	}

	/**
	 * Example: sendevt "start" or "reject" gives "inMsg.receiver", while any other value,
	 * including null, gives "outMsg.receiver". Nothing is set unless the partial type equals
	 * "receiver", ignoring case.
	 */
	private void setMsgSendModelPropName(List<ParticipantModelEntityImpl> participants, IDynamicPartial dynamicPartial) {
		String sendEvt = ((MessageSendModel) dynamicPartial).getSendevt();
		if ("receiver".equalsIgnoreCase(dynamicPartial.getPartialType())) {
			if("start".equals(sendEvt) || "reject".equals(sendEvt)) {
				setPropertyName("inMsg.receiver", participants);
			}else {
				setPropertyName("outMsg.receiver", participants);
			}
		}
	}

	/**
	 * A null or empty list is skipped without error.
	 */
	private void setPropertyName(String propertyName, List<ParticipantModelEntityImpl> participants) {
		if (participants != null && !participants.isEmpty()) {
			for (ParticipantModelEntityImpl impl : participants) {
				impl.setProperty(propertyName);
			}
		}
	}

	/**
	 * 将参与者信息保存到数据库中.
	 *
	 * @param flowElement
	 * @param modelId
	 * @param procDefId
	 * @param participants
	 */
	private void saveParticipant(BaseElement flowElement,
			List<ParticipantModelEntityImpl> participants, Long modelId, Long procDefId, Long schemeId) {

		// 根据流程任务ID删除参与者信息
		deleteParticipant(flowElement.getId(), modelId, schemeId);

		// 保存参与者到数据库
		insertParticipantModelEntity(flowElement, modelId, procDefId,schemeId, participants);
	}

	/**
	 * The activity name is resolved once per call and shared by all entries. Each entity's current
	 * id, which came from the model JSON, is stored as modelJsonPartId before the id is cleared;
	 * updateParticipants later matches on that link. The ids read back after insert are returned,
	 * or an empty list when there is no input.
	 */
	private List<Long> insertParticipantModelEntity(BaseElement flowElement,
			Long modelId, Long procDefId, Long schemeId, List<ParticipantModelEntityImpl> participantEntities) {
		if (participantEntities != null && !participantEntities.isEmpty()) {
			List<Long> participantIds = new ArrayList<>(participantEntities.size());
			CommandContext commandContext = Context.getCommandContext();
			ILocaleString activityName = getActivityName(flowElement,modelId,procDefId,schemeId);
			for (ParticipantModelEntityImpl participantEntity : participantEntities) {
				participantEntity.setModelId(modelId);
				participantEntity.setModelJsonPartId(participantEntity.getId());
				participantEntity.setProcdefId(procDefId);
				participantEntity.setTaskActivityId(flowElement.getId());
				participantEntity.setActivityName(activityName);
				participantEntity.setSchemeId(schemeId);
				participantEntity.setId(null);
				commandContext.getParticipantModelEntityManager().insert(participantEntity);
				participantIds.add(participantEntity.getId());
			}
			return participantIds;
		}
		return Collections.emptyList();
	}

	/**
	 * 根据模板、流程或方案，取任务的国际化名称
	 * @param flowElement
	 * @param modelId
	 * @param procDefId
	 * @param schemeId 
	 * @return ILocaleString
	 */
	private ILocaleString getActivityName(BaseElement flowElement, Long modelId, Long procDefId, Long schemeId) {
		CommandContext commandContext = Context.getCommandContext();
		// The resource id is looked up from the model's BPMN XML id first, then from the process
		// definition's resource id, and last from the scheme's JSON resource id.
		Long resourceId=0L;
		if(!WfUtils.isEmpty(modelId)) {//优先按模板取
			ModelEntity model = commandContext.getModelEntityManager().findById(modelId, "bpmnxmlid");
			if(model!=null) {
				resourceId=model.getBPMNXMLID();
			}
		}else if(!WfUtils.isEmpty(procDefId)) {//其次按流程交互取
			ProcessDefinitionEntity procDef = commandContext.getProcessDefinitionEntityManager().findById(procDefId,"resourceid");
			if(procDef!=null) {
				resourceId=procDef.getResourceId();
			}
		}
		// The scheme lookup runs whenever the earlier steps found no resource id, including when
		// the model or process definition does not exist.
		if(WfUtils.isEmpty(resourceId)) {//最后按方案取
			DynamicConfigSchemeEntity scheme = commandContext.getDynamicConfigSchemeEntityManager().findById(schemeId,"jsonresourceid");
			if(scheme!=null) {
				resourceId=scheme.getJsonResourceId();
			}
		}
		// With a resource, the localized name is read under a key built from the activity id, with
		// the element name as the fallback; without one, the plain element name is wrapped as a
		// LocaleString.
		if(!WfUtils.isEmpty(resourceId)) {
			ResourceEntity resource = commandContext.getResourceEntityManager().findById(resourceId);
			String multiKey = BpmnModelUtil.getActivityNameMultiKey(flowElement.getId());
			return BpmnModelUtil.getMultiLangFieldValueFromResource(resource, multiKey, flowElement.getName());
		}
		return new LocaleString(flowElement.getName());

	}

	@Override
	public String getEntityNumber() {
		return "wf_participantmodel";
	}

	@Override
	public void updateBpmnModel(BpmnModel bpmnModel, List<AbstractEntity> entities) {
		// Grouping puts all entities for the same task and property into one list, so each target
		// collection in the model is updated in a single pass.
		Map<String, List<ParticipantModelEntityImpl>> participantMap = groupParticipantByProperty(entities);

		String[] procIdActIdProperty = null;
		for(Map.Entry<String, List<ParticipantModelEntityImpl>> entry : participantMap.entrySet())
		{
			// Example: the key "1001-UserTask1-participant" splits into process or model id,
			// activity id and property. A missing part leaves activity id or property as "".
			procIdActIdProperty = entry.getKey().split("-");

			List<ParticipantModelEntityImpl> participants = entry.getValue();
			String activityId = "";
			if (procIdActIdProperty.length >= 2) {
				activityId = procIdActIdProperty[1];
			}

			// This return leaves the whole method, not just this entry, so groups not yet visited,
			// in HashMap order, are not applied.
			if (WfUtils.isEmpty(activityId)) {
				return;
			}

			String property = "";
			if (procIdActIdProperty.length >= 3) {
				property = procIdActIdProperty[2];
			}

			FlowElement flowElement = bpmnModel.getFlowElement(activityId);

			// participant, range, circulate and coordinate lists are updated only on user tasks,
			// and an unknown property is ignored.
			if (flowElement instanceof UserTask) {
				UserTask userTask = (UserTask) flowElement;
				switch (property) {
				case "participant":
					updateParticipantModel(userTask,participants,property);
					break;
				case "allowlistor":
				case "blacklistor":
					updateParticipantRangeSettingModel(userTask,participants,property);
					break;
				case "circulator":
					updateCirculateModel(userTask, participants);
					break;
				case "coordinator":
					updateAutoCoordinateModel(userTask, participants);
					break;
				default:
					break;
				}
			}

			// Message receivers are checked for every element type, including user tasks, after
			// the switch.
			if("outMsg.receiver".equals(property) || "inMsg.receiver".equals(property)) {
				updateMessageSendModel(flowElement,participants,property);
			}
		}
	}

	/**
	 * 将参与者实体按照与流程任务的关系、类型分组
	 * @param entities
	 * @return
	 */
	private Map<String, List<ParticipantModelEntityImpl>> groupParticipantByProperty(List<AbstractEntity> entities) {
		// The process definition id forms the first key part, falling back to the model id when it
		// is empty. Example: procdefId null, modelId 5, activity "T1", property "circulator" gives
		// "5-T1-circulator".
		ParticipantModelEntityImpl participant = null;
		Map<String, List<ParticipantModelEntityImpl>> participantMap = new HashMap<>();
		String key = null;
		List<ParticipantModelEntityImpl> participants = null;
		for (AbstractEntity entity : entities) {
			participant = (ParticipantModelEntityImpl) entity;
			Long processId = participant.getProcdefId();
			if(WfUtils.isEmpty(processId)) {
				processId = participant.getModelId();
			}
			key = String.format("%s-%s-%s",processId,participant.getTaskActivityId(),participant.getProperty());
			participants = participantMap.get(key);
			if(participants == null) {
				participants = new ArrayList<>();
				participantMap.put(key, participants);
			}
			participants.add(participant);
		}
		return participantMap;
	}

	private void updateParticipantModel(UserTask userTask, List<ParticipantModelEntityImpl> participants, String property) {
		ParticipatantModel participatantModel = userTask.getParticipant();
		if (participatantModel != null) {
			List<ParticipantModelEntityImpl> srcParticipants = participatantModel.getParticipant();
			updateParticipants(srcParticipants, participants);
			// Only for plain user-task types is the updated participant model also written back
			// through updateBpmnModelProperty.
			if(BpmnModelUtil.instanceofUserTaskOnly(userTask.getType())) {
				updateBpmnModelProperty(userTask,property,participatantModel);
			}
		}
	}

	private void updateParticipantRangeSettingModel(UserTask userTask, List<ParticipantModelEntityImpl> participants, String property) {
		ParticipantRangeSettingModel participantRangeSettingModel = userTask.getParticipantRangeSetting();
		if (participantRangeSettingModel != null) {
			if("allowlistor".equals(property)){
				List<ParticipantModelEntityImpl> srcParticipantAllow = participantRangeSettingModel.getParticipantAllow();
				updateParticipants(srcParticipantAllow, participants);

			}else if ("blacklistor".equals(property)){
				List<ParticipantModelEntityImpl> srcParticipantBlackList = participantRangeSettingModel.getParticipantBlackList();
				updateParticipants(srcParticipantBlackList, participants);
			}
		}
	}

	private void updateCirculateModel(UserTask userTask, List<ParticipantModelEntityImpl> participants) {
		CirculateModel circulateModel = userTask.getCirculateModel();
		if(circulateModel != null) {
			Circulate circulate = circulateModel.getCirculate();
			if(circulate != null) {
				List<ParticipantModelEntityImpl> srcCirculators = circulate.getParticipant();
				updateParticipants(srcCirculators, participants);
			}
		}
	}

	private void updateAutoCoordinateModel(UserTask userTask, List<ParticipantModelEntityImpl> participants) {
		AutoCoordinateModel autoCoordinateModel = userTask.getAutoCoordinateModel();
		if(autoCoordinateModel != null) {
			AutoCoordinate autoCoordinate = autoCoordinateModel.getAutoCoordinate();
			if(autoCoordinate != null) {
				List<ParticipantModelEntityImpl> srcCoordinator = autoCoordinate.getParticipant();
				updateParticipants(srcCoordinator, participants);
			}
		}
	}

	/**
	 * The message list is taken from whichever task type the element is. NotifyTask appears only
	 * in the inMsg branch, so its outMsg receivers are never updated. A null or empty list ends
	 * the method.
	 */
	private void updateMessageSendModel(FlowElement flowElement, List<ParticipantModelEntityImpl> receivers,String property) {
		List<MessageSendModel> msgs = new ArrayList<>();

		if("inMsg.receiver".equals(property)) {
			if (flowElement instanceof UserTask) {
				msgs = ((UserTask) flowElement).getInMsg();
			}else if (flowElement instanceof AutoTask) {
				msgs = ((AutoTask) flowElement).getInMsg();
			}else if (flowElement instanceof WaitTask) {
				msgs = ((WaitTask) flowElement).getInMsg();
			}else if (flowElement instanceof BroadcastTask) {
				msgs = ((BroadcastTask) flowElement).getInMsg();
			}else if (flowElement instanceof CallActivity) {
				msgs = ((CallActivity) flowElement).getInMsg();
			}else if (flowElement instanceof NotifyTask) {
				msgs = ((NotifyTask) flowElement).getInMsg();
			}
		}else if("outMsg.receiver".equals(property)) {
			if (flowElement instanceof UserTask) {
				msgs = ((UserTask) flowElement).getOutMsg();
			}else if (flowElement instanceof AutoTask) {
				msgs = ((AutoTask) flowElement).getOutMsg();
			}else if (flowElement instanceof WaitTask) {
				msgs = ((WaitTask) flowElement).getOutMsg();
			}else if (flowElement instanceof BroadcastTask) {
				msgs = ((BroadcastTask) flowElement).getOutMsg();
			}else if (flowElement instanceof CallActivity) {
				msgs = ((CallActivity) flowElement).getOutMsg();
			}
		}
		if (msgs == null || msgs.isEmpty()) {
			return;
		}

		setMsgSendReceiver(receivers, msgs);
	}

	private void setMsgSendReceiver(List<ParticipantModelEntityImpl> receivers,	List<MessageSendModel> msgSendModels) {
		if (msgSendModels == null || msgSendModels.isEmpty()) {
			return;
		}
		for (MessageSendModel msgSendModel : msgSendModels) {
			List<ParticipantModelEntityImpl> scrReceivers = msgSendModel.getReceiver();
			updateParticipants(scrReceivers, receivers);
		}
	}

	/**
	 * Only source participants of type "person" with a non-empty value are changed. A source is
	 * matched when its id equals a target's modelJsonPartId, and its value is then replaced by the
	 * target's value. Example: source id 7 with value "A" and target modelJsonPartId 7 with value
	 * "B" gives source value "B". If several targets share that id, the last one with a different
	 * value wins.
	 */
	private void updateParticipants(List<ParticipantModelEntityImpl> srcParticipants, List<ParticipantModelEntityImpl> targetParticipants) {
		if (srcParticipants == null || srcParticipants.isEmpty()) {
			return;
		}
		for (ParticipantModelEntityImpl srcParticipant : srcParticipants) {
			if (!"person".equals(srcParticipant.getType())) {
				continue;
			}
			Long srcParticipantId = srcParticipant.getId();
			String srcValue = srcParticipant.getValue();
			for (ParticipantModelEntityImpl targetParticipant : targetParticipants) {
				Long targetPartId = targetParticipant.getModelJsonPartId();
				String targetValue = targetParticipant.getValue();
				if (srcParticipantId != null && srcParticipantId.equals(targetPartId)
						&& !WfUtils.isEmpty(srcValue) && !srcValue.equals(targetValue)) {
					srcParticipant.setValue(targetValue);
				}
			}
		}
	}
}
