/*
 * Dialog for naming added-sign nodes, using a fixed set of ten nodename fields. On load it reads
 * "nodenum", fills that many fields with the configured default name and hides the rest. It then
 * overwrites fields from an optional JSON "nodenames" list. On confirm it checks that every shown
 * field has a value, copies each into a new LocaleString, returns the list to the parent form and
 * closes.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.lang.Lang;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 * 加签
 */
public class AddSignNamePlugin extends AbstractWorkflowPlugin implements ClickListener {

    private static final String BTNCONFIRM = "confirm";
    private static final String NODENAME = "nodename";
    /**
     * 注册事件监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Only the confirm button is wired to click, which is the sole path to returning data.
        this.addClickListeners(BTNCONFIRM);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // "nodenum" arrives as a string. For example, "3" fills nodename1 to nodename3 with the
        // default and hides nodename4 to nodename10.
        int nodeNum = Integer.parseInt((String) getView().getFormShowParameter().getCustomParam("nodenum"));
        LocaleString addSignName = WfConfigurationUtil.getAddSignNameLocaleString();
        for (int i = 1; i <= nodeNum; i++) {
            getModel().setValue((NODENAME + i), addSignName);
        }
        for (int i = nodeNum + 1; i <= 10; i++) {
            getView().setVisible(false, (NODENAME + i));
        }

        // The JSON is a list of maps keyed by the Lang names zh_CN, zh_TW and en_US. Entry i
        // overwrites nodename(i+1), so entries replace the defaults in order.
        String nodeNames = (String)getView().getFormShowParameter().getCustomParam("nodenames");
        if(WfUtils.isNotEmpty(nodeNames)){
            List<LinkedHashMap<String, String>> lists = SerializationUtils.fromJsonString(nodeNames, List.class);
            for (int i = 0; i < lists.size(); i++) {
                LinkedHashMap<String, String> list = lists.get(i);

                LocaleString value = new LocaleString();

                value.setLocaleValue_zh_CN(list.get(Lang.zh_CN.name()));
                value.setLocaleValue_zh_TW(list.get(Lang.zh_TW.name()));
                value.setLocaleValue_en(list.get(Lang.en_US.name()));

                getModel().setValue((NODENAME + (i+1)), value);
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        // The control key is lower-cased before it is matched against "confirm".
        String key = ((Control)evt.getSource()).getKey().toLowerCase();
        switch (key) {
            case BTNCONFIRM:
                comfirm();
        }
    }

    private void comfirm() {
        // Reads "nodenum" again so that only the shown fields are checked and returned.
        int nodeNum = Integer.parseInt((String) getView().getFormShowParameter().getCustomParam("nodenum"));
        List<LocaleString> nodeNames = new ArrayList<>(nodeNum);
        for (int i = 1; i <= nodeNum; i++) {
            OrmLocaleValue value = (OrmLocaleValue)getModel().getValue(NODENAME+i);
            // The first empty field stops the loop with a tip, and nothing is returned to the
            // parent.
            if(value == null || WfUtils.isEmpty(value)){
                getView().showTipNotification(ResManager.loadKDString("“节点名称”不能为空。", "AddSignNamePlugin_1",
                    "bos-wf-formplugin", new Object[0]));
                return;
            }
            // Only the zh_CN, zh_TW and en texts are copied into the returned LocaleString.
            LocaleString localeString = new LocaleString();
            localeString.setLocaleValue_zh_CN(value.getLocaleValue_zh_CN());
            localeString.setLocaleValue_zh_TW(value.getLocaleValue_zh_TW());
            localeString.setLocaleValue_en(value.getLocaleValue_en());
            nodeNames.add(localeString);
        }

        // The list keeps field order, nodename1 first, then the dialog closes.
        getView().returnDataToParent(nodeNames);
        getView().close();
    }

}
