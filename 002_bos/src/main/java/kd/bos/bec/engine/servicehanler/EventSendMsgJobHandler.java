/*
 * Builds a message from a business event's subscription configuration and sends it to the
 * receivers that configuration resolves. execute restores the dispatch context, records the event
 * line, applies the configuration and creates an event log. It then calls buildMessageInfo and
 * sends the message only if getEnableUsers finds at least one enabled receiver. buildMessageInfo
 * has two paths: entity events resolve receivers, expressions and links against the loaded
 * business record, and other events use a variable scope built from the source job's event JSON.
 * Progress text collects in one StringBuilder, which the finally block logs and saves into the
 * event log on success and on failure.
 */
package kd.bos.bec.engine.servicehanler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.EventParticipantCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * @Description 事件-发送消息
 */
public class EventSendMsgJobHandler extends AbstractEventServiceJobHandler {

    /**
     * Key in the parsed content map that holds the email body; it is read only on the email
     * channel path.
     */
    private static final String EMAIL_CONTENT = "emailContent";

    /**
     * Key in the parsed content map that holds the email subject; it is read only on the email
     * channel path.
     */
    private static final String EMAIL_TITLE = "emailTitle";

    /**
     * 事件发送消息服务
     */
    public static final String TYPE = "event-send-message";

    /**
     * 类型
     */
    @Override
    public String getType(){
        return TYPE;
    }

    @Override
    public String getName() {
        return "execute event operation service";
    }

    /**
     * 消息 标题
     */
    public static final String CFG_TITLE = "title";
    /**
     * 消息 内容
     */
    public static final String CFG_CONTENT = "content";
    /**
     * 消息 发送关联人
     */
    public static final String CFG_RECEIVER = "receivervalue";
    /**
     * 消息 发送类型
     */
    public static final String CFG_NOTIFYTYPE = "notifytype";

    /**
     * Error code key for the KDException thrown when buildMessageInfo returns null.
     */
    public static final String ERROR = "bos.wf.Event.sendMsgService.error";

    public static final String ERRORMESSAGE = "can not build messageinfo .";

    /**
     * Key in the subscription config whose value is a JSON object describing how to build the link
     * URL.
     */
    public static final String URLVALUE = "urlvalue";

