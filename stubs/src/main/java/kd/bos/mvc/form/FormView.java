// Stand-in for the host platform: the view of an open form (no screen is drawn; what it is asked to do is kept).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.list.IListView;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {
    /** A message the view was asked to show: kind (tip, error, success, message, errmessage), text, detail. */
    public static class Message {
        private final String kind;
        private final String text;
        private final String detail;

        public Message(String kind, String text, String detail) {
            this.kind = kind;
            this.text = text;
            this.detail = detail;
        }

        public String getKind() { return kind; }
        public String getText() { return text; }
        public String getDetail() { return detail; }

        @Override
        public String toString() { return kind + ": " + text + (detail == null ? "" : " (" + detail + ")"); }
    }

    /** A confirmation the view was asked to show. */
    public static class Confirmation {
        private final String message;
        private final MessageBoxOptions options;
        private final ConfirmCallBackListener listener;

        public Confirmation(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
            this.message = message;
            this.options = options;
            this.listener = listener;
        }

        public String getMessage() { return message; }
        public MessageBoxOptions getOptions() { return options; }
        public ConfirmCallBackListener getListener() { return listener; }
    }

    private final FormShowParameter formShowParameter;
    private final IDataModel model;
    private final PageCache pageCache;
    private final FormViewPluginProxy pluginProxy = new FormViewPluginProxy();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Control> metaControls;
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Confirmation> confirmations = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private final List<Object[]> clientCommands = new ArrayList<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private final List<IFormView> sentActions = new ArrayList<>();
    private final List<IClientViewProxy.ClientAction> clientActions = new ArrayList<>();
    private final IClientViewProxy clientViewProxy = new IClientViewProxy() {
        @Override
        public void addAction(String name, Object args) {
            clientActions.add(new ClientAction(name, args));
        }

        @Override
        public void invokeControlMethod(String key, String method, Object... args) {
            clientActions.add(new ClientAction(key + "." + method, args));
        }

        @Override
        public List<ClientAction> getActions() {
            return clientActions;
        }
    };
    private IFormView parentView;
    private Object returnData;
    private boolean closed;
    private boolean activated;

    public FormView(FormShowParameter formShowParameter) {
        this(formShowParameter, new FormDataModel(formShowParameter.getFormId()));
    }

    public FormView(FormShowParameter formShowParameter, IDataModel model) {
        this.formShowParameter = formShowParameter;
        this.model = model;
        this.pageCache = new PageCache(formShowParameter.getPageId());
        model.addDataModelChangeListener(pluginProxy);
        FormMeta meta = FormMeta.get(formShowParameter.getFormId());
        this.metaControls = meta == null ? new LinkedHashMap<>() : meta.buildControls(getRootContainer());
        metaControls.values().forEach(c -> c.setView(this));
        SessionManager.getCurrent().put(this);
        IFormView parent = SessionManager.getCurrent().getView(formShowParameter.getParentPageId());
        if (parent != this) {
            this.parentView = parent;
        }
    }

    // ---- what the view was asked for

    public List<FormShowParameter> getShownForms() { return shownForms; }
    public List<Message> getMessages() { return messages; }
    public List<Confirmation> getConfirmations() { return confirmations; }
    public List<String> getOpenedUrls() { return openedUrls; }
    public List<Object[]> getClientCommands() { return clientCommands; }
    public List<String> getUpdatedKeys() { return updatedKeys; }
    public List<IFormView> getSentActions() { return sentActions; }
    public Object getReturnData() { return returnData; }
    public boolean isClosed() { return closed; }
    public boolean isActivated() { return activated; }
    public Map<String, Control> getControls() { return controls; }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    /** The container the form metadata's top-level controls go into; a plain form has none. */
    protected kd.bos.form.container.Container getRootContainer() {
        return null;
    }

    /**
     * Binds the plug-ins the form metadata names, as the host does when it shows a form; a list gets
     * the list plug-ins that its entity's form metadata names.
     */
    public void bindPlugins() {
        FormMeta meta = FormMeta.get(getEntityId());
        if (meta != null) {
            FormMeta.newPlugins(meta.getPlugins()).forEach(this::addPlugin);
        }
        if (this instanceof IListView) {
            FormMeta entityMeta = FormMeta.get(((IListView) this).getBillFormId());
            if (entityMeta != null) {
                FormMeta.newPlugins(entityMeta.getListPlugins()).forEach(this::addPlugin);
            }
        }
    }

    /** Places a control on the form. */
    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    /**
     * Opens the form the way the host does: preOpenForm (which may cancel), initialize,
     * registerListener, afterCreateNewData, beforeBindData, afterBindData. False when a plug-in
     * cancelled the opening (its message is kept).
     */
    public boolean open() {
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(formShowParameter);
        pluginProxy.fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            if (pre.getCancelMessage() != null) {
                messages.add(new Message("tip", pre.getCancelMessage(), null));
            }
            return false;
        }
        EventObject e = new EventObject(this);
        pluginProxy.fire(IFormPlugin::initialize);
        pluginProxy.fire(p -> p.registerListener(e));
        pluginProxy.fire(p -> p.afterCreateNewData(e));
        pluginProxy.fire(p -> p.beforeBindData(e));
        pluginProxy.fire(p -> p.afterBindData(e));
        return true;
    }

    /** The user answered a confirmation: the plug-ins hear it. */
    public void answerConfirm(String callBackId, MessageBoxResult result, String resultValue) {
        pluginProxy.fireConfirmCallBack(new MessageBoxClosedEvent(this, callBackId, result, resultValue));
    }

    // ---- IFormView

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return formShowParameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getViewNoPlugin(pageId);
    }

    @Override
    public IFormView getMainView() {
        IFormView v = this;
        while (v.getParentView() != null) {
            v = v.getParentView();
        }
        return v;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        // keys are matched regardless of case, as the host keeps them in lower case
        if (!controls.containsKey(key) && !metaControls.containsKey(key) && metaControls.containsKey(key.toLowerCase())) {
            key = key.toLowerCase();
        }
        Control c = controls.get(key);
        if (c == null) {
            OnGetControlArgs e = new OnGetControlArgs(this, key);
            pluginProxy.fire(p -> p.onGetControl(e));
            c = e.getControl() != null ? e.getControl()
                    : metaControls.containsKey(key) ? metaControls.get(key) : createControl(key);
            addControl(c);
        }
        return (T) c;
    }

    /**
     * A control the form did not place yet: when the form has entity metadata, the kind of its
     * field (entry, base data, drop-down, other field) decides the control; else a plain control.
     */
    protected Control createControl(String key) {
        String formId = getEntityId();
        if (formId == null || !EntityMetadataCache.exists(formId)) {
            return new Control(key);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        IDataEntityProperty p = type.getProperty(key);
        String entryKey = null;
        if (p == null) {
            for (IDataEntityProperty q : type.getProperties()) {
                if (q instanceof EntryProp && ((EntryProp) q).getItemType().getProperty(key) != null) {
                    p = ((EntryProp) q).getItemType().getProperty(key);
                    entryKey = q.getName();
                    break;
                }
            }
        }
        Control c;
        if (p == null) {
            c = new Control(key);
        } else if (p instanceof EntryProp) {
            c = new EntryGrid();
        } else {
            FieldEdit f = p instanceof MulBasedataProp ? new MulBasedataEdit()
                    : p instanceof BasedataProp ? new BasedataEdit()
                    : p instanceof ComboProp ? new ComboEdit() : new TextEdit();
            f.setEntryKey(entryKey);
            f.setProperty(p);
            c = f;
        }
        c.setKey(key);
        return c;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type.isInstance(pageCache)) {
            return (T) pageCache;
        }
        if (type == FormViewPluginProxy.class) {
            return (T) pluginProxy;
        }
        if (type == IClientViewProxy.class) {
            return (T) clientViewProxy;
        }
        return null;
    }

    @Override
    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        pluginProxy.registerPlugin(plugin);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        parameter.setParentFormId(getEntityId());
        parameter.setRootPageId(formShowParameter.getRootPageId());
        shownForms.add(parameter);
        FormView child = openView(parameter);
        child.bindPlugins();
        child.open();
    }

    /** The opened form gets its own view: a list or bill view as the parameter asks, a bill view for a bill's form. */
    protected FormView openView(FormShowParameter parameter) {
        if (parameter instanceof kd.bos.list.ListShowParameter) {
            return new kd.bos.mvc.list.ListView(parameter);
        }
        if (parameter instanceof kd.bos.bill.BillShowParameter || parameter instanceof kd.bos.base.BaseShowParameter
                && ((kd.bos.base.BaseShowParameter) parameter).getPkId() != null || EntityMetadataCache.exists(parameter.getFormId())
                && EntityMetadataCache.getDataEntityType(parameter.getFormId()) instanceof kd.bos.entity.BillEntityType) {
            return new kd.bos.mvc.bill.BillView(parameter);
        }
        return new FormView(parameter);
    }

    /** The rows an operation runs on; a list view gives its selection. */
    protected ListSelectedRowCollection getOperationRows() {
        return new ListSelectedRowCollection();
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        Object named = operationOf(operateKey);
        FormOperate operate = named instanceof FormOperate ? (FormOperate) named
                : "save".equals(operateKey) ? new Save() : "delete".equals(operateKey) ? new Delete()
                : new FormOperate();
        return invokeOperation(operate, operateKey, named);
    }

    /** Adds a row to an entry through the new-entry operation, which a plug-in may cancel. */
    public OperationResult newEntryRow(String entryKey) {
        return invokeOperation(new NewEntry(entryKey), "newentry", null);
    }

    private OperationResult invokeOperation(FormOperate operate, String operateKey, Object named) {
        operate.setView(this);
        operate.setOperateKey(operateKey);
        operate.setType(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, getOperationRows());
        pluginProxy.fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        // Save, delete, enable and disable are done here directly through the service helpers,
        // without the host's operation service and its validators and operation plug-ins.
        OperationResult result = operate instanceof Save ? saveModel()
                : operate instanceof Delete ? deleteData(before.getListSelectedData())
                : named == null && ("enable".equals(operateKey) || "disable".equals(operateKey))
                        ? convertStatus(before.getListSelectedData(), "enable".equals(operateKey) ? "1" : "0")
                : operate.invoke();
        if (named != null && !(named instanceof FormOperate)) {
            runOperation(named);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        pluginProxy.fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** A new object of the operation class that the form metadata (the form's, else its entity's) names. */
    private Object operationOf(String operateKey) {
        String[] forms = {getEntityId(), this instanceof IListView ? ((IListView) this).getBillFormId() : null};
        for (String formId : forms) {
            FormMeta meta = FormMeta.get(formId);
            if (meta != null && meta.getOperation(operateKey) != null) {
                return FormMeta.newInstance(meta.getOperation(operateKey));
            }
        }
        return null;
    }

    /** An operation class that is no form operation shows what it shows on this view (a flowchart). */
    private void runOperation(Object operation) {
        try {
            operation.getClass().getMethod("showFlowchart", IFormView.class).invoke(operation, this);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("operation " + operation.getClass().getName() + " cannot run on a view", e);
        }
    }

    /**
     * The save operation: the head fields and entry rows of the model that the form's entity has go
     * onto its stored object (loaded by the model's primary key, else new), which is saved.
     */
    protected OperationResult saveModel() {
        OperationResult result = new OperationResult();
        String formId = FormMeta.entityOf(getEntityId());
        if (formId == null || !EntityMetadataCache.exists(formId)) {
            return result;
        }
        Object pk = model instanceof IBillModel ? ((IBillModel) model).getPKValue() : null;
        DynamicObject stored = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, formId);
        if (stored == null) {
            stored = BusinessDataServiceHelper.newDynamicObject(formId);
        }
        DynamicObject data = model.getDataEntity();
        for (IDataEntityProperty p : stored.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection storedRows = stored.getDynamicObjectCollection(p.getName());
                storedRows.clear();
                for (DynamicObject row : model.getEntryEntity(p.getName())) {
                    DynamicObject storedRow = storedRows.addNew();
                    for (IDataEntityProperty q : storedRow.getDataEntityType().getProperties()) {
                        if (row.getDataEntityType().getProperty(q.getName()) != null && !q.equals(
                                storedRow.getDataEntityType().getPrimaryKey())) {
                            storedRow.set(q.getName(), row.get(q.getName()));
                        }
                    }
                }
            } else if (data.getDataEntityType().getProperty(p.getName()) != null
                    && !p.getName().equals(stored.getDataEntityType().getPrimaryKey().getName())) {
                stored.set(p.getName(), data.get(p.getName()));
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {stored});
        if (model instanceof IBillModel) {
            ((IBillModel) model).setPKValue(stored.getPkValue());
        }
        result.getSuccessPkIds().add(stored.getPkValue());
        return result;
    }

    /** The entity an operation acts on: a list's entity, else the entity the form's data binds to. */
    private String operationEntity() {
        return this instanceof IListView ? ((IListView) this).getBillFormId() : FormMeta.entityOf(getEntityId());
    }

    /** The keys an operation acts on: the given rows (a list's selection), else the model's stored object. */
    private List<Object> operationPks(ListSelectedRowCollection rows) {
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            pks.add(row.getPrimaryKeyValue());
        }
        if (pks.isEmpty() && model instanceof IBillModel && ((IBillModel) model).getPKValue() != null) {
            pks.add(((IBillModel) model).getPKValue());
        }
        return pks;
    }

    /**
     * The enable and disable operations: each given row (a list's selection), else the model's stored
     * object, gets the status in its status field (enable, else status) and is saved.
     */
    protected OperationResult convertStatus(ListSelectedRowCollection rows, String status) {
        OperationResult result = new OperationResult();
        String entity = operationEntity();
        List<Object> pks = operationPks(rows);
        String field = entity == null || !EntityMetadataCache.exists(entity) ? null
                : EntityMetadataCache.getDataEntityType(entity).getProperty("enable") != null ? "enable" : "status";
        if (field == null || EntityMetadataCache.getDataEntityType(entity).getProperty(field) == null) {
            return result;
        }
        for (Object pk : pks) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, entity);
            if (stored != null) {
                stored.set(field, status);
                SaveServiceHelper.save(new DynamicObject[] {stored});
                result.getSuccessPkIds().add(pk);
            }
        }
        return result;
    }

    /**
     * The delete operation: the given rows (a list's selection), else the model's stored object,
     * are deleted from the form's entity.
     */
    protected OperationResult deleteData(ListSelectedRowCollection rows) {
        OperationResult result = new OperationResult();
        String entity = operationEntity();
        List<Object> pks = operationPks(rows);
        if (entity != null && EntityMetadataCache.exists(entity) && !pks.isEmpty()) {
            DeleteServiceHelper.delete(entity, pks.toArray());
            result.getSuccessPkIds().addAll(pks);
        }
        return result;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        pluginProxy.fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        pluginProxy.fire(p -> p.pageRelease(new EventObject(this)));
        SessionManager.getCurrent().remove(getPageId());
        CloseCallBack callBack = formShowParameter.getCloseCallBack();
        if (callBack != null && parentView != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(parentView, callBack.getActionId(), returnData);
            FormViewPluginProxy parentProxy = parentView.getService(FormViewPluginProxy.class);
            if (parentProxy != null) {
                parentProxy.fire(p -> {
                    if (callBack.getClassName() == null || callBack.getClassName().equals(p.getClass().getName())) {
                        p.closedCallBack(e);
                    }
                });
            }
        }
    }

    @Override
    public void activate() {
        // Only the flag is set in this stub; the host also brings the form to the front on the
        // client.
        activated = true;
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void sendFormAction(IFormView view) {
        // This stub only records the view; the host sends that view's pending client actions to
        // the browser.
        sentActions.add(view);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            getControl(key).setVisible(Boolean.TRUE.equals(visible));
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            getControl(key).setEnable(Boolean.TRUE.equals(enable));
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            Control c = getControl(key);
            if (c instanceof FieldEdit) {
                ((FieldEdit) c).setEnable(key, Boolean.TRUE.equals(enable), row);
            } else {
                c.setEnable(Boolean.TRUE.equals(enable));
            }
        }
    }

    @Override
    public void showMessage(String message) {
        messages.add(new Message("message", message, null));
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        // The message type is ignored in this stub, and every such message is recorded with the
        // kind "message"; the host shows a box that matches the type.
        messages.add(new Message("message", message, detail));
    }

    @Override
    public void showErrMessage(String message, String title) {
        // The title is kept as the recorded detail; the host shows it as the heading of the error
        // box.
        messages.add(new Message("errmessage", message, title));
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(new Message("tip", message, null));
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        // The delay is ignored in this stub; the host uses it for how long the tip stays on
        // screen.
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(new Message("error", message, null));
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(new Message("success", message, null));
    }

    @Override
    public void showSuccessNotification(String message, Integer delay) {
        // The delay is ignored here as well; the host uses it for how long the notification stays
        // on screen.
        showSuccessNotification(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // Only recorded, and the listener hears nothing until answerConfirm is called; the host
        // shows a dialog and calls back when the user answers.
        confirmations.add(new Confirmation(message, options, listener));
    }

    @Override
    public void openUrl(String url) {
        // Only recorded; no browser page is opened, unlike the host.
        openedUrls.add(url);
    }

    @Override
    public void updateView() {
        // An empty key stands for a refresh of the whole view; nothing reaches a client in this
        // stub.
        updatedKeys.add("");
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        getControl(key).getProperties().putAll(metadata);
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        // The command and its arguments are kept as one array with the command first; the host
        // sends them to the client to run.
        Object[] rec = new Object[args.length + 1];
        rec[0] = command;
        System.arraycopy(args, 0, rec, 1, args.length);
        clientCommands.add(rec);
    }
}
