/*
 * Performs a pre-sign (add sign before). Once the inherited validate passes, it logs the operation
 * and rewrites a lastUserDealNode of start to jump. It then runs SkipTaskAndContinueCmd on the
 * current execution with the serialized sign info and dynType addsignbefore as variables.
 * Afterwards, if the pre-sign message setting is on, it sends the added signers a multi-language
 * message. The same colon-trimmed sign note feeds both the log opinion and the message body.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 前加签
 */
public class TaskAddSignBeforeCmd extends TaskAddSignValidate implements Command<String>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long processInstanceId;

    private Long taskId;

    private AddSignInfo addSignInfo = new AddSignInfo();

    public TaskAddSignBeforeCmd(Long processInstanceId, Long taskId, AddSignInfo addSignInfo) {
        this.processInstanceId = processInstanceId;
        this.taskId = taskId;
        this.addSignInfo = addSignInfo;
    }

    @Override
    public String execute(CommandContext commandContext) {
        // validate gets the constructor's processInstanceId and the sign type. A non-empty message
        // is returned as is, before any log or skip.
        String result = validate(commandContext, processInstanceId, taskId, addSignInfo.getAddSignType());
        if (WfUtils.isNotEmpty(result)) {
            return result;
        }
        // 记录日志
        saveOperationLog(commandContext, taskId);
        // 跳过原有的节点
        ExecutionEntity executionEntity = getExecutionEntity(commandContext, taskId);
        // 上一处理节点为 start 时改记为 jump
        String lastUserNode = (String)executionEntity.getVariableLocal("lastUserDealNode");
        // Only the value start is rewritten, and only in the execution's local scope; any other
        // value, or none, is left untouched.
        if(WfUtils.isNotEmpty(lastUserNode)){
            if("start".equals(lastUserNode)){
                executionEntity.setVariableLocal("lastUserDealNode", "jump");
            }
        }
        
        // These variables go to the skip command: addsigninfo holds the whole AddSignInfo as JSON,
        // and dynType is fixed to addsignbefore.
        Map<String, Object> variables = new HashMap();
        variables.put("addsigninfo", SerializationUtils.toJsonString(addSignInfo));
        variables.put("dynType", "addsignbefore");
        
        // the current task, read before the skip below completes it, goes with the signers' message
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
        // A non-numeric request user id makes Long.valueOf throw here, before the skip runs but
        // after the log above.
        Long curUserId = Long.valueOf(RequestContext.get().getUserId());
        // Messages are sent only after this returns, so an exception in the skip means no signer
        // is notified.
        new SkipTaskAndContinueCmd(executionEntity, curUserId, variables, false).execute(commandContext); 
        // 群发消息
        sendMessageToAddSingers(addSignInfo, executionEntity, commandContext, taskEntity);

        return "addsignsucces";
    }

    /**
     * 群发消息
     * 
     * @param addSignInfo 加签信息
     * @param executionEntity 流程实例
     * @param commandContext 上下文
     */
    private void sendMessageToAddSingers(AddSignInfo addSignInfo, ExecutionEntity executionEntity,
        CommandContext commandContext, TaskEntity taskEntity) {
        // 如果没有开启前加签消息配置，直接返回
        boolean sendable = WfConfigurationUtil.needPreAddSignMsg();
        // Nothing is sent unless the pre-sign message setting is enabled; even then, a null or
        // empty signer list sends nothing.
        if (!sendable) {
            return;
        }
        List<Long> userIds = addSignInfo.getUserIds();
        if (userIds == null || userIds.isEmpty()) {
            return;
        }

        // With deal type seq, only the first listed signer gets the message, e.g. users [101, 102,
        // 103] notify 101 alone. Every other deal type messages the whole list.
        boolean addSignOneSeq = "seq".equals(addSignInfo.getAddSignDealType()) ? true : false;

        if (addSignOneSeq) {
            List<Long> newUserIds = new ArrayList();
            // 顺序加签则只取第一个加签人id
            newUserIds.add(userIds.get(0));
            userIds = newUserIds;
        }
        LocaleString addSignMsg = this.getAddSignMsg(addSignInfo.getAddSingMsg());

        ILocaleString entraBillName = executionEntity.getEntraBillName();
        // The name shown in the body is that of the user making this request, not of the signers.
        String currentUserId = RequestContext.get().getUserId();
        ILocaleString currentUserName = WfUtils.findUserName(Long.valueOf(currentUserId));

        // 消息标题消息，生单名称
        ILocaleString contentValue =
            WfUtils.getPromptWordLocaleString("加签：%s", "TaskAddSignBeforeCmd_3", "bos-wf-engine");

        // Title per language: the localized "加签：%s" pattern is filled with the bill name in that
        // language, and the three values are then joined into one multi-language string.
        String zhValue = String.format(contentValue.getLocaleValue_zh_CN(),
            WfUtils.getEmptyStringValue(entraBillName, Lang.zh_CN.toString()));
        String twValue = String.format(contentValue.getLocaleValue_zh_TW(),
            WfUtils.getEmptyStringValue(entraBillName, Lang.zh_TW.toString()));
        String enValue = String.format(contentValue.getLocaleValue_en(),
            WfUtils.getEmptyStringValue(entraBillName, Lang.en_US.toString()));
        ILocaleString content = WfUtils.getMultiLangValue(zhValue, twValue, enValue);

        // 消息内容模板：加签人：xxx 加签说明：yyy
        ILocaleString preContentDetail =
            WfUtils.getPromptWordLocaleString("加签人：%s 加签说明：%s", "TaskAddSignBeforeCmd_4", "bos-wf-engine");

        // Body per language: the acting user's name and the trimmed sign note fill the two
        // placeholders of the detail pattern.
        zhValue = String.format(preContentDetail.getLocaleValue_zh_CN(), currentUserName.getLocaleValue_zh_CN(),
            WfUtils.getEmptyStringValue(addSignMsg, Lang.zh_CN.toString()));
        twValue = String.format(preContentDetail.getLocaleValue_zh_TW(), currentUserName.getLocaleValue_zh_TW(),
            WfUtils.getEmptyStringValue(addSignMsg, Lang.zh_TW.toString()));
        enValue = String.format(preContentDetail.getLocaleValue_en(), currentUserName.getLocaleValue_en(),
            WfUtils.getEmptyStringValue(addSignMsg, Lang.en_US.toString()));
        ILocaleString contentDetail = WfUtils.getMultiLangValue(zhValue, twValue, enValue);

        MessageInfo messageInfo = new MessageInfo();
        // 接收用户
        messageInfo.setUserIds(userIds);
        messageInfo.setMessageTitle(content);
        messageInfo.setMessageContent(contentDetail);
        messageInfo.setMessageTag(
            WfUtils.getPromptWordLocaleString("工作流", "TaskAddSignBeforeCmd_1", "bos-wf-engine"));
        messageInfo.setNotifyType(MessageServiceUtil.getNotifyTypeByNode("message"));
        messageInfo.setPubaccNumber("flowassist");
        messageInfo.setTplScene(MessageTypeEnum.ADDSIGN.getNumber());
        messageInfo.setEntityNumber("wf_task");
        messageInfo.setBizDataId(taskId);
        // bizEntityObject carries the task loaded in execute, serialized to JSON, alongside the
        // task id as business data.
        messageInfo.getParams().put("bizEntityObject",
            DynamicObjectJsonSerializer.convertDynamicObjectToJson(taskEntity.getDynamicObject()));
        messageInfo.setMessageTag(
            WfUtils.getPromptWordLocaleString("工作流", "MessageScheduleHelper_1", "bos-wf-engine"));
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    private LocaleString getAddSignMsg(Map<String, String> addSingMsg) {
        LocaleString localeString = new LocaleString();
        localeString.put(Lang.zh_CN.name(), getAddSignMsgStr(addSingMsg.get(Lang.zh_CN.name())));
        localeString.put(Lang.zh_TW.name(), getAddSignMsgStr(addSingMsg.get(Lang.zh_TW.name())));
        localeString.put(Lang.en_US.name(), getAddSignMsgStr(addSingMsg.get(Lang.en_US.name())));
        return localeString;
    }

    private String getAddSignMsgStr(String addSignMsgStr) {
        if (WfUtils.isEmpty(addSignMsgStr)) {
            return null;
        }
        // Keeps the text after the first colon, so "Reason:check stock" gives "check stock".
        // Without a colon, indexOf gives -1 and the whole string is kept.
        return addSignMsgStr.substring(addSignMsgStr.indexOf(':') + 1, addSignMsgStr.length());
    }

    private void saveOperationLog(CommandContext commandContext, Long taskId) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setTaskId(taskId);
        operationLog.setCreateDate(date);
        operationLog.setType("addsign");
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        operationLog.setOpinion(getAddSignMsg(addSignInfo.getAddSingMsg()));
        operationLog.setNote(WfUtils.getPromptWordLocaleString("前加签", "TaskAddSignBeforeCmd_5", "bos-wf-engine"));
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }
}
