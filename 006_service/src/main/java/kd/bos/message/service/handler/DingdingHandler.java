/*
 * Bridges the message platform to DingTalk: each public method reads the "dingding" channel
 * settings from MsgServiceCache, gets an access token from the app key and secret, calls a
 * DingTalk utility, and turns the JSON errcode into a result map through MessageUtils.wrapResult.
 * Creating a to-do runs a fixed chain: rewrite links for mobile DingTalk, create an approval
 * template if the to-do has none, create a process instance if no instance id is set, then create
 * the task. The template code and instance id are written back into the DingdingTodoInfo along the
 * way. Other methods set a task or instance status, push a work notification, or page through a
 * user's approval tasks. Settings are looked up again on every call; the only shared static state
 * is the logger and constants.
 */
package kd.bos.message.service.handler;

import com.alibaba.fastjson.JSONObject;
import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiProcessWorkrecordTaskQueryRequest;
import com.dingtalk.api.response.OapiProcessWorkrecordTaskQueryResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.DingdingMessageInfo;
import kd.bos.message.api.DingdingTodoInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.MessageServiceProperties;
import kd.bos.message.service.utils.AccessTokenUtils;
import kd.bos.message.service.utils.DingdingMessageUtils;
import kd.bos.message.service.utils.DingdingProcessInstanceUtils;
import kd.bos.message.service.utils.DingdingTemplateUtils;
import kd.bos.message.service.utils.DingdingTodoUtils;
import kd.bos.message.service.utils.MessageUtils;
import kd.bos.message.service.utils.TodoResult;
import kd.bos.message.service.utils.TodoStatus;
import kd.bos.util.RevProxyUtil;

/**
 * 钉钉操作Handler
 */
public class DingdingHandler {

    private static Log logger = LogFactory.getLog(DingdingHandler.class);
    
    /**
     * Channel key used both to look up the cached channel settings and to name the token request,
     * so every method works against the same configuration.
     */
    private static final String DINGDING = "dingding";
    /**
     * Default text passed to ResManager.loadKDString under resource key DingdingHandler_0 when no
     * DingTalk channel is configured.
     */
    private static final String CHECKDINGCHANNEL = "未配置钉钉服务，请在系统管理-消息平台检查";// 未配置钉钉通道
    private static final String DINGDINGHANDLER_0 = "DingdingHandler_0";
    private static final String TOKENISNULL = "accessToken is null, send messsgae is terminated";
    /**
     * Keys read from the JSON replies of the utility classes; a reply counts as successful only
     * when the errcode value is 0.
     */
    private static final String ERRORCODE = "errcode";
    private static final String ERRORMSG = "errmsg";
    private static final String RESULT = "result";
    private static final String SUCCESS = "success";

