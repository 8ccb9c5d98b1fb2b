/*
 * Builds and sends a DingTalk corporate work notice to listed user ids through the async send v2
 * endpoint, using an agent id and access token the caller supplies. The message becomes a link
 * card when the info says it is a link message, otherwise plain text. The endpoint address comes
 * from the configured domain, and wrapDingdingUrl, which AccessTokenUtils also uses for the token
 * address, trims it before the client is created.
 */
package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONObject;
import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiMessageCorpconversationAsyncsendV2Request;
import com.dingtalk.api.response.OapiMessageCorpconversationAsyncsendV2Response;
import com.taobao.api.ApiException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.DingdingMessageInfo;
import kd.bos.message.service.MessageServiceProperties;
import kd.bos.util.RevProxyUtil;

/**
 * 钉钉工作通知的发送
 */
public class DingdingMessageUtils {
    private static final Log logger = LogFactory.getLog(DingdingMessageUtils.class);
    private static final String ERRORCODE = "errcode";
    private static final String ERRORMSG = "errmsg";

    /** 钉钉接口地址：去掉首尾空白 */
    public static String wrapDingdingUrl(String url) {
        return url == null ? null : url.trim();
    }

    /** 发送工作通知：链接消息发 link，否则发文本；返回钉钉的应答（异常时 errcode 为 101） */
    public static JSONObject sendMessage(Long agentId, String accessToken, DingdingMessageInfo messageInfo) {
        OapiMessageCorpconversationAsyncsendV2Request req = new OapiMessageCorpconversationAsyncsendV2Request();
        req.setAgentId(agentId);
        req.setUseridList(messageInfo.getUserIds());
        // Only the listed users receive it, not the whole organisation.
        req.setToAllUser(false);
        OapiMessageCorpconversationAsyncsendV2Request.Msg msg = new OapiMessageCorpconversationAsyncsendV2Request.Msg();
        if (messageInfo.isLinkMsg()) {
            msg.setMsgtype("link");
            OapiMessageCorpconversationAsyncsendV2Request.Link link = new OapiMessageCorpconversationAsyncsendV2Request.Link();
            link.setTitle(messageInfo.getTitle());
            link.setText(messageInfo.getContent());
            // Link messages carry title, content as body text and the URL; text messages carry
            // only the content, so any title is dropped.
            link.setMessageUrl(messageInfo.getMsgUrl());
            msg.setLink(link);
        } else {
            msg.setMsgtype("text");
            OapiMessageCorpconversationAsyncsendV2Request.Text text = new OapiMessageCorpconversationAsyncsendV2Request.Text();
            text.setContent(messageInfo.getContent());
            msg.setText(text);
        }
        req.setMsg(msg);
        // Starts empty so the catch branch has an object to fill.
        JSONObject resultJson = new JSONObject();
        try {
            String url = RevProxyUtil.addSlash(MessageServiceProperties.ddDomain) + "topapi/message/corpconversation/asyncsend_v2";
            DingTalkClient client = new DefaultDingTalkClient(wrapDingdingUrl(url));
            // The token goes with the call, not in the request; the reply body is parsed as is, so
            // errors DingTalk reports come back in its own errcode and errmsg.
            OapiMessageCorpconversationAsyncsendV2Response rsp = client.execute(req, accessToken);
            resultJson = JSONObject.parseObject(rsp.getBody());
        } catch (ApiException e) {
            logger.info("DingdingMessageUtils--sendMessage--api exception, msg:" + e.getMessage());
            resultJson.put(ERRORCODE, "101");
            resultJson.put(ERRORMSG, e.getMessage());
        }
        return resultJson;
    }
}
