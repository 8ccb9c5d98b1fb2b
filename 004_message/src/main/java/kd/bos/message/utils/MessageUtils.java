/*
 * Static helpers for the message service. updateChannelData validates a channel parameter map and
 * normalizes the name and the email password, then writes the msg_channel record and refreshes the
 * channel caches. setEnable switches a channel on or off inside a new transaction; when it
 * disables a channel, it also strips that channel from the msg_type records that reference it and
 * recaches those types. Template and type lookups read the message-service cache first, fall back
 * to msg_template or msg_type queries, and write what they find back into the cache. Channel
 * operations report through wrapResult maps and record their steps with addOperateLog, which logs
 * and swallows its own exceptions.
 */
package kd.bos.message.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 消息服务工具类
 */
public class MessageUtils {

    /**
     * Shared by all methods here; wrapResult logs every result description at info level through
     * it.
     */
    public static final Log logger = LogFactory.getLog(MessageUtils.class);
    /**
     * 消息附件大小限制
     * 5*1024*1024--5M
     */
    private static final long ATTACHMENTSIZELIMIT = 5 * 1024 * 1024;
    /**
     * 消息内容长度限制
     * 512*1024*2=1024*1024--1M
     */
    private static final long CONTETNSIZELIMIT = 512 * 1024 * 2;
    //消息渠道表单属性名
    private static final String CHANNELS = "channels";
    /**
     * Field names on the msg_channel record; ENABLE and MODIFYDATE are also used as keys in the
     * channel parameter map.
     */
    private static final String ENABLE = "enable";
    private static final String MSG_CHANNEL = "msg_channel";
    private static final String FROMUSERNAME = "fromUserName";
    private static final String PW_FIELD = "password";
    private static final String MODIFYDATE = "modifydate";
    /**
     * Default text for resource key MESSAGEUTILS_1; most validation failures append the name of
     * the missing key to the loaded text.
     */
    private static final String CHECKAPIPARAM = "请检查接口入参属性";
    private static final String MESSAGEUTILS_1 = "MessageUtils_1";
    private static final String NUMBER = "number";


    /**
     * RESULT is the boolean key in every wrapResult map, and SUCCESS is the only description
     * wrapResult treats as success.
     */
    private static final String RESULT = "result";
    private static final String MSGTYPE = "msgtype";
    private static final String SUCCESS = "success";
    /**
     * Keys of a template info map; a cached template string is accepted only when its text
     * contains both of these names.
     */
    private static final String TPLCONTENT = "tplContent";
    private static final String BIZPLUGIN = "bizPlugin";
    /**
     * Resource project names passed to ResManager.loadKDString along with each localized text.
     */
    private static final String BOSMSERVICEMESSAGE = "bos-mservice-message";
    private static final String BOSMESSAGECOMMON = "bos-message-common";
    private static final String MSGSCENE = "msgscene";




    /**
     * 操作日志添加
     */
    public static void addOperateLog(String operateFormId, String operateName, String operateDescription) {
        // Any exception while building or writing the entry is logged at info level and not
        // rethrown, so a logging failure does not abort the caller's operation.
        try {
            AppLogInfo info = new AppLogInfo();
            // User, org, client type and login IP are all read from the current RequestContext.
            info.setUserID(Long.valueOf(RequestContext.get().getUserId()));
            info.setBizAppID("18XSXYEL8//U");
            info.setBizObjID(operateFormId);
            info.setOrgID(RequestContext.get().getOrgId());
            info.setOpTime(TimeServiceHelper.now());
            info.setClientType(RequestContext.get().getClient());
            info.setClientIP(RequestContext.get().getLoginIP());
            info.setOpName(operateName);
            info.setOpDescription(operateDescription);
            LogServiceHelper.addLog(info);
        } catch (Exception e) {
            logger.info(e.getMessage());
        }
    }

    /**
     * 异常信息打印
     *
     * @param exception 异常
     * @return 异常堆栈信息
     */
    public static String getExceptionStacktrace(Throwable exception) {
        // A null argument returns a fixed marker string instead of a trace, so callers can log the
        // result without checking for null.
        if (exception != null) {
            StringWriter stringWriter = new StringWriter();
            // printStackTrace writes the full trace, including causes, into the in-memory writer.
            exception.printStackTrace(new PrintWriter(stringWriter));
            return stringWriter.toString();
        }
        return "exception is null!!!!";
    }

