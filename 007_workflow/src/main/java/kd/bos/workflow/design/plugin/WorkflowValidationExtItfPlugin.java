/*
 * A form where the user picks either an entity operation or an external class or script as a
 * workflow validation value. The chosen value goes back to the parent form. afterCreateNewData
 * reads the entityId, entityNumber and value custom parameters and embeds the external-interface
 * page in panel_extitf. It caches that page's id under "pageId" in the page cache, and switchType
 * and confirm read it back later, so the embedded page must be opened before either runs. The type
 * field decides which of the operation panel and the external-interface panel is visible.
 */
package kd.bos.workflow.design.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.design.util.ExtItfPluginUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;

/**
 * 流程校验外部接口插件
 */
public class WorkflowValidationExtItfPlugin extends AbstractWorkflowPlugin {

    private static final String BUTTON_CONFIRM = "btnok";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_OPERATION = "operation";
    private static final String FIELD_OPERATIONVALUE = "operationvalue";
    private static final String PANEL_EXTITF = "panel_extitf";
    private static final String PANEL_TYPE = "panel_type";
    private static final String PANEL_OPERATION = "panel_operation";
    private static final String EXTITF_PANEL_TYPE = "typepanel";
    private static final String EXTITF_FIELD_TYPE = "typefield";
    /**
     * Used in three roles: as the operation control key, as the type value meaning "operation",
     * and as the action id of the operation picker.
     */
    private static final String KEY_OPERATION = "operation";
    /**
     * Class or script values up to 245 characters are accepted by confirm; a value of 246
     * characters is rejected with a tip and the form stays open.
     */
    private static final int MAX_LENGTH = 245;


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BUTTON_CONFIRM);
        // The operation field is a text edit with a button, and that button's click arrives in
        // click() with key "operation".
        TextEdit operation = (TextEdit)this.getControl(KEY_OPERATION);
        operation.addButtonClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String entityId = (String)showParameter.getCustomParam("entityId");
        String entityNumber = (String)showParameter.getCustomParam("entityNumber");
        String value = (String)showParameter.getCustomParam("value");
        boolean isOperation = false;
        String type = KEY_OPERATION;
        // A value that ExternalInterfaceUtil does not accept is treated as an operation number.
        // The operation fields are filled from it, and the embedded page is opened with null so
        // that it starts empty.
        if(!ExternalInterfaceUtil.isValidValue(value)) {
            isOperation = true;
            this.initOperationControl(entityNumber, value);
            value = null;
        } else {
            // Otherwise the type (class or script) is taken from the value, and the value is
            // handed to the embedded page to edit.
            type = ExternalInterfaceUtil.getExtItfType(value);
        }

        this.getModel().setValue(FIELD_TYPE, type);
        this.openExtItfPageInContainer(entityId, value);
        this.switchPanelVisible(isOperation);
    }

    /**
     * 初始化操作控件
     */
    private void initOperationControl(String entityNumber, String value) {
        // An empty value, for example a new configuration, leaves the operation fields blank.
        if(WfUtils.isEmpty(value)) {
            return;
        }

        this.getModel().setValue(FIELD_OPERATION, WfUtils.getOperationName(entityNumber, value));
        this.getModel().setValue(FIELD_OPERATIONVALUE, value);
    }


    /**
     * 容器中打开外部接口的面板页面
     */
    private void openExtItfPageInContainer(String entityId, String value) {
        // The embedded page is offered only the class and script types.
        String types = ExternalInterfaceUtil.getTypes(new String[]{"class", "script"});
        String pageId = DesignerPluginUtil.openExtItfInContainer(this.getView(), this, types, entityId, value, PANEL_EXTITF);
        this.getPageCache().put("pageId", pageId);
        IFormView subView = this.getView().getView(pageId);
        // The embedded page's own type panel is hidden because this form's type field drives it,
        // and sendFormAction pushes that change to the client.
        subView.setVisible(Boolean.FALSE, new String[]{EXTITF_PANEL_TYPE});
        this.getView().sendFormAction(subView);
        this.getView().setVisible(Boolean.TRUE, new String[]{PANEL_TYPE});
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry is read.
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        if(FIELD_TYPE.equals(propName)) {
            switchType((String)newValue);
        }
    }

    private void switchType(String newValue) {
        boolean isOperation = KEY_OPERATION.equals(newValue);
        this.switchPanelVisible(isOperation);
        // For class or script, the chosen type is copied into the embedded page's typefield so
        // that it shows the matching editor.
        if(!isOperation) {
            String pageId = this.getPageCache().get("pageId");
            IFormView subView = this.getView().getView(pageId);
            subView.getModel().setValue(EXTITF_FIELD_TYPE, newValue);
            this.getView().sendFormAction(subView);
        }
    }

    private void switchPanelVisible(boolean isOperation) {
        this.getView().setVisible(!isOperation, new String[]{PANEL_EXTITF});
        this.getView().setVisible(isOperation, new String[]{PANEL_OPERATION});
    }

    @Override
    public void click(EventObject evt) {
        Control ctl = (Control)evt.getSource();
        // The key is lower-cased before matching, and keys other than btnok and operation are
        // ignored.
        String key = ctl.getKey().toLowerCase();
        switch(key) {
            case BUTTON_CONFIRM:
                this.confirm();
                break;
            case KEY_OPERATION:
                this.openOperationPage();
                break;
        }
    }


    private void confirm() {
        String value = null;
        String type = (String)this.getModel().getValue(FIELD_TYPE);
        if(!KEY_OPERATION.equals(type)) {
            // The embedded page's confirm method builds the value; an empty result ends confirm
            // without closing the form.
            value = ExtItfPluginUtil.invokeConfirmMethod(this.getView(), this.getPageCache().get("pageId"), new Object[]{this.getView()});
            if(WfUtils.isEmpty(value)) {
                return;
            }

            if(value.length() > MAX_LENGTH) {
                this.getView().showTipNotification(ResManager.loadKDString("插件或脚本值超长。", "WorkflowValidationExtItfPlugin_1", "bos-wf-formplugin"));
                return;
            }
        } else {
            // In operation mode the stored operation number, not its display name, is the returned
            // value.
            value = (String)this.getModel().getValue(FIELD_OPERATIONVALUE);
            if(WfUtils.isEmpty(value)) {
                this.getView().showTipNotification(ResManager.loadKDString("操作不能为空。", "WorkflowValidationExtItfPlugin_2", "bos-wf-formplugin"));
                return;
            }
        }

        // The parent receives a plain string, either a class or script value or an operation
        // number, and the form then closes.
        this.getView().returnDataToParent(value);
        this.getView().close();
    }

    private void openOperationPage() {
        String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam("entityNumber");
        Map<String, Object> processProperties = new HashMap<>();
        processProperties.put("entraBill", entityNumber);
        Map<String, Object> context = new HashMap<>();
        context.put("processProperties", processProperties);
        Map<String, Object> params = new HashMap<>();
        params.put("context", context);
        // The context passes the bill entity as entraBill inside processProperties; the action id
        // "operation" routes the picker's result to operationClosedCallBack.
        params.put("selchexkbox", false);
        FormShowParameter showParameter = this.getShowParameter(KEY_OPERATION, "wf_formoperation");
        showParameter.setCustomParams(params);

        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A picker closed without returning data changes nothing.
        if(returnData == null) {
            return;
        }
        if(KEY_OPERATION.equals(actionId)) {
            this.operationClosedCallBack(returnData);
        }
    }

    private void operationClosedCallBack(Object returnData) {
        if(returnData instanceof Map) {
            Map<String, Object> data = (Map<String, Object>)returnData;
            String name = (String)data.get("name");
            String number = (String)data.get("number");
            // The number must consist only of letters, digits and underscores. For example,
            // "audit_2" is stored, while "audit-2" shows a tip for 6000 ms and leaves the fields
            // unchanged.
            if(!number.matches("[a-zA-Z_\\d]+")) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("操作编码必须是字母、数字、下划线的组合，您选择的是：%s（%s）。", "WorkflowValidationExtItfPlugin_3", "bos-wf-formplugin"), name, number), 6000);
            } else {
                this.getModel().setValue(FIELD_OPERATION, name);
                this.getModel().setValue(FIELD_OPERATIONVALUE, number);
            }
        }
    }

}
