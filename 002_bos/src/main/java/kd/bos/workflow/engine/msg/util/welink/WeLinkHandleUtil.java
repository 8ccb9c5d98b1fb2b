package kd.bos.workflow.engine.msg.util.welink;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.AccessTokenUtils;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.util.HttpClientUtils;
import kd.bos.workflow.engine.msg.model.welink.WeLinkMessageInfo;
import kd.bos.workflow.engine.msg.model.welink.WeLinkTodoInfo;
import kd.bos.workflow.engine.msg.model.welink.WeLinkTodoType;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.exception.WFException;

/**
 * welink消息和待办推送工具类
 */
public class WeLinkHandleUtil {

    private static Log logger = LogFactory.getLog(WeLinkHandleUtil.class);

    /**
     * Channel key used both for the message channel cache lookup and for the access token lookup.
     */
    public static final String WELINK = "welink";
    private static final  String SUCCESS="success";
    private static final String MSGTITLE="msgTitle";
    /**
     * Prefix for logging each request body before it is sent.
     */
    private static final String LOGDESCRIPTION = "welink-body-";


    /**
     * welink发送待办（创建、删除、处理）
     */
    public static Map<String,Object> sendTodo(WeLinkTodoInfo todoInfo, String configData) {
        logger.info("send welinktodo info is:" + todoInfo);
        MsgChannelInfo welinkCacheInfo;
        //创建待办或未传入配置时，从消息渠道缓存中读取配置
        if(WeLinkTodoType.CREATE.getNumber().equalsIgnoreCase(todoInfo.getTodoType()) || StringUtils.isEmpty(configData)) {
            welinkCacheInfo = MsgServiceCache.getMsgChannel(WeLinkHandleUtil.WELINK);
            if (welinkCacheInfo == null) {
                return MessageUtils.wrapResult(ResManager.loadKDString("未配置welink参数，请在系统管理-消息平台检查", "WeLinkHandler_0",
                        "bos-wf-engine", new Object[0]), null);
            }
            // The cached mobile app config replaces whatever configData was passed, so a create
            // always uses the current channel settings.
            configData=welinkCacheInfo.getMobileappconfig();
        }
        JSONObject cfgInfo = JSONObject.parseObject(configData);
        Map<String,Object> rs=new HashMap<>();
        try {
            // The token is fetched under the welink key with the configured app id and secret; a
            // blank token ends the call with a message instead of sending.
            String accessToken = AccessTokenUtils.getAccessToken(WELINK, cfgInfo.getString("wlappid"), cfgInfo.getString("wlappsecret"), null);
            if (StringUtils.isBlank(accessToken)) {
                return MessageUtils.wrapResult("accessToken is null, send todo is terminated", null);
            }
            if(!StringUtils.isBlank(cfgInfo.getString("wlappname"))) {
            	todoInfo.setAppName(cfgInfo.getString("wlappname"));
            }
            JSONObject resJson = transmitOneHttp(accessToken, todoInfo, null, null, todoInfo.getTodoType());
            // getIntValue yields 0 when code is absent, so a reply without a code field is treated
            // as success.
            if (resJson.getIntValue("code") != 0) {
                return MessageUtils.wrapResult(ResManager.loadKDString("推送welink待办失败：", "WeLinkHandler_1", "bos-wf-engine",
                        new Object[0]) + resJson.getString("message"), null);
            }
            logger.info("sendMessage--推送welnk待办success");
            rs=MessageUtils.wrapResult(SUCCESS, configData==null?configData:null);
        } catch (Exception e) {
            rs=MessageUtils.wrapResult(e.getMessage(), null);
        }
        return rs;
    }



    /**
     * 推送welink消息
     *
     */
    public static Map<String,Object> sendMessage(WeLinkMessageInfo messageInfo) {
        logger.info("send welnk msg and messageinfo is" + messageInfo);
        // Unlike sendTodo, messages always read configuration from the channel cache and cannot
        // take it as a parameter.
        MsgChannelInfo welinkCacheInfo = MsgServiceCache.getMsgChannel(WELINK);
        if (welinkCacheInfo == null) {
            return MessageUtils.wrapResult(ResManager.loadKDString("未配置企业微信服务，请在系统管理-消息平台检查", "WeLinkHandler_0",
                    "bos-wf-engine", new Object[0]), null);
        }
        String configInfo = welinkCacheInfo.getMobileappconfig();
        JSONObject cfgInfo = JSONObject.parseObject(configInfo);
        Map<String,Object> rs=new HashMap<>();
        try {
            String accessToken = AccessTokenUtils.getAccessToken(WELINK, cfgInfo.getString("wlappid"), cfgInfo.getString("wlappsecret"), null);
            if (StringUtils.isBlank(accessToken)) {
                return MessageUtils.wrapResult("accessToken is null, send msg is terminated", null);
            }
            // The parsed config is passed on because the message body needs its wlpubaccid as the
            // public account id.
            JSONObject resJson = transmitOneHttp(accessToken, null, messageInfo, cfgInfo, "sendmsg");
            if (resJson.getIntValue("code") != 0) {
                return MessageUtils.wrapResult(ResManager.loadKDString("推送weLink消息失败：", "WeLinkHandler_2", "bos-wf-engine",
                        new Object[0]) + resJson.getString("message"), null);
            }
            logger.info("sendMessage--推送welnk消息success");
            rs=MessageUtils.wrapResult(SUCCESS, null);
        } catch (Exception e) {
            rs=MessageUtils.wrapResult(e.getMessage(), null);
        }
        return rs;
    }



