/*
 * Sends a warning or alarm message to the participants of a timed-out task. execute returns early
 * for a missing task or a top-level "YunzhijiaTask", then finds the sendMessageExpire time control
 * whose notifyType matches the parameter and loads its multilingual config. For each language it
 * reads msgContent, which is either JSON with content and title or plain text, and expands both
 * against the task's business data. The texts go to WFMessageServiceHelper on the WARNING message
 * type's channels, or on the ALARM type's when notifyType is afterDuration. getOperationMeta
 * identifies the operation as sendMessageExpire.
 */
package kd.bos.workflow.engine.task.center.operation.expire;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.bpmn.model.ExpireOperation;
import kd.bos.workflow.bpmn.model.TimeControl;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.WFMessageServiceHelper;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;
import kd.bos.workflow.message.api.MsgTypeEnum;

/**
 * 
 * 超时发送消息
 *
 */

public class ExpireSendMessageOperation implements IExpireOperation {

    /**
     * Key for the message text, both in params and in each language's config JSON.
     */
    public static final String MSGCONTENT = "msgContent";
    /**
     * Key for the notify type, which selects both the time control and the message type.
     */
    public static final String NOTIFYTYPE = "notifyType";

    @Override
    public void execute(OperationContext context, Map<String, Object> params) {

        // With null params the method sends nothing.
        if (params != null) {

            params.get(MSGCONTENT).toString();
            // notifyType must be present in params, because toString is called on it directly.
            String notifyType = params.get(NOTIFYTYPE).toString();

            // A task is skipped if it is gone or if it is a "YunzhijiaTask" with no parent task
            // id; child tasks of that category still get messages.
            TaskEntity task =
                Context.getCommandContext().getTaskEntityManager().findById(context.getTaskId());
            // 任务已不存在或为云之家主任务时不发送
            if (task == null || (task.getCategory().equals("YunzhijiaTask")
                && WfUtils.isEmpty(task.getParentTaskId()))) {
                return;
            }
            // The element is resolved from the task's own definition id, instance id and
            // definition key rather than from the context.
            UserTask userTask = (UserTask)ProcessDefinitionUtil.getFlowElement(
                task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getTaskDefinitionKey());
            // 获取多语信息
            List<TimeControl> tcs = userTask.getExpireModel().getTimeControls();
            // If no time control matches, id and cfg keep these initial values for the lookup
            // below.
            String id = "";
            String cfg = "";
            if (tcs != null && !tcs.isEmpty()) {
                for (TimeControl tc : tcs) {
                    ExpireOperation op = tc.getOperation();
                    if (op != null && "sendMessageExpire".equals(op.getOperationNumber())) {
                        if (WfUtils.isNotEmpty(op.getConfig())) {
                            Map<String, String> config =
                                (Map<String, String>)SerializationUtils.fromJsonString(op.getConfig(),
                                    Map.class);
                            // The first time control with the same notifyType wins; with controls
                            // for "beforeDuration" and "afterDuration", the parameter
                            // "afterDuration" picks the second.
                            if (notifyType.equals(config.get(NOTIFYTYPE))) {
                                id = tc.getId();
                                cfg = op.getConfig();
                                break;
                            }
                        }
                    }
                }
            }

            // Same key layout as the auto-audit operation, e.g.
            // "userTask2.expireModel.timeControls.[tc1].operation.config".
            String configMultiKey = String.format("%s.expireModel.timeControls.[%s].operation.config",
                task.getTaskDefinitionKey(), id);
            ILocaleString info = BpmnModelUtil.getMultiLangFieldValue(task.getProcessInstanceId(),
                configMultiKey, cfg);
            ILocaleString parsedMsgContent = new LocaleString();
            ILocaleString parsedMsgTitle = new LocaleString();
            if (WfUtils.isNotEmpty(info)) {
                // Each entry is one language key with its config JSON; empty values and empty
                // msgContent are skipped, so that language gets no text.
                for (Map.Entry<String, String> entry : info.entrySet()) {
                    String data = entry.getValue();
                    if (WfUtils.isNotEmpty(data)) {
                        Map<String, Object> msg =
                            (Map<String, Object>)SerializationUtils.fromJsonString(data, Map.class);
                        String msgInfo = (String)msg.get(MSGCONTENT);
                        if (WfUtils.isNotEmpty(msgInfo)) {
                            String content = null;
                            String title = null;
                            // msgContent is first read as JSON; a blank content or title becomes
                            // null and is then left out of the result.
                            try {
                                Map<String, Object> mct =
                                    (Map<String, Object>)SerializationUtils.fromJsonString(msgInfo,
                                        Map.class);
                                content = StringUtils.isNotBlank(mct.get("content"))
                                    ? (String)mct.get("content")
                                    : null;
                                title = StringUtils.isNotBlank(mct.get("title"))
                                    ? (String)mct.get("title")
                                    : null;
                            } catch (Exception e) {
                                // If parsing fails, the whole msgContent string becomes the
                                // content and that language has no title.
                                content = msgInfo;
                            }
                            if (WfUtils.isNotEmpty(content)) {
                                // contentParser expands the text using the task's business key,
                                // entity number and the language key, so each language is expanded
                                // separately.
                                parsedMsgContent.put(entry.getKey(),
                                    ExpressionCalculatorUtil
                                        .contentParser(content, task.getBusinessKey(),
                                        task.getEntityNumber(), task, entry.getKey(), true));
                            }
                            if (WfUtils.isNotEmpty(title)) {
                                parsedMsgTitle.put(entry.getKey(),
                                    ExpressionCalculatorUtil
                                        .contentParser(title, task.getBusinessKey(),
                                        task.getEntityNumber(), task, entry.getKey(), true));
                            }
                        }
                    }
                }
            }
            Long taskId = context.getTaskId();
            List<Long> userIds = TaskUtils.getParticipantIdsByTaskIdWithoutYzj(taskId);
            // WARNING is the default type; only "afterDuration" switches both the channel list and
            // the type to ALARM, so "beforeDuration" stays a warning.
            String channelInfos = MessageCenterServiceHelper.getChannelsOfMsgType(MsgTypeEnum.WARNING.getNumber());
            String type = MsgTypeEnum.WARNING.getNumber();

            if ("afterDuration".equals(notifyType)) {
            	 channelInfos = MessageCenterServiceHelper.getChannelsOfMsgType(MsgTypeEnum.ALARM.getNumber());
            	 type = MsgTypeEnum.ALARM.getNumber();
            }
            // Content and title are sent as LocaleStrings keyed by language, to the participant
            // ids read above.
            WFMessageServiceHelper.sendMessageForWarning(taskId, parsedMsgContent, parsedMsgTitle, userIds,
                    null, channelInfos, type);
        }
    }

    @Override
    public Map<String, Object> getOperationMeta() {
        Map<String, Object> meta = new HashMap<>();
        // The same operation number that execute looks for among the time controls.
        meta.put("value", "sendMessageExpire");
        meta.put("name", ResManager.loadKDString("发送预警消息", "ExpireSendMessageOperation_1",
            "bos-wf-engine"));
        meta.put("formId", "wf_sendmsgoperation");
        return meta;
    }

}
