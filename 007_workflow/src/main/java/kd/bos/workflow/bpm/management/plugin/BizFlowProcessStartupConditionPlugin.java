/*
 * Provides the dialog for editing a business flow process definition's startup items: one entry
 * row per form-based start item, plus a single set of header fields for the business-event start.
 * afterCreateNewData loads the items for the procDefId show parameter and disables fields on rows
 * that may not start. Button clicks open child forms whose results return through closedCallBack,
 * keyed by action id. Condition rule ids whose condition is cleared are collected as a JSON set in
 * the page cache, and confirm uses them to flag rules as deleted before saving. beforeClosed drops
 * that cache entry.
 */
package kd.bos.workflow.bpm.management.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.design.util.BizFlowPluginUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.bpm.model.BpmStartupItem;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.management.util.ConditionalRuleConvertUtil;

/**
 * 业务流程定义配置列表启动条件中心插件
 *
 */
@SuppressWarnings("unchecked")
public class BizFlowProcessStartupConditionPlugin extends AbstractWorkflowPlugin {

    private static final String BTN_CONFIRM = "confirm";// 确定按钮

    private static final String ENTRYENTITY_STARTITEMS = "startitems";// 启动项分录
    private static final String STARTITEMS_ENTITYNAME = "entityname";// 实体名称
    private static final String STARTITEMS_ENTITYNUMBER = "entitynumber";// 实体标识
    private static final String STARTITEMS_STARTUPCONDITION = "startupcondition";// 启动条件
    private static final String STARTITEMS_ALLOWSTART = "allowstart";// 允许启动
    private static final String STARTITEMS_PROCESSCONFIGID = "processconfigid";// 流程配置id
    private static final String STARTITEMS_CONDITIONID = "conditionid";// 条件规则id
    private static final String STARTITEMS_CONDITION = "condition";// 启动条件
    private static final String STARTITEMS_BATCHNUMNAME = "batchnumname";// 流程编号名称
    private static final String STARTITEMS_BATCHNUMBER = "batchnumber";// 流程编号
    private static final String STARTITEMS_OPERATION = "operation";// 操作
    private static final String STARTITEMS_OPERATIONNAME = "operationname";// 操作名称

    private static final String EVTSTARTITEMS_EVENTNAME = "eventname";// 业务事件
    private static final String EVTSTARTITEMS_EVENTNUMBER = "eventnumber";// 业务事件编码
    private static final String EVTSTARTITEMS_EVENTCONDITION = "eventcondition";// 业务事件启动条件
    private static final String EVTSTARTITEMS_EVENTCONDITIONID = "eventconditionid";// 业务事件启动条件id
    private static final String EVTSTARTITEMS_EVENTCONDITIONVALUE = "eventconditionvalue";// 业务事件启动条件json
    private static final String EVTSTARTITEMS_EVTPROCESSCONFIGID = "evtprocessconfigid";// 业务事件流程配置id

    private static final String KEY_BIZEVENT = "bizevent";// 业务事件
    private static final String KEY_CONDITION = "condition";// 启动条件
    private static final String KEY_EVENTCONDITION = "eventCondition";// 事件启动条件
    private static final String KEY_BATCHNUMBER = "batchnumber";// 流程编号

    /**
     * Page-cache key for a JSON-serialized set of condition rule ids, as strings, whose conditions
     * were cleared or replaced by an unparseable result. setDeleted writes it, confirm reads it
     * and beforeClosed removes it.
     */
    private static final String KEY_DELETED = "deleted_ids";

    private final Log log = LogFactory.getLog(getClass());