    /**
     * Drops query segments naming appId, pCaption or mCaption and appends mobile flags. For
     * "h/x?appId=1&formId=a&mCaption=b" the first segment is dropped but keeps "h/x?", then
     * "formId=a&" is kept, giving "h/x?formId=a&apptype=wl&device=mob". An empty url is returned
     * unchanged.
     */
    private static String wrapUrl(String url) {
        logger.info("url orginal---" + url);
        if (!StringUtils.isEmpty(url)) {
            StringBuilder sb = new StringBuilder();
            String[] urlParts = url.split("&");
            for (String p : urlParts) {
                if (!p.contains("appId") && !p.contains("pCaption") && !p.contains("mCaption")) {
                    sb.append(p).append('&');
                } else if (sb.length() == 0 && p.indexOf('?') >= 0) {
                    sb.append(p, 0, p.indexOf('?') + 1);
                }
            }
            sb.append("apptype=wl&device=mob");
            logger.info(sb.toString());
            return sb.toString();
        }
        return url;
    }

    protected static JSONObject transmitOneHttp(String accessToken, WeLinkTodoInfo todoInfo, WeLinkMessageInfo messageInfo, JSONObject cfgCacheInfo, String type) {
        String result = null;
        String url = null;
        Map<String, String> headerMap = new HashMap<>();
        // The token travels in the x-wlk-Authorization header on every request type.
        headerMap.put("x-wlk-Authorization", accessToken);
        headerMap.put("Content-Type", "application/json");
        try {
            if (WeLinkTodoType.CREATE.getNumber().equalsIgnoreCase(type)) {
                url="https://open.welink.huaweicloud.com/api/todo/v1/addtask";
                JSONObject bodyJson = new JSONObject();
                bodyJson.put("taskId", todoInfo.getTaskId());
                bodyJson.put("taskTitle", todoInfo.getTitle());
                bodyJson.put("taskDesc", todoInfo.getTaskDesc());
                bodyJson.put("detailsUrl", wrapUrl(todoInfo.getTaskUrl()));
                bodyJson.put("userId", todoInfo.getUserId());
                bodyJson.put("appName",todoInfo.getAppName());
                bodyJson.put("applicantUserId", todoInfo.getApplicantUserId());
                bodyJson.put("applicantUserNameEn", todoInfo.getApplicantUserNameEn());
                bodyJson.put("applicantUserNameCn", todoInfo.getApplicantUserNameCn());
                logger.info(LOGDESCRIPTION +bodyJson.toJSONString());
                result = HttpClientUtils.postjson(url, headerMap, bodyJson.toJSONString());
            } else if (WeLinkTodoType.DELETE.getNumber().equalsIgnoreCase(type) || WeLinkTodoType.DEAL.getNumber().equalsIgnoreCase(type) ) {
                url="https://open.welink.huaweicloud.com/api/todo/v1/deltask";
                Map<String, Object> body=new HashMap<>();
                body.put("taskId", todoInfo.getTaskId());
                logger.info(LOGDESCRIPTION +body);
                result = HttpClientUtils.get(url, headerMap,body);
            } else if ("sendmsg".equalsIgnoreCase(type)) {
                url="https://open.welink.huaweicloud.com/api/messages/v2/send";
                JSONObject bodyJson = new JSONObject();
                bodyJson.put("msgRange", messageInfo.getMsgRange());
                bodyJson.put("publicAccID", cfgCacheInfo.getString("wlpubaccid"));
                bodyJson.put("toUserList", messageInfo.getToUserIds());
                bodyJson.put("msgOwner", messageInfo.getOwnerName());
                // A blank title sends the content as msgTitle; if title and content match ignoring
                // case, only the title is sent to avoid repeating it.
                if (StringUtils.isBlank(messageInfo.getTitle())) {
                    bodyJson.put(MSGTITLE, messageInfo.getContent());
                } else {
                    if(messageInfo.getTitle().equalsIgnoreCase(messageInfo.getContent())) {
                    	bodyJson.put(MSGTITLE, messageInfo.getTitle());
                    }else {
                    	bodyJson.put(MSGTITLE, messageInfo.getTitle());
                    	bodyJson.put("msgContent", messageInfo.getContent());
                    }
                    
                }
                // The link fields are added only when a url exists, and the url is rewritten by
                // wrapUrl first.
                if (!StringUtils.isEmpty(messageInfo.getUrl())) {
                    bodyJson.put("urlType", messageInfo.getUrlType());
                    bodyJson.put("urlPath", wrapUrl(messageInfo.getUrl()));
                }
                logger.info(LOGDESCRIPTION +bodyJson.toJSONString());
                result = HttpClientUtils.postjson(url, headerMap, bodyJson.toJSONString());
            }
        } catch (Exception e) {
            logger.info("transmitOneHttp fail : " + e.getMessage());
            // Any failure is logged and rethrown as WFException, which the public callers turn
            // into a result map.
            throw new WFException(e.getMessage(), e);
        }
        return JSONObject.parseObject(result);
    }

}
