/*
 * Builds the dropdown data for choosing which bill page a workflow node opens on PC and on mobile,
 * along with the parameter maps for the pop-up forms that edit these settings. The PC list comes
 * straight from the management service. The mobile list combines PC pages that have a "_mob" twin,
 * native mobile pages and, for audit tasks, bill summaries. getBillPages wraps either list with a
 * preselected value. Helpers look up form captions and whether a form exists, parse pop-up return
 * values, and load a bill's attachments with their file paths replaced by encrypted full URLs.
 */
package kd.bos.workflow.engine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.utils.MobileFormUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.impl.util.BillSummaryType;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 关联页面插件工具类
 */
@SuppressWarnings("unused")
public class BillPagePluginUtil {

    private static final String NUMBER = "number";
    private static final Log logger = LogFactory.getLog(BillPagePluginUtil.class);
    public static final String SELECTEDVALUE = "selectedvalue";
    public static final String DATAITEMS = "dataitems";
    public static final String SELECTVALUES = "selectValues";
    /**
     * This suffix is appended to the number of each configured mobile summary to form its option
     * id, for example "S001$".
     */
    public static final String NEWMBILLSUMMARYKEY = "$";
    //自定义分隔符
    public static final String SPLITCHAR = "_@_";
    private static final String QUERYNAME = "name";

    /**
     * PC本端下拉选项值
     *
     * @param formKey
     * @param entityId
     * @return
     */
    public static Map<String, Object> getBillPagesForPC(String formKey, String entityId) {
        ManagementService service = ServiceFactory.getService(WorkflowService.class).getManagementService();
        // Only pages registered as BillFormModel for the entity are offered on PC.
        List<Map<String, Object>> items = service.getBillPageByType(entityId, "BillFormModel");
        // The current formKey becomes the selected value. If it is empty, the first page is
        // preselected instead.
        return getBillPages(items, formKey);
    }

    /**
     * 移动本端下拉选项值
     *
     * @param nodeType
     * @param formKey
     * @param mobileFormKey
     * @param entityId
     * @param entityNumber
     * @param entityName
     * @param billPagesForPC
     * @return
     */
    public static Map<String, Object> getBillPagesForMob(String nodeType, String formKey, String mobileFormKey, String entityId, String entityNumber, String entityName, List<Map<String, Object>> billPagesForPC) {
        // Bill summaries are added only when BpmnModelUtil reports the node type as an audit task.
        List<Map<String, Object>> mobileItems = getBillPagesForMob(billPagesForPC, entityId, BpmnModelUtil.instanceofAuditTask(nodeType), entityNumber, mobileFormKey);
        // The stored key billSummary is mapped to the concrete summary option before it is used as
        // the selection.
        return getBillPages(mobileItems, getMobileSelectedKey(mobileItems, mobileFormKey));
    }