    /**
     * If the URL config map holds this key, the URL comes from WfUtils.pluginCalculator; otherwise
     * it comes from WfUtils.buildUrlInfo.
     */
    public static final String CLASS = "class"; //自定义插件配置标识
    /**
     * 执行事件json定义的操作
     *
     * @param job
     * @param configuration
     * @param execution
     * @param commandContext
     */
    @Override
    public void execute(EvtJobEntity job, String configuration,
                        ExecutionEntity execution, CommandContext commandContext) {
        // The finally block appends end minus this value as the total run time in ms.
        long begin = System.currentTimeMillis();;
        log.info(String.format("执行EventSendMsgJobHandler：%s", begin));
        // The context is restored before the try so the catch block can pass it to
        // formatExecptionMsg and sendEventErrorMsg.
        EventDispatchContext edContext = restoreEventContext(configuration);
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("开始执行发送消息服务：","EventSendMsgJobHandler_0","bos-wf-engine",new Object[0]));
        // This stays null if anything fails before buildEventLog, and then the finally block only
        // logs the text and saves nothing.
        EventLogEntity evtLog = null;
        try {
            transferEvtLine(job, commandContext,sb);
            if (WfUtils.isNotEmpty(configuration)) {
                // The configuration is applied to edContext before the message is built, because
                // buildMessageInfo reads the subscription config from the context.
                changeContext(configuration, edContext);
            }
            // The log entity is created before the message is built, so a failure in
            // buildMessageInfo is still recorded by the finally block.
            evtLog = buildEventLog(edContext,job);
            // 构建messageinfo
            MessageInfo info = buildMessageInfo(edContext,job);
            if (info == null) {
                // This happens only when the subscription config is empty; the exception goes to
                // the catch block, which sends an error notice and rethrows.
                throw new KDException(new ErrorCode(ERROR, ERRORMESSAGE), new Object[] {configuration});
            }
            sb.append(ResManager.loadKDString("生成发送消息，messageInfo：", "EventSendMsgJobHandler_3","bos-wf-engine",new Object[0]))
                    .append(SerializationUtils.toJsonString(info)).append("。");
            if(info != null){
                //校验消息接收人是否有效
                List<Long> enableUsers = getEnableUsers(sb, info.getUserIds());
                if (enableUsers.isEmpty()) {
                    sb.append("");
                }else{
                    // 发送消息
                    long beginSendMessage = System.currentTimeMillis();
                    log.info(String.format("调用发送消息接口：%s", beginSendMessage));
                    // The call is timed separately, and its duration is appended to the log text.
                    MessageCenterServiceHelper.sendMessage(info);
                    long endSendMessage = System.currentTimeMillis();
                    log.info(String.format("发送消息接口调用完成：%s", endSendMessage));
                    sb.append(ResManager.loadKDString("发送信息耗时","EventSendMsgJobHandler_9","bos-wf-engine",new Object[0])).
                            append(endSendMessage - beginSendMessage);
                }
            }
        } catch (Exception e) {
            // The failure text is the label, the job id and then the exception message.
            sb.append(ResManager.loadKDString("事件【发送信息","EventSendMsgJobHandler_5","bos-wf-engine",new Object[0]));
            sb.append(job.getId());
            sb.append(ResManager.loadKDString("】执行失败，原因：","EventSendMsgJobHandler_6","bos-wf-engine",new Object[0]));
            sb.append(e.getMessage());

            String errorMsg = formatExecptionMsg(job, edContext, e);
            // A nested try keeps a failure of the error notice from replacing the original
            // exception; its stack trace only goes into the log text.
            try {
                // 发送异常提醒
                 sendEventErrorMsg(edContext, errorMsg,job);
            }catch(Exception se) {
                sb.append(ResManager.loadKDString("发送异常消息失败！详细信息：","EventSendMsgJobHandler_7","bos-wf-engine",new Object[0])).append(WfUtils.getExceptionStacktrace(se));
            }
            // The original exception is rethrown so the caller sees the failure; the finally block
            // still saves the log.
            throw e;
        }finally {
            long end = System.currentTimeMillis();
            log.info(String.format("EventSendMsgJobHandler执行完毕：%s",end));
            sb.append(ResManager.loadKDString("执行sendmessagejobhandler耗时：","EventSendMsgJobHandler_10","bos-wf-engine",new Object[0])).append(end-begin).append("ms。");
            log.info(sb.toString());
            // The log is saved only when buildEventLog succeeded.
            if (evtLog != null) {
                evtLog.setContent(sb.toString());
                EvtLogUtils.saveEvtLog(evtLog);
            }
        }

    }

    /**
     * Checks each id with UserServiceHelper.isUserEnable, keeps enabled ids in their input order,
     * and appends disabled ids to sb inside the bracketed label. For example, users [1,2,3] with 2
     * disabled returns [1,3] and appends "2,]；". Duplicate ids are checked and kept each time, and
     * an empty input returns an empty list with empty brackets.
     */
    private List<Long> getEnableUsers(StringBuilder sb, List<Long> users) {
        List<Long> enableUsers = new ArrayList<>(users.size());
        sb.append(ResManager.loadKDString("失效人员ID为：[","EventSendMsgJobHandler_4","bos-wf-engine",new Object[0]));
        for (Long uid : users) {
            if (UserServiceHelper.isUserEnable(uid)) {
                enableUsers.add(uid);
            }else{
                sb.append(uid).append(',');
            }
        }
        sb.append("]；");
        return enableUsers;
    }

    /**
     * 构建messageinfo
     *
     * @param edContext
     * @return 消息体
     */
    private MessageInfo buildMessageInfo(EventDispatchContext edContext,EvtJobEntity job) {

        // The job's business key is used only as the pkId argument when building link URLs.
        String pkId =  job.getBusinessKey();

        //消息配置信息
        String subscriptionCfg = edContext.getSubscriptionConfig();

        //用户语言
        String lang  =  RequestContext.get().getLang().toString();

        // An empty subscription config returns null, and execute turns that into a KDException.
        if (WfUtils.isNotEmpty(subscriptionCfg)) {
            MessageInfo info = new MessageInfo();
            Map<String, Object> cfg =
                    (Map<String, Object>)SerializationUtils.fromJsonString(subscriptionCfg, Map.class);
            KDBizEvent event = edContext.getEvent();

            //消息发送类型
            String channel = (String)cfg.get(CFG_NOTIFYTYPE);
            log.info(String.format("选择的消息渠道为:%s", channel));

            // Channel is split on commas. For example, "x,email" gives length 2 with email second
            // and selects the email path. "email" alone gives length 1, and "a,email,b" gives
            // length 3, so both use the plain message path.
            String[] channelArray = new String[0];
            if(StringUtil.isNotBlank(channel))
                channelArray =channel.split(",");


            //实体事件中
            if (event instanceof EntityEvent) {
                //获得实体编码
                EntityEvent entityEvent = (EntityEvent)event;
                String entityNumber = entityEvent.getEntityNumber();
                List<String> businesskeys = entityEvent.getBusinesskeys();
                // Only the first business key is used, both for the record load and for the
                // variable scope.
                String busineseeKey = businesskeys.get(0);

                String receiver = (String)cfg.get(CFG_RECEIVER);

                // The same scope serves participant calculation, expression parsing and URL
                // building for this record.
                BusinessModelVariableScope bvs = new BusinessModelVariableScope(busineseeKey, entityNumber);

                // Receiver ids are computed from the receiver config evaluated against the loaded
                // record.
                List<Long> participantList =
                        EventParticipantCalculatorUtil.participantCalculator(receiver,
                                BusinessDataServiceHelper.loadSingle(busineseeKey, entityNumber), bvs, edContext);

                // 标题内容
                String content = (String)cfg.get(CFG_CONTENT);

                Map<String,Object> msgMap = new HashMap<>();
                try {
                    // Content may itself be JSON with title, content, emailTitle and emailContent
                    // keys. If parsing throws, the raw content and the config title are put into a
                    // two-key map instead.
                    msgMap = (Map<String,Object>)SerializationUtils.fromJsonString(content, Map.class);
                }catch(Exception e){
                    msgMap.put("content",content);
                    msgMap.put("title",(String)cfg.get(CFG_TITLE));
                }

                //获取业务实体对象
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(busineseeKey, entityNumber);

                //邮箱消息内容
                if(StringUtil.isNotBlank(channel) && channelArray.length > 1 && channelArray[1].equals("email") && channelArray.length < 3){

                    String emailTitle="";
                    String emailContent="";

                    // The plain title and content are reused for email only when both email keys
                    // are absent and the plain content is present. Any other mix reads the email
                    // keys.
                    if(msgMap.get(EMAIL_TITLE) == null && msgMap.get(EMAIL_CONTENT) == null && msgMap.get(CFG_CONTENT) != null){
                        emailTitle = (String)msgMap.get(CFG_TITLE);
                        emailContent = (String)msgMap.get(CFG_CONTENT);
                    }else {
                        emailTitle = (String)msgMap.get(EMAIL_TITLE);
                        emailContent = (String)msgMap.get(EMAIL_CONTENT);
                    }

                    // A link is built only when the email body holds the {billformUrl}
                    // placeholder; otherwise the body is used as written.
                    if(emailContent.contains("{billformUrl}")) {

                        log.info(String.format("富文本中包含链接:%s",emailContent));

                        String url  = (String)cfg.get(URLVALUE);
                        if(!StringUtils.isBlank(url) && url != null) {

                            Map<String, Object> configMap =
                                    (Map<String, Object>)SerializationUtils.fromJsonString(url, Map.class);
                            String buildUrlInfo = null;
                            if (configMap.get(CLASS) != null) {

                                // A configured plugin class computes the URL from the context
                                // instead of the record.
                                buildUrlInfo = WfUtils.pluginCalculator(configMap, edContext);

                            } else {
                                buildUrlInfo = WfUtils.buildUrlInfo(obj, bvs, configMap, pkId);
                            }

                            log.info(String.format("替换{billformUrl}前内容为：%s", emailContent));

                            //替换内容
                            emailContent = emailContent.replaceAll("(<a.+?href=)\".*?\\{billformUrl\\}.*?\"", String.format("$1\"%s\"", buildUrlInfo));
                            log.info(String.format("替换{billformUrl}后内容为：%s", emailContent));
                        }
                    }


                    //国际化转换
                    emailTitle = ExpressionCalculatorUtil.contentParser(emailTitle, busineseeKey, entityNumber, bvs,lang, false);
                    emailContent = ExpressionCalculatorUtil.contentParser(emailContent, busineseeKey, entityNumber, bvs,lang, false);

                    info.setTitle(emailTitle);
                    info.setContent(emailContent);

                }else{
                    //移动及办公消息内容

                    String msgContent =(String)msgMap.get(CFG_CONTENT);
                    String msgTitle =(String)msgMap.get(CFG_TITLE);

                    msgTitle = ExpressionCalculatorUtil.contentParser(msgTitle, busineseeKey, entityNumber, bvs,lang, false);
                    msgContent = ExpressionCalculatorUtil.contentParser(msgContent, busineseeKey, entityNumber, bvs,lang, false);

                    info.setTitle(msgTitle);
                    info.setContent(msgContent);

                    String url  = (String)cfg.get(URLVALUE);
                    if(!StringUtils.isBlank(url) && url != null) {

                        Map<String, Object> configMap =
                                (Map<String, Object>)SerializationUtils.fromJsonString(url, Map.class);
                        String buildUrlInfo = null;
                        if (configMap.get(CLASS) != null) {

                            buildUrlInfo = WfUtils.pluginCalculator(configMap, edContext);

                        } else {
                            buildUrlInfo = WfUtils.buildUrlInfo(obj, bvs, configMap, pkId);
                        }

                        //设置对应的url
                        info.setContentUrl(buildUrlInfo);
                        info.setMobContentUrl(buildUrlInfo);
                    }
                }


                // A null channel sets "mcenter"; any other value, including a comma list, is
                // passed through unchanged as the notify type.
                if (channel == null) {//为null则发送到消息中心
                    info.setNotifyType("mcenter");
                } else {
                    info.setNotifyType(channel);
                }

                info.setType("message");
                info.setTag(ResManager.loadKDString("业务事件中心","EventSendMsgJobHandler_8","bos-wf-engine",new Object[0]));
                // Receivers are copied into a new list before being set on the message.
                List<Long> users = new ArrayList<Long>();
                users.addAll(participantList);
                info.setUserIds(users);
            }else{
                // Without an entity event there is no record to load, so expressions and receivers
                // are resolved from the source job's event JSON.
                String json = EventJobHandlerUtil.getJsonEventSrcByJobId(job.getSrcJobId());
                VariableScope vs = new EventModelVariableScope(json);

                //国际化设置
                vs.setTransientVariable("lang", lang);

                String receiver = (String)cfg.get(CFG_RECEIVER);
                List<Long> participantList =
                        EventParticipantCalculatorUtil.participantCalculator(receiver, null, vs, edContext);

                String content = (String)cfg.get(CFG_CONTENT);

                Map<String,Object> msgMap = new HashMap<>();
                try {
                    msgMap = (Map<String,Object>)SerializationUtils.fromJsonString(content, Map.class);
                }catch(Exception e){
                    msgMap.put("content",content);
                    msgMap.put("title",(String)cfg.get(CFG_TITLE));
                }


                //邮箱消息内容
                if(StringUtil.isNotBlank(channel) && channelArray.length > 1 && channelArray[1].equals("email") && channelArray.length < 3){

                    String emailTitle="";
                    String emailContent="";

                    if(msgMap.get(EMAIL_TITLE) == null && msgMap.get(EMAIL_CONTENT) == null && msgMap.get(CFG_CONTENT) != null){
                        emailTitle = (String)msgMap.get(CFG_TITLE);
                        emailContent = (String)msgMap.get(CFG_CONTENT);
                    }else {
                        emailTitle = (String)msgMap.get(EMAIL_TITLE);
                        emailContent = (String)msgMap.get(EMAIL_CONTENT);
                    }

                    if(emailContent.contains("{billformUrl}")) {


                        String url  = (String)cfg.get(URLVALUE);
                        if(!StringUtils.isBlank(url) && url != null) {

                            Map<String, Object> configMap =
                                    (Map<String, Object>)SerializationUtils.fromJsonString(url, Map.class);
                            String buildUrlInfo = null;
                            if (configMap.get(CLASS) != null) {

                                buildUrlInfo = WfUtils.pluginCalculator(configMap, edContext);

                            } else {
                                // A null record is passed, so the URL is built from the scope, the
                                // config map and pkId.
                                buildUrlInfo = WfUtils.buildUrlInfo(null, vs, configMap, pkId);
                            }

                            log.info(String.format("替换{billformUrl}前内容为：%s", emailContent));

                            //替换内容
                            emailContent = emailContent.replaceAll("(<a.+?href=)\".*?\\{billformUrl\\}.*?\"", String.format("$1\"%s\"", buildUrlInfo));
                            log.info(String.format("替换{billformUrl}后内容为：%s", emailContent));
                        }
                    }


                    //国际化转换
                    emailTitle = ExpressionCalculatorUtil.contentParser(emailTitle, null, vs, false);
                    emailContent = ExpressionCalculatorUtil.contentParser(emailContent, null, vs, false);

                    info.setTitle(emailTitle);
                    info.setContent(emailContent);

                }else{
                    //移动及办公消息内容

                    String msgContent =(String)msgMap.get(CFG_CONTENT);
                    String msgTitle =(String)msgMap.get(CFG_TITLE);



                    // The title and body are resolved against the event scope in the same way as
                    // on the email path.
                    msgTitle = ExpressionCalculatorUtil.contentParser(msgTitle,null, vs, false);
                    msgContent = ExpressionCalculatorUtil.contentParser(msgContent, null, vs,  false);

                    info.setTitle(msgTitle);
                    info.setContent(msgContent);

                    String url  = (String)cfg.get(URLVALUE);
                    if(!StringUtils.isBlank(url) && url != null) {

                        Map<String, Object> configMap =
                                (Map<String, Object>)SerializationUtils.fromJsonString(url, Map.class);
                        String buildUrlInfo = null;
                        if (configMap.get(CLASS) != null) {

                            buildUrlInfo = WfUtils.pluginCalculator(configMap, edContext);

                        } else {
                            buildUrlInfo = WfUtils.buildUrlInfo(null, vs, configMap, pkId);
                        }

                        //设置对应的url
                        info.setContentUrl(buildUrlInfo);
                        info.setMobContentUrl(buildUrlInfo);
                    }
                }




                // Same notify type rule as the entity path: null becomes "mcenter" and anything
                // else is used as given.
                if (channel == null) {//为null则发送到消息中心
                    info.setNotifyType("mcenter");
                } else {
                    info.setNotifyType(channel);
                }

                info.setType("message");
                info.setTag(ResManager.loadKDString("业务事件中心","EventSendMsgJobHandler_8","bos-wf-engine",new Object[0]));
                List<Long> users = new ArrayList<Long>();
                users.addAll(participantList);
                info.setUserIds(users);
            }
            // Both paths set the title, content, notify type, type, tag and user ids before
            // returning.
            return info;
        }
        return null;
    }

}
