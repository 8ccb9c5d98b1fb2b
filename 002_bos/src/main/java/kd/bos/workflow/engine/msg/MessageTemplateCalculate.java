/*
 * Fills in the title and body of a workflow message or to-do task before it goes out on a channel.
 * updateToDoMsgContent is the entry point. A MessageInfo finds its template by template number or
 * by entity, type, scene and channel. Without one, the channel's "task" template for the "wf_task"
 * entity and the task's biz type is used. A template with a bizPlugin hands the work to that
 * plugin; otherwise its per-language JSON is split into title and content maps, each evaluated
 * against business data through WorkflowService, and non-empty results overwrite the entity's
 * fields. For SMS or email with no usable template text, the existing content gets the handling
 * URL appended after a localized prompt.
 */
package kd.bos.workflow.engine.msg;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.message.utils.MessageEventListenerUtils;
import kd.bos.message.utils.MessageUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.bos.workflow.engine.msg.info.ITaskMsg;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * @Description 消息或待办内容计算
 */
public class MessageTemplateCalculate {

    /** The logger. */
    private static Log logger = LogFactory.getLog(MessageTemplateCalculate.class);

    /**
     * Keys for template maps, plugin results and message params; TITLE and CONTENT key both the
     * raw per-language template JSON and the map built by splitMessageTemplate, and TASKTYPE is
     * the template type used for to-do lookups.
     */
    private static final String BIZENTITYOBJECT = "bizEntityObject";
    private static final String MESSAGECONTENT = "messageContent";
    private static final String MESSAGETITLE = "messageTitle";
    private static final String TPLCONTENT = "tplContent";
    private static final String BIZPLUGIN = "bizPlugin";
    private static final String CONTENT = "content";
    private static final String TASKTYPE = "task";
    private static final String TITLE = "title";

    /**
     * 待办消息内容计算
     * 
     * @param config 消息渠道
     * @param messageInfo 消息实体
     * @param taskMsg 待办实体
     */
    public static void updateToDoMsgContent(MessageServiceConfig config, MessageInfo messageInfo, ITaskMsg taskMsg) {
        // A non-null messageInfo takes the message path, where config may be null. A null
        // messageInfo takes the to-do path, where config and taskMsg are both dereferenced and so
        // must be non-null.
        if (messageInfo != null) {
            // 获取待办模板
            Map<String, Object> tplMapData = getMessageTemplateData(config, messageInfo);
            if (tplMapData != null && !tplMapData.isEmpty()) {
                // 非空白模板
                // 业务实体
                String entityNumber = messageInfo.getEntityNumber();
                // The bizPlugin entry is itself a JSON string; only the inner "bizPlugin" value of
                // that parsed map is passed on as the plugin address.
                Object bizPluginInfo = tplMapData.get(BIZPLUGIN);
                if (StringUtils.isNotBlank(bizPluginInfo)) {
                    // 基于业务插件进行计算
                    Map<String, String> bizPlugin = SerializationUtils.fromJsonString((String)bizPluginInfo, Map.class);
                    calculateMessageByBizPlugin(entityNumber, messageInfo, bizPlugin.get(BIZPLUGIN));
                } else {
                    // 基于平台模板进行计算
                    Object tplContent = tplMapData.get(TPLCONTENT);
                    // An empty value or the literal text "null" in any case counts as no template;
                    // otherwise the text is parsed as a LocaleString JSON keyed by language.
                    if (WfUtils.isNotEmptyString(tplContent) && !"null".equalsIgnoreCase((String)tplContent)) {
                        // 存在消息模板内容
                        ILocaleString template = SerializationUtils.fromJsonString((String)tplContent, LocaleString.class);
                        // 获取模板值
                        calculateMessageByTemplate(template, messageInfo, entityNumber);
                    } else {
                        // 空模板
                        // 短信及邮件存入具体内容
                        String channel = messageInfo.getNotifyType();
                        // Only SMS and email get their existing content rewritten with the URL
                        // when the template has no text; other channels are left untouched.
                        if (MessageChannels.SMS.getNumber().equals(channel) || MessageChannels.EMAIL.getNumber().equals(channel)) {
                            wrapMessageContent(messageInfo, messageInfo.getMessageContent());
                        }
                    }
                }
            } else {
                // 找不到模板
                logger.info("updateToDoMsgContent--find template is zero");
            }
        } else {
            // 业务实体
            String entityNumber = "wf_task";
            // 根据渠道及模板类型获取对应渠道的模板
            Map<String, Object> tplMapData =
                MessageUtils.getMessageTemplateInfo(null, TASKTYPE, config.getServiceKey(), taskMsg.getBizType(), entityNumber);
            // The lookup above passes a null first argument, the "task" type, the channel from
            // config, the task's biz type as scene and "wf_task" as entity.
            if (tplMapData != null && !tplMapData.isEmpty()) {
                // 非空白模板
                Object bizPluginInfo = tplMapData.get(BIZPLUGIN);
                if (StringUtils.isNotBlank(bizPluginInfo)) {
                    // 基于业务插件进行计算
                    Map<String, String> bizPlugin = SerializationUtils.fromJsonString((String)bizPluginInfo, Map.class);
                    // The task goes to the plugin, so the business key sent will be its task id
                    // rather than a biz data id.
                    calculateMessageByBizPlugin(entityNumber, taskMsg, bizPlugin.get(BIZPLUGIN));
                } else {
                    // 基于平台模板进行计算
                    Object tplContent = tplMapData.get(TPLCONTENT);
                    if (WfUtils.isNotEmptyString(tplContent) && !"null".equalsIgnoreCase((String)tplContent)) {
                        // 存在消息模板内容
                        ILocaleString template = SerializationUtils.fromJsonString((String)tplContent, LocaleString.class);
                        // 获取模板值
                        calculateMessageByTemplate(template, taskMsg, entityNumber, config.getServiceKey());
                    } else {
                        // 空模板
                        // 短信及邮件存入具体内容
                        String channel = config.getServiceKey();
                        if (MessageChannels.SMS.getNumber().equals(channel) || MessageChannels.EMAIL.getNumber().equals(channel)) {
                            wrapMessageContent(taskMsg, taskMsg.getToDoContent());
                        }
                    }
                }
            } else {
                // 找不到模板
                logger.info("updateToDoMsgContent--find template is zero");
                // 短信及邮件存入具体内容
                if (MessageChannels.SMS.getNumber().equals(config.getServiceKey()) || MessageChannels.EMAIL.getNumber().equals(config.getServiceKey())) {
                    // Unlike the message path, a missing to-do template still wraps SMS and email
                    // content with the URL.
                    wrapMessageContent(taskMsg, taskMsg.getToDoContent());
                }
            }
        }
    }