    /**
     * 创建通道事务业务
     * @param todoInfo
     * @return
     */
    public static Map<String, Object> createtodo(DingdingTodoInfo todoInfo) {
       logger.info("DingdingHandler--createtodo--推送企业待办任务"+todoInfo);
        // A null channel means DingTalk is not set up, so the method returns a message map before
        // any remote call is made.
        MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel(DINGDING);
        if (dingCacheInfo == null) {
            return MessageUtils.wrapResult(ResManager.loadKDString(CHECKDINGCHANNEL, DINGDINGHANDLER_0, "bos-mservice-message",
                    new Object[0]));
        }
        wrapDingdingTaskUrl(todoInfo, dingCacheInfo);
        logger.info("DingdingHandler--createtodo--钉钉待办链接："+todoInfo.getTodoUrl());
        // Long.valueOf throws NumberFormatException on a blank or non-numeric agent id, and this
        // method does not catch it.
        Long agentId = Long.valueOf(dingCacheInfo.getAgentid());
        String accessToken = AccessTokenUtils.getDinddingAccessToken(DINGDING, dingCacheInfo.getAppkey(), dingCacheInfo.getAppsecret(), null);
        if (StringUtils.isBlank(accessToken)) {
            return MessageUtils.wrapResult(TOKENISNULL);
        }
        //判断是否是钉钉待办，否的话需要创建钉钉审批模板
        boolean ishasdingtpl = todoInfo.isHasDingTpl();
        String processCode = null;
        // A missing template is created first because the process instance and the task are built
        // against the template's process_code.
        if(!ishasdingtpl){
          JSONObject tplResult =  DingdingTemplateUtils.createTemplate(agentId,accessToken,todoInfo);
          // getInteger unboxes the errcode, so any non-zero value returns the DingdingHandler_1
          // text joined with the DingTalk errmsg.
          if (tplResult.getInteger(ERRORCODE) != 0) {
              return MessageUtils.wrapResult(ResManager.loadKDString("创建审批模板失败：", "DingdingHandler_1", "bos-mservice-message",
                      new Object[0]) + tplResult.getString(ERRORMSG));
          }
          JSONObject ddr =  tplResult.getJSONObject(RESULT);
          processCode = ddr.getString("process_code");
          wrapTemplate(processCode,dingCacheInfo,todoInfo);
          
        }
        //创建钉钉审批实例
        if(StringUtils.isBlank(todoInfo.getProcessInstanceId())){
            JSONObject insatnceResult = DingdingProcessInstanceUtils.createProcessInstance(agentId,accessToken,todoInfo);
            if (insatnceResult.getInteger(ERRORCODE) != 0) {
                return MessageUtils.wrapResult(ResManager.loadKDString("创建审批实例失败：", "DingdingHandler_2", "bos-mservice-message",
                        new Object[0]) + insatnceResult.getString(ERRORMSG));
            }
            JSONObject instances = insatnceResult.getJSONObject(RESULT);
            String processInstanceId = instances.getString("process_instance_id");
            // The new id is written back so the task creation below and the result map both refer
            // to this instance.
            todoInfo.setProcessInstanceId(processInstanceId);
        }
        //创建待办
        JSONObject todoResult = DingdingTodoUtils.createTodo(agentId,accessToken,todoInfo);
        if (todoResult.getInteger(ERRORCODE) != 0) {
            return MessageUtils.wrapResult(ResManager.loadKDString("创建待办失败：", "DingdingHandler_3", "bos-mservice-message",
                    new Object[0]) + todoResult.getString(ERRORMSG));
        }
        Map<String, Object> result = MessageUtils.wrapResult(SUCCESS);
        
        // Only the first entry of the tasks array is read, so a reply with several tasks reports
        // just one task_id.
        result.put("taskid", todoResult.getJSONArray("tasks").getJSONObject(0).getString("task_id"));
        result.put("processinstanceid", todoInfo.getProcessInstanceId());
        result.put("tplid", todoInfo.getTplProcessCode());
        
        return result;
    }
    
    
    /**
     * 批准待办业务
     * @param processInstanceId
     * @param taskId
     * @return
     */
    public static Map<String, Object> dealTodo(String processInstanceId, Long taskId) {
        // Marks a task as completed with an agree result; processInstanceId and taskId must
        // identify an existing DingTalk task.
        logger.info("DingdingHandler--dealTodo--处理待办状态 "+processInstanceId +" taskId: "+taskId);
        MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel(DINGDING);
        if (dingCacheInfo == null) {
            return MessageUtils.wrapResult(ResManager.loadKDString(CHECKDINGCHANNEL, DINGDINGHANDLER_0, "bos-mservice-message",
                    new Object[0]));
        }
        Long agentId = Long.valueOf(dingCacheInfo.getAgentid());
        String accessToken = AccessTokenUtils.getDinddingAccessToken(DINGDING, dingCacheInfo.getAppkey(), dingCacheInfo.getAppsecret(), null);
        if (StringUtils.isBlank(accessToken)) {
            return MessageUtils.wrapResult(TOKENISNULL);
        }
        
        //更新业务 待办，实例审批
        String status = TodoStatus.COMPLETED.getNumber();
        String result = TodoResult.AGREE.getNumber();
        JSONObject todoResult = DingdingTodoUtils.updateTodoStatus(agentId,accessToken, processInstanceId,taskId, status, result);
        if (todoResult.getInteger(ERRORCODE) != 0) {
            return MessageUtils.wrapResult(ResManager.loadKDString("更新待办状态失败：", "DingdingHandler_4", "bos-mservice-message",
                    new Object[0]) + todoResult.getString(ERRORMSG));
        }
        return MessageUtils.wrapResult(SUCCESS);
    }
    
    
    /**
     * Closes a task by the same update call as dealTodo, but with a cancel status instead of
     * completed.
     */
    public static Map<String, Object> deleteTodo(String processInstanceId, Long taskId) {
        logger.info("DingdingHandler--dealTodo--处理待办状态 "+processInstanceId +" taskId: "+taskId);
        MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel(DINGDING);
        if (dingCacheInfo == null) {
            return MessageUtils.wrapResult(ResManager.loadKDString(CHECKDINGCHANNEL, DINGDINGHANDLER_0, "bos-mservice-message",
                    new Object[0]));
        }
        Long agentId = Long.valueOf(dingCacheInfo.getAgentid());
        String accessToken = AccessTokenUtils.getDinddingAccessToken(DINGDING, dingCacheInfo.getAppkey(), dingCacheInfo.getAppsecret(), null);
        if (StringUtils.isBlank(accessToken)) {
            return MessageUtils.wrapResult(TOKENISNULL);
        }
        
        //更新业务 待办，实例审批
        String status = TodoStatus.TERMINATED.getNumber();
        String result = TodoResult.AGREE.getNumber();
        // The status sent is CANCELED, because this assignment replaces the TERMINATED value set
        // two lines above.
        status = TodoStatus.CANCELED.getNumber();
        JSONObject todoResult = DingdingTodoUtils.updateTodoStatus(agentId,accessToken, processInstanceId,taskId, status, result);
        if (todoResult.getInteger(ERRORCODE) != 0) {
            return MessageUtils.wrapResult(ResManager.loadKDString("更新待办状态失败：", "DingdingHandler_4", "bos-mservice-message",
                    new Object[0]) + todoResult.getString(ERRORMSG));
        }
        return MessageUtils.wrapResult(SUCCESS);
    }
    
    
    /**
     * Sets the state of a DingTalk approval instance; processInstState must not be null, because
     * equalsIgnoreCase is called on it.
     */
    public static Map<String, Object> updateDingProcessInstanceState(String processInstState,String dingProcessInstanceId) {
        logger.info("DingdingHandler--dealTodo--update钉钉实例状态 "+dingProcessInstanceId);
        MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel(DINGDING);
        if (dingCacheInfo == null) {
            return MessageUtils.wrapResult(ResManager.loadKDString(CHECKDINGCHANNEL, DINGDINGHANDLER_0, "bos-mservice-message",
                    new Object[0]));
        }
        // This blank check returns the DingdingHandler_7 message instead of letting Long.valueOf
        // fail on an empty agent id.
        if(StringUtils.isBlank(dingCacheInfo.getAgentid())) {
            return MessageUtils.wrapResult(ResManager.loadKDString("未配置钉钉轻应用。", "DingdingHandler_7", "bos-mservice-message",
                    new Object[0]));
        }
        Long agentId = Long.valueOf(dingCacheInfo.getAgentid());
        String accessToken = AccessTokenUtils.getDinddingAccessToken(DINGDING, dingCacheInfo.getAppkey(), dingCacheInfo.getAppsecret(), null);
        if (StringUtils.isBlank(accessToken)) {
            return MessageUtils.wrapResult(TOKENISNULL);
        }
        
        //更新业务 待办，实例审批
        String status = TodoStatus.COMPLETED.getNumber();
        String result = TodoResult.AGREE.getNumber();
        // Any value other than "terminate" (in any letter case) leads to COMPLETED; for example
        // "Terminate" gives TERMINATED and "done" gives COMPLETED.
        if(processInstState.equalsIgnoreCase("terminate"))
            status = TodoStatus.TERMINATED.getNumber();
        JSONObject processInstanceResult = DingdingProcessInstanceUtils.updateProcessInstanceStatus(agentId,accessToken, dingProcessInstanceId, status, result);
        if (processInstanceResult.getInteger(ERRORCODE) != 0) {
            return MessageUtils.wrapResult(ResManager.loadKDString("更新实例状态失败：", "DingdingHandler_5", "bos-mservice-message",
                    new Object[0]) + processInstanceResult.getString(ERRORMSG));
        }
        return MessageUtils.wrapResult(SUCCESS);
    }
    