    /**
     * 加载移动单据页面下拉地址对象
     *
     * @param billPagesForPC       PC本端单据下拉地址
     * @param entityId             表单id
     * @param addBillSummary       是否加载单据摘要
     * @param entityNumber         类型编码
     * @param mobileFormKey        移动本端url地址
     * @return
     */
    public static List<Map<String, Object>> getBillPagesForMob(List<Map<String, Object>> billPagesForPC, String entityId, boolean addBillSummary, String entityNumber, String mobileFormKey) {
        ManagementService service = ServiceFactory.getService(WorkflowService.class).getManagementService();
        // A missing or empty PC list is reloaded from the service, so callers may pass null.
        if (null == billPagesForPC || 0 == billPagesForPC.size()) {
            billPagesForPC = service.getBillPageByType(entityId, "BillFormModel");
        }

        List<Map<String, Object>> mobileItems = new ArrayList<>();
        String mobilePageId = null;
        Map<String, Object> item = null;
        for (Map<String, Object> map : billPagesForPC) {
            item = new HashMap<>();
            // A PC page "abc" is offered on mobile as "abc_mob", but only if form metadata for
            // that id exists.
            mobilePageId = map.get("id") + "_mob";
            if (isExistForFormId(mobilePageId)) {
                item.put("id", mobilePageId);
                // The label is the mobile form's caption, or the PC name plus a mobile-form suffix
                // when no caption is found, followed by the id in parentheses.
                item.put("name", getCaptainForFormPage(mobilePageId, map.get("name") + ResManager.loadKDString("_移动表单", "BillPagePluginUtil_1", "bos-wf-engine", new Object[0])) + "(" + mobilePageId + ")");
                mobileItems.add(item);
            }
        }

        // Native mobile pages are appended after the derived ones, so the derived pages come first
        // in the list.
        List<Map<String, Object>> items = service.getBillPageByType(entityId, "MobileBillFormModel");
        mobileItems.addAll(items);
        try {
            if (addBillSummary) {
                Map<String, String> billSummarys = MobileFormUtils.getBillSummarys(entityNumber);
                if (null != billSummarys && 0 != billSummarys.size()) {
                    Set<Map.Entry<String, String>> billEntrySet = billSummarys.entrySet();
                    Iterator<Map.Entry<String, String>> billIterator = billEntrySet.iterator();
                    String billSummaryKey = null;
                    boolean isSetSelecedValue = false;//设置已选页面
                    while (billIterator.hasNext()) {
                        Map.Entry<String, String> billEntry = billIterator.next();
                        // Each summary option id is prefixed so that getMobileSelectedKey can
                        // recognize it later.
                        billSummaryKey = "billSummary" + SPLITCHAR + billEntry.getKey();
                        item = new HashMap<>();
                        item.put("id", billSummaryKey);
                        item.put("name", billEntry.getValue() + ResManager.loadKDString("_单据摘要", "BillPagePluginUtil_2", "bos-wf-engine", new Object[0]) + "(" + billEntry.getKey() + ")");
                        mobileItems.add(item);
                        if (!isSetSelecedValue && WfUtils.isNotEmpty(mobileFormKey) && mobileFormKey.equals("billSummary")) {
                            mobileFormKey = billSummaryKey;
                            isSetSelecedValue = true;
                        }
                    }
                }
                // Only enabled configurations of the mobile summary scene for this bill type are
                // loaded.
                QFilter qfilter1 = new QFilter("billtype", "=", entityNumber);
                QFilter qfilter2 = new QFilter("enable", "=", "1");
                QFilter qfilter3 = new QFilter("scene", "=", BillSummaryType.mobileSummary.name());
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("wf_mbillsummary_cfg",
                        "number,name,summarytpl",
                        new QFilter[]{qfilter1, qfilter2, qfilter3});
                for (DynamicObject dynamicObject : dynamicObjects) {
                    item = new HashMap<>();
                    item.put("id", dynamicObject.get("number") + NEWMBILLSUMMARYKEY);
                    item.put("name", dynamicObject.getLocaleString("name").getLocaleValue() + ResManager.loadKDString("_单据摘要", "BillPagePluginUtil_2", "bos-wf-engine", new Object[0])  + "(" + dynamicObject.get("number") + ")");
                    mobileItems.add(item);
                }
            }
        } catch (Exception e) {
            logger.info(WfUtils.getExceptionStacktrace(e));
        }
        return mobileItems;
    }

    /**
     * Maps the key billSummary to the id of the first option starting with "billSummary_@_". Any
     * other key is returned unchanged, and so is billSummary when no such option exists.
     */
    public static String getMobileSelectedKey(List<Map<String, Object>> items, String mobileFormKey) {
        if ("billSummary".equals(mobileFormKey)) {
            for (Map<String, Object> item : items) {
                String id = String.valueOf(item.get("id"));
                if (id.startsWith("billSummary" + SPLITCHAR)) {
                    return id;
                }
            }
        }
        return mobileFormKey;
    }

    /**
     * Returns a map holding the selected value under selectedvalue and the option list under
     * dataitems.
     */
    private static Map<String, Object> getBillPages(List<Map<String, Object>> items, String value) {
        Map<String, Object> billPages = new HashMap<>();
        billPages.put(SELECTEDVALUE, getSelectedValue(items, value));
        billPages.put(DATAITEMS, items);
        return billPages;
    }

    /**
     * An empty option list gives an empty string. An empty value with options present selects the
     * first option's id.
     */
    private static Object getSelectedValue(List<Map<String, Object>> items, String value) {
        Object selectedValue = "";
        if (!items.isEmpty()) {
            if (WfUtils.isEmptyString(value)) {
                selectedValue = items.get(0).get("id");
            } else {
                selectedValue = value;
            }
        }
        return selectedValue;
    }