    /**
     * 获取模板
     * 
     * @param config
     * @param messageInfo
     * @return
     */
    private static Map<String, Object> getMessageTemplateData(MessageServiceConfig config, MessageInfo messageInfo) {
        Map<String, Object> tplMapData = null;
        // A given config decides the channel; only when config is null does the message's own
        // notify type apply.
        String channel = config != null ? config.getServiceKey() : messageInfo.getNotifyType();
        // An explicit template number wins over the entity-based lookup. If neither is set, null
        // is returned and the caller logs that no template was found.
        if (StringUtils.isNotBlank(messageInfo.getTemplateNumber())) {
            // 存在已指定的消息模板
            tplMapData = MessageUtils.getMessageTemplateLocalByNumber(messageInfo.getTemplateNumber());
        } else if (StringUtils.isNotBlank(messageInfo.getEntityNumber())) {
            // 存在消息实体
            String scene = messageInfo.getTplScene() != null ? messageInfo.getTplScene() : messageInfo.getBizType();
            String type = messageInfo.getType();
            // The scene is tplScene when set and the biz type otherwise; the lookup mirrors the
            // to-do one but with the message's own type and entity.
            tplMapData = MessageUtils.getMessageTemplateInfo(null, type, channel, scene, messageInfo.getEntityNumber());
        } else {
            // 无消息实体
            logger.info("updateToDoMsgContent--消息实体or消息类型为kong，不能正常使用模板");
        }
        return tplMapData;
    }