    /**
     * 推送企业通知业务
     * 
     * @param messageInfo
     * @return
     */
    public static Map<String, Object> sendMessage(DingdingMessageInfo messageInfo) {
        logger.info("DingdingHandler--sendMessage--推送企业通知"+messageInfo);
        MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel(DINGDING);
        if (dingCacheInfo == null) {
            return MessageUtils.wrapResult(ResManager.loadKDString(CHECKDINGCHANNEL, DINGDINGHANDLER_0, "bos-mservice-message",
                    new Object[0]));
        }
        // Only link messages get their URL rewritten; plain messages are sent with msgUrl as
        // given.
        if(messageInfo.isLinkMsg()) {
            //链接型消息要做URL封装
            wrapDingMsgUrl(messageInfo, dingCacheInfo);
            logger.info("DingdingHandler--sendMessage--钉钉消息链接："+messageInfo.getMsgUrl());
        }
        Map<String, Object> rs = new HashMap<String, Object>();
        // Exceptions inside this block, such as a non-numeric agent id, become a result map
        // carrying the exception message instead of being thrown; the URL rewrite above lies
        // outside it.
        try {
            String accessToken = AccessTokenUtils.getDinddingAccessToken(DINGDING, dingCacheInfo.getAppkey(), dingCacheInfo.getAppsecret(), null);
            if (StringUtils.isBlank(accessToken)) {
                return MessageUtils.wrapResult(TOKENISNULL);
            }
            Long agentId = Long.valueOf(dingCacheInfo.getAgentid());
            
            //推送通知
            JSONObject result = DingdingMessageUtils.sendMessage(agentId,accessToken, messageInfo);
            if (result.getInteger(ERRORCODE) != 0) {
                return MessageUtils.wrapResult(ResManager.loadKDString("发送企业通知失败：", "DingdingHandler_6", "bos-mservice-message",
                        new Object[0]) + result.getString(ERRORMSG));
            }
            logger.info("DingdingHandler--sendMessage--推送企业通知success");
            rs = MessageUtils.wrapResult(SUCCESS);
            // The notification id returned to the caller is the task_id field of the DingTalk
            // reply.
            rs.put("msgid", result.getString("task_id"));
        } catch (Exception e) {
            rs = MessageUtils.wrapResult(e.getMessage());
        }
        return rs;
    }

