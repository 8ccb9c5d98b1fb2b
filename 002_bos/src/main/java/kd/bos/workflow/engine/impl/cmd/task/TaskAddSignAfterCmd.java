/*
 * Registers a post-sign (add sign after) on the task's current activity. If the inherited validate
 * returns a message, execute returns it and changes nothing. Otherwise it writes an operation log,
 * removes any earlier addsignafter dynamic process on the same process instance and activity
 * instance, stores the serialized AddSignInfo on the execution, and builds a new addsignafter
 * dynamic process from the current flow node. The log opinion is the sign note, trimmed per
 * language by getAddSignMsg.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;

/**
 * 后加签
 */
public class TaskAddSignAfterCmd extends TaskAddSignValidate implements Command<String>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long processInstanceId;

    private Long taskId;

    private AddSignInfo addSignInfo = new AddSignInfo();

    public TaskAddSignAfterCmd(Long processInstanceId, Long taskId, AddSignInfo addSignInfo) {
        this.processInstanceId = processInstanceId;
        this.taskId = taskId;
        this.addSignInfo = addSignInfo;
    }

    @Override
    public String execute(CommandContext commandContext) {
        // validate gets the constructor's processInstanceId and the sign type. Any non-empty
        // message it returns is handed back unchanged, and nothing is logged or changed.
        String result = validate(commandContext, processInstanceId, taskId, addSignInfo.getAddSignType());
        if (WfUtils.isNotEmpty(result)) {
            return result;
        }
        saveOperationLog(commandContext, taskId);
        ExecutionEntity execution = getExecutionEntity(commandContext, taskId);
        // 清除加签上次加签数据
        QFilter qInstanceId = new QFilter("processinstanceid", "=", execution.getProcessInstanceId());
        // All three filters must match, so only earlier post-sign resources of this exact activity
        // instance are found; signs of the before type or on other activities are not.
        QFilter qActInstId = new QFilter("activityinstanceid", "=", execution.getCurrentActInstId());
        QFilter qType = new QFilter("type", "=", "addsignafter");
        QFilter[] qFilters = new QFilter[] {qInstanceId, qActInstId, qType};

        List<DynamicResourceEntity> dynamicResourceEntities =
            commandContext.getDynamicResourceEntityManager().findByQueryFilters(qFilters);
        // Clearing runs only when such resources exist. A null or empty result means nothing is
        // removed, so a repeat post-sign removes the earlier one before creating another.
        if (dynamicResourceEntities != null && !dynamicResourceEntities.isEmpty()) {
            DynProcessProcessorHelper.clearDynProcess(execution, "addsignafter");
        }

        // The sign info is written as JSON onto the execution before createDynProcess, which
        // receives only the execution, the current node and an empty map.
        execution.setVariable("addsigninfo", SerializationUtils.toJsonString(addSignInfo));
        // The cast requires the current flow element to be a FlowNode; any other element type
        // throws ClassCastException.
        DynProcessProcessorHelper.createDynProcess(execution, (FlowNode)execution.getCurrentFlowElement(),
            "addsignafter", new HashMap<String, Object>());

        return "addsignsucces";
    }

    /**
     * Builds a three-language LocaleString (zh_CN, zh_TW, en_US) from a map keyed by Lang names. A
     * language missing from the map gives a null value, and the map itself must not be null.
     */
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
        // Keeps the text after the first colon, so "Reason:check stock" gives "check stock". With
        // no colon, indexOf is -1, the substring starts at 0 and the whole string is kept.
        return addSignMsgStr.substring(addSignMsgStr.indexOf(':') + 1, addSignMsgStr.length());
    }

    private void saveOperationLog(CommandContext commandContext, Long taskId) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setTaskId(taskId);
        operationLog.setCreateDate(date);
        operationLog.setType("addsign");
        // The request's user id must be numeric, otherwise parseLong throws NumberFormatException
        // before the log is recorded.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        operationLog.setOpinion(getAddSignMsg(addSignInfo.getAddSingMsg()));
        operationLog.setNote(WfUtils.getPromptWordLocaleString("后加签", "TaskAddSignAfterCmd_0", "bos-wf-engine"));
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }
}
