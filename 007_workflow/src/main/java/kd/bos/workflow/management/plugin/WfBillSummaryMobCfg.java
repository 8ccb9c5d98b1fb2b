/*
 * Backs a form for configuring a bill summary: the user picks a summary template, a bill type and
 * a grid of field rows, each with layout and style settings. Picking a template sets the scene
 * from the template's inherit path and shows or hides buttons to match; changing the template or
 * the bill type clears the field rows. Field rows are edited in a modal page that gets a snapshot
 * of the current rows and returns a full replacement list through closedCallBack. Saving first
 * runs validateRules and fills empty language names; after a successful save in the mobile scene,
 * the runtime metadata is rebuilt through the workflow service.
 */
package kd.bos.workflow.management.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.design.util.BillSummaryUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BillSummaryType;

/**
 * 单据摘要配置-移动端
 *
 */
public class WfBillSummaryMobCfg extends AbstractBasePlugIn {

    /**
     * 单据摘要模板
     */
    private static final String SUMMARYTPL = "summarytpl";

    /**
     * 单据摘要模板编码
     */
    private static final String SUMMARYTPLNUM = "summarytplnum";

    /**
     * 单据编码
     */
    private static final String NUMBER = "number";

    /**
     * 已选单据类型
     */
    private static final String BILLTYPE = "billtype";

    /**
     * 单据摘要配置字段集合
     */
    private static final String ENTRYENTITY = "entryentity";

    /**
     * 字段名称
     */
    private static final String FIELDNAME = "fieldname";

    /**
     * 字段ID
     */
    private static final String FIELDID = "fieldid";

    /**
     * 单据数据包字段路径
     */
    private static final String FIELDKEY = "fieldkey";

    /**
     * 字段类型
     */
    private static final String FIELDTYPE = "fieldtype";

    /**
     * 是单据头字段
     */
    private static final String ISHEADFIELD = "isheadfield";

    /**
     * 分录位置
     */
    private static final String ENTRYLOCATION = "entrylocation";

    /**
     * 分录ID
     */
    private static final String ENTRYLOCATIONID = "entrylocationid";

    /**
     * 分录名称
     */
    private static final String ENTRYLOCATIONNAME = "entrylocationname";

    /**
     * 默认显示
     */
    private static final String ISDEFAULTSHOW = "isdefaultshow";

    /**
     * 字段占比
     */
    private static final String FIELDPERCENT = "fieldpercent";

    /**
     * 字段字体颜色
     */
    private static final String FONTCOLOR = "fontcolor";

    /**
     * 字段字体大小
     */
    private static final String FONTSIZE = "fontsize";

    /**
     * 是否可编辑
     */
    private static final String EDITABLE = "editable";

    // 移动端单据摘要模板标准模板继承路径
    private static final String MOBILEBILLSUMMARYTPLID = "/Y1MTDFYI0H0";
    // 流程图单据摘要模板标准模板继承路径
    private static final String FLOATCHARTBILLSUMMARYTPLID = "0DAJMH01ONG/";
    // 浮动层单据摘要模板标准模板继承路径
    private static final String FlOATLAYERSUMMARYTPLID = "0CI/=D/PV8F0";

    /**
     * Column of bos_formmeta matched against the three template path constants, both to filter the
     * template list and, in propertyChanged, to derive the scene.
     */
    private static final String INHERITPATH = "inheritpath";

    // 单据摘要场景
    private static final String SCENE = "scene";

    // 显示内容
    private static final String SHOWCONTENT = "showcontent";

    // 默认展示分录行数
    private static final String FLEXDEFAULTROWS = "flex_defaultrows";

    /**
     * Entity holding form metadata; templates are listed from it and looked up in it by number.
     */
    private static final String BOSFORMMETA = "bos_formmeta";

    /**
     * These two buttons and the tips panel are toggled as a group: the card scene shows the
     * add-entry button and tips and hides the configure-fields button, and the other scenes do the
     * reverse.
     */
    private static final String BTN_CONFIGFIELD = "configfield";
    private static final String BTN_ADDNEWENTRY = "addnewentry";
    private static final String PANEL_TIPS = "tipspanel";


