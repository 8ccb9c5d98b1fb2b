/*
 * Runs when the form is created from a WeChat Work message link. It takes the businessUrl and
 * msgid custom parameters, resolves the current user's open id, and sends a "common" to-do update
 * for that message through WeixinqyHandler. After that it opens the decoded business URL and
 * closes itself. When either parameter is blank, or no open id is found, it returns early and the
 * form stays open without redirecting.
 */
package kd.bos.workflow.message.formplugin;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.WeixinqyMessageInfo;
import kd.bos.message.service.handler.WeixinqyHandler;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.util.dingding.DingdingCommonUtil;

public class WeixinSetMessageReadStatePlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(WeixinSetMessageReadStatePlugin.class);

    @Override
    public void afterCreateNewData(EventObject e){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        logger.info("WeixinSetMessageReadStatePlugin-"+customParams.toString());
        Object url = customParams.get("businessUrl");
        Object msgid = customParams.get("msgid");
        if(StringUtils.isBlank(url)||StringUtils.isBlank(msgid)){
            logger.info("WeixinSetMessageReadStatePlugin-- url or msgId is null, url : "+url + "msgId : "+msgid);
            return;
        }
        try {
            // If decoding fails, the error is only logged and the URL is opened still encoded.
            url = URLDecoder.decode(url.toString(), "UTF-8");
        }catch (Exception e1){
            logger.info("WeixinSetMessageReadStatePlugin-- decode weixin url is error, errorinfo is : " + e1.getMessage());
        }
        // msgid is cast to String, so a non-string custom parameter would fail at this point.
        Long messageId = Long.valueOf((String)msgid);
        logger.info("WeixinSetMessageReadStatePlugin-userid"+RequestContext.get().getUserId());
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        List<Long> userIds= new ArrayList<Long>();
        userIds.add(userId);
        // Only the current user is looked up, and the first result's open id is used.
        List<MessageUser> messageUsers = DingdingCommonUtil.getOpenIds(userIds, 3);
        if(messageUsers.isEmpty()){
            logger.info("WeixinSetMessageReadStatePlugin-- userid is null");
            return;
        }
        String openId = messageUsers.get(0).getOpenId();
        WeixinqyMessageInfo messageInfo = new WeixinqyMessageInfo();
        messageInfo.setMsgId(messageId);
        logger.info("WeixinSetMessageReadStatePlugin-openid"+openId);
        messageInfo.setUserIds(openId);
        messageInfo.setMsgType("common");
        Map<String,Object> params = new HashMap<String,Object>();
        // The internal user id travels in params under "uid", alongside the open id set as the
        // user.
        params.put("uid",userId);
        messageInfo.setParams(params);
        Map<String, Object> result = WeixinqyHandler.dealTodo(messageInfo);
        logger.info("WeixinSetMessageReadStatePlugin-result"+result.toString());
        // A false result is only logged; the business URL is still opened and the form closed.
        if(!(Boolean)result.get("result")){
            logger.info("WeixinSetMessageReadStatePlugin-- set message state is error,"+result.get("msgid"));
        }
        this.getView().openUrl((String)url);
        this.getView().close();
    }

}