    @Override
    public void registerListener(EventObject e) {
        // Click listeners route through click(). The four text fields register button-click
        // listeners, so pressing a field's button opens a picker or rule editor rather than
        // editing text inline.
        super.registerListener(e);
        // 监听确定按钮
        this.addClickListeners(BTN_CONFIRM);

        // 监听启动条件、流程编号、业务事件及事件启动条件的按钮点击
        TextEdit startCondition = this.getControl(STARTITEMS_STARTUPCONDITION);
        startCondition.addButtonClickListener(this);

        TextEdit batchNumberName = this.getControl(STARTITEMS_BATCHNUMNAME);
        batchNumberName.addButtonClickListener(this);

        TextEdit bizEvent = this.getControl(EVTSTARTITEMS_EVENTNAME);
        bizEvent.addButtonClickListener(this);

        TextEdit eventCondition = this.getControl(EVTSTARTITEMS_EVENTCONDITION);
        eventCondition.addButtonClickListener(this);


    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取流程定义id
        Long procDefId = (Long) this.getView().getFormShowParameter().getCustomParam("procDefId");
        // The procDefId custom parameter must be supplied by the caller that opens this form;
        // initStartItemList returns without filling anything when it is empty.
        this.initStartItemList(procDefId);

        // Field state can only be set after the rows exist, so this must run after
        // initStartItemList.
        this.initStartItemsFieldState();
    }

    /**
     * @description 初始化单据列表
     */
    private void initStartItemList(Long procDefId) {
        // With no procDefId the grid and event fields stay empty, but confirm would still save an
        // event item with a null procDefId.
        if (WfUtils.isEmpty(procDefId)) {
            log.info("procDefId is null! init startItems failed!");
            return;
        }

        // Holds the item whose start type is "event". If several such items came back, only the
        // last one seen would be kept.
        BpmStartupItem eventItem = null;
        // 获取该业务流程启动列表
        List<BpmStartupItem> items = this.getManagementService().findBpmStartupItemsByProcDefId(procDefId);

        IDataModel model = this.getModel();
        // Row index for setValue. It counts only non-event items, so it matches the rows appended
        // by createNewEntryRow. For example, items [A, event, B] place A in row 0 and B in row 1,
        // and send the event item to the header fields.
        int index = 0;
        for (BpmStartupItem item : items) {
            if ("event".equals(item.getStartType())) {
                eventItem = item;
                continue;
            }
            model.createNewEntryRow(ENTRYENTITY_STARTITEMS);
            model.setValue(STARTITEMS_ENTITYNAME, item.getEntityName(), index);
            model.setValue(STARTITEMS_ENTITYNUMBER, item.getEntityNumber(), index);
            model.setValue(STARTITEMS_STARTUPCONDITION, item.getCondShowText(), index);
            model.setValue(STARTITEMS_ALLOWSTART, item.isAllowStart(), index);
            model.setValue(STARTITEMS_PROCESSCONFIGID, item.getProcessConfigId(), index);
            model.setValue(STARTITEMS_CONDITIONID, item.getConditionId(), index);
            model.setValue(STARTITEMS_BATCHNUMBER, item.getBatchNumber(), index);
            model.setValue(STARTITEMS_BATCHNUMNAME, item.getBatchNumName(), index);
            model.setValue(STARTITEMS_OPERATION, item.getOperation(), index);
            // The stored operation keys are turned into display names from the entity's runtime
            // metadata for display only. confirm saves the raw keys from the operation field.
            model.setValue(STARTITEMS_OPERATIONNAME, getOperationName(item.getEntityNumber(), item.getOperation()),
                    index);

            index++;
        }
        if (eventItem != null) {
            // The event item goes into the header fields, not the entry grid.
            this.initEventStartUpItem(eventItem);
        }
    }