    /**
     * 查询审批待办<br> 将钉钉接口返回数据转换为Map 并返回
     * 
     * @param openId
     *            钉钉用户ID
     * @param offSet
     *            偏移量
     * @param count
     *            页面大小
     * @param status
     *            待办状态
     * @return 包含 errcode、errmsg、has_more 和 result 的Map
     */
    public static Map<String, Object> queryDDTask(String openId, long offSet, long count, long status) {
       // Pages through a user's approval tasks; offSet, count and status go straight into the
       // DingTalk work-record query.
       Map<String, Object> retMap = new HashMap<>();
        MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel(DINGDING);
        if (dingCacheInfo == null) {
            return MessageUtils.wrapResult(ResManager.loadKDString(CHECKDINGCHANNEL, DINGDINGHANDLER_0, "bos-mservice-message",
                    new Object[0]));
        }
        String accessToken = AccessTokenUtils.getDinddingAccessToken(DINGDING, dingCacheInfo.getAppkey(), dingCacheInfo.getAppsecret(), null);
        if (StringUtils.isBlank(accessToken)) {
            return MessageUtils.wrapResult(TOKENISNULL);
        }
        
        OapiProcessWorkrecordTaskQueryRequest req = new OapiProcessWorkrecordTaskQueryRequest();
        req.setUserid(openId);
        req.setOffset(offSet);
        req.setCount(count);
        req.setStatus(status);
        try {
            String ddDomain = MessageServiceProperties.ddDomain;
            // addSlash ensures exactly one separator between the configured domain and the API
            // path before wrapDingdingUrl adjusts the final address.
            String url = RevProxyUtil.addSlash(ddDomain) + "topapi/process/workrecord/task/query";
            DingTalkClient client = new DefaultDingTalkClient(DingdingMessageUtils.wrapDingdingUrl(url));
            OapiProcessWorkrecordTaskQueryResponse rsp = client.execute(req, accessToken);
            // A DingTalk error is not turned into a failure here; errcode and errmsg are copied so
            // the caller can inspect them.
            retMap.put(ERRORCODE, rsp.getErrcode());
            retMap.put(ERRORMSG, rsp.getErrmsg());
            List<Map<String,String>> resultData = new ArrayList<>();
            OapiProcessWorkrecordTaskQueryResponse.PageResult result = rsp.getResult();
            // has_more is set only when DingTalk returns a page, while the result list is always
            // put, and is empty when there is no page or no entries.
            if(null!=result){              
                retMap.put("has_more", result.getHasMore());
                List<OapiProcessWorkrecordTaskQueryResponse.WorkRecordVo> formList = result.getList();
                if(null!=formList && formList.size()>0) {
                    for(OapiProcessWorkrecordTaskQueryResponse.WorkRecordVo f:formList) {
                        // Each task is reduced to four string fields, so other work-record fields
                        // are not passed on.
                        Map<String,String> m = new HashMap<>();
                        m.put("taskId", f.getTaskId());
                        m.put("instanceId", f.getInstanceId());
                        m.put("title", f.getTitle());
                        m.put("url", f.getUrl());
                        resultData.add(m);
                    }
                }
             
            }
            retMap.put(RESULT, resultData);
        } catch (Exception e) {
           // Any client or network exception replaces the partly filled map with a wrapped
           // message.
           return MessageUtils.wrapResult(e.getMessage());
        }
        return retMap;
 
    }

