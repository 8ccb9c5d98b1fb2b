/*
 * Static helpers shared by the message service and its channels. Message contexts are built from a
 * task id, a task or an execution, each filling a different set of fields. To-do and message info
 * objects get their channels from the configured message type. Task and bill page URLs are
 * assembled with URL-encoded parameters and localized tab captions. Retry wait time and retry
 * count are read from a channel's JSON config, with the caller's defaults used when nothing is
 * configured.
 */
package kd.bos.workflow.engine.msg;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.utils.MessageUtils;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * 消息服务的工具方法：构造消息上下文与待办、计算渠道、拼装任务页面地址、渠道重试参数
 */
public class MessageServiceUtil {
    /** 标题与内容的最大长度，超出部分截去 */
    private static final int TITLE_MAX = 100;
    private static final int CONTENT_MAX = 2000;

    public static MessageService getMessageService() {
        // Taken from the default process engine, whose configuration is cast to the implementation
        // class that exposes the message service.
        return ((ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration()).getMessageService();
    }

    /**
     * Only the task id is set when there is no command context, no id, or no task with that id;
     * the task's process, execution and bill fields are copied only when the task is found.
     */
    public static MessageContext buildMessageContext(Long taskId) {
        MessageContext ctx = new MessageContext();
        ctx.setTaskId(taskId);
        CommandContext commandContext = Context.getCommandContext();
        TaskEntity task = commandContext == null || taskId == null ? null : commandContext.getTaskEntityManager().findById(taskId);
        if (task != null) {
            ctx.setProcessInstanceId(task.getProcessInstanceId());
            ctx.setProcessDefinitionId(task.getProcessDefinitionId());
            ctx.setExecutionId(task.getExecutionId());
            ctx.setBusinessKey(task.getBusinessKey());
            ctx.setEntityNumber(task.getEntityNumber());
            // The entity name is reduced to one localized string; a missing name stays null.
            ctx.setEntityName(task.getEntityName() == null ? null : task.getEntityName().getLocaleValue());
        }
        return ctx;
    }

    /**
     * Fills fewer fields than the task-id form: no process definition, execution or entity name.
     */
    public static MessageContext buildMessageContext(TaskInfo task) {
        MessageContext ctx = new MessageContext();
        ctx.setTaskId(task.getId());
        ctx.setProcessInstanceId(task.getProcessInstanceId());
        ctx.setBusinessKey(task.getBusinessKey());
        ctx.setEntityNumber(task.getEntityNumber());
        return ctx;
    }

    /**
     * Built from an execution, so no task id is set and the execution id comes from the execution
     * itself.
     */
    public static MessageContext buildMessageContext(DelegateExecution execution) {
        MessageContext ctx = new MessageContext();
        ctx.setProcessInstanceId(execution.getProcessInstanceId());
        ctx.setProcessDefinitionId(execution.getProcessDefinitionId());
        ctx.setExecutionId(execution.getId());
        ctx.setBusinessKey(execution.getBusinessKey());
        ctx.setEntityNumber(execution.getEntityNumber());
        return ctx;
    }

    /** 通知流程实例的一条消息，渠道取“通知”类消息的渠道 */
    public static MessageInfo buildMessageInfo(Long processInstanceId, String activityId) {
        MessageInfo info = new MessageInfo();
        info.setType("message");
        // The channels are those configured for the "message" type; the process instance and
        // activity travel as params.
        info.setNotifyType(getNotifyTypeByNode("message"));
        info.putParam("processInstanceId", processInstanceId);
        info.putParam("activityId", activityId);
        return info;
    }

    /** 处理人处理了任务后的待办：状态为 DEAL，只含该处理人 */
    public static ToDoInfo buildDealToDoModel(CommandContext commandContext, Long userId, Long hiActInstId, TaskInfo task) {
        ToDoInfo model = new ToDoInfo();
        model.setTaskId(task.getId());
        List<Long> userIds = new ArrayList<>(1);
        // The list always holds exactly the one user who handled the task.
        userIds.add(userId);
        model.setUserIds(userIds);
        model.setState(ToDoInfo.State.DEAL);
        model.setNotifyType(getNotifyTypeByNode("task"));
        model.setCategory(task.getCategory());
        // hiActInstId is put into params only when given.
        if (hiActInstId != null) {
            model.getParams().put("hiActInstId", hiActInstId);
        }
        return model;
    }

    /** 某类消息（task、message、notice…）配置的渠道，逗号分隔 */
    public static String getNotifyTypeByNode(String node) {
        Map<String, Object> typeInfo = MessageUtils.getMessageTypeInfo(node);
        Object channels = typeInfo == null ? null : typeInfo.get("channels");
        // Never null: an unknown type or one with no channels gives "".
        return channels == null ? "" : channels.toString();
    }

    /** 任务待办的渠道；任务的结束方式不改变所用渠道 */
    public static String getChangeNotifyType(String endType) {
        return getNotifyTypeByNode("task");
    }

    public static MessageInfo getMessageInfoFromString(String json) {
        return SerializationUtils.fromJsonString(json, MessageInfo.class);
    }

    public static void updateToDoMsgContent(MessageServiceConfig config, ToDoInfo info) {
        MessageTemplateCalculate.updateToDoMsgContent(config, null, info);
    }

    public static void updateToDoMsgContent(MessageServiceConfig config, MessageInfo info) {
        MessageTemplateCalculate.updateToDoMsgContent(config, info, null);
    }

    /** 配置中心（系统属性 group.key，没有时取 key）的值 */
    public static Object getConfigCenterProperty(String group, String key) {
        // Only JVM system properties are read; for example, group "wf" and key "retries" looks up
        // "wf.retries" and falls back to "retries", giving null when neither is set.
        String v = System.getProperty(group + "." + key);
        return v != null ? v : System.getProperty(key);
    }

    public static String getTitle(String title) {
        return cut(title, TITLE_MAX);
    }

    public static String getContent(String content) {
        return cut(content, CONTENT_MAX);
    }

    private static String cut(String s, int max) {
        // Null and short strings come back as they are; a 2500-character content keeps its first
        // 2000 characters.
        return s == null || s.length() <= max ? s : s.substring(0, max);
    }

    /** 电脑端页签标题：“发起人-单据名称” */
    public static String getPCCaption(String startName, String entityName) {
        // Missing parts become empty, so ("A", null) gives "A-".
        return String.format("%s-%s", startName == null ? "" : startName, entityName == null ? "" : entityName);
    }

    /** 移动端页签标题：单据名称 */
    public static String getMBCaption(String entityName) {
        return entityName == null ? "" : entityName;
    }

    public static ILocaleString getPCCaptionLocale(TaskEntity task) {
        LocaleString ret = new LocaleString();
        ILocaleString start = task.getStartName();
        ILocaleString entity = task.getEntityName();
        if (entity != null) {
            // One caption for each language of the entity name. Languages found only in the start
            // name are left out, and a language with no start name gives "-" followed by the
            // entity name.
            for (Map.Entry<String, String> e : entity.entrySet()) {
                ret.setItem(e.getKey(), getPCCaption(start == null ? null : start.getLocaleValue(e.getKey()), e.getValue()));
            }
        }
        return ret;
    }

    public static ILocaleString getMBCaptionLocale(TaskEntity task) {
        ILocaleString entity = task.getEntityName();
        return entity == null ? new LocaleString() : LocaleString.fromMap(entity);
    }

    /** 任务处理页面的地址：电脑端表单、移动端表单、任务、状态（toHandle/handled）、单据 */
    public static String buildWebPageForTaskUrl(String formId, String mobileFormId, Long taskId, String state, String businessKey,
            boolean userTaskOnly, String pCaption, String mCaption) {
        // String parameters pass through enc, which turns null into "" and URL-encodes everything
        // else as UTF-8; taskId is appended as is, so a null id shows as "null".
        StringBuilder url = new StringBuilder(UrlService.getDomainContextUrl()).append("/index.html?formId=").append(enc(formId));
        url.append("&mFormId=").append(enc(mobileFormId)).append("&taskId=").append(taskId).append("&state=").append(enc(state));
        url.append("&pkId=").append(enc(businessKey));
        // The userTaskOnly parameter is added only when the flag is true, never as false.
        if (userTaskOnly) {
            url.append("&userTaskOnly=true");
        }
        url.append("&pCaption=").append(enc(pCaption)).append("&mCaption=").append(enc(mCaption));
        return url.toString();
    }

    /** 单据页面的地址（不针对任务）：电脑端表单、移动端表单、节点实例与单据 */
    public static String buildWebPageUrl(String formId, String mobileFormId, Long activityId, String businessKey, Boolean userTaskOnly,
            String pCaption, String mCaption) {
        StringBuilder url = new StringBuilder(UrlService.getDomainContextUrl()).append("/index.html?formId=").append(enc(formId));
        url.append("&mFormId=").append(enc(mobileFormId)).append("&activityId=").append(activityId).append("&pkId=").append(enc(businessKey));
        // A null Boolean is treated like false.
        if (Boolean.TRUE.equals(userTaskOnly)) {
            url.append("&userTaskOnly=true");
        }
        url.append("&pCaption=").append(enc(pCaption)).append("&mCaption=").append(enc(mCaption));
        return url.toString();
    }

    public static String buildWebPageForTaskEntity(TaskEntity task, String state) {
        String category = task.getCategory();
        // A null or empty category never counts as user-task-only, and BpmnModelUtil is consulted
        // only for a non-empty one.
        boolean userTaskOnly = category != null && !category.isEmpty() && BpmnModelUtil.instanceofUserTaskOnly(category);
        // Captions are localized maps serialized to JSON, which enc then URL-encodes inside the
        // URL.
        String pCaption = SerializationUtils.toJsonString(getPCCaptionLocale(task));
        String mCaption = SerializationUtils.toJsonString(getMBCaptionLocale(task));
        return buildWebPageForTaskUrl(task.getProcessingPage(), task.getProcessingMobilePage(), task.getId(), state, task.getBusinessKey(),
            userTaskOnly, pCaption, mCaption);
    }

    public static String buildWebPageUrlForTaskEntity(TaskEntity task) {
        return buildWebPageForTaskEntity(task, "toHandle");
    }

    /** 传阅任务的页面地址 */
    public static String buildWebPageForTaskEntityAndCirculation(TaskEntity task) {
        // The circulation marker is appended after the full, already-encoded task URL.
        return buildWebPageForTaskEntity(task, "toHandle") + "&type=circulation";
    }

    /** “我的申请”中流程实例的页面地址 */
    public static String buildWebPageUrlForMyApplyed(Long processInstanceId) {
        // The process instance id goes into the URL raw, without encoding.
        return UrlService.getDomainContextUrl() + "/index.html?formId=wf_msg_center&type=dynApply&procInstId=" + processInstanceId;
    }

    /** 失败作业的等待分钟数：消息作业按渠道配置的重试步长（config.timestep），否则用给定的缺省值 */
    public static int getJobWaitTime(ExecuteJob job, int defaultWaitTime) {
        // Only the job's own channel is consulted here, because no service is passed.
        Integer step = channelRetryConfig(job, "timestep");
        return step != null ? step : defaultWaitTime;
    }

    /** 作业的重试次数：消息作业按渠道配置的重试次数（config.retries），否则用给定的缺省值 */
    public static int getJobEntityRestries(ExecuteJob job, String service, int defaultRetries) {
        // An explicit service wins over the one named in the job's configuration.
        Integer retries = channelRetryConfig(job, "retries", service);
        return retries != null ? retries : defaultRetries;
    }

    private static Integer channelRetryConfig(ExecuteJob job, String key) {
        return channelRetryConfig(job, key, null);
    }

    private static Integer channelRetryConfig(ExecuteJob job, String key, String service) {
        String channel = service;
        // The job configuration is parsed only when it starts with "{"; its "service" field names
        // the channel.
        if (channel == null && job != null && job.getJobHandlerConfiguration() != null && job.getJobHandlerConfiguration().trim().startsWith("{")) {
            channel = JSONObject.parseObject(job.getJobHandlerConfiguration()).getString("service");
        }
        MsgChannelInfo info = channel == null ? null : MessageChannelUtils.getChannelConfig(channel);
        // With no channel, no channel info, or a blank config string, the caller's default is
        // used.
        if (info == null || info.getConfig() == null || info.getConfig().trim().isEmpty()) {
            return null;
        }
        String v = JSONObject.parseObject(info.getConfig()).getString(key);
        // The value is trimmed and parsed as an integer; for example, {"timestep":" 5 "} gives 5,
        // and a non-numeric value throws NumberFormatException.
        return v == null || v.trim().isEmpty() ? null : Integer.valueOf(v.trim());
    }

    private static String enc(String s) {
        try {
            // UTF-8 support is required of every Java platform, so the catch branch returning the
            // raw string is not reached in practice.
            return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