    /**
     * 基于业务插件进行消息内容的计算
     * 
     * @param entityNumber 业务实体编码
     * @param entity 消息实体/待办实体
     * @param bizPlugin 业务插件地址
     */
    private static void calculateMessageByBizPlugin(String entityNumber, Object entity, String bizPlugin) {
        logger.info(String.format("calculateMessageByBizPlugin, and plugin is %s", bizPlugin));
        // 业务主键
        Long businessKey = 0L;
        if (entity instanceof MessageInfo) {
            MessageInfo messageInfo = (MessageInfo)entity;
            businessKey = messageInfo.getBizDataId();
        } else {
            ToDoInfo todoInfo = (ToDoInfo)entity;
            businessKey = todoInfo.getTaskId();
        }
        // 设置参数
        Map<String, Object> params = new HashMap<>();
        // The plugin receives only the entity number and business key and must compute title and
        // content from those.
        params.put("entityNumber", entityNumber);
        params.put("businessKey", businessKey);
        try {
            // 消息内容标题及模板值
            Map<String, Object> calculateResult = MessageEventListenerUtils.calculateMessageContent(bizPlugin, params);
            // Title and content are applied independently. A blank or missing result leaves the
            // existing value, and non-blank results are cast to LocaleString.
            if (StringUtils.isNotBlank(calculateResult.get(MESSAGETITLE))) {
                // 存在消息标题
                if (entity instanceof MessageInfo) {
                    MessageInfo messageInfo = (MessageInfo)entity;
                    messageInfo.setMessageTitle((LocaleString)calculateResult.get(MESSAGETITLE));
                } else {
                    ToDoInfo todoInfo = (ToDoInfo)entity;
                    todoInfo.setToDoTitle((LocaleString)calculateResult.get(MESSAGETITLE));
                }
            }
            if (StringUtils.isNotBlank(calculateResult.get(MESSAGECONTENT))) {
                // 存在消息内容
                if (entity instanceof MessageInfo) {
                    MessageInfo messageInfo = (MessageInfo)entity;
                    messageInfo.setMessageContent((LocaleString)calculateResult.get(MESSAGECONTENT));
                } else {
                    ToDoInfo todoInfo = (ToDoInfo)entity;
                    todoInfo.setToDoContent((LocaleString)calculateResult.get(MESSAGECONTENT));
                }
            }
        } catch (Exception e) {
            // Plugin errors and failed casts end up here and are only logged; fields already set
            // before the failure remain.
            logger.info("calculateMessageByBizPlugin-hasException:" + WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * 基于模板进行消息内容的计算
     * 
     * @param template 模板内容
     * @param messageInfo 消息实体
     * @param entityNumber 业务实体编码
     */
    private static void calculateMessageByTemplate(ILocaleString template, MessageInfo messageInfo, String entityNumber) {
        // 消息渠道
        String channel = messageInfo.getNotifyType();
        // With a null template, the only action is the SMS and email URL wrap of the current
        // content.
        if (template != null) {
            // 存在平台模板
            Map<String, ILocaleString> templateInfo = splitMessageTemplate(template, channel);
            try {
                // 业务实体数据
                DynamicObject bizEntityObject = null;
                // messageInfo.getParams() must be non-null. A serialized entity snapshot under
                // bizEntityObject is evaluated directly instead of loading the record by biz data
                // id.
                if (messageInfo.getParams().get(BIZENTITYOBJECT) != null) {
                    // 存在业务实体数据
                    String bizEntity = (String)messageInfo.getParams().get(BIZENTITYOBJECT);
                    // 解析具体业务实体数据
                    bizEntityObject = DynamicObjectJsonSerializer.parseDynamicObjectJson(bizEntity, entityNumber);
                }
                // When the template has no content text in any language, SMS and email fall back
                // to wrapping the existing content.
                if (WfUtils.isNotEmpty(templateInfo.get(CONTENT))) {
                    // 模板存在内容
                    ILocaleString messageContent = null;
                    if (bizEntityObject != null) {
                        // 存在业务实体数据
                        messageContent = calcContent(bizEntityObject, templateInfo.get(CONTENT), messageInfo.getParams());
                    } else {
                        // 不存在业务实体数据
                        messageContent =
                            calcContent(messageInfo.getBizDataId(), entityNumber, templateInfo.get(CONTENT), messageInfo.getParams());
                    }
                        
                    // An empty result, such as the empty LocaleString calcContent returns on
                    // missing id or entity, keeps the old content and triggers the SMS and email
                    // URL wrap.
                    if (WfUtils.isNotEmpty(messageContent)) {
                        // 存在具体消息内容
                        messageInfo.setMessageContent(messageContent);
                    } else {
                        if (MessageChannels.SMS.getNumber().equals(channel) || MessageChannels.EMAIL.getNumber().equals(channel)) {
                            // 短信及邮件存入信息内容
                            wrapMessageContent(messageInfo, messageInfo.getMessageContent());
                        }
                    }
                } else {
                    if (MessageChannels.SMS.getNumber().equals(channel) || MessageChannels.EMAIL.getNumber().equals(channel)) {
                        // 短信及邮件存入信息内容
                        wrapMessageContent(messageInfo, messageInfo.getMessageContent());
                    }
                }
                // 计算标题
                if (WfUtils.isNotEmpty(templateInfo.get(TITLE))) {
                    // The title is computed the same way, but it has no fallback: an empty result
                    // keeps the current title.
                    ILocaleString messageTitle = null;
                    if (bizEntityObject != null) {
                        // 存在业务实体数据
                        messageTitle = calcContent(bizEntityObject, templateInfo.get(TITLE), messageInfo.getParams());
                    } else {
                        // 不存在业务实体数据
                        messageTitle = calcContent(messageInfo.getBizDataId(), entityNumber, templateInfo.get(TITLE), messageInfo.getParams());
                    }
                    if (WfUtils.isNotEmpty(messageTitle)) {
                        // 存在具体消息标题
                        messageInfo.setMessageTitle(messageTitle);
                    }
                }
            } catch (Exception e) {
                // Failures are only logged. Content already set before the exception stays, for
                // example when content succeeded but title evaluation threw.
                logger.error("updateTaskToDoMsgContentForEmail--解析模板内容异常，原因：" + WfUtils.getExceptionStacktrace(e));
            }
        } else {
            // 不存在平台模板
            // 短信及邮件存入具体内容
            if (MessageChannels.SMS.getNumber().equals(channel) || MessageChannels.EMAIL.getNumber().equals(channel)) {
                wrapMessageContent(messageInfo, messageInfo.getMessageContent());
            }
        }
    }

    /**
     * 基于模板进行待办内容的计算
     * 
     * @param template 模板内容
     * @param taskMsg 待办实体
     * @param entityNumber 业务实体编码
     * @param channel 待办渠道
     */
    private static void calculateMessageByTemplate(ILocaleString template, ITaskMsg taskMsg, String entityNumber, String channel) {
        // This is the to-do variant. Data always comes from the task by its id against the
        // "wf_task" entity, so the TaskEntity branch of calcContent applies.
        if (template != null) {
            // 存在平台模板
            Map<String, ILocaleString> templateInfo = splitMessageTemplate(template, channel);
            try {
                // 获取待办内容
                LocaleString messageContent = (LocaleString)calcContent(taskMsg.getTaskId(), entityNumber, templateInfo.get(CONTENT), taskMsg.getParams());
                if (WfUtils.isNotEmpty(messageContent)) {
                    // 存在具体消息内容
                    taskMsg.setContent(messageContent.getLocaleValue());
                    taskMsg.setToDoContent(messageContent);
                } else {
                    // 短信及邮件存入具体内容
                    if (MessageChannels.SMS.getNumber().equals(channel) || MessageChannels.EMAIL.getNumber().equals(channel)) {
                        wrapMessageContent(taskMsg, taskMsg.getToDoContent());
                    }
                }
                // 获取待办标题
                LocaleString messageTitle = (LocaleString)calcContent(taskMsg.getTaskId(), entityNumber, templateInfo.get(TITLE), taskMsg.getParams());
                if (WfUtils.isNotEmpty(messageTitle)) {
                    // 存在具体消息标题
                    taskMsg.setTitle(messageTitle.getLocaleValue());
                    taskMsg.setToDoTitle(messageTitle);
                }
            } catch (Exception e) {
                // Unlike the message variant, an exception here still gives SMS and email the
                // URL-wrapped existing content.
                logger.error("updateTaskToDoMsgContentForEmail--解析模板内容异常，原因：" + WfUtils.getExceptionStacktrace(e));
                // 短信及邮件存入具体内容
                if (MessageChannels.SMS.getNumber().equals(channel) || MessageChannels.EMAIL.getNumber().equals(channel)) {
                    wrapMessageContent(taskMsg, taskMsg.getToDoContent());
                }
            }
        } else {
            // 短信及邮件存入具体内容
            if (MessageChannels.SMS.getNumber().equals(channel) || MessageChannels.EMAIL.getNumber().equals(channel)) {
                wrapMessageContent(taskMsg, taskMsg.getToDoContent());
            }
        }
    }

    /**
     * 切分平台模板
     *
     * @param msgTemplate 平台模板
     * @param channel 消息渠道
     * @return 注入标识的模板map
     */
    private static Map<String, ILocaleString> splitMessageTemplate(ILocaleString msgTemplate, String channel) {
        // Each language value is either JSON with title and content, which fall back to emailTitle
        // and emailContent when empty, or text that fails to parse and becomes the content as a
        // whole. Example: zh_CN={"title":"A","content":"B"} plus en="Hi" gives title {zh_CN:A} and
        // content {zh_CN:B, en:Hi}.
        Map<String, ILocaleString> templateInfo = new HashMap<>();
        ILocaleString titleLocalString = new LocaleString();
        ILocaleString contentLocalString = new LocaleString();
        for (Map.Entry<String, String> entry : msgTemplate.entrySet()) {
            String value = entry.getValue();
            // Empty language values are skipped, so that language is absent from both resulting
            // maps.
            if (WfUtils.isNotEmpty(value)) {
                // 消息标题
                Object title = null;
                // 消息正文
                Object content = null;
                // 从template提取参数
                try {
                    Map<String, Object> template = SerializationUtils.fromJsonString(value, Map.class);
                    // 模版标题,旧的邮件模版
                    title = template.get(TITLE);
                    if (WfUtils.isEmptyString(title)) {
                        title = template.get("emailTitle");
                    }
                    // 模版内容,旧的邮件模版
                    content = template.get(CONTENT);
                    if (WfUtils.isEmptyString(content)) {
                        content = template.get("emailContent");
                    }

                } catch (Exception e) {
                    // 非JSON模板，整体作为内容
                    content = (Object)value;
                }
                // Blank title or content values are not stored, and non-blank ones are cast to
                // String.
                if (title != null && StringUtils.isNotBlank(title)) {
                    titleLocalString.setItem(entry.getKey(), (String)title);
                }
                if (content != null && StringUtils.isNotBlank(content)) {
                    contentLocalString.setItem(entry.getKey(), (String)content);
                }
            }
        }
        // Both keys are always put, even with empty LocaleStrings, so callers can read them
        // without null checks.
        templateInfo.put(TITLE, titleLocalString);
        templateInfo.put(CONTENT, contentLocalString);
        return templateInfo;
    }

    /**
     * 根据流程引擎所提供的环境获取实际的值
     * 
     * @param bizEntityObject 业务实体对象
     * @param messageTemplate 模版内容
     * @param param 消息参数
     * @return 计算后的模版内容
     */
    private static ILocaleString calcContent(DynamicObject bizEntityObject, ILocaleString messageTemplate, Map<String, Object> param) {
        // 计算结果
        ILocaleString resultContent = new LocaleString();
        // 参数校验
        if (bizEntityObject == null) {
            logger.info(String.format("calcContent--dynamicEntityObject is null--tpl=%s", messageTemplate));
            // Without an entity there is nothing to evaluate against, so an empty LocaleString is
            // returned.
            return resultContent;
        }
        // 模板标识
        String key = null;
        // 模板值
        String value = null;
        try {
            logger.info(String.format("calcContent--inter--tpl=%s", messageTemplate));
            // Each language's template text is evaluated against the entity through a
            // BusinessModelVariableScope; an empty template text stores "" under its language.
            for (Map.Entry<String, String> entry : messageTemplate.entrySet()) {
                // 模板标识
                key = entry.getKey();
                // 模板值
                value = entry.getValue();
                String content = "";
                logger.info(String.format("calcContent--forbefore--key=%s--value=%s", key, value));
                if (WfUtils.isNotEmpty(value)) {
                    WorkflowService service = (WorkflowService)ServiceFactory.getService("WorkflowService");
                    // 需要将业务实体数据注入
                    BusinessModelVariableScope scope = new BusinessModelVariableScope(bizEntityObject);
                    // 获取对应的消息值
                    content = service.getRepositoryService().getMsgTemplateValuesCmd(value, bizEntityObject, scope, null);
                    logger.info(String.format("calcContent--forafter--key=%s--tpl=%s", key, content));
                }
                // 添加具体计算内容
                resultContent.setItem(key, content);
            }

        } catch (Exception e) {
            // An exception stops the loop. Languages evaluated earlier stay in the result and
            // later ones are missing; key and value are declared outside the try so the log names
            // the failing entry.
            logger.info(String.format("calcContent--catch--key=%s--value=%s--exception=%s", key, value, WfUtils.getExceptionStacktrace(e)));
        }
        return resultContent;
    }

    /**
     * 根据流程引擎所提供的环境获取实际的值
     *
     * @param bussinessKey 业务id
     * @param entityNumber 业务实体
     * @param messageTemplate 模版内容
     * @param param 消息参数
     * @return 计算后的模版内容
     */
    private static ILocaleString calcContent(Long bussinessKey, String entityNumber, ILocaleString messageTemplate, Map<String, Object> param) {
        // 计算结果
        ILocaleString resultContent = new LocaleString();
        // 参数校验
        if (WfUtils.isEmpty(entityNumber) || WfUtils.isEmpty(bussinessKey)) {
            logger.info(String.format("calcContent--functionParamterError--id=%s--entity=%s--tpl=%s", bussinessKey, entityNumber, messageTemplate));
            // A missing entity number or business key yields an empty result, which callers treat
            // as "no calculated text".
            return resultContent;
        }
        // 业务实体对象
        DynamicObject entityObject = null;
        // 模板标识
        String key = null;
        // 模板值
        String value = null;
        try {
            logger.info(String.format("calcContent--inter--id=%s--entity=%s--tpl=%s", bussinessKey, entityNumber, messageTemplate));
            // A load failure is only logged; evaluation continues with entityObject still null.
            try {
                // 加载业务实体数据
                entityObject = BusinessDataServiceHelper.loadSingle(bussinessKey, entityNumber);
            } catch (Exception e) {
                logger.info(String.format("calcContent--loadEntityError--id=%s--entity=%s--object=%s", bussinessKey, entityNumber, entityObject));
            }
            logger.info(String.format("calcContent--loadover--id=%s--entity=%s", bussinessKey, entityNumber));
            for (Map.Entry<String, String> entry : messageTemplate.entrySet()) {
                // 模板标识
                key = entry.getKey();
                // 模板值
                value = entry.getValue();
                String content = "";
                logger.info(String.format("calcContent--for--id=%s--entity=%s--key=%s--value=%s", bussinessKey, entityNumber, key, value));
                if (WfUtils.isNotEmpty(value)) {
                    WorkflowService service = (WorkflowService)ServiceFactory.getService("WorkflowService");
                    // 流程任务单注入任务实体及按语种处理后的参数
                    if ("wf_task".equalsIgnoreCase(entityNumber)) {
                        TaskEntity entity = (TaskEntity)service.getTaskService().getTask(bussinessKey);
                        content =
                            service.getRepositoryService().getMsgTemplateValuesCmd(value, entity.getDynamicObject(), entity, wrapMessageParam(param, key));
                    } else {
                        // 将值放入
                        BusinessModelVariableScope scope = new BusinessModelVariableScope(entityObject);
                        // 获取对应的消息值
                        content = service.getRepositoryService().getMsgTemplateValuesCmd(String.valueOf(bussinessKey), entityNumber, value, scope);
                    }
                    logger.info(String.format("calcContent--catch--id=%s--entity=%s--key=%s--tpl=%s", bussinessKey, entityNumber, key, content));

                }
                // 加进计算结果
                resultContent.setItem(key, content);
            }

        } catch (Exception e) {
            // As in the other overload, an exception keeps the languages computed so far and logs
            // the failing key and value.
            logger.info(String.format("calcContent--catch--id=%s--entity=%s--key=%s--value=%s--exception=%s", bussinessKey, entityNumber, key, value,
                WfUtils.getExceptionStacktrace(e)));
        }
        return resultContent;
    }

    /**
     * 加工参数
     *
     * @param param
     * @param lang
     * @return 处理后的入参
     */
    private static Map<String, Object> wrapMessageParam(Map<String, Object> param, String lang) {
        // Builds a new map: each LocaleString value is replaced by its text for lang, and other
        // values are copied as they are. Example: {x: {zh_CN:"a", en:"b"}} with lang "en" gives
        // {x:"b"}.
        Map<String, Object> p = new HashMap<>();
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof LocaleString) {
                LocaleString pp = (LocaleString)value;
                p.put(key, pp.getItem(lang));
            } else {
                p.put(key, value);
            }
        }
        return p;
    }

    /**
     * 包装成最终存入消息实体的内容，目前不同语种只拼接url
     *
     * @param taskMsg 待办实体
     * @param content 待办内容
     */
    private static void wrapMessageContent(ITaskMsg taskMsg, LocaleString content) {
        // url
        String url = taskMsg.getUrl();
        // 要拼接的提示语
        ILocaleString tips = new LocaleString();
        // Without a URL, the content is stored unchanged; with one, a prompt and the URL are
        // appended for each of the three languages.
        if (WfUtils.isNotEmpty(url)) {
            String valueCN = content.getLocaleValue_zh_CN();
            // Chinese text already ending in "。" or "！" gets the prompt without a leading comma.
            // Any other text, including an empty one, gets the comma variant.
            if (WfUtils.isNotEmpty(valueCN) && (valueCN.endsWith("。") || valueCN.endsWith("！"))) {
                tips = WfUtils.getPromptWordLocaleString("可以打开下面链接处理 ", "MessageServiceUtil_3", "bos-wf-engine");
            } else {
                tips = WfUtils.getPromptWordLocaleString("，可以打开下面链接处理 ", "MessageServiceUtil_2", "bos-wf-engine");
            }
            // Only zh_CN, zh_TW and en values are rebuilt into the new to-do content; there is no
            // empty-value guard here, unlike the message overload.
            String contentZh = content.getLocaleValue_zh_CN() + tips.getLocaleValue_zh_CN() + url;
            String contentTw = content.getLocaleValue_zh_TW() + tips.getLocaleValue_zh_TW() + url;
            String contentEn = content.getLocaleValue_en() + tips.getLocaleValue_en() + url;
            taskMsg.setToDoContent((LocaleString)WfUtils.getMultiLangValue(contentZh, contentTw, contentEn));
        }else {
            taskMsg.setToDoContent(content);
        }
    }

    /**
     * 包装成最终存入消息实体的内容，目前不同语种只拼接url
     *
     * @param messageInfo 消息实体
     * @param content 消息内容
     */
    private static void wrapMessageContent(MessageInfo messageInfo, ILocaleString content) {
        // url
        String url = messageInfo.getContentUrl();
        // 要拼接的提示语
        ILocaleString tips = new LocaleString();
        if (WfUtils.isNotEmpty(url)) {
            // The punctuation check reads only the zh_CN text, and the chosen prompt applies to
            // all three languages.
            String valueCN = content.getLocaleValue_zh_CN();
            if (WfUtils.isNotEmpty(valueCN) && (valueCN.endsWith("。") || valueCN.endsWith("！"))) {
                tips = WfUtils.getPromptWordLocaleString("可以打开下面链接处理 ", "MessageServiceUtil_3", "bos-wf-engine");
            } else {
                tips = WfUtils.getPromptWordLocaleString("，可以打开下面链接处理 ", "MessageServiceUtil_2", "bos-wf-engine");
            }
            // An empty language stays "" instead of becoming prompt plus URL. Example: en empty
            // and zh_CN "请审批。" gives zh_CN "请审批。" + prompt + url and en "".
            String contentZh = WfUtils.isEmpty(content.getLocaleValue_zh_CN()) ? "" : content.getLocaleValue_zh_CN() + tips.getLocaleValue_zh_CN() + url;
            String contentTw = WfUtils.isEmpty(content.getLocaleValue_zh_TW()) ? "" : content.getLocaleValue_zh_TW() + tips.getLocaleValue_zh_TW() + url;
            String contentEn = WfUtils.isEmpty(content.getLocaleValue_en()) ? "" : content.getLocaleValue_en() + tips.getLocaleValue_en() + url;
            messageInfo.setMessageContent(WfUtils.getMultiLangValue(contentZh, contentTw, contentEn));
        }else {
            // No URL, so the given content is stored as the message content without changes.
            messageInfo.setMessageContent(content);
        }
    }
}