    /**
     * 校验钉钉通知处理结果 (可忽略)
     * @return
     */
    public static Map<String, Object> checkMessageResult() {

        return null;
    }
    
    /**
     * 撤回钉钉消息(可忽略)
     * @return
     */
    public static Map<String, Object> recallMessage() {
        
        return null;
    }
    
    
    
    private static void wrapTemplate(String processCode, MsgChannelInfo dingCacheInfo, DingdingTodoInfo todoInfo) {
       
        todoInfo.setTplProcessCode(processCode);
        todoInfo.setHasDingTpl(true);
    }
    
    
    /**
     * Builds a DingTalk client link: adds the app parameters after "?", appends device=mob,
     * URL-encodes the whole address in UTF-8 and wraps it in the dingtalk page link scheme.
     */
    private static void wrapDingMsgUrl(DingdingMessageInfo messageInfo, MsgChannelInfo dingCacheInfo) {
        String messageUrl = messageInfo.getMsgUrl();
        
        String url1 = "&apptype=dd&corpid=" + dingCacheInfo.getCorpid() + "&appkey=" + dingCacheInfo.getAppkey()
                + "&agentid=" + dingCacheInfo.getAgentid();
       String urlPart = "?" + url1 + "&";
       // replace substitutes every "?", so a link without one gets no app parameters, and a link
       // with several gets them after each one.
       messageUrl = messageUrl.replace("?", urlPart) + "&device=mob";
       String urlEncodeKey = "";
       try {
           urlEncodeKey = URLEncoder.encode(messageUrl, StandardCharsets.UTF_8.name());
           final StringBuffer sb = new StringBuffer();
           sb.append("dingtalk://dingtalkclient/page/link?url=");
           sb.append(urlEncodeKey);
           sb.append("&pc_slide=");
           // pc_slide tells DingTalk whether to open the link inside the desktop client, taken
           // from isOpenInDing.
           sb.append(messageInfo.isOpenInDing()?"true":"false");
           messageInfo.setMsgUrl(sb.toString());
       } catch (UnsupportedEncodingException e) {
           logger.info("wrapDingMsgUrl--企业通知链接encode异常，msg:"+e.getMessage());
       }
   }
    
    
    /**
     * 钉钉消息 或者到办 处理链接说明
     * 1、移动地址
     * 2、钉钉
     * 3、去掉格式信息
     * @param todoInfo
     * @param dingCacheInfo
     */
    private static void wrapDingdingTaskUrl(DingdingTodoInfo todoInfo, MsgChannelInfo dingCacheInfo) {
       // The to-do link is always rewritten, so getTodoUrl must not be null, while the instance
       // link is rewritten only when it is not blank.
       String todoUrl = todoInfo.getTodoUrl();
       todoInfo.setTodoUrl(handleUrl(todoUrl, dingCacheInfo));
       
       String processInstUrl = todoInfo.getInstanceUrl();
       if(processInstUrl != null && StringUtils.isNotBlank(processInstUrl))
       todoInfo.setInstanceUrl(handleUrl(processInstUrl, dingCacheInfo));
    }
    