    /**
     * Item clicks from both toolbars reach itemClick, and plain clicks on the two fields reach
     * click, which opens the matching dialog.
     */
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("advcontoolbarap");
        addClickListeners(SUMMARYTPL, SHOWCONTENT);
        addItemClickListeners("tbmain");
    }


    /**
     * A blank template number in add-new status returns from the whole method. The scene-based
     * visibility rules and the editable-column rule below are then not applied for that bind.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 新增状态时，设置【已选单据摘要模板】的值
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            String summaryTplNum = (String) this.getModel().getValue(SUMMARYTPLNUM);
            if (StringUtils.isBlank(summaryTplNum)) {
                return;
            }
            // Looks the template up by number and shows its name in the current language in the
            // summarytpl field.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(BOSFORMMETA,
                    new QFilter[]{new QFilter(NUMBER, "=",
                            summaryTplNum)});
            String summaryTpl = dynamicObject.getLocaleString("name").getLocaleValue();
            this.getModel().setValue(SUMMARYTPL, summaryTpl);
        }

        // Applies the scene's control visibility when data is bound; propertyChanged applies the
        // same rules when the template number changes later.
        String scene = (String) this.getModel().getValue(SCENE);
        // 非移动端场景隐藏默认展示行数
        if (!BillSummaryType.mobileSummary.name().equals(scene)) {
            this.getView().setVisible(false, new String[]{FLEXDEFAULTROWS});
        }
        // 关联单据卡片摘要：显示新增分录按钮和提示，隐藏配置字段按钮
        if (BillSummaryUtil.isBillRelationCardSummary(scene)) {
            this.getView().setVisible(true, new String[]{BTN_ADDNEWENTRY, PANEL_TIPS});
            this.getView().setVisible(false, new String[]{BTN_CONFIGFIELD});
        }

        // 是否允许配置单据摘要配置字段
        if(!WfConfigurationUtil.getMBillSummaryIsEdit()){
            // When the global setting disallows editing, the grid's editable column gets this
            // property set to false.
            EntryGrid entry = getControl(ENTRYENTITY);
            entry.setColumnProperty(EDITABLE, "vi", false);
        }
    }

    @Override
    public void click(EventObject evt) {
        // The clicked control's key picks the dialog. The show-content dialog's callback reuses
        // this key, "showcontent", as its action id.
        String key = ((Control) evt.getSource()).getKey();
        if (SUMMARYTPL.equals(key)) {
            // 点击【已选单据摘要模板】-选择单据摘要模板
            selectBillSummaryTpl();
        } else if (SHOWCONTENT.equals(key)) {
            // 点击【配置内容】-显示内容模板配置
            editShowContent(key);
        }
    }

    /**
     * Opens the show-content editor as a modal dialog. It passes the bill's entity number, the
     * marker FROM=MSG and, if present, the current text. The result comes back under the action id
     * key and is written to showcontent by closedCallBack.
     */
    private void editShowContent(String key) {
        Map<String, Object> params = new HashMap<>();
        // The bill type must already be chosen. Without it a message is shown and no dialog opens.
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(BILLTYPE);
        if (dynamicObject == null) {
            this.getView().showMessage(ResManager.loadKDString("请先选择单据。",
                    "WfBillSummaryMobCfg_3", "bos-wf-formplugin", new Object[0]));
            return;
        }
        params.put("entityNumber", dynamicObject.get("number"));
        params.put("FROM", "MSG");

        String value = (String) this.getModel().getValue(SHOWCONTENT);

        // A blank field sends no "value" entry, so the dialog opens without a preset text.
        if (WfUtils.isNotEmpty(value)) {
            params.put("value", value);
        }

        FormShowParameter parameter = new FormShowParameter();
        // 添加关闭回调
        parameter.setCloseCallBack(new CloseCallBack(this, key));
        parameter.setFormId("wf_billsubject_light");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(params);
        parameter.setCloseCallBack(new CloseCallBack(this, key));
        parameter.setCaption(ResManager.loadKDString("显示内容", "WfBillSummaryMobCfg_11", "bos-wf-formplugin", new Object[0]));
        parameter.setHasRight(true);
        parameter.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
        getView().showForm(parameter);
    }

    // 选择单据摘要模板
    private void selectBillSummaryTpl() {
        // Builds a list over bos_formmeta, then swaps in the wf_choosebillsummary form as the page
        // that shows it.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(BOSFORMMETA, false);

        listShowParameter.setCaption(ResManager.loadKDString("单据摘要模板列表", "WfBillSummaryMobCfg_2", "bos-wf-formplugin", new Object[0]));
        listShowParameter.setFormId("wf_choosebillsummary");
        // 添加关闭回调
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "choosebillsummary"));
        ListFilterParameter filterParameter = new ListFilterParameter();
        // A template is listed if its inherit path matches any of the three path constants or its
        // id equals the card template id. For example, a row whose path matches only the flowchart
        // constant passes through qFilter2.
        QFilter qFilter1 = new QFilter(INHERITPATH, "match",
                MOBILEBILLSUMMARYTPLID);
        QFilter qFilter2 = new QFilter(INHERITPATH, "match",
                FLOATCHARTBILLSUMMARYTPLID);
        QFilter qFilter3 = new QFilter(INHERITPATH, "match",
                FlOATLAYERSUMMARYTPLID);
        // 关联单据卡片模板
        QFilter cardFilter = new QFilter("id", "=", "1M=9GUOBIYOA");
        filterParameter.setFilter(qFilter1.or(qFilter2.or(qFilter3)).or(cardFilter));
        List<String> selectFields = new ArrayList<>();
        // The select-field list holds one entry, the currently chosen template number, which is
        // also passed below as the custom param "value".
        selectFields.add((String) this.getModel().getValue(SUMMARYTPLNUM));
        filterParameter.setSelectFields(selectFields);
        listShowParameter.setListFilterParameter(filterParameter);
        // 传入当前已选模板编码
        listShowParameter.setCustomParam("value", this.getModel().getValue(SUMMARYTPLNUM));
        this.getView().showForm(listShowParameter);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the configfield item is handled here; other items from either toolbar are ignored
        // by this method.
        String key = evt.getItemKey();
        if (BTN_CONFIGFIELD.equals(key)) {
            // 点击【配置字段】-进入配置字段页面
            showConfigFieldPage();
        }
    }


    // 进入配置字段页面，传递值到配置字段页面
    private void showConfigFieldPage() {
        // Same guard as editShowContent: without a bill type the field page cannot list the bill's
        // fields, so only a message is shown.
        DynamicObject billType = (DynamicObject) this.getModel().getValue(BILLTYPE);
        if (billType == null) {
            this.getView().showMessage(ResManager.loadKDString("请先选择单据。",
                    "WfBillSummaryMobCfg_3", "bos-wf-formplugin", new Object[0]));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        // 字段配置页
        formShowParameter.setFormId("wf_configfield");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The page gets the bill type object, the scene and a snapshot of the current rows. It
        // returns a list of maps with the same keys, which are handled under
        // "configfieldcallback".
        formShowParameter.setCustomParam(BILLTYPE, billType);
        formShowParameter.setCustomParam(SCENE, this.getModel().getValue(SCENE));
        List<Map<String, Object>> configFields = getConfigFields();
        formShowParameter.setCustomParam("configfields", configFields);

        // 字段配置页弹窗关闭回调
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "configfieldcallback"));

        this.getView().showForm(formShowParameter);
    }

    // 获取当前配置好的已选字段
    private List<Map<String, Object>> getConfigFields() {
        // Turns each grid row into a map keyed by the same constants that closedCallBack reads
        // back, keeping the grid's row order.
        List<Map<String, Object>> configFields = new ArrayList<>();
        // 当前已选择字段的集合
        DynamicObjectCollection fields = this.getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject field : fields) {
            Map<String, Object> map = new HashMap<>();
            // The field name is sent as the value for the current language, not as a
            // multi-language value.
            map.put(FIELDNAME, field.getLocaleString(FIELDNAME).getLocaleValue());
            map.put(FIELDID, field.get(FIELDID));
            map.put(FIELDKEY, field.get(FIELDKEY));
            // 字段类型
            map.put(FIELDTYPE, field.get(FIELDTYPE));
            // 是单据头字段
            map.put(ISHEADFIELD, field.get(ISHEADFIELD));
            // 分录位置
            map.put(ENTRYLOCATION, field.get(ENTRYLOCATION));
            map.put(ENTRYLOCATIONID, field.get(ENTRYLOCATIONID));
            // 默认显示
            map.put(ISDEFAULTSHOW, field.get(ISDEFAULTSHOW));
            // 字段占比
            map.put(FIELDPERCENT, field.get(FIELDPERCENT));
            // 字段颜色
            map.put(FONTCOLOR, field.get(FONTCOLOR));
            // 字段字体大小
            map.put(FONTSIZE, field.get(FONTSIZE));
            // 是否可编辑
            map.put(EDITABLE, field.get(EDITABLE));
            // 内容模板设置
            map.put(SHOWCONTENT, field.get(SHOWCONTENT));

            configFields.add(map);
        }

        return configFields;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Each branch needs non-null return data and a matching action id, so a dialog closed
        // without returning data leaves the model unchanged.
        if (e.getReturnData() != null && "configfieldcallback".equals(e.getActionId())) {
            // 配置字段页面返回
            List<Map<String, Object>> configFields = (List<Map<String, Object>>) e.getReturnData();
            // An empty returned list means the user removed every field, so the grid is cleared
            // and no rows are created.
            if (configFields == null || configFields.isEmpty()) {
                this.getModel().deleteEntryData(ENTRYENTITY);
                return;
            }
            // 先清空分录
            this.getModel().deleteEntryData(ENTRYENTITY);
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, configFields.size());
            for (int i = 0; i < configFields.size(); i++) {
                Map<String, Object> field = configFields.get(i);
                this.getModel().setValue(FIELDKEY, field.get(FIELDKEY), i);
                this.getModel().setValue(FIELDID, field.get(FIELDID), i);
                this.getModel().setValue(FIELDNAME, field.get(FIELDNAME), i);
                this.getModel().setValue(ISHEADFIELD, field.get(ISHEADFIELD), i);
                this.getModel().setValue(FIELDTYPE, field.get(FIELDTYPE), i);
                this.getModel().setValue(ENTRYLOCATION, field.get(ENTRYLOCATION), i);
                this.getModel().setValue(ENTRYLOCATIONID, field.get(ENTRYLOCATIONID), i);
                this.getModel().setValue(ENTRYLOCATIONNAME, field.get(ENTRYLOCATIONNAME), i);
                this.getModel().setValue(ISDEFAULTSHOW, field.get(ISDEFAULTSHOW), i);
                this.getModel().setValue(FIELDPERCENT, field.get(FIELDPERCENT), i);
                this.getModel().setValue(FONTCOLOR, field.get(FONTCOLOR), i);
                this.getModel().setValue(FONTSIZE, field.get(FONTSIZE), i);
                this.getModel().setValue(EDITABLE, field.get(EDITABLE), i);
                this.getModel().setValue(SHOWCONTENT, field.get(SHOWCONTENT), i);
            }
        } else if (e.getReturnData() != null && "choosebillsummary".equals(e.getActionId())) {
            // 选择单据摘要模板监听
            JSONObject ret = (JSONObject) e.getReturnData();
            // The summarytplnum branch of propertyChanged handles changes of this field: it
            // derives the scene and clears the rows.
            Object formId = ret.get("formnumber");
            this.getModel().setValue(SUMMARYTPL, ret.get("formname"));
            this.getModel().setValue(SUMMARYTPLNUM, formId);
            // 关联单据卡片模板清空已配置字段
            if (BillSummaryUtil.isBillRelationCardSummaryForm(formId)) {
                this.getModel().deleteEntryData(ENTRYENTITY);
            }
        } else if (e.getReturnData() != null && "showcontent".equals(e.getActionId())) {
            // Only the "customSubject" entry of the returned map is kept.
            Map<String, Object> ret = (Map<String, Object>) e.getReturnData();
            this.getModel().setValue(SHOWCONTENT, ret.get("customSubject"));
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The changed property's name selects the reaction. Only billtype and summarytplnum are
        // handled.
        String fieldId = e.getProperty().getName();

        // Row field keys belong to the previously selected bill. validateRules looks them up in
        // the metadata of the bill now selected, so old rows are dropped.
        if (BILLTYPE.equals(fieldId)) {
            // 单据类型变化时，置空已配置字段集合
            resetConfigFields();
        } else if (SUMMARYTPLNUM.equals(fieldId)) { // 单据摘要模板变化
            // 回写具体模板类型及配置相关界面
            String summaryTplNum = (String) this.getModel().getValue(SUMMARYTPLNUM);
            // Loads only the inheritpath column of the template whose number was just set.
            QFilter qFilter = new QFilter(NUMBER, "=", summaryTplNum);
            DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(BOSFORMMETA, INHERITPATH,
                    new QFilter[]{qFilter});
            String inheritPath = billInfo.getString(INHERITPATH);
            // The branches are tried in order: mobile, flowchart, float layer, then card, and the
            // first match wins. For example, a path containing the mobile constant sets
            // mobileSummary and shows the default-rows panel and the configure-fields button. If
            // nothing matches, the scene and visibility stay as they were.
            if (inheritPath != null && inheritPath.contains(MOBILEBILLSUMMARYTPLID)) {
                this.getModel().setValue(SCENE, BillSummaryType.mobileSummary.name());
                this.getView().setVisible(false, new String[]{BTN_ADDNEWENTRY, PANEL_TIPS});
                this.getView().setVisible(true, new String[]{FLEXDEFAULTROWS, BTN_CONFIGFIELD});
            } else if (inheritPath != null && inheritPath.contains(FLOATCHARTBILLSUMMARYTPLID)) {
                this.getModel().setValue(SCENE, BillSummaryType.flowchartSummary.name());
                this.getView().setVisible(false, new String[]{FLEXDEFAULTROWS, BTN_ADDNEWENTRY, PANEL_TIPS});
                this.getView().setVisible(true, new String[]{BTN_CONFIGFIELD});
            } else if (inheritPath != null && inheritPath.contains(FlOATLAYERSUMMARYTPLID)) {
                this.getModel().setValue(SCENE, BillSummaryType.floatlayerSummary.name());
                this.getView().setVisible(false, new String[]{FLEXDEFAULTROWS, BTN_ADDNEWENTRY, PANEL_TIPS});
                this.getView().setVisible(true, new String[]{BTN_CONFIGFIELD});
            } else if (BillSummaryUtil.isBillRelationCardSummary(billInfo)) {
                this.getModel().setValue(SCENE, BillSummaryType.billRelationCardSummary.name());
                this.getView().setVisible(false, new String[]{FLEXDEFAULTROWS, BTN_CONFIGFIELD});
                this.getView().setVisible(true, new String[]{BTN_ADDNEWENTRY, PANEL_TIPS});
            }
            // 置空已配置字段集合
            resetConfigFields();
        }
    }

    // 置空已配置字段集合
    private void resetConfigFields() {
        // 清空当前已选字段的集合
        this.getModel().deleteEntryData(ENTRYENTITY);
    }


    /**
     * For Save, the first error from validateRules cancels the operation and is shown; otherwise
     * the name is completed. For NewEntry, the operation is cancelled while no bill type is
     * chosen.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Save) {
            // 校验通过后补全各语言的名称，为空的语言取当前语言的名称
            String result = this.validateRules();
            if (result != null) {
                args.setCancel(true);
                this.getView().showErrorNotification(result);
            } else {
                // Builds a new multi-language name: each supported language with an empty value
                // takes the current-language value. For example, a name entered only in the
                // current language is copied to every other supported language.
                OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
                ILocaleString content = new LocaleString();
                for (Lang lang : WfUtils.getSupportLangs()) {
                    if (WfUtils.isEmpty(name.get(lang.name()))) {
                        content.put(lang.name(), name.getLocaleValue());
                    } else {
                        content.put(lang.name(), name.get(lang.name()));
                    }
                }
                this.getModel().setValue("name", content);
            }
        } else if (args.getSource() instanceof NewEntry) {
            // 新增分录前须先选择单据
            if (this.getModel().getValue(BILLTYPE) == null) {
                args.setCancel(true);
                this.getView().showMessage(ResManager.loadKDString("请先选择单据。",
                        "WfBillSummaryMobCfg_3", "bos-wf-formplugin", new Object[0]));
            }
        }
    }


    /**
     * Every scene other than mobile returns before the operation type is checked, so only a
     * successful mobile save rebuilds the runtime metadata.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        final AbstractOperate operate = (AbstractOperate) args.getSource();
        String scene = (String) this.getModel().getValue(SCENE);
        if (!BillSummaryType.mobileSummary.name().equals(scene)) {
            return;
        }
        // 保存成功后，重建单据摘要配置的运行时元数据
        if ("save".equals(operate.getType()) && args.getOperationResult().isSuccess()) {
            // The whole data entity, rows included, is passed so the service can rebuild the
            // runtime metadata from the saved configuration.
            DynamicObject billSummaryConfigObjects = this.getModel().getDataEntity();
            IWorkflowService wfService = ServiceFactory.getService(IWorkflowService.class);
            wfService.rebuildBillSummaryConfigRuntimeMeta(billSummaryConfigObjects);
        }
    }

    /**
     * Returns the first error message found, or null if every check passes. Checks run in this
     * order: duplicate number, non-empty rows, a counting pass (which rejects entry fields in the
     * float-layer scene), then a per-row pass over widths, colours, font sizes and scene rules.
     * The first failing row stops the checks.
     */
    private String validateRules() {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        String number = (String) this.getModel().getValue(NUMBER);
        if (OperationStatus.ADDNEW.equals(status)) {
            // The number is checked for duplicates only in add-new status; an edited record keeps
            // its already stored number.
            if (MetadataDao.checkNumber(number)) {
                return ResManager.loadKDString("编码重复", "WfBillSummaryMobCfg_4", "bos-wf-formplugin", new Object[0]);
            }
        }
        String scene = (String) this.getModel().getValue(SCENE);
        List<String> fieldKeys = new ArrayList<>();

        // The rows are read from the data entity, taken with the argument true, and an empty grid
        // is rejected before any metadata is loaded.
        DynamicObjectCollection configFields = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        if (configFields == null || configFields.isEmpty()) {
            return ResManager.loadKDString("字段信息不能为空", "WfBillSummaryMobCfg_5", "bos-wf-formplugin", new Object[0]);
        }
        // Example: rows head, head, entry A, entry A, entry B give headField=2 and entryColumn
        // {A=2, B=1}. The flowchart checks below use these counts.
        int headField = 0;
        // key:分录位置, value:分录下的字段数量
        Map<String, Integer> entryColumn = new HashMap<>();
        for (DynamicObject dynamicObject : configFields) {
            // Every row's key is collected in this first pass, so the later base-data check finds
            // a referenced field wherever it sits in the list.
            fieldKeys.add(dynamicObject.getString(FIELDKEY));
            if (dynamicObject.getBoolean(ISHEADFIELD)) {
                headField++;
            } else {
                // 浮动层单据摘要不能配置分录字段
                if (BillSummaryType.floatlayerSummary.name().equals(scene)) {
                    return ResManager.loadKDString("浮动层单据摘要不能选分录字段", "WfBillSummaryMobCfg_15", "bos-wf-formplugin", new Object[0]);
                }
                String entryKey = dynamicObject.getString(ENTRYLOCATION);
                Integer count = entryColumn.get(entryKey);
                if (count != null) {
                    count++;
                    entryColumn.put(entryKey, count);
                } else {
                    entryColumn.put(entryKey, 1);
                }
            }
        }

        // The selected bill's entity number is resolved to a metadata id, then to runtime
        // EntityMetadata. Its items are indexed by key so each row's fieldkey can be matched to
        // its item.
        String entityNum = (String) this.getModel().getValue("billtype_Id");
        MetadataReader reader = new MetadataReader();
        String entityId = reader.loadIdByNumber(entityNum, MetaCategory.Entity);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        List<EntityItem<?>> items = entityMetadata.getItems();
        Map<String, EntityItem<?>> mapItems = new HashMap<>(items.size());
        for (EntityItem<?> item : items) {
            mapItems.put(item.getKey(), item);
        }

        for (DynamicObject dynamicObject : configFields) {
            String fieldName = dynamicObject.getString(FIELDNAME);

            String fieldPercent = dynamicObject.getString(FIELDPERCENT);
            if (StringUtils.isNotBlank(fieldPercent)) {
                // A width is valid as 1–3 digits plus px, or 1–2 digits plus %. "30%" and "120px"
                // pass; "100%", "1000px" and "30" fail.
                boolean percentIsMatch = Pattern.matches("^[0-9]{1,3}px$", fieldPercent);
                if (!percentIsMatch) {
                    percentIsMatch = Pattern.matches("^[0-9]{1,2}%$", fieldPercent);
                    if (!percentIsMatch) {
                        return String.format(ResManager.loadKDString("字段 %s 的字段占比只能是百分比或固定宽度,如30%%或30px。", "WfBillSummaryMobCfg_7", "bos-wf-formplugin", new Object[0]), fieldName);
                    }
                }

            }

            String fontColor = dynamicObject.getString(FONTCOLOR);
            // Only the leading "#" is checked, so "#fff" and "#ffffff" both pass, and the
            // characters after it are not validated.
            if (StringUtils.isNotBlank(fontColor) && !fontColor.startsWith("#")) {
                return String.format(ResManager.loadKDString("字段 %s 的颜色必须以#号开头，比如#ffffff。", "WfBillSummaryMobCfg_8", "bos-wf-formplugin", new Object[0]), fieldName);
            }

            String fontSize = dynamicObject.getString(FONTSIZE);
            if (StringUtils.isNotBlank(fontSize)) {
                // Sizes from 0 to 30 inclusive pass: "-1" is rejected as negative, "31" as too
                // large, and "0" and "30" are accepted.
                int parseInt = Integer.parseInt(fontSize);
                if (parseInt < 0) {
                    return String.format(ResManager.loadKDString("字段 %s 字体大小必须正数，比如12。", "WfBillSummaryMobCfg_9", "bos-wf-formplugin", new Object[0]), fieldName);
                } else if (parseInt > 30) {
                    return String.format(ResManager.loadKDString("字段 %s 字体大小太大，不能超过30。", "WfBillSummaryMobCfg_10", "bos-wf-formplugin", new Object[0]), fieldName);
                }
            }

            // 是移动端单据摘要需增加这个校验
            if (BillSummaryType.mobileSummary.name().equals(scene)) {
                String fieldType = dynamicObject.getString(FIELDTYPE);
                String fieldKey = dynamicObject.getString(FIELDKEY);
                // 选择基础资料属性字段，要同时选择其关联的基础资料字段
                if (BasedataPropField.class.getSimpleName().equals(fieldType)) {

                    // The field-type name matched BasedataPropField, so the item found by the
                    // row's key is cast to that type to read its referenced base data field id.
                    EntityItem<?> entityItem = mapItems.get(fieldKey);
                    String refBaseFieldId = ((BasedataPropField) entityItem).getRefBaseFieldId();
                    if (WfUtils.isNotEmpty(refBaseFieldId)) {
                        // The referenced field is resolved by id, and its key must be one of the
                        // collected row keys. For example, a property row referring to field X
                        // passes only if some row has fieldkey X.
                        Field<?> fieldById = entityMetadata.getFieldById(refBaseFieldId);
                        if (!fieldKeys.contains(fieldById.getKey())) {
                            return String.format(ResManager.loadKDString("%s关联的基础资料字段“%s”需要一起使用", "WfBillSummaryMobCfg_10", "bos-wf-formplugin", new Object[0]), fieldName, fieldById.getName());
                        }
                    }
                }
            } else if (BillSummaryType.flowchartSummary.name().equals(scene)) {
                // This runs inside the per-row loop, but headField is already the total from the
                // first pass, so the check gives the same result on every row. A count above 40
                // is rejected, so exactly 40 head fields still pass.
                if (headField > 40) {
                    return ResManager.loadKDString("单据头字段不能超过40个", "WfBillSummaryMobCfg_13", "bos-wf-formplugin", new Object[0]);
                }
                // A count above 30 is rejected, so exactly 30 fields in one entry still passes.
                for (Map.Entry<String, Integer> entry : entryColumn.entrySet()) {
                    if (entry.getValue() > 30) {
                        return String.format(ResManager.loadKDString("分录(%s)字段不能超过30个", "WfBillSummaryMobCfg_14", "bos-wf-formplugin", new Object[0]), entry.getKey());
                    }
                }
            }
        }
        // Null tells beforeDoOperation that the save may go ahead.
        return null;
    }
}