    /**
     * 判断值是否为空
     *
     * @param value 需要判断的值
     * @return boolean
     */
    public static boolean isEmpty(ILocaleString value) {
        // A locale string counts as empty when it is null, has no keys, or every value fails
        // isNotEmpty; a single non-blank locale value makes it non-empty.
        if (value == null || value.keySet().isEmpty()) {
            return Boolean.TRUE;
        }
        for (String key : value.keySet()) {
            if (isNotEmpty(value.get(key))) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 判断值是否非空
     *
     * @param value 需要判断的值
     * @return boolean
     */
    public static boolean isNotEmpty(ILocaleString value) {
        return !isEmpty(value);
    }

    /**
     * 判断字符串是否为空
     * @param value 需要判断的值
     * @return boolean
     */
    public static boolean isEmpty(String value) {
        // The length is taken after trim, so whitespace-only strings count as empty.
        return value == null || value.trim().length() <= 0;
    }

    /**
     * 判断字符串是否非空
     * @param value 需要判断的值
     * @return boolean
     */
    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * 更新消息渠道配置时调用
     *
     * @param channelParam 渠道配置参数
     * @return 渠道更新结果
     */
    public static Map<String, Object> updateChannelData(Map<String, Object> channelParam) {
        Map<String, Object> result = new HashMap<>();
        //1、校验接口入参
        result = checkChannelNecessaryParam(channelParam);
        // A failed validation returns its own map with result false and skips all database and
        // cache work.
        if (!(Boolean) result.get(RESULT)) {
            return result;
        }
        //2、保存数据到数据库中，并更新缓存
        try {
            // Any exception from the save or from the cache refresh becomes a failure result
            // carrying the exception message instead of being thrown. This includes a cache
            // failure that happens after the save has already succeeded.
            updateChannelDBData(channelParam);
            updateChannelCacheData(channelParam);
            result = wrapResult(SUCCESS);
        } catch (Exception e) {
            result = wrapResult(e.getMessage());
        }
        return result;
    }

    /**
     * 校验渠道接口传入参数
     *
     * @param channelParam 渠道参数
     * @return 校验结果
     */
    private static Map<String, Object> checkChannelNecessaryParam(Map<String, Object> channelParam) {
        Object number = channelParam.get(NUMBER);
        // Checks run in a fixed order: number, then name, then both dates. The first failing check
        // ends validation.
        if (StringUtils.isBlank(channelParam.get(NUMBER))) {
            return wrapResult(ResManager.loadKDString(CHECKAPIPARAM, MESSAGEUTILS_1, BOSMSERVICEMESSAGE) + NUMBER);
        }
        if (StringUtils.isBlank(channelParam.get("name"))) {
            return wrapResult(ResManager.loadKDString(CHECKAPIPARAM, MESSAGEUTILS_1, BOSMSERVICEMESSAGE) + "name");
        } else {
            // A name that is not already an ILocaleString is cast to String and copied into both
            // zh_CN and zh_TW, and this replaces the map entry. Any other non-String value makes
            // the cast throw.
            if (!(channelParam.get("name") instanceof ILocaleString)) {
                ILocaleString name = new LocaleString();
                name.setLocaleValue_zh_CN((String) channelParam.get("name"));
                name.setLocaleValue_zh_TW((String) channelParam.get("name"));
                channelParam.put("name", name);
            }
        }
        //modifydate和createdate不能为null，需要平台生成
        if (StringUtils.isBlank(channelParam.get("createDate")) || StringUtils.isBlank(channelParam.get(MODIFYDATE))) {
            return wrapResult(ResManager.loadKDString(CHECKAPIPARAM, MESSAGEUTILS_1, BOSMSERVICEMESSAGE) + MODIFYDATE);
        }
        // The extra checks run only when the channel number is exactly "email".
        if ("email".equals(number)) {
            // All six SMTP and sender values are required, and the failure message does not say
            // which one is blank.
            Object[] arr = {channelParam.get("smtpHost"), channelParam.get("smtpPort"), channelParam.get("userName"), channelParam.get(PW_FIELD), channelParam.get("fromAccount"),
                    channelParam.get(FROMUSERNAME)};
            boolean exitBlankParam = false;
            for (int i = 0; i < arr.length; i++) {
                if (StringUtils.isBlank(arr[i])) {
                    exitBlankParam = true;
                    break;
                }
            }
            if (exitBlankParam) {
                return wrapResult(ResManager.loadKDString(CHECKAPIPARAM, MESSAGEUTILS_1, BOSMSERVICEMESSAGE));
            }
            //fromUserName是多语言，String转为多语言存储
            if (!(channelParam.get(FROMUSERNAME) instanceof ILocaleString)) {
                // The sender name is normalized the same way as the channel name: one string is
                // copied into zh_CN and zh_TW.
                ILocaleString fromUserName = new LocaleString();
                fromUserName.setLocaleValue_zh_CN((String) channelParam.get(FROMUSERNAME));
                fromUserName.setLocaleValue_zh_TW((String) channelParam.get(FROMUSERNAME));
                channelParam.put(FROMUSERNAME, fromUserName);
            }
            //password消息平台加密保存
            String pw = (String) channelParam.get(PW_FIELD);
            // A value that already starts with the fixed prefix is kept as it is, so it is not
            // encoded twice; any other value goes through Encrypters.encode. A blank password
            // cannot reach this line because the check above returns first.
            String pwAfterEncode = pw.startsWith("d@f*g:") ? pw : Encrypters.encode(pw);
            channelParam.put(PW_FIELD, pwAfterEncode);
        }
        // Success here only means validation passed; updateChannelData checks the result flag
        // before saving.
        return wrapResult(SUCCESS);
    }

    /**
     * 更新渠道数据库数据
     *
     * @param channelParam 渠道配置参数
     * @return 更新结果
     */
    private static Map<String, Object> updateChannelDBData(Map<String, Object> channelParam) {
        Object number = channelParam.get(NUMBER);
        // Every column that any branch below may set is loaded, so an existing record can be
        // updated in place.
        String properties = "number,name,category,mobileapp,serviceclass,enable,modifydate,createdate,smtphost,smtpport,username,password,fromaccount,fromusername" +
                ",tls,domain,smsapiurl,smscode,clientid,clientsecret,mobileappconfig,config";
        QFilter[] filters = new QFilter[]{new QFilter(NUMBER, "=", number)};
        // The lookup is by channel number. If no record exists, a new msg_channel object is
        // created, so this method both inserts and updates.
        DynamicObject targetChannle = BusinessDataServiceHelper.loadSingle(MSG_CHANNEL, properties, filters);
        if (targetChannle == null) {
            targetChannle = BusinessDataServiceHelper.newDynamicObject(MSG_CHANNEL);
        }
        // Common fields are copied for every channel. Map keys are camelCase and record fields are
        // lowercase, for example mobileApp becomes mobileapp.
        targetChannle.set(NUMBER, number);
        targetChannle.set("name", channelParam.get("name"));
        targetChannle.set("category", channelParam.get("category"));
        targetChannle.set("mobileapp", channelParam.get("mobileApp"));
        targetChannle.set("serviceclass", channelParam.get("serviceClass"));
        targetChannle.set(ENABLE, channelParam.get(ENABLE));
        targetChannle.set(MODIFYDATE, channelParam.get(MODIFYDATE));
        targetChannle.set("createdate", channelParam.get("createDate"));
        // Only the branch that matches the number writes its own fields; fields owned by other
        // branches keep their loaded values.
        if ("email".equals(number)) {
            targetChannle.set("smtphost", channelParam.get("smtpHost"));
            targetChannle.set("smtpport", channelParam.get("smtpPort"));
            targetChannle.set("username", channelParam.get("userName"));
            targetChannle.set(PW_FIELD, channelParam.get(PW_FIELD));
            targetChannle.set("fromaccount", channelParam.get("fromAccount"));
            targetChannle.set(FROMUSERNAME, channelParam.get(FROMUSERNAME));
            targetChannle.set("tls", channelParam.get("tls"));
            targetChannle.set("domain", channelParam.get("domain"));
        } else if ("sms".equals(number)) {
            targetChannle.set("smsapiurl", channelParam.get("smsApiUrl"));
            targetChannle.set("smscode", channelParam.get("smsCode"));
            targetChannle.set("clientid", channelParam.get("clientId"));
            targetChannle.set("clientsecret", channelParam.get("clientSecret"));
        } else if ("yunzhijia".equals(number)) {
            targetChannle.set("mobileappconfig", channelParam.get("mobileAppConfig"));
        } else {
            targetChannle.set("mobileappconfig", channelParam.get("mobileAppConfig"));
        }
        //重试次数和步长
        Object timeStep = channelParam.get("timeStep");
        Object retries = channelParam.get("retries");
        // The retry config is rewritten when at least one of the two values is present. When
        // neither is given, the loaded config value is left untouched.
        if (StringUtils.isNotBlank(timeStep) || StringUtils.isNotBlank(retries)) {
            JSONObject retryConfig = new JSONObject();
            retryConfig.put("timestep", timeStep);
            retryConfig.put("retries", retries);
            targetChannle.set("config", retryConfig.toJSONString());
        }
        // The save comes before the log entry, so the log records only a save that completed.
        SaveServiceHelper.save(new DynamicObject[]{targetChannle});

        //保存消息渠道操作日志
        addOperateLog(MSG_CHANNEL, ResManager.loadKDString("保存", "MessageUtils_2", BOSMESSAGECOMMON), number + ResManager.loadKDString("数据库更新成功", "MessageUtils_3", BOSMESSAGECOMMON));
        // updateChannelData does not read this return value; problems reach it as exceptions
        // instead.
        return wrapResult(SUCCESS);
    }

    /**
     * 刷新消息渠道缓存
     * @param channelParam 渠道配置参数
     * @return map
     */
    private static Map<String, Object> updateChannelCacheData(Map<String, Object> channelParam) {
        //1、更新渠道macs缓存
        MessageChannelUtils.updateMsgChannelTagKeyInCache();
        //2、更新渠道kapis缓存
        String number = (String) channelParam.get(NUMBER);
        // Unboxing requires the enable entry to be a non-null Boolean. A null or another type
        // throws, and updateChannelData turns that into a failure result.
        boolean enable = (Boolean) channelParam.get(ENABLE);
        // The second argument is the inverse of enable, so disabling a channel passes true.
        MsgServiceCache.refreshMsgChannelCacheInfo(number, !enable);
        //保存消息渠道操作日志
        addOperateLog(MSG_CHANNEL, ResManager.loadKDString("保存", "MessageUtils_2", BOSMESSAGECOMMON), number + ResManager.loadKDString("缓存更新成功", "MessageUtils_4", BOSMESSAGECOMMON));
        // The caller ignores the return value.
        return null;
    }

    /**
     * 启用关闭云之家渠道时判断另一渠道是否已开启
     *
     * @param pkId   渠道ID
     * @param number 渠道number
     */
    public static void wrapYunzhijiaChannel(Object pkId, String number) {
        //云之家传入ID--关闭云之家生活圈
        if ((StringUtils.isNotBlank(pkId) && pkId.equals(475756772099906560L)) || (StringUtils.isNotBlank(number) && "yunzhijia".equalsIgnoreCase(number))) {
            // Each condition matches either a fixed ID or a channel number (case-insensitive), and
            // a match disables the record with the other fixed ID. Both checks can fire in one
            // call, for example when one ID is passed together with the other number. pkId.equals
            // matches only when pkId is a Long with that value.
            setEnable(788906877554546688L, Boolean.FALSE);
        }
        //生活圈传入ID--关闭云之家
        if ((StringUtils.isNotBlank(pkId) && pkId.equals(788906877554546688L)) || (StringUtils.isNotBlank(number) && "yunzhijiaeco".equalsIgnoreCase(number))) {
            setEnable(475756772099906560L, Boolean.FALSE);
        }
    }

    /**
     * 更改渠道启用状态
     *
     * @param pkId   渠道ID
     * @param enable 是否启用
     * @return 是否执行更改渠道状态操作
     */
    public static boolean setEnable(Object pkId, boolean enable) {
        //更改消息渠道启用状态   1.关闭,从消息类型支持表单中筛选数据
        //                    2.开启,不做处理
        String channelName = "";
        // The update runs in its own new transaction, separate from any caller transaction, and
        // the finally block closes it on every path.
        TXHandle tx = TX.requiresNew();
        try {
            // pkId must identify an existing channel, because the loaded object is used without a
            // null check.
            DynamicObject msgChannel = BusinessDataServiceHelper.loadSingle(pkId, MSG_CHANNEL);
            // When the stored state already matches, the method returns false before anything is
            // saved, logged or recached; the finally block still closes the transaction.
            if (msgChannel.getBoolean(ENABLE) == enable) {
                return false;
            }
            // The name is kept for the log entries and for removing it from each type's
            // channelname list.
            channelName = msgChannel.getString("name");
            msgChannel.set(ENABLE, enable);
            // modifydate is set to the current epoch milliseconds.
            msgChannel.set(MODIFYDATE, System.currentTimeMillis());
            SaveServiceHelper.save(new DynamicObject[]{msgChannel});
            //更改渠道缓存状态
            //更新渠道macs缓存
            MessageChannelUtils.updateMsgChannelTagKeyInCache();
            //更新渠道kapis缓存
            MsgServiceCache.refreshMsgChannelCacheInfo(msgChannel.getString(NUMBER), !enable);
        } catch (Exception e) {
            // On failure the save is rolled back, a log entry is written with the channel name
            // (empty if loading failed), and the exception is rethrown.
            tx.markRollback();
            addOperateLog(MSG_CHANNEL, ResManager.loadKDString("修改消息渠道启用状态", "MessageUtils_5", BOSMESSAGECOMMON), channelName);
            throw e;
        } finally {
            tx.close();
        }
        // Type cleanup runs only after the transaction has closed, so the rollback above does not
        // cover it.
        if (!enable) {
            addOperateLog(MSG_CHANNEL, ResManager.loadKDString("禁用消息渠道", "MessageUtils_6", BOSMESSAGECOMMON), channelName + ResManager.loadKDString("渠道禁用成功", "MessageUtils_7", BOSMESSAGECOMMON));
            // removeChannelInMsgType saves the edited types; each returned id is then reloaded and
            // written back into the type cache.
            List<Object> typeIds = removeChannelInMsgType(pkId, channelName);
            // 更新缓存
            for (Object id : typeIds) {
                updateChannelsOfTypeInCache(id);
            }
        } else {
            addOperateLog(MSG_CHANNEL, ResManager.loadKDString("启用消息渠道", "MessageUtils_8", BOSMESSAGECOMMON), channelName + ResManager.loadKDString("渠道启用成功", "MessageUtils_9", BOSMESSAGECOMMON));
        }
        return true;
    }

    /**
     * 从消息类型中移除渠道信息
     *
     * @param channelId   渠道ID
     * @param channelName 渠道名称
     * @return 受影响的类型Id
     */
    public static List<Object> removeChannelInMsgType(Object channelId, String channelName) {
        List<Object> typeIds = new ArrayList<>();
        // 1.查询受影响的消息类型：渠道字段包含当前禁用的渠道Id
        String selectedFields = "id, number, channels, modifydate, name, channelname";
        // The like filter matches substrings. For example, channel id 123 also matches a stored
        // list "1234,5". Such a type is saved unchanged, because removeElementInArray drops only
        // exact matches, but it is still returned and recached.
        QFilter[] filters = {new QFilter(CHANNELS, "like", "%" + channelId + "%")};
        DynamicObject[] typeObjects = BusinessDataServiceHelper.load("msg_type", selectedFields, filters);
        // Returns an empty list without saving when no type matches.
        if (typeObjects == null || typeObjects.length == 0) {
            return typeIds;
        }
        for (DynamicObject typeObject : typeObjects) {
            // 2.更新消息类型的渠道字段、渠道名称
            String newChannels = removeElementInArray(typeObject.getString(CHANNELS).split(","), channelId.toString());
            String newChannelName = removeElementInArray(typeObject.getString("channelname").split(","), channelName);
            typeObject.set(CHANNELS, newChannels);
            typeObject.set("channelname", newChannelName);
            // The id is collected for every loaded type, whether or not its lists changed.
            typeIds.add(typeObject.get("id"));
        }
        // 3.批量更新
        SaveServiceHelper.save(typeObjects);
        return typeIds;
    }

    /**
     * 从Array数组中剔除目标字符串
     *
     * @param tarArray 源Array
     * @param tar      目标字符串
     * @return 剔除字符串
     */
    private static String removeElementInArray(String[] tarArray, String tar) {
        // Blank entries and entries equal to tar (ignoring case) are dropped, and the rest are
        // rejoined with commas. For example, ["", "11", "22", "11"] with tar "11" gives "22".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tarArray.length; i++) {
            if (!StringUtils.isNotBlank(tarArray[i]) || tarArray[i].equalsIgnoreCase(tar)) continue;
            sb.append(tarArray[i]).append(',');
        }
        String newStr = sb.toString();
        // Removes the comma added after the last kept element; an empty result stays empty.
        newStr = newStr.length() != 0 ? newStr.substring(0, newStr.length() - 1) : newStr;
        return newStr;
    }

    /**
     * 使用指定的消息类型Id查询消息类型，并把查询到的类型信息缓存
     *
     * @param typeId 消息类型ID
     */
    public static void updateChannelsOfTypeInCache(Object typeId) {
        // typeId must be a Long, or the cast throws. getTypeData looks the type up by id because
        // number is null.
        Map<String, Object> typeInfo = getTypeData((Long) typeId, null);
        //更新缓存
        if (!typeInfo.isEmpty()) {
            String typeNumber = (String) typeInfo.get(NUMBER);
            MsgServiceCacheHelper.putMessageTypeCache(typeNumber, SerializationUtils.toJsonString(typeInfo));
        }
    }

    //组装返回结果
    public static Map<String, Object> wrapResult(String description) {
        // Only the exact string SUCCESS gives result true and code "0". Any other text, including
        // null, gives result false and code "400". The description is the localized prefix
        // followed by the raw text, for example the success prefix followed by "success".
        Map<String, Object> sendResult = new HashMap<>();
        if (SUCCESS.equals(description)) {
            sendResult.put(RESULT, true);
            sendResult.put("code", "0");
            sendResult.put("description", ResManager.loadKDString("操作成功", "MessageUtils_10", BOSMESSAGECOMMON) + description);
        } else {
            sendResult.put(RESULT, false);
            sendResult.put("code", "400");
            sendResult.put("description", ResManager.loadKDString("操作失败", "MessageUtils_11", BOSMESSAGECOMMON) + description);
        }
        logger.info("MessageUtils--result: " + description);
        return sendResult;
    }

    /**
     * Adds the payload under "data" on top of the single-argument result.
     */
    public static Map<String, Object> wrapResult(String description, Object data) {
        Map<String, Object> sendResult = wrapResult(description);
        sendResult.put("data", data);
        return sendResult;
    }

    /**
     * Only result is overwritten; code and description still follow the SUCCESS check. For
     * example, true with description "x" gives result true with code "400".
     */
    public static Map<String, Object> wrapResult(boolean result, String description, Object data) {
        Map<String, Object> sendResult = wrapResult(description, data);
        sendResult.put(RESULT, result);
        return sendResult;
    }



    /**
     * 根据模板编号获取模板多语言、业务插件信息
     *
     * @param templateNumber 模板编号
     * @return msgtemplate  bizplugin 封装到map中
     */
    public static Map<String, Object> getMessageTemplateLocalByNumber(String templateNumber) {
        // This is a number-only lookup, so a blank number leaves type and channel null and returns
        // an empty map.
        logger.info("getMessageTemplateLocalByNumber-templateNumber:" + templateNumber);
        return getMessageTemplateInfo(templateNumber, null, null, null, null);
    }


    /**
     * 获取业务插件中使用的多语言
     *
     * @param templateNumber 模板编号
     * @param type           消息类型
     * @param channel        消息渠道(tag)
     * @param scene          场景
     * @param entityNumber   实体
     * @return 模板集合
     */
    public static List<ILocaleString> getMessageTemplateLocale(String templateNumber, String type, String channel, String scene, String entityNumber) {
        logger.info("getMessageTemplateLocale-api-templateNumber:" + templateNumber);
        List<ILocaleString> templates = new ArrayList<>();
        // The list holds at most one template. It is empty when nothing matches or the match has
        // no tplContent.
        Map<String, Object> mapData = getMessageTemplateInfo(templateNumber, type, channel, scene, entityNumber);
        if (!mapData.isEmpty()) {
            Object tpl = mapData.get(TPLCONTENT);
            if (StringUtils.isNotBlank(tpl)) {
                // tplContent is stored as the JSON of a locale map, so it is parsed back into a
                // LocaleString here.
                ILocaleString template = (ILocaleString) SerializationUtils.fromJsonString((String) mapData.get(TPLCONTENT), LocaleString.class);
                templates.add(template);
            }
        }
        return templates;
    }

    /**
     * 使用模板编号或者<消息类型、渠道、场景、实体>获取模板多语言、业务插件信息
     *
     * @param templateNumber 模板编号
     * @param type           消息类型
     * @param channel        消息渠道
     * @param scene          消息场景
     * @param entityNumber   实体编码
     * @return mapData
     */
    public static Map<String, Object> getMessageTemplateInfo(String templateNumber, String type, String channel, String scene, String entityNumber) {
        logger.info(String.format("getMessageTemplateInfo, number:[%s], type:[%s], channel:[%s], scene:[%s], entity:[%s]", templateNumber, type, channel, scene, entityNumber));
        Map<String, Object> mapData = new HashMap<>();
        // Requires either a template number or both a type and a channel; otherwise it returns an
        // empty map without touching the cache or the database.
        if (StringUtils.isBlank(templateNumber) && (StringUtils.isBlank(type) || StringUtils.isBlank(channel))) {
            return mapData;
        }
        // 获取缓存中是否存在
        String templateCacheData = null;
        // A non-blank number takes precedence, and type, channel, scene and entity are then
        // ignored.
        boolean isUserTemplateNumber = StringUtils.isNotBlank(templateNumber) ? Boolean.TRUE : Boolean.FALSE;
        if (isUserTemplateNumber) {
            templateCacheData = MsgServiceCacheHelper.getTemplateCache(templateNumber);
        } else {
            // A blank scene becomes "default" and a blank entity becomes "wf_task". These defaults
            // are also used in the query and in the cache keys.
            scene = StringUtils.isBlank(scene) ? "default" : scene;
            entityNumber = StringUtils.isBlank(entityNumber) ? "wf_task" : entityNumber;
            templateCacheData = MsgServiceCacheHelper.getTemplateCache(type, channel, scene, entityNumber);
        }
        // A cached value is used only when it is non-blank and contains both key names as text;
        // otherwise the database is queried and the cache is refilled.
        if (!StringUtils.isBlank(templateCacheData) && templateCacheData.contains(BIZPLUGIN) && templateCacheData.contains(TPLCONTENT)) {
            // 命中缓存，获取到了消息模板
            mapData = (Map<String, Object>) SerializationUtils.fromJsonString(templateCacheData, Map.class);
        } else {
            /* 查询数据库 */
            // 组装模板筛选条件
            QFilter[] filters = null;
            if (isUserTemplateNumber) {
                filters = new QFilter[]{new QFilter(NUMBER, "=", templateNumber)};
            } else {
                QFilter f1 = new QFilter(MSGTYPE, "=", type);
                QFilter f2 = new QFilter("msgchannel", "=", channel);
                // Scenes are stored as a comma list, so the filter uses like and the exact scene
                // is checked again below. For example, scene "a" matches a stored "ab,c" here but
                // is rejected by the split check.
                QFilter f3 = new QFilter(MSGSCENE, "like", "%" + scene + "%");
                QFilter f4 = new QFilter("msgentity", "=", entityNumber);
                filters = new QFilter[]{f1, f2, f3, f4};
            }
            String selectFileds = "id, number, msgtype, msgchannel, msgscene, msgentity, msgtemplate, bizplugin";
            DynamicObject[] tplObjects = BusinessDataServiceHelper.load("msg_template", selectFileds, filters);
            // When no rows are found, an empty map is returned and nothing is cached, so the next
            // call queries the database again.
            if (!(tplObjects == null || tplObjects.length == 0)) {
                ILocaleString templateContent = new LocaleString();
                String bizPluginInfo = null;

                if (!isUserTemplateNumber) {
                    /* 编号为空、使用类型、渠道、场景、实体共同筛选模板时 */
                    boolean hasScene = false;
                    DynamicObject tpl = null;
                    // The first loaded row with a case-insensitive exact scene entry wins. Its
                    // locale values are copied into templateContent and its plugin string is kept.
                    for (int i = 0, len = tplObjects.length; i < len; i++) {
                        tpl = tplObjects[i];
                        String msgScene = tpl.getString(MSGSCENE);
                        String[] msgSceneArr = msgScene.split(",");
                        for (int j = 0, length = msgSceneArr.length; j < length; j++) {
                            if (!scene.equalsIgnoreCase(msgSceneArr[j])) {
                                continue;
                            }
                            // 设置hasScene 标识符
                            ILocaleString tplContent = tpl.getLocaleString("msgtemplate");
                            //业务插件使用多语言
                            for (String lang : tplContent.keySet()) {
                                templateContent.put(lang, tplContent.getItem(lang));
                            }
                            bizPluginInfo = tpl.getString(BIZPLUGIN);
                            hasScene = true;
                            break;
                        }
                        if (hasScene) {
                            break;
                        }
                    }
                    // If like found rows but none has an exact scene entry, an empty map is
                    // returned and nothing is written to the cache.
                    if (!hasScene) {
                        return mapData;
                    }
                    mapData.put(TPLCONTENT, SerializationUtils.toJsonString(templateContent));
                    mapData.put(BIZPLUGIN, bizPluginInfo);
                    // 每个场景存一份缓存
                    String[] sceneArray = tpl.getString(MSGSCENE).split(",");
                    for (String s : sceneArray) {
                        if (StringUtils.isNotBlank(s)) {
                            MsgServiceCacheHelper.putTemplateCache(type, channel, s, entityNumber, SerializationUtils.toJsonString(mapData));
                        }
                    }
                    return mapData;
                }
                /* 根据编号取模板内容 */
                DynamicObject tpl = tplObjects[0];
                ILocaleString tplContent = tpl.getLocaleString("msgtemplate");
                //业务插件使用多语言
                for (String lang : tplContent.keySet()) {
                    templateContent.put(lang, tplContent.getItem(lang));
                }
                bizPluginInfo = tpl.getString(BIZPLUGIN);
                mapData.put(TPLCONTENT, SerializationUtils.toJsonString(templateContent));
                mapData.put(BIZPLUGIN, bizPluginInfo);
                // 模板信息存到缓存中
                MsgServiceCacheHelper.putTemplateCache(templateNumber, SerializationUtils.toJsonString(mapData));
            }
        }
        return mapData;
    }
    /**
     * 判断消息的所有附件大小是否超出限制
     *
     * @param attachments 消息附件
     * @return 是否超出限制
     */
    public static boolean isAttachmentBeyondLimit(List<byte[]> attachments) {
        // Sizes are summed into a long and compared with a strict greater-than, so a total of
        // exactly 5242880 bytes (5*1024*1024) is within the limit. An empty list gives 0 and
        // false.
        boolean isAttachmentBeyondLimit = Boolean.FALSE;
        long size = 0;
        for (byte[] bt : attachments) {
            size += bt.length;
        }
        if (size > ATTACHMENTSIZELIMIT) {
            isAttachmentBeyondLimit = Boolean.TRUE;
        }
        return isAttachmentBeyondLimit;
    }

    /**
     * 判断消息内容是否超长（超过512*1024个字符）
     *
     * @return 是否超出限制
     */
    public static boolean isMessageContentBeyondLimit(ILocaleString messageContent) {
        boolean isContentBeyondLimit = Boolean.FALSE;
        // Only the value returned by getLocaleValue is checked, not every locale. 524288 is
        // 512*1024 characters; a longer string returns true and a null value returns false.
        String content = messageContent.getLocaleValue();
        if (content != null && content.length() > 524288L) {
            isContentBeyondLimit = Boolean.TRUE;
        }
        return isContentBeyondLimit;
    }



    /**
     * 根据消息类型number获取消息类型信息
     *
     * @param number 消息类型number
     * @return 消息类型信息
     */
    public static Map<String, Object> getMessageTypeInfo(String number) {
        Map<String, Object> typeInfo = new HashMap<>();
        // 获取缓存中是否存在
        String typeData = MsgServiceCacheHelper.getMessageTypeCache(number);
        // Invalid cached JSON is logged and treated as a cache miss, which leaves typeInfo empty.
        if (StringUtils.isNotBlank(typeData)) {
            try {
                typeInfo = (Map<String, Object>) SerializationUtils.fromJsonString(typeData, Map.class);
            } catch (Exception e) {
                logger.info(String.format("invalid json string[%s] with error[%s]", typeData, e.getMessage()));
            }
        }
        // On a miss, the cache is overwritten with whatever getTypeData returned, including an
        // empty map. An empty parsed map counts as a miss, so such an entry leads to another query
        // on the next call.
        if (StringUtils.isBlank(typeData) || typeInfo.isEmpty()) {
            // 未命中缓存，查询数据库
            typeInfo = getTypeData(null, number);
            //重新更新缓存
            MsgServiceCacheHelper.putMessageTypeCache(number, SerializationUtils.toJsonString(typeInfo));
        }
        return typeInfo;
    }

    /**
     * 根据id或者number查询指定的消息类型
     *
     * @param typeId 消息类型ID
     * @param number 消息类型编号
     * @return 消息类型
     */
    private static Map<String, Object> getTypeData(Long typeId, String number) {
        Map<String, Object> typeInfo = new HashMap<>();
        // 根据number 或者id 查询数据库
        QFilter[] filters = null;
        // An id takes precedence over the number; the number filter is used only when typeId is
        // blank.
        if (StringUtils.isNotBlank(typeId)) {
            filters = new QFilter[]{new QFilter("id", "=", typeId)};
        } else {
            filters = new QFilter[]{new QFilter(NUMBER, "=", number)};
        }
        try {
            // Any exception in this block, for example from Long.parseLong on a non-numeric
            // channel id, is logged and produces an empty map.
            DynamicObject typeObj = BusinessDataServiceHelper.loadSingle("msg_type", "id,number,channels", filters);
            // 获取类型的标识
            String typeNumber = typeObj.getString(NUMBER);
            String chennelIds = typeObj.getString(CHANNELS);
            // typeId is reset from the loaded row, so the map carries the id even when the lookup
            // was by number.
            typeId = typeObj.getLong("id");
            StringBuilder channelNumbers = new StringBuilder();
            if (StringUtils.isNotBlank(chennelIds)) {
                // One leading comma is dropped and blank entries are skipped. For example,
                // ",11,,22" gives ids [11, 22].
                String channelIDs = chennelIds.trim().startsWith(",") ? chennelIds.substring(1) : chennelIds;
                List<Long> channelIdList = new ArrayList<>();
                for (String channelId : channelIDs.split(",")) {
                    if (channelId == null || StringUtils.isBlank(channelId)) {
                        continue;
                    }
                    channelIdList.add(Long.parseLong(channelId));
                }
                if (channelIdList.size() != 0) {
                    QFilter[] channeleFilters = new QFilter[]{new QFilter("id", "in", channelIdList)};
                    // Numbers are joined in the order of the loaded array, and ids with no
                    // msg_channel row contribute nothing.
                    DynamicObject[] channelObjs = BusinessDataServiceHelper.load(MSG_CHANNEL, "id,number", channeleFilters);
                    if (channelObjs != null && channelObjs.length > 0) {
                        DynamicObject channelObj = null;
                        for (int i = 0; i < channelObjs.length; i++) {
                            channelObj = channelObjs[i];
                            if (i == channelObjs.length - 1) {
                                channelNumbers.append(channelObj.getString(NUMBER));
                            } else {
                                channelNumbers.append(channelObj.getString(NUMBER)).append(',');
                            }
                        }
                    }
                }
            }
            //引擎内部增加站内消息渠道
            if ("notice".equalsIgnoreCase(typeNumber)) {
                // For a type numbered "notice" (any case), "sysnotice" is appended: "email"
                // becomes "email,sysnotice", and an empty list becomes "sysnotice".
                if (channelNumbers.length() != 0) {
                    channelNumbers.append(",").append("sysnotice");
                } else {
                    channelNumbers.append("sysnotice");
                }
            }
            // channels holds channel numbers, not the stored ids.
            typeInfo.put("id", typeId);
            typeInfo.put(NUMBER, typeNumber);
            typeInfo.put(CHANNELS, channelNumbers.toString());
        } catch (Exception e) {
            logger.info("getTypeData--queryDBHasException:" + e.getMessage());
        }
        return typeInfo;
    }

    /**
     * 清除消息内容中的html标签
     *
     * @param messageInfo 消息体
     */
    public static void clearHtmlTags(MessageInfo messageInfo) {
        // A null messageInfo is ignored. Each locale value of the message content is rewritten
        // through MessageHtmlFormatUtil.clearHtmlTags.
        if (messageInfo != null) {
            if (messageInfo.getMessageContent() != null) {
                ILocaleString messageContent = messageInfo.getMessageContent();
                for (Map.Entry<String, String> entry : messageInfo.getMessageContent().entrySet()) {
                    String k = entry.getKey();
                    String v = entry.getValue();
                    messageContent.setItem(k, MessageHtmlFormatUtil.clearHtmlTags(v));
                }
            }
            // The plain content field is processed even when the locale content is null.
            messageInfo.setContent(MessageHtmlFormatUtil.clearHtmlTags(messageInfo.getContent()));
        }
    }
}