    /**
     * 审批人自选操作：包含传入参数
     *
     * @param formKey
     * @param entityId
     * @param parameter
     * @param showSelChexkbox
     * @param selectValues
     * @return
     */
    public static Map<String, Object> getParamstersOperation(Object formKey, Object entityId, FormShowParameter parameter, Boolean showSelChexkbox, String selectValues) {

        // The node's formKey and entityId are nested as context.nodeProperties for the opened
        // form.
        Map<String, Object> context = new HashMap<>();
        Map<String, Object> nodeProperties = new HashMap<>();
        nodeProperties.put("formKey", formKey);
        nodeProperties.put("entityId", entityId);
        context.put("nodeProperties", nodeProperties);

        // The entries are put into the map returned by getCustomParams, and that same map is
        // returned.
        Map<String, Object> params = parameter.getCustomParams();
        params.put("context", context);
        params.put("selchexkbox", showSelChexkbox);
        params.put(SELECTVALUES, selectValues);
        return params;
    }

    /**
     * 自选返回值内容解析，解析处理名字返回给前端
     *
     * @param value
     * @param fieldName 解析字段
     * @return
     */
    public static String getOperationInfosFromReturnValues(Object value, String fieldName) {
        // Joins the named field from a list of maps (multi-select) or from a single map (single
        // select) with commas. For example, [{name:A},{name:B}] gives "A,B". Any other value type
        // gives null.
        String operationInfo = null;
        StringBuilder sb = new StringBuilder();
        //多选
        if (value instanceof List) {
            List<Map<String, Object>> realValue = (List<Map<String, Object>>) value;
            for (Map<String, Object> map : realValue) {
                sb.append((String) map.get(fieldName)).append(',');
            }
        } else if (value instanceof Map) {//单选
            Map<String, Object> map = (Map) value;
            sb.append((String) map.get(fieldName)).append(',');
        }
        // The trailing comma is cut off. If nothing was appended, null is returned instead.
        if (WfUtils.isNotEmpty(sb.toString())) {
            String sbString = sb.toString();
            operationInfo = sbString.substring(0, sbString.length() - 1);
        }
        return operationInfo;
    }

    /**
     * 单据流程模型更新参数
     *
     * @param entityName       表名称
     * @param entityNumber     模型编码
     * @param formKey          表单地址
     * @param formKeyText
     * @param parameter        表单对象
     * @param fieldModified    字段更新
     * @param isMobile         是否移动端
     * @param selectedValues
     * @return
     */
    public static Map<String, Object> getParamstersForBillPageAttrCfg(Object entityName, Object entityNumber, Object formKey, Object formKeyText, FormShowParameter parameter, Boolean fieldModified, Boolean isMobile, Object selectedValues) {
        Map<String, Object> context = new HashMap<>();
        Map<String, Object> nodeProperties = new HashMap<>();
        nodeProperties.put("entityName", entityName);
        nodeProperties.put("entityNumber", entityNumber);
        // The mobile form key is stored under mobilFormKey and the PC form key under formKey, so
        // the receiving form reads the key that matches openPageType.
        if (isMobile) {
            //移动端
            nodeProperties.put("mobilFormKey", formKey);
        } else {
            //PC端
            nodeProperties.put("formKey", formKey);
        }
        nodeProperties.put("formKeyText", formKeyText);
        nodeProperties.put("billSetting.fieldModified", fieldModified);
        context.put("nodeProperties", nodeProperties);
        String openPageType = isMobile ? "mobile" : "pc";
        context.put("openPageType", openPageType);
        Map<String, Object> params = parameter.getCustomParams();
        params.put("context", context);
        params.put("value", selectedValues);
        return params;
    }

    /**
     * Returns true only when form metadata exists for a non-empty id. An empty id, or an exception
     * from the cache (which is logged), gives false.
     */
    public static boolean isExistForFormId(String formId) {
        boolean exist = false;
        try {
            if(!WfUtils.isNotEmpty(formId)) return exist;
            FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
            return formConfig != null;
        } catch (Exception e) {
            logger.info(WfUtils.getExceptionStacktrace(e));
        }
        return exist;
    }

