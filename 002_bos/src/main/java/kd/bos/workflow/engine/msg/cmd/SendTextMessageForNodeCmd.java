/*
 * Builds text messages for a workflow node from its configured send models and queues them as
 * async message jobs. For each model with notify on, receivers come from the participant
 * calculator. The model's content and subject are resolved to multi-language values from the
 * process instance's language data and expanded per language against the business object. Models
 * with a link option add a web page URL, and their receivers are also written to one "textMessage"
 * operation log entry. All work happens inside execute, using the live DelegateExecution and
 * CommandContext.
 */
package kd.bos.workflow.engine.msg.cmd;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class SendTextMessageForNodeCmd implements Command<Void>, Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Transient, so a deserialized command has no execution and argumentsCheck rejects it.
	 */
	private transient DelegateExecution execution;
	private boolean async = true;
	private String activityId;
	private String timingEvent = null;
	private List<MessageSendModel> messageModel;
	private transient Log log = LogFactory.getLog(getClass());

	/**
	 * 当入参只有execution的时候，为兼容老的调用方式，这里入口只用来保存，不参与做任何处理
	 * 
	 * @param execution
	 * @param timingEvent
	 * @param async
	 */
	@Deprecated
	public SendTextMessageForNodeCmd(DelegateExecution execution, String timingEvent, boolean async) {
		// Kept for older callers; activityId and messageModel stay null here, so only the
		// execution, timing event and async flag are stored.
		this.execution = execution;
		this.async = async;
		this.timingEvent = timingEvent;
	}

	/**
	 * 当入参有execution，activityId，messageModel的时候，是最新的版本需要传入的模型参数
	 * 
	 * @param execution
	 * @param activityId
	 * @param messageModel
	 * @param sendEvt
	 * @param async
	 */
	public SendTextMessageForNodeCmd(DelegateExecution execution, String activityId,
			List<MessageSendModel> messageModel, String sendEvt, boolean async) {
		this.execution = execution;
		this.activityId = activityId;
		this.async = async;
		// The send event doubles as the timing event stored on the MessageContext and tested for
		// "end" when choosing multi-language keys.
		this.timingEvent = sendEvt;
		this.messageModel = messageModel;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		argumentsCheck();
		MessageContext ctx = MessageServiceUtil.buildMessageContext(execution);
		ctx.setTimingEvent(timingEvent);
		List<MessageInfo> models = buildSendModelInfo(commandContext, this.messageModel);

		// Messages are handed on only when async is true; MessageScheduleHelper then enriches each
		// one and schedules a job.
		if (async) {
			MessageScheduleHelper.sendMessageAsync(ctx, models);
		}

		return null;
	}

	private void argumentsCheck() {
		if (execution == null) {
			throw new WFIllegalArgumentException("execution is null");
		}
	}

	private List<MessageInfo> buildSendModelInfo(CommandContext commandContext, List<MessageSendModel> models) {

		List<MessageInfo> ret = new ArrayList<MessageInfo>();
		try {
			String businessKey = execution.getBusinessKey();
			String entityNumber = execution.getEntityNumber();
			// A timing event of "end" marks messages sent on leaving the node, which selects
			// different multi-language keys for content and title.
			boolean isOutMsg = "end".equals(timingEvent);// 通过发送事件判断是否为离开节点的消息
			ProcessEngineConfigurationImpl processEngineConfiguration = commandContext
					.getProcessEngineConfiguration();
			ParticipantCalculator participantCalculator = processEngineConfiguration.getParticipantCalculator();
			if (CollectionUtil.isNotEmpty(models)) {
				JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(execution.getProcessInstanceId());
				List<Long> userIdsForOperationLog = new ArrayList<Long>();
				String sendEvt = null;
				for (MessageSendModel model : models) {
					if (model.isNotify()) {
						// Receivers are resolved per model from its receiver setting; a model with
						// no receivers is logged and produces no message.
						List<Long> userIds = participantCalculator.getUserIds(businessKey, execution,
								model.getReceiver());
						if (CollectionUtil.isNotEmpty(userIds)) {
							MessageInfo info = new MessageInfo();
							// 消息内容
							String multiKey = BpmnModelUtil.getMessageContextMultiKey(activityId, model.getId(),
									isOutMsg);
							// The key combines activityId, the model id and the leaving flag, and
							// the model's own content is passed in as the default value.
							ILocaleString content = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, multiKey,
									model.getContent());
							if (WfUtils.isNotEmpty(content)) {
								ILocaleString result = new LocaleString();
								for (Map.Entry<String, String> entry : content.entrySet()) {
									String lang = entry.getKey();
									String value = entry.getValue();
									// Each language's text is expanded separately with that
									// language code, so expressions resolve per locale.
									result.put(lang, ExpressionCalculatorUtil.contentParser(value, businessKey,
											entityNumber, execution, lang, true));
								}
								info.setMessageContent(result);
								info.setUserIds(userIds);
								// 消息标题
								String multiTitleKey = BpmnModelUtil.getMessageTitleMultiKey(activityId, model.getId(),
										isOutMsg);
								ILocaleString title = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, multiTitleKey,
										model.getNotifysubject());
								if (WfUtils.isNotEmpty(title)) {
									ILocaleString messageTitle = new LocaleString();
									for (Map.Entry<String, String> entry : title.entrySet()) {
										String lang = entry.getKey();
										String value = entry.getValue();
										messageTitle.put(lang, ExpressionCalculatorUtil.contentParser(value,
												businessKey, entityNumber, execution, lang, true));
									}
									info.setMessageTitle(messageTitle);
								}

								// Only the first model that actually yields a message fixes
								// sendEvt, and that value later chooses the log opinion.
								if (null == sendEvt) {
									sendEvt = model.getSendevt();
								}

								info.setSendEvt(model.getSendevt());
								info.setMessageType(model.getMessagetype());
								info.setNotifyType(model.getNotifytype());
								info.setNotify(model.isNotify());
								info.setTemplateNumber(model.getTemplateid());
								info.setSource("wfNode");

								// 勾选消息链接
								if (model.isMsgurl()) {
									String url = MessageServiceUtil
											.buildWebPageUrlForMyApplyed(execution.getProcessInstanceId());
									info.setMobContentUrl(url);
									info.setContentUrl(url);
									userIdsForOperationLog.addAll(userIds);
								}
								ret.add(info);
							} else {
								log.info(String.format("content is null! %s %s %s", execution.getProcessInstanceId(),
										activityId, timingEvent));
							}
						} else {
							log.info(String.format("userIdIsNull! %s %s %s", model.getContent(),
									execution.getProcessInstanceId(), activityId));
						}

					}
				}
				// 记录操作日志
				if (!userIdsForOperationLog.isEmpty()) {
					StringBuilder sb = new StringBuilder();
					// Ids are joined with a trailing comma that substring then drops. Example:
					// [1001, 1002] gives "1001,1002,", which is stored as "1001,1002".
					for (Long operatorId : userIdsForOperationLog) {
						sb.append(operatorId).append(",");
					}
					if (sb.length() > 1) {
						// The log owner is the user of the current request, not a receiver.
						Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
						OperationLogEntity operationLog = new OperationLogEntityImpl();
						Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
						operationLog.setProcInstId(execution.getProcessInstanceId());
						operationLog.setCreateDate(date);
						operationLog.setType("textMessage");
						operationLog.setOwnerId(currentUserId);
						operationLog.setOwner(WfUtils.findUserName(currentUserId));
						operationLog.setAssigneeId(sb.substring(0, sb.length() - 1));
						ILocaleString opinion = null;
						// 进入和离开
						if ("start".equals(sendEvt) || "reject".equals(sendEvt)) {
							opinion = WfUtils.getPromptWordLocaleString("进入节点时发送消息链接", "SendTextMessageForNodeCmd_1",
									"bos-wf-engine");
						} else {
							opinion = WfUtils.getPromptWordLocaleString("离开节点时发送消息链接", "SendTextMessageForNodeCmd_2",
									"bos-wf-engine");
						}
						operationLog.setOpinion(opinion);
						AgentTask currentTask = execution.getCurrentTask();
						// 若存在任务，取任务名称，否则取当前节点元素的名称
						if (null != currentTask) {
							operationLog.setActivityName(currentTask.getName());
						} else {
							FlowElement flowElement = execution.getCurrentFlowElement();
							ILocaleString nodeName = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas,
									flowElement.getId() + ".name", flowElement.getName());
							operationLog.setActivityName(nodeName);
						}
						operationLog.setActivityId(execution.getCurrentActivityId());
						LocaleString assignees = new LocaleString(WfUtils.getUsersName(userIdsForOperationLog));
						operationLog.setAssignee(assignees);
						// The single log entry covers every linked receiver across all models of
						// this call.
						WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
					}
				}
			}
		} catch (Exception e) {
			ExceptionUtil.createWFMessageServiceException(execution, e, WFErrorCode.buildMessageModelError());
		}
		return ret;
	}
}
