/*
 * Supplies replacement text for a message template. Given an entity number and a business key, it
 * loads that business record. When the record exists, it returns fixed title and content strings
 * in Simplified Chinese, Traditional Chinese and English under the keys messageTitle and
 * messageContent. When either input is blank, the record is not found, or loading fails, the
 * returned map is empty and the outcome is only logged.
 */
package kd.bos.workflow.message.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.IMsgEventListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;

public class MessageTplBizPluginTest implements IMsgEventListener{
	Log logger = LogFactory.getLog(MessageTplBizPluginTest.class);
    
    @Override
    public Map<String, Object> calculateMessageContent(Map<String, Object> param) {
        Map<String, Object> result = new HashMap<String, Object>();
        Object entityNumber = param.get("entityNumber");
        Object businessKey = param.get("businessKey");
        logger.info(String.format("calculatebizPlugin param: entityNumber[%s], businessKey[%s]", entityNumber, businessKey));
        try{
            // StringUtils.isNotBlank is applied to the raw Objects from the parameter map. The
            // business key must also already be a Long, since it is cast directly below. A value
            // of another type throws there and ends in the catch, giving an empty result.
            if(StringUtils.isNotBlank(entityNumber) && StringUtils.isNotBlank(businessKey)){
                //获单据的动态实体属性
                DynamicObject entity = BusinessDataServiceHelper.loadSingle((Long)businessKey, (String)entityNumber);
                // A missing record is not an error: the map simply stays empty, so the caller
                // keeps the template's own title and content.
                if(entity != null) {
                    logger.info(String.format("calculatebizPlugin is ok and entity is [%s]", entity.toString()));
                    //设置多语言标题
                    LocaleString messageTitle = new LocaleString();
                    messageTitle.setLocaleValue_zh_CN("[ZH_CN]this is message title, and will replace tpl title[ZH_CN]");
                    messageTitle.setLocaleValue_zh_TW("[ZH_TW]this is message title, and will replace tpl title[ZH_TW]");
                    messageTitle.setLocaleValue_en("[EN]this is message title, and will replace tpl title[EN]");
                    //设置多语言内容
                    LocaleString messageContent = new LocaleString();
                    messageContent.setLocaleValue_zh_CN("[ZH_CN]this is message content, and will replace tpl content[ZH_CN]");
                    messageContent.setLocaleValue_zh_TW("[ZH_TW]this is message content, and will replace tpl content[ZH_TW]");
                    messageContent.setLocaleValue_en("[EN]this is message content and will replace tpl content[EN]");
                    //封装结果
                    result.put("messageTitle", messageTitle);
                    result.put("messageContent", messageContent);       
                    logger.info("calculatebizPlugin is ok");
                } else {
                    logger.info("calculatebizPlugin and not find entity");
                }
            }
        }catch(Exception e){
            // Failures are logged at info level and swallowed, so the caller gets the empty map
            // instead of an exception.
            logger.info(String.format("calculatebizPlugin is error and description:[%s]", WfUtils.getExceptionStacktrace(e)));
        }
        logger.info(String.format("calculatebizPlugin result:[%s]", result.toString()));
        return result;
    }
}