    /**
     * Builds a comma-separated list of operation display names from a comma-separated string of
     * operation keys. It reads the entity's runtime metadata, maps each operation key to its name,
     * and appends names in input order. For example, "submit,audit" yields the two mapped names
     * joined by a comma. Keys with no name are skipped. An empty input returns "". Any failure
     * while reading metadata is logged, and whatever names were gathered so far are returned.
     */
    private String getOperationName(String entityNumber, String operation) {
        if (WfUtils.isEmpty(operation)) {
            return "";
        }

        String separator = ",";
        StringBuilder names = new StringBuilder();
        try {
            String[] numbers = operation.split(separator);
            String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
            EntityMetadata metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);

            List<Operation> opers = metadata.getRootEntity().getOperations();
            // Maps each operation key to its name as text; String.valueOf turns a name object into
            // its display string.
            Map<String, String> operMap = new HashMap<>(8);
            for (Operation oper : opers) {
                operMap.put(oper.getKey(), String.valueOf(oper.getName()));
            }
            int length = numbers.length;
            for (int i = 0; i < length; i++) {
                String number = numbers[i];
                String name = operMap.get(number);
                if (!WfUtils.isEmpty(name)) {
                    names.append(name);
                    // The separator is decided by position in the input, not by how many names
                    // were actually appended.
                    if (i < length - 1) {
                        names.append(separator);
                    }
                }
            }

        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }

        return names.toString();
    }

    /**
     * Copies the event start item into the header fields, including the condition rule id and the
     * process config id that confirm sends back.
     */
    private void initEventStartUpItem(BpmStartupItem eventItem) {
        IDataModel model = this.getModel();
        model.setValue(EVTSTARTITEMS_EVENTNAME, eventItem.getEventName());
        model.setValue(EVTSTARTITEMS_EVENTNUMBER, eventItem.getEventNumber());
        model.setValue(EVTSTARTITEMS_EVENTCONDITION, eventItem.getCondShowText());
        model.setValue(EVTSTARTITEMS_EVENTCONDITIONID, eventItem.getConditionId());
        model.setValue(EVTSTARTITEMS_EVTPROCESSCONFIGID, eventItem.getProcessConfigId());
    }

    /**
     * @description 初始化启动项字段状态
     */
    private void initStartItemsFieldState() {
        IDataModel model = this.getModel();
        int count = model.getEntryRowCount(ENTRYENTITY_STARTITEMS);
        if (count < 1) {
            return;
        }

        FieldEdit condition = this.getControl(STARTITEMS_STARTUPCONDITION);
        // 流程编号
        FieldEdit batchNumber = this.getControl(STARTITEMS_BATCHNUMNAME);
        for (int i = 0; i < count; i++) {
            Object allowStart = model.getValue(STARTITEMS_ALLOWSTART, i);
            if (Boolean.FALSE.equals(allowStart)) {
                // The two field controls are passed in one call, so both fields share the row's
                // enabled state. changeStartItemsFieldState applies the same pairing when the
                // checkbox changes later.
                BizFlowPluginUtil.setEntryFieldEnable(false, i, condition, batchNumber);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is read, so this handler assumes each change event affects a
        // single field and row. For header fields the row index is not used.
        Object newValue = changeData[0].getNewValue();
        int rowIndex = changeData[0].getRowIndex();
        switch (propName) {
            case STARTITEMS_STARTUPCONDITION:
                // 处理新条件
                this.conditionChanged(newValue, rowIndex);
                break;
            case STARTITEMS_ALLOWSTART:
                // The checkbox change goes to the base class first. The row's condition and
                // batch-number fields are then enabled when it is checked and disabled when it is
                // unchecked.
                super.propertyChanged(e);
                this.changeStartItemsFieldState(newValue, rowIndex);
                break;
            case STARTITEMS_BATCHNUMNAME:
                this.batchNumberChanged(newValue, rowIndex);
                break;
            case EVTSTARTITEMS_EVENTNAME:
                this.bizEventChanged(newValue);
                break;
            case EVTSTARTITEMS_EVENTCONDITION:
                this.eventConditionChanged(newValue);
                break;

            default:
                // Other properties are passed to the base class unchanged.
                super.propertyChanged(e);
                break;
        }
    }

    /**
     * Clearing the shown batch name, whether null or blank after trim, also clears the stored
     * batch number for that row. Non-empty values are set through batchNumberCallBack, so nothing
     * else is done here.
     */
    private void batchNumberChanged(Object newValue, int rowIndex) {
        if (newValue == null || "".equals(newValue.toString().trim())) {
            this.getModel().setValue(STARTITEMS_BATCHNUMBER, null, rowIndex);
        }
    }

    /**
     * Clearing the shown event condition text drops the stored condition JSON and records the
     * current event rule id as deleted. confirm then flags that rule unless new JSON is chosen
     * before saving.
     */
    private void eventConditionChanged(Object newValue) {
        if (newValue == null || "".equals(newValue.toString().trim())) {
            this.getModel().setValue(EVTSTARTITEMS_EVENTCONDITIONVALUE, null);
            this.setDeleted(String.valueOf(this.getModel().getValue(EVTSTARTITEMS_EVENTCONDITIONID)));
        }
    }

    /**
     * The row version of eventConditionChanged: an empty shown condition clears the row's
     * condition JSON and records the row's rule id in the deleted set.
     */
    private void conditionChanged(Object newValue, int rowIndex) {
        if (newValue == null || "".equals(newValue.toString().trim())) {
            this.getModel().setValue(STARTITEMS_CONDITION, null, rowIndex);
            this.setDeleted(String.valueOf(this.getModel().getValue(STARTITEMS_CONDITIONID, rowIndex)));
        }
    }

    /**
     * Clearing the event name also clears the event number, so confirm does not save a number
     * without a name.
     */
    private void bizEventChanged(Object newValue) {
        if (newValue == null || "".equals(newValue.toString().trim())) {
            this.getModel().setValue(EVTSTARTITEMS_EVENTNUMBER, null);
        }
    }

    private void changeStartItemsFieldState(Object newValue, int rowIndex) {
        BizFlowPluginUtil.setEntryFieldEnable(Boolean.TRUE.equals(newValue), rowIndex,
                (FieldEdit) this.getControl(STARTITEMS_STARTUPCONDITION),
                (FieldEdit) this.getControl(STARTITEMS_BATCHNUMNAME));
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches on the control key. Field keys come from button clicks on the text fields,
        // and "confirm" comes from the confirm button. Each picker passes a callback id that
        // closedCallBack later switches on.
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        switch (key) {
            case STARTITEMS_STARTUPCONDITION:
                this.openStartCondition();
                break;
            case STARTITEMS_BATCHNUMNAME:
                this.openBatchNumberPage();
                break;
            case BTN_CONFIRM:
                this.confirm();
                break;
            case EVTSTARTITEMS_EVENTNAME:
                // The business-event list page returns its choice through closedCallBack under the
                // bizevent action id.
                BizFlowPluginUtil.openBizEventListPage(this.getView(), this, KEY_BIZEVENT);
                break;
            case EVTSTARTITEMS_EVENTCONDITION:
                this.openEventStartCondition();
                break;
            default:
                super.click(evt);
                break;
        }
    }

    private void openBatchNumberPage() {
        // The helper receives the entry, batch-number and entity-number field keys, plus the
        // batchnumber callback id that batchNumberCallBack answers.
        BizFlowPluginUtil.showBatchNumberPage(this.getView(), ENTRYENTITY_STARTITEMS, STARTITEMS_BATCHNUMBER,
                STARTITEMS_ENTITYNUMBER, KEY_BATCHNUMBER);
    }

    private void openStartCondition() {
        // 获取当前行的条件
        EntryGrid grid = this.getControl(ENTRYENTITY_STARTITEMS);
        // The rule editor works on the grid's focused row. conditionCallBack reads the focus row
        // again when the result comes back and writes there.
        int focusRow = grid.getEntryState().getFocusRow();

        Object conditionId = this.getModel().getValue(STARTITEMS_CONDITIONID, focusRow);
        Object conditionValue = this.getModel().getValue(STARTITEMS_CONDITION, focusRow);

        String entityNumber = (String) this.getModel().getValue(STARTITEMS_ENTITYNUMBER, focusRow);
        // 触发弹出条件规则界面
        openConditionRule(ConditionalRuleType.bpmProcStartUp, conditionId, conditionValue, KEY_CONDITION, entityNumber);
    }

    private void openEventStartCondition() {
        // 获取业务事件启动条件
        Object conditionId = this.getModel().getValue(EVTSTARTITEMS_EVENTCONDITIONID);
        Object conditionValue = this.getModel().getValue(EVTSTARTITEMS_EVENTCONDITIONVALUE);
        // The event condition is not tied to an entity, so no entity number is passed and the
        // parameter is left out of the request.
        this.openConditionRule(ConditionalRuleType.eventStartUp, conditionId, conditionValue, KEY_EVENTCONDITION, null);
    }

    /**
     * @description 打开条件规则窗口
     * @param ruleType：类型
     * @param conditionId：规则id
     * @param conditionValue：规则json
     * @param callBackId：用于回调
     * @param entityNumber：实体表单标识，只有类型为bpmProcStartUp时才传
     */
    private void openConditionRule(ConditionalRuleType ruleType, Object conditionId, Object conditionValue,
                                   String callBackId, String entityNumber) {
        // 获取流程定义id
        Long procDefId = (Long) this.getView().getFormShowParameter().getCustomParam("procDefId");

        // 弹出条件规则页面
        Map<String, Object> params = new HashMap<>();
        params.put("procDefId", procDefId);

        // 标记条件规则请求来自管理中心
        params.put("openType", "managermentCenter");
        String type = ruleType.toString();
        params.put("type", type);

        // Unsaved JSON edited in this session takes precedence over the stored rule. The stored
        // rule id is sent only when no JSON is present, so the editor shows the latest local edit.
        if (WfUtils.isNotEmptyString(conditionValue)) {
            params.put("value", conditionValue);
        } else {
            params.put("condruleid", String.valueOf(conditionId));
        }
        if (WfUtils.isNotEmpty(entityNumber)) {
            params.put("entityNumber", entityNumber);
        }
        // The caption comes from the rule type, but setShowTitle(false) below hides it.
        String caption = ConditionalRuleType.getTypeName(type);
        FormShowParameter parameter = this
                .getShowParameter(callBackId, "wf_conditionrule_update", caption, params);
        // 不显示标题
        parameter.setShowTitle(false);
        this.getView().showForm(parameter);
    }

    /**
     * Collects every grid row and the event header fields into BpmStartupItem objects and saves
     * them in one call for the process definition. It then notifies and refreshes the parent list
     * and closes this form.
     */
    @SuppressWarnings("rawtypes")
    private void confirm() {
        String delIds = getPageCache().get(KEY_DELETED);
        Set<String> ids = new HashSet<>();
        if (WfUtils.isNotEmpty(delIds)) {
            // The deleted set is read once, so ids recorded by setDeleted during this session are
            // all considered below.
            ids = SerializationUtils.fromJsonString(delIds, Set.class);
        }

        DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRYENTITY_STARTITEMS);
        List<BpmStartupItem> items = new ArrayList<>();
        Long condRuleId;
        for (DynamicObject row : collection) {
            condRuleId = row.getLong(STARTITEMS_CONDITIONID);
            BpmStartupItem item = new BpmStartupItem();
            item.setAllowStart(row.getBoolean(STARTITEMS_ALLOWSTART));
            item.setCondition(row.getString(STARTITEMS_CONDITION));
            item.setConditionId(condRuleId);
            item.setProcessConfigId(row.getLong(STARTITEMS_PROCESSCONFIGID));
            item.setEntityNumber(row.getString(STARTITEMS_ENTITYNUMBER));
            item.setBatchNumber(row.getString(STARTITEMS_BATCHNUMBER));
            item.setBatchNumName(row.getString(STARTITEMS_BATCHNUMNAME));
            item.setOperation(row.getString(STARTITEMS_OPERATION));
            // A row's rule is flagged deleted only when it has a rule id, that id was recorded as
            // deleted, and the row has no condition JSON now. For example, clearing rule 1001's
            // text records "1001"; if a new rule is then picked, the condition JSON is set and
            // 1001 is not flagged.
            if (WfUtils.isNotEmpty(condRuleId) && ids.contains(String.valueOf(condRuleId))
                    && WfUtils.isEmpty(item.getCondition())) {
                item.setCondRuleDeleted(true);
            }

            items.add(item);
        }

        // 处理业务事件启动条件json
        String eventCondition = "";
        // The event item is built and appended even when no event has been chosen, so the saved
        // list always ends with one item of start type "event".
        String eventName = (String) this.getModel().getValue(EVTSTARTITEMS_EVENTNAME);
        String eventNumber = (String) this.getModel().getValue(EVTSTARTITEMS_EVENTNUMBER);
        Long eventProcConfigId = (Long) this.getModel().getValue(EVTSTARTITEMS_EVTPROCESSCONFIGID);
        Object conditionValue = this.getModel().getValue(EVTSTARTITEMS_EVENTCONDITIONVALUE);
        // Blank condition JSON becomes an empty string after trim, which counts as no condition in
        // the deletion check below.
        if (conditionValue != null) {
            eventCondition = conditionValue.toString().trim();
        }
        BpmStartupItem eventItem = new BpmStartupItem();
        eventItem.setProcessConfigId(eventProcConfigId);
        eventItem.setCondition(eventCondition);
        Long conditionId = (Long) this.getModel().getValue(EVTSTARTITEMS_EVENTCONDITIONID);
        // With no event rule id there is nothing to delete, so setCondRuleDeleted is only
        // considered when an id exists.
        if (WfUtils.isNotEmpty(conditionId)) {
            eventItem.setConditionId(conditionId);
            // The event rule is flagged deleted if its id was recorded and no condition JSON is
            // present, or if the shown condition text is exactly the empty string. As in the row
            // check, new JSON keeps a recorded id from being deleted.
            if ((ids.contains(String.valueOf(conditionId)) && WfUtils.isEmpty(eventCondition))
                    || "".equals(this.getModel().getValue(EVTSTARTITEMS_EVENTCONDITION))) {
                eventItem.setCondRuleDeleted(true);
            }
        }

        // 获取流程定义id
        Long procDefId = (Long) this.getView().getFormShowParameter().getCustomParam("procDefId");
        // procDefId is set on the event item only, but the same id is also passed to the save call
        // that covers all items.
        eventItem.setProcDefId(procDefId);
        eventItem.setStartType("event");
        eventItem.setEventName(eventName);
        eventItem.setEventNumber(eventNumber);
        items.add(eventItem);

        // 保存列表
        this.getManagementService().updateBpmStartupCondition(procDefId, items);

        IFormView parentView = this.getView().getParentView();
        // When opened from a parent view, this shows a success notification for 3000 ms. It
        // refreshes the parent's billlistap control, then sends the form action so the parent's
        // updates reach the client before this form closes.
        if (parentView != null) {
            // 表单提示并刷新列表
            parentView.showSuccessNotification(
                    ResManager.loadKDString("操作成功！", "BizFlowProcessStartupConditionPlugin_1",
                            "bos-wf-formplugin", new Object[0]),
                    3000);
            parentView.updateView("billlistap");
            this.getView().sendFormAction(parentView);
        }
        this.getView().close();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // A null return value means the child form closed without a result, so nothing is changed.
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }

        switch (actionId) {
            case KEY_CONDITION:
                this.conditionCallBack(returnData);
                break;
            case KEY_BATCHNUMBER:
                this.batchNumberCallBack(returnData);
                break;
            case KEY_EVENTCONDITION:
                this.eventConditionCallBack(returnData);
                break;
            case KEY_BIZEVENT:
                this.bizEventCallBack(returnData);
                break;

            default:
                break;
        }
    }

    private void bizEventCallBack(Object returnData) {
        // The event list returns a Map with name and number. Setting the name fires
        // propertyChanged, but bizEventChanged acts only on empty values, so the number written
        // next is kept.
        if (returnData instanceof Map) {
            @SuppressWarnings("rawtypes")
            Map data = (Map) returnData;
            Object name = data.get("name");
            Object number = data.get("number");
            this.getModel().setValue(EVTSTARTITEMS_EVENTNAME, name);
            this.getModel().setValue(EVTSTARTITEMS_EVENTNUMBER, number);
        }
    }

    /**
     * Accepts only a non-empty String of rule JSON. A successful parse shows the rule's localized
     * text. A failed parse logs, records the current event rule id as deleted, and blanks both the
     * text and the JSON, so confirm flags the old rule as deleted.
     */
    private void eventConditionCallBack(Object returnData) {
        String data = null;
        if (returnData instanceof String && WfUtils.isNotEmpty((data = returnData.toString()))) {
            String showText = "";
            IDataModel model = this.getModel();

            try {
                ConditionalRuleEntity condRule = ConditionalRuleConvertUtil.jsonToConditionalRuleModel(data);
                showText = condRule.getShowtext().getLocaleValue();
            } catch (Exception e) {
                log.info("the returnData cann't convert to ConditionRuleEntity!" + e.getMessage());
                // json转换失败默认删除规则，覆盖原规则信息
                this.setDeleted(String.valueOf(model.getValue(EVTSTARTITEMS_EVENTCONDITIONID)));
                data = "";
            }
            // The shown text is set before the JSON. When parsing fails, both end up empty.
            model.setValue(EVTSTARTITEMS_EVENTCONDITION, showText);
            model.setValue(EVTSTARTITEMS_EVENTCONDITIONVALUE, data);
        }
    }

    private void batchNumberCallBack(Object returnData) {
        // The helper is given the view, the returned data, and the entry, batch-number and
        // batch-name keys, so it can write the chosen number and name into the grid.
        BizFlowPluginUtil.setStartItemBatchNumber(this.getView(), returnData, ENTRYENTITY_STARTITEMS,
                STARTITEMS_BATCHNUMBER, STARTITEMS_BATCHNUMNAME);
    }

    /**
     * Grid-row counterpart of eventConditionCallBack, writing to the focused row. The JSON is
     * stored first and the display text second. On a parse failure both become empty and the row's
     * old rule id is recorded, so confirm flags it as deleted.
     */
    private void conditionCallBack(Object returnData) {
        String data = null;
        if (returnData instanceof String && WfUtils.isNotEmpty((data = returnData.toString()))) {
            String showText = "";
            IDataModel model = this.getModel();

            EntryGrid grid = this.getControl(ENTRYENTITY_STARTITEMS);
            // Reads the focus row again instead of using the one from openStartCondition, which
            // assumes focus has not moved while the editor was open.
            int focusRow = grid.getEntryState().getFocusRow();
            try {
                ConditionalRuleEntity condRule = ConditionalRuleConvertUtil.jsonToConditionalRuleModel(data);
                showText = condRule.getShowtext().getLocaleValue();
            } catch (Exception e) {
                log.info("the returnData cann't convert to ConditionRuleEntity!" + e.getMessage());
                // json转换失败默认删除规则，覆盖原规则信息
                this.setDeleted(String.valueOf(model.getValue(STARTITEMS_CONDITIONID, focusRow)));
                data = "";
            }
            model.setValue(STARTITEMS_CONDITION, data, focusRow);
            model.setValue(STARTITEMS_STARTUPCONDITION, showText, focusRow);
        }
    }

    /**
     * 记录已删除的条件规则id，并保存至page cache中
     *
     * @param conditionId 条件规则id
     */
    private void setDeleted(String conditionId) {
        if (conditionId == null || "".equals(conditionId.trim())) {
            return;
        }
        String delIds = this.getPageCache().get(KEY_DELETED);
        Set<String> ids = null;
        if (WfUtils.isEmpty(delIds)) {
            ids = new HashSet<>();
        } else {
            ids = SerializationUtils.fromJsonString(delIds, Set.class);
        }
        // The set is serialized again on every call, because the page cache holds strings.
        ids.add(conditionId);
        this.getPageCache().put(KEY_DELETED, SerializationUtils.toJsonString(ids));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // Removes the deleted-id set so it does not carry over to a later session of this page.
        getPageCache().remove(KEY_DELETED);
    }
}
