/*
 * Prefills the authorization URL and public-account API URL of a new mobile app configuration from
 * JSON passed in the custom parameter mobileappconfig. Nothing is set when that parameter is
 * absent or empty.
 */
package kd.bos.message.config.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 移动推送配置-移动应用表单插件
 *
 */
public class MobileAppConfigPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(MobileAppConfigPlugin.class);
    private static final String ACCREDITURL = "accrediturl";
    private static final String PUBACCAPIURL = "pubaccapiurl";
    private static final String MOBILEAPPCONFIG = "mobileappconfig";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The cast expects the parameter to be passed as a String.
        String config = (String) this.getView().getFormShowParameter().getCustomParams().get(MOBILEAPPCONFIG);
        if (StringUtils.isNotEmpty(config)) {
            JSONObject configObj = JSON.parseObject(config);
            // configObj.get returns null for a missing key, and that null is handed to setValue.
            this.getModel().setValue(ACCREDITURL, configObj.get(ACCREDITURL));
            this.getModel().setValue(PUBACCAPIURL, configObj.get(PUBACCAPIURL));
        }
    }
}
