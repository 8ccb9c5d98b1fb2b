/*
 * Backs a dialog for editing an email title and rich-text body, where the page cache carries state
 * between events. The active tab key decides whether inserted text goes to the title field or the
 * content editor. A stored field-name map supplies labels for inserted fields, and a FROM marker
 * switches inserts to bare placeholders. Text reaches the target from three places: the field
 * combo, a modal expression picker and a fixed error placeholder. Each one appends to the end of
 * the target. Confirm sends the non-blank title and body back to the parent form.
 */
package kd.bos.message.config.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.util.PluginUtil;

/**
 * The plug-in of email content
 *
 */
public class MessageEmailContentPlugin extends AbstractFormPlugin implements TabSelectListener {
    private static Log log = LogFactory.getLog(MessageEmailContentPlugin.class);
    private static final String INSERTEXPRESSION = "insertexpression";
    private static final String INSERTFIELD = "insertfield";
    private static final String EMAILTITLE = "emailtitle";
    private static final String CONTENT = "content";
    private static final String TITLE = "title";
    private static final String CONFIRM = "confirm";
    private static final String CANCEL = "cancel";
    /**
     * Page cache key holding the caller's FROM parameter; while it is set, inserted fields and
     * expressions are appended as bare braces with no label or slash separator.
     */
    private static final String FROM = "FROM";
    /**
     * Page cache key for a JSON map from field name to display name, written by setFieldComboItems
     * and read when a field is inserted.
     */
    private static final String NUMBERMAPNAME = "numberMapName";
    private static final String ENTITYNUMBER = "entityNumber";
    private static final String INSERTERRORMSG = "inserterrormsg";
    /**
     * Page cache key for the active tab; when it is null or equals msgtitle, inserts go to the
     * title field, otherwise to the content editor.
     */
    private static final String MSGTABKEY = "msgtabkey";
    private static final String MSGTITLE = "msgtitle";
    private static final String EVT_AUTOMSG = "evt_automsg";
    /**
     * Placeholder appended as literal text by the insert-error-message button.
     */
    private static final String ERRMSG = "{errmsg}";

