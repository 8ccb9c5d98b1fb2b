/*
 * Supports bill summary screens. It recognizes the bill-relation summary card by template id,
 * scene name or form id, and builds combo box options. getComboAllItems lists enabled
 * "wf_mbillsummary_cfg" summary settings for the entity and scene, followed by the entity's
 * "BillFormModel" page layouts from the management service. Each summary option's value is the
 * setting number, and each layout option's value is the page id.
 */
package kd.bos.workflow.design.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.impl.util.BillSummaryType;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 单据列表页面摘要工具类
 */
public class BillSummaryUtil {


    /**
     * 流程单关联单据摘要卡片
     */
    public static final String BILLRELATIONCARDTPLID = "1M=9GUOBIYOA";

    public static final String BILLRELATION_CARDTPL_FORMID = "bpm_billrelation_cardtpl";

    /**
     * 判断是否是流程单关联单据摘要卡片
     */
    public static boolean isBillRelationCardSummary(DynamicObject dynamicObject){

        // The primary key is compared as text, so a null key becomes "null" and never matches.
        // dynamicObject itself must be non-null.
        String billTplId = String.valueOf(dynamicObject.getPkValue());
        if(billTplId.equals(BILLRELATIONCARDTPLID)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 判断是否是流程单关联单据摘要卡片场景
     * @param scene 摘要场景
     */
    public static boolean isBillRelationCardSummary(String scene){
        // Compares against the enum constant's name; a null or unknown scene gives false.
        if(BillSummaryType.billRelationCardSummary.name().equals(scene)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 判断是否流程单关联单据摘要卡片
     */
    public static boolean isBillRelationCardSummaryForm(Object formId){

        // The constant is on the left, so a null or non-String formId simply gives false.
        if(BILLRELATION_CARDTPL_FORMID.equals(formId)){
            return true;
        }else{
            return false;
        }

    }

    /**
     * 构建单据摘要-摘要卡模版、摘要设置下拉选项
     * @param entityNumber 实体标识id
     * @param scene  摘要场景
     */
    public static List<ComboItem> getBillSummaryComboItems(String entityNumber,String scene) {
        List<ComboItem> comboItems = new ArrayList<ComboItem>();
        // Settings are filtered on bill type equal to the entity number, enable equal to "1" and
        // the given scene.
        QFilter f1 = new QFilter("billtype","=",entityNumber);
        QFilter f2 = new QFilter("enable", "=", "1");
        QFilter f3 = new QFilter("scene", "=", scene);
        // Only number and name are loaded, since those are all the captions and values use.
        DynamicObject[] forms = BusinessDataServiceHelper.load("wf_mbillsummary_cfg","number,name",new QFilter[]{f1,f2,f3});
        if (forms.length > 0) {
            for (DynamicObject formSetting : forms) {
                ComboItem item = new ComboItem();
                // A setting named "Expense" with number "S001" gets the caption "Expense", the
                // localized suffix, then "(S001)".
                item.setCaption(new LocaleString(formSetting.getLocaleString("name").getLocaleValue() + ResManager.loadKDString("_单据摘要", "BillPagePluginUtil_2", "bos-wf-engine") + "(" + formSetting.getString("number") + ")"));
                item.setValue(formSetting.getString("number"));
                comboItems.add(item);
            }
        }
        return comboItems;
    }

    /**
     * 构建 单据摘要 + 单据排版 下拉框
     */
    public static List<ComboItem> getComboAllItems(String entityNumber,String entityId,String scene){
        List<ComboItem> comboAllItems = new ArrayList<ComboItem>();
        // Summary options come first, then layout options, each list in the order its source
        // returned it.
        comboAllItems.addAll(BillSummaryUtil.getBillSummaryComboItems(entityNumber,scene));
        comboAllItems.addAll(BillSummaryUtil.getBillLayoutComboItems(entityNumber, entityId));
        return comboAllItems;
    }


    /**
     * 构建单据排版选项
     * @param entityNumber 实体标识number
     * @param entityId 实体标识id
     */
    private static Collection<? extends ComboItem> getBillLayoutComboItems(String entityNumber, String entityId) {
        List<ComboItem> comboItems = new ArrayList<ComboItem>();
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        ManagementService mgtService = service.getManagementService();
        // Fetches the pages of type "BillFormModel" for the entity id. An empty or missing list
        // yields no layout options.
        List<Map<String, Object>> billPageList = mgtService.getBillPageByType(entityId, "BillFormModel");
        if (CollectionUtil.isNotEmpty(billPageList)) {
            for (Map<String, Object> page : billPageList) {
                // 与实体标识相同的单据排版略过
                if(entityNumber.equals((String)page.get("id"))){
                    continue;
                }
                ComboItem item = new ComboItem();
                // The caption is "name(id)". For example, page "Slim view" with id "demo_slim"
                // shows "Slim view(demo_slim)".
                item.setCaption(new LocaleString((String) page.get("name") + "(" + (String) page.get("id") + ")"));
                item.setValue((String) page.get("id"));
                comboItems.add(item);
            }
        }
        return comboItems;
    }
}
