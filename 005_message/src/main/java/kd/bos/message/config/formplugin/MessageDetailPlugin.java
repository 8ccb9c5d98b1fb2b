/*
 * Form plugin for the failed-message detail page. When the form creates its data, it reads the
 * failMsgId passed by the opening page, loads that failed message's fields through
 * FailMessageUtil, and copies each field into the model field of the same name.
 */
package kd.bos.message.config.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.message.service.utils.FailMessageUtil;

/**
 * 失败消息详情页面插件
 */
public class MessageDetailPlugin extends AbstractFormPlugin {

    private static final String CONTENT = "content";

    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The opener must pass failMsgId as a Long custom parameter; the cast fails if another
        // type is passed.
        Long failMsgId = (Long)this.getView().getFormShowParameter().getCustomParam("failMsgId");
        Map<String, Object> failMsgDetail = FailMessageUtil.getFailMessageById(failMsgId);

        IDataModel model = this.getModel();
        model.setValue("sendername", failMsgDetail.get("sendername"));
        model.setValue("receiver", failMsgDetail.get("receiver"));
        model.setValue("entityname", failMsgDetail.get("entityname"));
        model.setValue("type", failMsgDetail.get("type"));
        model.setValue("channel", failMsgDetail.get("channel"));
        model.setValue("tplscene", failMsgDetail.get("tplscene"));
        model.setValue("tag", failMsgDetail.get("tag"));
        model.setValue("createdate", failMsgDetail.get("createdate"));
        model.setValue("title", failMsgDetail.get("title"));
        // A null or blank content value is stored as an empty string, while every other field is
        // copied exactly as returned.
        String content = StringUtils.isNotBlank(failMsgDetail.get(CONTENT)) ? (String)failMsgDetail.get(CONTENT) : "";
        model.setValue(CONTENT, content);
        model.setValue("msgurl", failMsgDetail.get("msgurl"));
        model.setValue("failreason", failMsgDetail.get("failreason"));
        model.setValue("config", failMsgDetail.get("config"));
        model.setValue("tpl", failMsgDetail.get("tpl"));
        model.setValue("state", failMsgDetail.get("state"));
        model.setValue("toall", failMsgDetail.get("toall"));
    }
}