    /**
     * 根据表单id得到页面名称，取不到时使用默认名称
     *
     * @param formKey
     * @param defaultCaptain
     * @return
     */
    public static String getCaptainForFormPage(String formKey, String defaultCaptain) {
        // Falls back to the default caption for an empty key, missing config or caption, an empty
        // caption, or any lookup exception. In the exception case only the message is logged.
        String wfCaptain = "";
        if (WfUtils.isNotEmpty(formKey)) {
            try {
                FormConfig config = FormMetadataCache.getFormConfig(formKey);
                if (null != config) {
                    LocaleString captain = config.getCaption();
                    if (null != captain) {
                        wfCaptain = captain.getLocaleValue();
                    }
                }
            } catch (Exception e) {
                logger.info(e.getMessage());
            }
        }
        if (WfUtils.isEmpty(wfCaptain)) {
            wfCaptain = defaultCaptain;
        }
        return wfCaptain;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<DynamicObject> getAttachments(String formId, Object pkId) {
        List<DynamicObject> resultLists = new ArrayList<>();
        QFilter[] filters = {new QFilter("FInterID", "=", pkId), new QFilter("FBillType", "=", formId)};
        DynamicObject[] objs = BusinessDataServiceHelper.load("bos_attachment", "FNUMBER,FATTACHMENTNAME,FATTACHMENTSIZE,FEXTNAME,FFILEID,fcreatetime", filters);
        // Arrays.asList wraps the loaded array, so the set calls below change the same objects
        // that are returned.
        resultLists = Arrays.asList(objs);
        if (resultLists.size() > 0) {
            for (DynamicObject obj : resultLists) {
                String url = null;
                try {
                    // The version part is removed from the file id before UTF-8 URL encoding. If
                    // encoding throws, url stays null and is still passed to UrlService.
                    url = URLEncoder.encode(AttachmentServiceHelper.removeUrlVersion(String.valueOf(obj.get("FFileId"))), StandardCharsets.UTF_8.name());
                } catch (UnsupportedEncodingException e) {
                    logger.info(WfUtils.getExceptionStacktrace(e));
                }
                String attUrl = EncreptSessionUtils.encryptSession(UrlService.getAttachmentFullUrl(url));
                obj.set("FFILEID", attUrl);
            }
        }
        return resultLists;
    }

    public static List<DynamicObject> getAttachment(String formId, Object pkId) {
        List<DynamicObject> resultLists = new ArrayList<>();
        //遍历表单，查找系统默认附件列表、普通附件表单
        Map<String, IDataEntityProperty> propCollections = EntityMetadataCache.getDataEntityType(formId).getFields();
        for (Map.Entry<String, IDataEntityProperty> propMap : propCollections.entrySet()) {
            if (propMap.getValue() instanceof AttachmentProp) {
                //附件字段
                String tableName = ((AttachmentProp) propMap.getValue()).getAlias();
                //从表单查询附件BaseId
                MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
                DBRoute dBRoute = new DBRoute(type.getDBRouteKey());
                SqlParameter[] params = new SqlParameter[1];
                params[0] = new SqlParameter(":FId", -5, pkId);
                String sql = "SELECT FBasedataId FROM " + tableName + " WHERE FId = ?";
                //附件ID列表
                List<Object> listBaseDataIds = getQueryResult(dBRoute, sql, params);
                // Fields with no linked attachments are skipped without loading bd_attachment.
                if (listBaseDataIds.size() > 0) {
                    Object[] objs = listBaseDataIds.toArray();
                    QFilter[] filters = {new QFilter("id", "in", objs)};
                    DynamicObject[] objAtts = BusinessDataServiceHelper.load("bd_attachment",
                            "uid,name,size,type,url,createtime", filters);
                    for (int i = 0; i < objAtts.length; i++) {
                        String path = objAtts[i].getString("url");
                        // Only URLs starting with "/" are encoded, wrapped as full URLs and
                        // encrypted. Other URLs are returned as stored.
                        if (path.startsWith("/")) {
                            String url = null;
                            try {
                                url = URLEncoder.encode(path, StandardCharsets.UTF_8.name());
                            } catch (UnsupportedEncodingException e) {
                                logger.info(WfUtils.getExceptionStacktrace(e));
                            }
                            String attUrl = EncreptSessionUtils.encryptSession(UrlService.getAttachmentFullUrl(url));
                            objAtts[i].set("url", attUrl);
                        }
                    }
                    List<DynamicObject> attFieldLits = Arrays.asList(objAtts);
                    resultLists.addAll(attFieldLits);
                }

            }

        }
        return resultLists;
    }

    /**
     * Collects the first column of every row as a long. An SQLException while reading is logged,
     * and the rows read so far are returned.
     */
    private static List<Object> getQueryResult(DBRoute dBRoute, String sql, SqlParameter[] params) {
        List<Object> listBaseDataIds = DB.query(dBRoute, sql, params, new ResultSetHandler<List<Object>>() {
            @Override
            public List<Object> handle(ResultSet rs) {
                List<Object> list = new ArrayList();
                try {
                    while (rs.next()) {
                        list.add(rs.getLong(1));
                    }
                } catch (SQLException e) {
                    logger.info(WfUtils.getExceptionStacktrace(e));
                }
                return list;
            }
        });
        return listBaseDataIds;
    }

}