    /**
     * Adds the app parameters after "?", drops the appId, formId, pCaption and fromyzj parameters,
     * and appends device=mob.
     */
    private static String handleUrl(String originalUrl, MsgChannelInfo dingCacheInfo) {
        String url1 = "&apptype=dd&corpid=" + dingCacheInfo.getCorpid() + "&appkey=" + dingCacheInfo.getAppkey()
                + "&agentid=" + dingCacheInfo.getAgentid();

        String urlPart = "?" + url1 + "&";
        // Example: "h/m?formId=x&pkId=1" becomes
        // "h/m?&apptype=dd&corpid=C&appkey=K&agentid=A&formId=x&pkId=1" before splitting.
        originalUrl = originalUrl.replace("?", urlPart);
        
        // Splitting on "&" gives one piece per parameter; the first piece holds the address up to
        // and including "?".
        String[] todoUrlParam = originalUrl.split("&");
        StringBuilder sb = new StringBuilder();
        for (String up : todoUrlParam) {
            // Matching uses contains, so any parameter whose text includes one of these names is
            // dropped, wherever the name appears in the piece.
            if (up.contains("appId=") || up.contains("formId=") || up.contains("pCaption=")
                || up.contains("fromyzj=")) {
                // A piece with mb_formId also contains "formId=", so this check keeps mb_formId
                // parameters that the filter above would drop.
                if (up.contains("mb_formId")) { //排除掉 mb_formId格式
                    sb.append(up).append("&");
                }
            }
            else {
                sb.append(up).append("&");
            }

        }
        // Every kept piece already ends with "&", so device=mob completes the query; the example
        // above ends as "h/m?&apptype=dd&corpid=C&appkey=K&agentid=A&pkId=1&device=mob".
        sb.append("device=mob");
        return sb.toString();
    }
}