    private static final String COSMIC = "cosmic";
    private static final String CUSTOM = "custom";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The insert-field combo is not a click target; its selections arrive through
        // propertyChanged.
        this.addClickListeners(new String[]{CONFIRM, CANCEL, INSERTEXPRESSION, INSERTERRORMSG});
        Tab apptabs = this.getView().getControl("msgtab");
        apptabs.addTabSelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        // Lowercased so that keys in any case match the lowercase constants.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        switch (key) {
            case INSERTEXPRESSION:
                this.showExpressionForm();
                break;
            case CONFIRM:
                this.returnData();
                break;
            case CANCEL:
                // Cancel drops the FROM marker and closes without returning data to the parent.
                this.getPageCache().remove(FROM);
                this.getView().close();
                break;
            case INSERTERRORMSG:
                this.insertErrorMsg();
                break;
            default:
                break;
        }
    }

    /**
     * Appends the error placeholder to whichever target the cached tab key selects; an empty
     * editor ends up holding just the placeholder.
     */
    private void insertErrorMsg() {
        String msgTabKey = this.getPageCache().get(MSGTABKEY);
        Object content = null;
        if (msgTabKey != null && !MSGTITLE.equalsIgnoreCase(msgTabKey)) {
            RichTextEditor editorContent = (RichTextEditor) this.getControl(CONTENT);
            content = editorContent.getText();
            if (content == null) {
                content = ERRMSG;
            } else {
                content = content + ERRMSG;
            }
            editorContent.setText((String) content);
        } else {
            content = this.getModel().getValue(TITLE);
            content = content + ERRMSG;
            this.getModel().setValue(TITLE, content);
        }
    }

    /**
     * Clears the cached FROM and field map, then returns whatever title and body are non-blank, so
     * the parent may receive an empty map.
     */
    private void returnData() {
        this.getPageCache().remove(FROM);
        this.getPageCache().remove(NUMBERMAPNAME);
        Map<String, Object> returnData = new HashMap<>();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String operationSource = (String) showParameter.getCustomParam("operationSource");
        RichTextEditor editor = (RichTextEditor) this.getControl(CONTENT);
        // For flow-node sources, a body made only of empty paragraphs such as
        // "<p><br></p><p><br></p>" strips to blank, so a tip is shown and the dialog stays open; a
        // wholly blank body is not blocked here.
        if (operationSource != null && ("flowNode".equals(operationSource) || "flowNodeTimeLimit".equals(operationSource)) && StringUtils.isNotBlank(editor.getText()) && StringUtils.isBlank(editor.getText().replace("<p><br></p>", "").trim())) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入正文内容。", "MessageEmailContentPlugin_0", "bos-message-formplugin", new Object[0]));
            return;
        }
        if (StringUtils.isNotBlank((String) this.getModel().getValue(TITLE))) {
            returnData.put("emailTitle", this.getModel().getValue(TITLE));
        }
        // The same empty-paragraph stripping keeps a visually empty body out of the returned map.
        if (StringUtils.isNotBlank(editor.getText()) && StringUtils.isNotBlank(editor.getText().replace("<p><br></p>", "").trim())) {
            returnData.put("emailContent", editor.getText());
        }
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * Forwards this form's model JSON and entity number to a modal expression picker; the callback
     * id matches the branch in closedCallBack that inserts the result.
     */
    private void showExpressionForm() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String modelJson = (String) showParameter.getCustomParam("modelJson");
        String entityNumber = (String) showParameter.getCustomParam(ENTITYNUMBER);
        Map<String, Object> content = new HashMap<>();
        content.put("bpmnModel", modelJson);
        content.put(ENTITYNUMBER, entityNumber);

        String type = (String) showParameter.getCustomParam("type");
        // Cosmic and custom event types also get the event rule type and the caller's event
        // number.
        if (COSMIC.equals(type)||CUSTOM.equals(type)) {
            content.put("ruleType", "EventConfig");
            content.put("eventnumber", showParameter.getCustomParam("eventnumber"));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCloseCallBack(new CloseCallBack(this, INSERTEXPRESSION));
        parameter.setFormId("wf_valueexpression");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(content);
        parameter.setHasRight(true);
        parameter.getCustomParams().put("isIgnoreLicense",true);
        this.getView().showForm(parameter);
    }

    /**
     * Preloads the body from the emailContent parameter after binding; a blank parameter leaves
     * the editor as it is.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String emailContent = (String) this.getView().getFormShowParameter().getCustomParam("emailContent");
        RichTextEditor editorContent = (RichTextEditor) this.getControl(CONTENT);
        if (StringUtils.isNotBlank(emailContent)) {
            editorContent.setText(emailContent);
        }

    }

    /**
     * Sets up visibility, cached state and defaults from the caller's parameters, then fills the
     * field combo and selects the content tab.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        if (EVT_AUTOMSG.equals(parameter.getParentFormId())) {
            // The panel is shown only when the parent form is evt_automsg.
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap6"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap6"});
        }
        Boolean flag = (Boolean) parameter.getCustomParam("notify");
        // The insert-error-message button shows only when the notify parameter is present and
        // true.
        if (flag == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{INSERTERRORMSG});
        } else {
            this.getView().setVisible(flag, new String[]{INSERTERRORMSG});
        }
        String entityNumber = (String) parameter.getCustomParam(ENTITYNUMBER);
        if (StringUtils.isNotBlank((String) parameter.getCustomParam(FROM))) {
            this.getPageCache().put(FROM, (String) parameter.getCustomParam(FROM));
        }
        String emailTitle = (String) parameter.getCustomParam("emailTitle");
        if (StringUtils.isNotBlank(emailTitle)) {
            this.getModel().setValue(TITLE, emailTitle);
        }
        // Under evt_automsg with no entity there are no fields to offer, so setup stops here; the
        // tab key stays uncached, and inserts go to the title until a tab is picked.
        if (EVT_AUTOMSG.equals(parameter.getParentFormId()) && PluginUtil.isEmpty(entityNumber)) {
            String type = (String) parameter.getCustomParam("type");
            if (CUSTOM.equals(type)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{INSERTFIELD});
            }
            return;
        }

        // Outside evt_automsg the entity number is required, so a missing one is logged and
        // reported without filling the combo.
        if (!EVT_AUTOMSG.equals(parameter.getParentFormId()) && StringUtils.isBlank(entityNumber)) {
            log.error(String.format("邮件内容参数出错--参数为空！ %s %s", "WorkflowEmailContentPlugin", ENTITYNUMBER));
            this.getView().showTipNotification(ResManager.loadKDString("页面参数缺少单据信息",
                    "MessageTplTitleContentPlugin_1",
                    "bos-message-formplugin",
                    new Object[0]));
            return;
        }
        this.setFieldComboItems(entityNumber);
        Tab msgtab = this.getView().getControl("msgtab");
        msgtab.activeTab("msgcontent");
        // Caches the content tab as active so that the first inserts target the body.
        this.getPageCache().put(MSGTABKEY, "msgcontent");
    }

    /**
     * Builds the insert-field combo from the entity's field metadata and caches the
     * name-to-caption map that propertyChanged uses for labels.
     */
    private void setFieldComboItems(String entityNumber) {
        Map<String, String> numberMapName = new HashMap<>();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        MainEntityType mainType = entityType;
        Iterator<IDataEntityProperty> iter = mainType.getAllFields().values().iterator();
        List<ComboItem> items = new ArrayList<>();
        while (iter.hasNext()) {
            ComboItem item = new ComboItem();
            IDataEntityProperty fieldProp = iter.next();
            if (fieldProp instanceof IFieldHandle) {
                // Keeps fields whose parent name is blank or equals the entity number;
                // BasedataProp fields are then left out.
                if ((!StringUtils.isNotBlank(fieldProp.getParent().getName()) || entityNumber.equals(fieldProp.getParent().getName()))) {
                    if (!(fieldProp instanceof BasedataProp)) {
                        item.setValue(fieldProp.getName());
                        item.setCaption(((IFieldHandle) fieldProp).getDisplayName());
                        numberMapName.put(item.getValue(), item.getCaption().toString());
                        items.add(item);
                    }
                }
            }
        }

        ComboEdit fieldCombo = (ComboEdit) this.getControl(INSERTFIELD);
        this.getPageCache().put(NUMBERMAPNAME, SerializationUtils.toJsonString(numberMapName));
        fieldCombo.setComboItems(items);
    }

    /**
     * On a new combo selection, appends "{field}" to the active target, labelled with the field's
     * display name unless FROM is cached.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName().toLowerCase();
        if (INSERTFIELD.endsWith(propertyName)) {
            Object fieldObj = this.getModel().getValue(INSERTFIELD);
            if (StringUtils.isNotBlank(fieldObj)) {
                String msgTabKey = this.getPageCache().get(MSGTABKEY);
                Object content = null;
                if (msgTabKey != null && !MSGTITLE.equalsIgnoreCase(msgTabKey)) {
                    RichTextEditor editorContent = (RichTextEditor) this.getControl(CONTENT);
                    content = editorContent.getText();
                } else {
                    content = this.getModel().getValue(TITLE);
                }
                // A null or blank target starts from an empty string, so the result never begins
                // with "null".
                content = StringUtils.isNotBlank(content) ? content : "";
                String field = fieldObj.toString();
                String fieldValue = "{" + field + "}";
                // Example: body "Hello", field billno with caption "Bill No", no FROM: the body
                // becomes "Hello/Bill No：{billno}"; with an empty body it is "Bill No：{billno}";
                // with FROM set it is "Hello{billno}".
                if (StringUtils.isBlank(this.getPageCache().get(FROM))) {
                    String numberMapNameStr = this.getPageCache().get(NUMBERMAPNAME);
                    if (StringUtils.isNotBlank(numberMapNameStr)) {
                        // If the map was never cached, the placeholder gets no label.
                        Map<String, String> numberMapName = SerializationUtils.fromJsonString(numberMapNameStr, Map.class);
                        String name = numberMapName.get(field);
                        fieldValue = name + "：" + fieldValue;
                    }

                    // The slash separates a new insert from existing text, so it is added only
                    // when the target already has content.
                    if (StringUtils.isNotBlank((CharSequence) content)) {
                        fieldValue = "/" + fieldValue;
                    }
                }

                content = content + fieldValue;
                if (msgTabKey != null && !MSGTITLE.equalsIgnoreCase(msgTabKey)) {
                    RichTextEditor editorContent = (RichTextEditor) this.getControl(CONTENT);
                    editorContent.setText((String) content);
                } else {
                    this.getModel().setValue(TITLE, (String) content);
                }
            }
        }
    }

    /**
     * Handles the expression picker's return, which must carry non-blank expression and prop
     * entries; prop is JSON holding name and fullName.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if (INSERTEXPRESSION.equals(key)) {
            Object returnObj = closedCallBackEvent.getReturnData();
            Map<String, Object> m = (Map<String, Object>) returnObj;
            if (m != null && StringUtils.isNotBlank(m.get("expression")) && StringUtils.isNotBlank(m.get("prop"))) {
                Map<String, String> propMap = SerializationUtils.fromJsonString(m.get("prop").toString(), Map.class);
                String msgTabKey = this.getPageCache().get(MSGTABKEY);
                Object content = null;
                if (msgTabKey != null && !MSGTITLE.equalsIgnoreCase(msgTabKey)) {
                    RichTextEditor editorContent = (RichTextEditor) this.getControl(CONTENT);
                    content = editorContent.getText();
                } else {
                    content = this.getModel().getValue(TITLE);
                }

                content = StringUtils.isNotBlank(content) ? content : "";
                String expression = "{" + m.get("expression").toString() + "}";
                // The label uses fullName when present, otherwise name; if name is blank or FROM
                // is cached, the bare "{expression}" is appended.
                if (StringUtils.isBlank(this.getPageCache().get(FROM)) && StringUtils.isNotBlank(propMap.get("name"))) {
                    String propName = StringUtils.isBlank((CharSequence) propMap.get("fullName")) ? propMap.get("name") : propMap.get("fullName");
                    expression = propName + "：" + expression;
                    if (StringUtils.isNotBlank((CharSequence) content)) {
                        expression = "/" + expression;
                    }
                }

                content = content + expression;
                if (msgTabKey != null && !MSGTITLE.equalsIgnoreCase(msgTabKey)) {
                    RichTextEditor editorContent = (RichTextEditor) this.getControl(CONTENT);
                    editorContent.setText((String) content);
                } else {
                    this.getModel().setValue(TITLE, (String) content);
                }
            }
        }

    }

    /**
     * Records the newly selected tab so later inserts go to it. Clearing the combo lets the same
     * field be picked again as a change; the null value itself triggers propertyChanged, which
     * skips blank values.
     */
    public void tabSelected(TabSelectEvent e) {
        String msgTabKey = e.getTabKey();
        this.getPageCache().put(MSGTABKEY, msgTabKey);
        this.getModel().setValue(INSERTFIELD, null);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Drops the cached tab key when the dialog closes.
        this.getPageCache().remove(MSGTABKEY);
    }
}
