/*
 * Edits one expression extension record. When the dialog is opened with a "pk" custom parameter,
 * afterCreateNewData copies the FIELDS values from the stored record into the form model. OK
 * copies the same fields back, onto that stored record or onto a new one, then saves it and clears
 * the cached extension expression properties. FIELDS is the only list both directions use, so a
 * field added there is loaded and saved together.
 */
package kd.bos.workflow.setting.plugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;

/**
 * The expression extension editor (wf_expressionext_edit), opened from the extension list to add
 * one or, with "pk", to change it: OK saves the extension and returns its id.
 */
public class WfExpressionExtEditPlugin extends AbstractWorkflowPlugin {

    private static final String ENTITY = "wf_expressionext";
    /**
     * This list drives both loading in afterCreateNewData and saving in click; a form field left
     * out here is neither filled from the record nor written back.
     */
    private static final String[] FIELDS = {"number", "name", "entitynumber", "type", "valuetype", "controltype",
            "parseclass", "expressiontemplate"};
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without "pk" the dialog is adding an extension, so the model keeps its own defaults.
        Object pk = getView().getFormShowParameter().getCustomParam("pk");
        if (pk != null) {
            DynamicObject ext = BusinessDataServiceHelper.loadSingle(pk, ENTITY);
            for (String field : FIELDS) {
                getModel().setValue(field, ext.get(field));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        if (!BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        // Both number and name must be filled before anything is loaded or saved; otherwise a tip
        // shows and the dialog stays open.
        if (WfUtils.isEmpty(getModel().getValue("number")) || WfUtils.isEmpty(getModel().getValue("name"))) {
            getView().showTipNotification(ResManager.loadKDString("请填写编码和名称。", "WfExpressionExtEditPlugin_1", "bos-wf-formplugin"));
            return;
        }
        Object pk = getView().getFormShowParameter().getCustomParam("pk");
        // pk is read again from the show parameters, so an edit reloads the stored record and then
        // overwrites every FIELDS value with the form's.
        DynamicObject ext = pk == null ? BusinessDataServiceHelper.newDynamicObject(ENTITY)
                : BusinessDataServiceHelper.loadSingle(pk, ENTITY);
        for (String field : FIELDS) {
            ext.set(field, getModel().getValue(field));
        }
        SaveServiceHelper.save(new DynamicObject[] {ext});
        // The cached extension expression properties are dropped after the save so that later
        // reads do not keep the old values.
        WfCacheHelper.removeAllExtExpressionProps();
        // The parent receives the primary key value of ext as it stands after the save.
        getView().returnDataToParent(ext.getPkValue());
        getView().close();
    }
}
