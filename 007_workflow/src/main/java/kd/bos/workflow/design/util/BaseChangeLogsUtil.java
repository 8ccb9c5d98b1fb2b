/*
 * Writes workflow base-data change logs and builds their localized titles and details. There are
 * two flows, and both pass data through the form's page cache. For list-level delete, enable and
 * disable, putBaseArrayCache saves the selected rows under "arr" before the operation runs, and
 * addChangeLog then writes one log per saved row. For editing a single record, putBaseModelCache
 * stores the entry rows under "entry"; addBaseLog later diffs the callback's current rows against
 * that snapshot into added, deleted and changed sets, then re-caches the new rows. Every log ends
 * in addLog, and queryLog opens the log list filtered by type and selection.
 */
package kd.bos.workflow.design.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.lang.Lang;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 业务数据修改日志
 *
 */
public class BaseChangeLogsUtil {

    // 日志类型
    private static final String ADMIN = "admin";
    /**
     * Log type values; addChangeLog and addBaseLog switch on them to choose the title label and,
     * in addBaseLog, which detail builder runs.
     */
    private static final String ROLE = "role";
    private static final String ORGTYPE = "orgtype";
    private static final String COMMENT = "comment";
    private static final String SUMMARY = "summary";

    /**
     * Public log type with no case in either switch: addChangeLog keeps only the operation title
     * for it, and addBaseLog falls to default with an empty detail.
     */
    public static final String TASKRULE = "taskrule";
    // 操作类型
    public static final String DELETE = "delete";
    public static final String INSERT = "insert";
    public static final String MODIFY = "modify";

    // 其他
    private static final String NUMBER = "number";
    /**
     * Two-slot pattern for title suffixes, e.g. name "Approvers" and number "R01" give
     * "Approvers(R01)".
     */
    private static final String FORMATSTRING = "%s(%s)";

    // json属性
    private static final String ENTRY = "entry";
    /**
     * The remaining constants are JSON attribute names read from entry rows: the role diff
     * compares alternate user and position, the org and admin diffs read state, the summary diff
     * compares the field attributes.
     */
    private static final String ALTERNATEUSER = "alternateuser";
    private static final String STATE = "state";
    private static final String FIELDKEY = "fieldkey";
    private static final String FIELDNAME = "fieldname";
    private static final String FIELDPERCENT = "fieldpercent";
    private static final String FONTCOLOR = "fontcolor";
    private static final String FONTSIZE = "fontsize";
    private static final String USERPOSITION = "userposition";


    /**
     * Persists one log record through the workflow service's ManagementService. baseFormId is the
     * id of the changed record, type and op are the constants above, and modifier is the current
     * user id supplied by callers; every log-writing path in this class ends here.
     */
    public static void addLog(Long baseFormId, String type, String op, ILocaleString title, ILocaleString detail, String modifier) {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        ManagementService managementService = wfService.getManagementService();
        managementService.insertBaseChangeLogsEntity(baseFormId, type, op, title, detail, modifier);
    }

    /**
     * 多选框查看日志
     *
     * @param view
     */
    public static void queryLog(IFormView view, String type) {
        // The cast requires a list view; the primary keys of the selected rows become the base-id
        // filter.
        ListSelectedRowCollection rows = ((IListView) view).getSelectedRows();
        Set<Object> idSet = new HashSet<>();
        for (ListSelectedRow row : rows) {
            idSet.add(row.getPrimaryKeyValue());
        }
        ListFilterParameter filterParameter = new ListFilterParameter();
        QFilter qType = new QFilter("type", "=", type);
        QFilter qBase = new QFilter("baseformid", "in", idSet);

        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(qType);
        // With no selection the base-id filter is left out, so the list shows every log of this
        // type rather than matching nothing.
        if (!idSet.isEmpty()) {
            qFilters.add(qBase);
        }
        filterParameter.setQFilters(qFilters);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setListFilterParameter(filterParameter);
        // Opens the log list form in a new main tab with the type filter and, when present, the id
        // filter applied.
        parameter.setBillFormId("wf_basechangelogs");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * 多选框删除启用禁用接口
     *
     * @param view
     */
    public static void putBaseArrayCache(IFormView view, String entity) {
        // Must run before the delete or status change, while the rows still load, because
        // addChangeLog reads this snapshot after the operation has finished.
        ListSelectedRowCollection rows = ((IListView) view).getSelectedRows();
        Set<Object> idSet = new HashSet<>();
        for (ListSelectedRow row : rows) {
            idSet.add(row.getPrimaryKeyValue());
        }
        // Rows are loaded by "id in" the selected keys; a key with no matching record simply
        // yields no snapshot entry.
        QFilter qFilter = new QFilter("id", "in", idSet);
        JSONArray baseArray = new JSONArray();
        //管理员替换单据编码为管理员名
        if ("wf_administrator".equals(entity)) {
            // Administrators are described by their linked user, so the user's name and id fill
            // the name and number slots; both branches produce the same id, name, number shape
            // that addChangeLog reads.
            DynamicObject[] entityObjects = BusinessDataServiceHelper.load(entity, "id,userid.name,userid.id", new QFilter[]{qFilter});
            for (DynamicObject object : entityObjects) {
                JSONObject obj = new JSONObject();
                obj.put("id", object.getLong("id"));
                obj.put("name", object.getString("userid.name"));
                obj.put("number", object.getString("userid.id"));
                baseArray.add(obj);
            }
        } else {
            DynamicObject[] entityObjects = BusinessDataServiceHelper.load(entity, "id,number,name", new QFilter[]{qFilter});
            for (DynamicObject object : entityObjects) {
                JSONObject obj = new JSONObject();
                obj.put("id", object.getLong("id"));
                obj.put("name", object.getString("name"));
                obj.put("number", object.getString("number"));
                baseArray.add(obj);
            }
        }

        // The JSON array is cached under "arr", replacing any earlier snapshot for this page.
        view.getService(IPageCache.class).put("arr", baseArray.toJSONString());
    }

    /**
     * 添加修改记录
     *
     * @param view
     */
    public static void addChangeLog(IFormView view, Object source, String type) {
        // Expects the "arr" snapshot written by putBaseArrayCache for the same page; each element
        // supplies id, name and number.
        String arr = view.getService(IPageCache.class).get("arr");
        JSONArray baseArray = JSONArray.parseArray(arr);
        ILocaleString title = new LocaleString();
        String op = "";
        // The operation source decides title and op: Delete gives delete, a StatusConvert of type
        // "disable" gives disable, any other StatusConvert gives enable, and any other source
        // leaves an empty title and empty op.
        if (source instanceof Delete) {
            title = WfUtils.getPromptWordLocaleString("删除", BaseChangeLogsUtil.class.getSimpleName() + "_1", "bos-wf-formplugin");
            op = DELETE;
        } else if (source instanceof StatusConvert) {
            if ("disable".equals(((StatusConvert) source).getType())) {
                title = WfUtils.getPromptWordLocaleString("禁用", BaseChangeLogsUtil.class.getSimpleName() + "_2", "bos-wf-formplugin");
                op = "disable";
            } else {
                title = WfUtils.getPromptWordLocaleString("启用", BaseChangeLogsUtil.class.getSimpleName() + "_3", "bos-wf-formplugin");
                op = "enable";
            }
        }

        // The log type appends its label to the operation title, e.g. 删除 followed by 流程管理员：; a
        // type with no case leaves the title unchanged.
        switch (type) {
            case ADMIN:
                title = mulitLangAppend(title, WfUtils.getPromptWordLocaleString("流程管理员：", BaseChangeLogsUtil.class.getSimpleName() + "_4", "bos-wf-formplugin"));
                break;
            case ROLE:
                title = mulitLangAppend(title, WfUtils.getPromptWordLocaleString("工作流角色：", BaseChangeLogsUtil.class.getSimpleName() + "_5", "bos-wf-formplugin"));
                break;
            case ORGTYPE:
                title = mulitLangAppend(title, WfUtils.getPromptWordLocaleString("组织分类：", BaseChangeLogsUtil.class.getSimpleName() + "_6", "bos-wf-formplugin"));
                break;
            case COMMENT:
                title = mulitLangAppend(title, WfUtils.getPromptWordLocaleString("常用审批意见：", BaseChangeLogsUtil.class.getSimpleName() + "_7", "bos-wf-formplugin"));
                break;
            case SUMMARY:
                title = mulitLangAppend(title, WfUtils.getPromptWordLocaleString("移动单据摘要配置信息：", BaseChangeLogsUtil.class.getSimpleName() + "_8", "bos-wf-formplugin"));
                break;
        }
        // Common approval comments are titled number(id); every other type is titled name(number),
        // where number for administrators is the user id.
        if (COMMENT.equals(type)) {
            for (int i = 0; i < baseArray.size(); i++) {
                JSONObject object = baseArray.getJSONObject(i);
                ILocaleString s = copyLocaleString(title);
                s = mulitLangAppendString(s, String.format(FORMATSTRING, object.getString(NUMBER), object.getString("id")));
                // One log per cached row, with an empty detail, stamped with the current user's
                // id.
                addLog(object.getLong("id"), type, op, s, new LocaleString(), RequestContext.get().getUserId());
            }
        } else {
            for (int i = 0; i < baseArray.size(); i++) {
                JSONObject object = baseArray.getJSONObject(i);
                ILocaleString s = copyLocaleString(title);
                s = mulitLangAppendString(s, String.format(FORMATSTRING, object.getString("name"), object.getString(NUMBER)));
                addLog(object.getLong("id"), type, op, s, new LocaleString(), RequestContext.get().getUserId());
            }
        }
    }

    // 复制各语言文本，避免逐行追加时修改共用的标题
    private static ILocaleString copyLocaleString(ILocaleString source) {
        ILocaleString copy = new LocaleString();
        for (Lang lang : WfUtils.getSupportLangs()) {
            copy.setItem(lang.toString(), source.getItem(lang.toString()));
        }
        return copy;
    }

    /**
     * Returns the record's primary key from the show parameter; the cast requires the form to have
     * been opened with a BaseShowParameter, and addBaseLog treats an empty key as a new record.
     */
    private static Object getPKID(IFormView view) {
        BaseShowParameter baseShowParameter = (BaseShowParameter) view.getFormShowParameter();
        return baseShowParameter.getPkId();
    }

    /**
     * 添加实体日志实现
     *
     * @param view
     * @param baseFormId
     * @param callback
     */
    public static void addBaseLog(IFormView view, String type, String entity, String baseFormId, IBaseChangeLogCallBack callback) {
        // Rows currently on the model, supplied by the caller; they are diffed against the cached
        // "entry" snapshot and then become the new snapshot.
        JSONArray arr = callback.getModelArray();// 获取model上列表数据
        Object id = getPKID(view);
        Boolean isAddNew = false;
        // A null or empty primary key means the record was never saved, so the log is written as
        // insert rather than modify.
        if (WfUtils.isNullObject(id)) {
            isAddNew = true;// 标识为新增
        }
        ILocaleString detail = new LocaleString();
        ILocaleString title = new LocaleString();

        if (isAddNew) {
            title = WfUtils.getPromptWordLocaleString("新增", BaseChangeLogsUtil.class.getSimpleName() + "_9", "bos-wf-formplugin");
        } else {
            title = WfUtils.getPromptWordLocaleString("修改", BaseChangeLogsUtil.class.getSimpleName() + "_10", "bos-wf-formplugin");
        }

        // Each type fills detail from its own builder and appends its label plus an identifying
        // suffix to the title; types without a case, such as TASKRULE, keep only 新增 or 修改 with an
        // empty detail.
        switch (type) {
            case ADMIN:
                detail = setAdminDetail(view, arr);
                // The administrator title uses the selected user's name and id; userid must be set
                // on the model, as it is cast and dereferenced without a check.
                Object user = view.getModel().getValue("userid");
                title = mulitLangAppend(title, WfUtils.getPromptWordLocaleString("流程管理员：", BaseChangeLogsUtil.class.getSimpleName() + "_4", "bos-wf-formplugin"));
                title = mulitLangAppendString(title, String.format(FORMATSTRING, ((DynamicObject) user).getString("name"), ((DynamicObject) user).getString("id")));
                break;
            case ROLE:
                detail = setRoleDetail(view, arr);
                title = mulitLangAppend(title, WfUtils.getPromptWordLocaleString("工作流角色：", BaseChangeLogsUtil.class.getSimpleName() + "_5", "bos-wf-formplugin"));
                title = mulitLangAppendString(title, String.format(FORMATSTRING, view.getModel().getValue("name"), view.getModel().getValue(NUMBER)));
                break;
            case ORGTYPE:
                detail = setOrgDetail(view, arr);
                title = mulitLangAppend(title, WfUtils.getPromptWordLocaleString("组织分类：", BaseChangeLogsUtil.class.getSimpleName() + "_6", "bos-wf-formplugin"));
                title = mulitLangAppendString(title, String.format(FORMATSTRING, view.getModel().getValue("name"), view.getModel().getValue(NUMBER)));
                break;
            case COMMENT:
                // Comments are not diffed: the detail lists the current name, decision type and
                // group number, and group must be set because its number is read directly.
                DynamicObject groupDynamicObject = (DynamicObject) view.getModel().getValue("group");
                detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("审批意见：", BaseChangeLogsUtil.class.getSimpleName() + "_11", "bos-wf-formplugin"));
                detail = mulitLangAppendString(detail, view.getModel().getValue("name") + "  ");
                detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("决策项：", BaseChangeLogsUtil.class.getSimpleName() + "_38", "bos-wf-formplugin"));
                detail = mulitLangAppendString(detail, view.getModel().getValue("decisiontype") + "  ");
                detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("分组编码：", BaseChangeLogsUtil.class.getSimpleName() + "_39", "bos-wf-formplugin"));
                detail = mulitLangAppendString(detail, groupDynamicObject.getString("number"));
                title = mulitLangAppend(title, WfUtils.getPromptWordLocaleString("常用审批意见：", BaseChangeLogsUtil.class.getSimpleName() + "_7", "bos-wf-formplugin"));
                // Title suffix is number(baseFormId), matching the number(id) form addChangeLog
                // uses for comments.
                title = mulitLangAppendString(title, String.format(FORMATSTRING, view.getModel().getValue(NUMBER), baseFormId));
                break;
            case SUMMARY:
                detail = setSummaryDetail(view, arr);
                title = mulitLangAppend(title, WfUtils.getPromptWordLocaleString("移动单据摘要配置信息：", BaseChangeLogsUtil.class.getSimpleName() + "_8", "bos-wf-formplugin"));
                title = mulitLangAppendString(title, String.format(FORMATSTRING, view.getModel().getValue("name"), view.getModel().getValue(NUMBER)));
                break;
            default:
                break;

        }
        // baseFormId must be a numeric string, since Long.valueOf throws NumberFormatException
        // otherwise.
        if (isAddNew) {
            addLog(Long.valueOf(baseFormId), type, INSERT, title, detail, RequestContext.get().getUserId());
        } else {
            addLog(Long.valueOf(baseFormId), type, MODIFY, title, detail, RequestContext.get().getUserId());
        }
        // Refreshes the snapshot so a later save on the same page diffs against what was just
        // logged; an empty array leaves the previous snapshot in place.
        if (!arr.isEmpty()) {
            view.getService(IPageCache.class).put(ENTRY, arr.toJSONString());
        }
    }

    /**
     * Stores the current model rows as the baseline; it has to run before the first addBaseLog on
     * a page for the role, org, summary and admin diffs, which parse this cache entry. The type
     * argument is not read.
     */
    public static void putBaseModelCache(IFormView view, String type, IBaseChangeLogCallBack callback) {
        JSONArray arr = callback.getModelArray();
        view.getService(IPageCache.class).put(ENTRY, arr.toJSONString());
    }


    /**
     * Diffs role members keyed by the "user" attribute; when two rows share a user, the later one
     * replaces the earlier in the map.
     */
    private static ILocaleString setRoleDetail(IFormView view, JSONArray newArr) {
        // 变更类型: 审批组织、替补人员、职位的修改，以及增加人员、删除人员
        String entry = view.getService(IPageCache.class).get(ENTRY);
        JSONArray arr = JSONArray.parseArray(entry);
        Set<String> oldSet = new HashSet<>(arr.size());
        Set<String> newSet = new HashSet<>(newArr.size());
        Map<String, JSONObject> oldMap = new HashMap<>(arr.size());
        Map<String, JSONObject> newMap = new HashMap<>(newArr.size());
        for (int i = 0; i < arr.size(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            oldSet.add(obj.getString("user"));
            oldMap.put(obj.getString("user"), obj);
        }
        for (int i = 0; i < newArr.size(); i++) {
            JSONObject obj = newArr.getJSONObject(i);
            newSet.add(obj.getString("user"));
            newMap.put(obj.getString("user"), obj);
        }
        // Set algebra splits users into three groups: e.g. old {a, b} and new {b, c} yield deleted
        // {a}, added {c} and kept {b}, and only kept users are checked field by field.
        Set<String> delSet = new HashSet<>();
        delSet.addAll(oldSet);
        delSet.removeAll(newSet);

        Set<String> addSet = new HashSet<>();
        addSet.addAll(newSet);
        addSet.removeAll(oldSet);

        Set<String> changeSet = new HashSet<>();
        changeSet.addAll(oldSet);
        changeSet.retainAll(newSet);
        ILocaleString detail = new LocaleString();
        if (!changeSet.isEmpty()) {
            detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("修改人员：", BaseChangeLogsUtil.class.getSimpleName() + "_13", "bos-wf-formplugin"));
            Boolean flag = false;
            for (String o : changeSet) {
                Boolean loopFlag = false;
                JSONObject oldOrg = oldMap.get(o);
                JSONObject newOrg = newMap.get(o);
                // flag records whether any kept user changed organization, substitute type,
                // alternate user or position, so the 修改人员： header can be dropped when none did.
                if (((WfUtils.isEmpty(oldOrg.getString("org")) && WfUtils.isNotEmpty(newOrg.getString("org"))) || (WfUtils.isNotEmpty(oldOrg.getString("org")) && !oldOrg.getString("org").equals(newOrg.getString("org")))) || !oldOrg.getString("type").equals(newOrg.getString("type")) || !oldOrg.get(ALTERNATEUSER).equals(newOrg.getString(ALTERNATEUSER))
                        || (WfUtils.isEmpty(oldOrg.getString(USERPOSITION)) && WfUtils.isNotEmpty(newOrg.getString(USERPOSITION))) || (WfUtils.isNotEmpty(oldOrg.getString(USERPOSITION)) && !oldOrg.getString(USERPOSITION).equals(newOrg.getString(USERPOSITION)))) {
                    flag = true;
                }

                // An organization counts as changed when newly set or when a set value differs: ""
                // to "X" is logged, "" to "" is not, and "X" to "" is.
                if ((WfUtils.isEmpty(oldOrg.getString("org")) && WfUtils.isNotEmpty(newOrg.getString("org"))) || (WfUtils.isNotEmpty(oldOrg.getString("org")) && !oldOrg.getString("org").equals(newOrg.getString("org")))) {
                    loopFlag = true;
                    detail = mulitLangAppendString(detail, o + "、");
                    detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString(" 审批组织 ", BaseChangeLogsUtil.class.getSimpleName() + "_45", "bos-wf-formplugin"));
                    detail = mulitLangAppendString(detail, newOrg.getString("org"));
                }

                // loopFlag tells whether this user's name already started the entry, so the
                // substitute clause adds only a separator instead of repeating the name.
                if (!oldOrg.getString("type").equals(newOrg.getString("type")) || !oldOrg.get(ALTERNATEUSER).equals(newOrg.getString(ALTERNATEUSER))) {//判断变更了什么
                    if (loopFlag) {
                        detail = mulitLangAppendString(detail, "、");
                    } else {
                        loopFlag = true;
                        detail = mulitLangAppendString(detail, o + "、");
                    }
                    detail = mulitLangAppendString(detail, " ");
                    detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("人员缺失时由 ", BaseChangeLogsUtil.class.getSimpleName() + "_20", "bos-wf-formplugin"));
                    // When the type changed and the new type is "superior" the text names the
                    // direct superior; otherwise it names the new alternate user.
                    if (!oldOrg.getString("type").equals(newOrg.getString("type"))) {
                        if ("superior".equals(newOrg.getString("type"))) {
                            detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("直接上级", BaseChangeLogsUtil.class.getSimpleName() + "_16", "bos-wf-formplugin"));
                        } else {
                            detail = mulitLangAppendString(detail, newOrg.getString(ALTERNATEUSER));
                        }
                    } else {
                        detail = mulitLangAppendString(detail, newOrg.getString(ALTERNATEUSER));
                    }
                    detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString(" 处理", BaseChangeLogsUtil.class.getSimpleName() + "_17", "bos-wf-formplugin"));
                }

                if ((WfUtils.isEmpty(oldOrg.getString(USERPOSITION)) && WfUtils.isNotEmpty(newOrg.getString(USERPOSITION))) || (WfUtils.isNotEmpty(oldOrg.getString(USERPOSITION)) && !oldOrg.getString(USERPOSITION).equals(newOrg.getString(USERPOSITION)))) {
                    loopFlag = true;
                    detail = mulitLangAppendString(detail, o + "、");
                    detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString(" 职位修改为 ", BaseChangeLogsUtil.class.getSimpleName() + "_46", "bos-wf-formplugin"));
                    detail = mulitLangAppendString(detail, newOrg.getString(USERPOSITION));
                }

                // Each user that produced any text is closed with "; ".
                if (loopFlag) {
                    detail = mulitLangAppendString(detail, "; ");
                }
            }
            // If no kept user differed, detail restarts empty so added and deleted users are not
            // preceded by a bare header.
            if (!flag) {
                detail = new LocaleString();
            }
        }

        // Each added user lists the organization when set, the substitute (direct superior for
        // type "superior", otherwise the alternate user) and the position, or 未设置 when the
        // position is empty.
        if (!addSet.isEmpty()) {
            detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("增加人员：", BaseChangeLogsUtil.class.getSimpleName() + "_19", "bos-wf-formplugin"));
            for (String o : addSet) {
                detail = mulitLangAppendString(detail, o + "、");
                JSONObject obj = newMap.get(o);
                if (WfUtils.isNotEmpty(obj.getString("org"))) {
                    detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString(" 审批组织 ", BaseChangeLogsUtil.class.getSimpleName() + "_45", "bos-wf-formplugin"));
                    detail = mulitLangAppendString(detail, obj.getString("org") + "、");
                }
                detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("人员缺失时由 ", BaseChangeLogsUtil.class.getSimpleName() + "_20", "bos-wf-formplugin"));
                if ("superior".equals(obj.getString("type"))) {
                    detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("直接上级", BaseChangeLogsUtil.class.getSimpleName() + "_16", "bos-wf-formplugin"));
                } else {
                    detail = mulitLangAppendString(detail, obj.getString("alternateuser"));
                }
                detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString(" 处理、 ", BaseChangeLogsUtil.class.getSimpleName() + "_17", "bos-wf-formplugin"));
                detail = mulitLangAppendString(detail, ResManager.loadKDString("该角色下职位 ", BaseChangeLogsUtil.class.getSimpleName() + "_46", "bos-wf-formplugin"));
                detail = mulitLangAppendString(detail, WfUtils.isEmpty(obj.getString(USERPOSITION)) ? ResManager.loadKDString("未设置", BaseChangeLogsUtil.class.getSimpleName() + "_47", "bos-wf-formplugin") : obj.getString(USERPOSITION) + ";");
            }
        }

        // Deleted users are listed by their user value alone, each followed by ";".
        if (!delSet.isEmpty()) {
            detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("删除人员：", BaseChangeLogsUtil.class.getSimpleName() + "_21", "bos-wf-formplugin"));
            for (String o : delSet) {
                detail = mulitLangAppendString(detail, o + ";");
            }
        }
        // Sections appear in the order changed, added, deleted; identical old and new rows give
        // empty text.
        return detail;
    }


    /**
     * Administrator entries are diffed twice over the same rows: once keyed by "org" with "state"
     * as the on/off flag, once keyed by "appnames" with "receivemsg", and the two sections are
     * joined in that order.
     */
    private static ILocaleString setAdminDetail(IFormView view, JSONArray newArr) {
        // 操作类型: 1、修改组织；2、修改应用配置；
        String entry = view.getService(IPageCache.class).get(ENTRY);
        JSONArray arr = JSONArray.parseArray(entry);
        ILocaleString detail = new LocaleString();
        detail = mulitLangAppend(detail, buildAdminEntryLog(arr, newArr, "org",
                STATE, ResManager.loadKDString("组织", BaseChangeLogsUtil.class.getSimpleName() + "_49", "bos-wf-formplugin")));
        detail = mulitLangAppend(detail, buildAdminEntryLog(arr, newArr, "appnames",
                "receivemsg", ResManager.loadKDString("应用", BaseChangeLogsUtil.class.getSimpleName() + "_50", "bos-wf-formplugin")));
        return detail;
    }


    /**
     * Appends the plain string to every supported language of lString in place and returns the
     * same object, which is why loops over a shared title copy it first.
     */
    public static ILocaleString mulitLangAppendString(ILocaleString lString, String string) {
        for (Lang lang : WfUtils.getSupportLangs()) {
            lString.setItem(lang.toString(), lString.getItem(lang.toString()) + string);
        }
        return lString;
    }

    /**
     * Joins two localized texts with an empty separator through WfMultiLangUtils; callers always
     * reassign the returned value rather than relying on the first argument.
     */
    public static ILocaleString mulitLangAppend(ILocaleString lString1, ILocaleString lString2) {
        return WfMultiLangUtils.jointILocaleString(lString1, lString2, "");
    }


    /**
     * Diffs organizations keyed by the "id" attribute; for kept rows only the include-subordinates
     * flag in "state" is compared.
     */
    private static ILocaleString setOrgDetail(IFormView view, JSONArray newArr) {
        // 操作类型: 修改是否包含下级，以及增加、删除组织
        String entry = view.getService(IPageCache.class).get(ENTRY);
        JSONArray arr = JSONArray.parseArray(entry);
        Set<String> oldSet = new HashSet<>(arr.size());
        Set<String> newSet = new HashSet<>(newArr.size());
        Map<String, JSONObject> oldMap = new HashMap<>(arr.size());
        Map<String, JSONObject> newMap = new HashMap<>(newArr.size());
        for (int i = 0; i < arr.size(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            oldSet.add(obj.getString("id"));
            oldMap.put(obj.getString("id"), obj);
        }
        for (int i = 0; i < newArr.size(); i++) {
            JSONObject obj = newArr.getJSONObject(i);
            newSet.add(obj.getString("id"));
            newMap.put(obj.getString("id"), obj);
        }
        Set<String> delSet = new HashSet<>();
        delSet.addAll(oldSet);
        delSet.removeAll(newSet);

        Set<String> addSet = new HashSet<>();
        addSet.addAll(newSet);
        addSet.removeAll(oldSet);

        Set<String> changeSet = new HashSet<>();
        changeSet.addAll(oldSet);
        changeSet.retainAll(newSet);
        // Starts from a LocaleString built from an empty string, and the reset below uses the same
        // form.
        ILocaleString detail = new LocaleString("");
        if (!changeSet.isEmpty()) {
            detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("修改组织：", BaseChangeLogsUtil.class.getSimpleName() + "_22", "bos-wf-formplugin"));
            boolean flag = false;
            for (String o : changeSet) {
                JSONObject oldOrg = oldMap.get(o);
                JSONObject newOrg = newMap.get(o);
                // The negation applies to the old value before comparing, so this is true exactly
                // when the states differ: old true and new false gives false == false, which is
                // true.
                if (!oldOrg.getBooleanValue(STATE) == newOrg.getBooleanValue(STATE)) {
                    flag = true;
                    // The "org" value may be a localized string or a JSON object of language keys;
                    // getILocaleString turns either into an ILocaleString, and anything else into
                    // empty text.
                    ILocaleString org = getILocaleString(newOrg.get("org"));
                    detail = mulitLangAppend(detail, org);
                    if (newOrg.getBooleanValue(STATE)) {
                        detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("、包含下级; ", BaseChangeLogsUtil.class.getSimpleName() + "_23", "bos-wf-formplugin"));
                    } else {
                        detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("、不包含下级; ", BaseChangeLogsUtil.class.getSimpleName() + "_24", "bos-wf-formplugin"));
                    }
                }
            }
            // With no state difference the 修改组织： header is discarded, so an unchanged record logs
            // no empty section.
            if (!flag) {
                detail = new LocaleString("");
            }
        }

        // Added organizations show their include-subordinates setting from the new row; deleted
        // ones below are named from the old row only.
        if (!addSet.isEmpty()) {
            detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("增加组织：", BaseChangeLogsUtil.class.getSimpleName() + "_25", "bos-wf-formplugin"));
            for (String o : addSet) {
                JSONObject obj = newMap.get(o);
                ILocaleString org = getILocaleString(obj.get("org"));
                detail = mulitLangAppend(detail, org);
                detail = mulitLangAppendString(detail, "、");
                if (obj.getBooleanValue(STATE)) {
                    detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("包含下级;", BaseChangeLogsUtil.class.getSimpleName() + "_37", "bos-wf-formplugin"));
                } else {
                    detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("不包含下级;", BaseChangeLogsUtil.class.getSimpleName() + "_27", "bos-wf-formplugin"));
                }
            }
        }

        if (!delSet.isEmpty()) {
            detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("删除组织：", BaseChangeLogsUtil.class.getSimpleName() + "_28", "bos-wf-formplugin"));
            for (String o : delSet) {
                JSONObject obj = oldMap.get(o);
                ILocaleString org = getILocaleString(obj.get("org"));
                detail = mulitLangAppend(detail, org);
                detail = mulitLangAppendString(detail, "、");
            }
        }
        return detail;
    }

    // ILocaleString 原样返回，JSONObject 按语言键转换，其他情况返回空文本
    private static ILocaleString getILocaleString(Object object) {
        ILocaleString org = new LocaleString("");
        if (object instanceof ILocaleString) {
            return (ILocaleString) object;
        }
        if (object instanceof JSONObject) {
            JSONObject json = (JSONObject) object;
            // Each JSON key becomes a language item holding the string form of its value.
            for (Map.Entry<String, Object> entry : json.entrySet()) {
                org.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return org;
    }


    /**
     * Diffs summary field settings keyed by "fieldkey"; changed, added and deleted fields come out
     * in that order.
     */
    private static ILocaleString setSummaryDetail(IFormView view, JSONArray newArr) {
        // 操作类型:  1、修改字段配置；2、增加字段配置；3、删除字段配置；
        String entry = view.getService(IPageCache.class).get(ENTRY);
        JSONArray arr = JSONArray.parseArray(entry);
        Set<String> oldSet = new HashSet<>(arr.size());
        Set<String> newSet = new HashSet<>(newArr.size());
        Map<String, JSONObject> oldMap = new HashMap<>(arr.size());
        Map<String, JSONObject> newMap = new HashMap<>(newArr.size());
        for (int i = 0; i < arr.size(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            oldSet.add(obj.getString(FIELDKEY));
            oldMap.put(obj.getString(FIELDKEY), obj);
        }
        for (int i = 0; i < newArr.size(); i++) {
            JSONObject obj = newArr.getJSONObject(i);
            newSet.add(obj.getString(FIELDKEY));
            newMap.put(obj.getString(FIELDKEY), obj);
        }
        Set<String> delSet = new HashSet<>();
        delSet.addAll(oldSet);
        delSet.removeAll(newSet);

        Set<String> addSet = new HashSet<>();
        addSet.addAll(newSet);
        addSet.removeAll(oldSet);

        Set<String> changeSet = new HashSet<>();
        changeSet.addAll(oldSet);
        changeSet.retainAll(newSet);
        ILocaleString detail = new LocaleString();
        if (!changeSet.isEmpty()) {
            detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("修改字段：", BaseChangeLogsUtil.class.getSimpleName() + "_29", "bos-wf-formplugin"));
            boolean flag = false;
            for (String f : changeSet) {
                JSONObject oldOrg = oldMap.get(f);
                JSONObject newOrg = newMap.get(f);
                // A kept field is skipped when name, percent, font color and font size all match;
                // all four must be present on the old row, since equals is called on its values.
                if (oldOrg.getString(FIELDNAME).equals(newOrg.getString(FIELDNAME)) && oldOrg.getString(FIELDPERCENT).equals(newOrg.getString(FIELDPERCENT)) && oldOrg.getString(FONTCOLOR).equals(newOrg.getString(FONTCOLOR)) && oldOrg.getString(FONTSIZE).equals(newOrg.getString(FONTSIZE))) {
                    continue;
                }
                flag = true;
                // A changed field is written with its new values, the font size suffixed with px.
                detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("字段 ", BaseChangeLogsUtil.class.getSimpleName() + "_30", "bos-wf-formplugin"));
                detail = mulitLangAppendString(detail, newOrg.getString(FIELDKEY));
                detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString(" 配置  字段名称( ", BaseChangeLogsUtil.class.getSimpleName() + "_31", "bos-wf-formplugin"));
                detail = mulitLangAppendString(detail, newOrg.getString(FIELDNAME));
                detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString(" )、字段占比( ", BaseChangeLogsUtil.class.getSimpleName() + "_32", "bos-wf-formplugin"));
                detail = mulitLangAppendString(detail, newOrg.getString(FIELDPERCENT));
                detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString(" )、字体颜色( ", BaseChangeLogsUtil.class.getSimpleName() + "_33", "bos-wf-formplugin"));
                detail = mulitLangAppendString(detail, newOrg.getString(FONTCOLOR));
                detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString(" )、字体大小( ", BaseChangeLogsUtil.class.getSimpleName() + "_34", "bos-wf-formplugin"));
                detail = mulitLangAppendString(detail, newOrg.getString(FONTSIZE));
                detail = mulitLangAppendString(detail, "px );");
            }
            // As in the other builders, a header with no changed field beneath it is removed.
            if (!flag) {
                detail = new LocaleString();
            }
        }

        if (!addSet.isEmpty()) {
            detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("增加字段：", BaseChangeLogsUtil.class.getSimpleName() + "_35", "bos-wf-formplugin"));
            for (String f : addSet) {
                JSONObject obj = newMap.get(f);
                detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("字段 ", BaseChangeLogsUtil.class.getSimpleName() + "_30", "bos-wf-formplugin"));
                detail = mulitLangAppendString(detail, f);
                detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString(" 配置  字段名称( ", BaseChangeLogsUtil.class.getSimpleName() + "_31", "bos-wf-formplugin"));
                detail = mulitLangAppendString(detail, obj.getString(FIELDNAME));
                detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString(" )、字段占比( ", BaseChangeLogsUtil.class.getSimpleName() + "_32", "bos-wf-formplugin"));
                detail = mulitLangAppendString(detail, obj.getString(FIELDPERCENT));
                detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString(" )、字体颜色( ", BaseChangeLogsUtil.class.getSimpleName() + "_33", "bos-wf-formplugin"));
                detail = mulitLangAppendString(detail, obj.getString(FONTCOLOR));
                detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString(" )、字体大小( ", BaseChangeLogsUtil.class.getSimpleName() + "_34", "bos-wf-formplugin"));
                detail = mulitLangAppendString(detail, obj.getString(FONTSIZE));
                detail = mulitLangAppendString(detail, "px );");
            }
        }


        // Deleted fields are listed by key alone, each followed by ";".
        if (!delSet.isEmpty()) {
            detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("删除字段：", BaseChangeLogsUtil.class.getSimpleName() + "_36", "bos-wf-formplugin"));
            for (String o : delSet) {
                detail = mulitLangAppendString(detail, o + ";");
            }
        }
        return detail;
    }


    /**
     * 处理 管理员流程应用配置项 entry表记录
     *
     * @param arr
     * @param newArr
     * @param key
     * @param onOff
     * @param label
     * @return
     */
    private static ILocaleString buildAdminEntryLog(JSONArray arr, JSONArray newArr, String key, String onOff, String label) {
        // Rows missing the key attribute are left out of the sets, so they count as neither added,
        // deleted nor kept.
        Set<String> oldSet = new HashSet<>(arr.size());
        Set<String> newSet = new HashSet<>(newArr.size());
        Map<String, JSONObject> oldMap = new HashMap<>(arr.size());
        Map<String, JSONObject> newMap = new HashMap<>(newArr.size());

        for (int i = 0; i < arr.size(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            // entry 一行记录，key可能不存在
            if (obj != null && obj.getString(key) != null) {
                oldSet.add(obj.getString(key));
                oldMap.put(obj.getString(key), obj);
            }
            if (obj != null && obj.getString(onOff) != null) {
                oldMap.put(obj.getString(onOff), obj);
            }

        }
        for (int i = 0; i < newArr.size(); i++) {
            JSONObject obj = newArr.getJSONObject(i);
            if (obj != null && obj.getString(key) != null) {
                newSet.add(obj.getString(key));
                newMap.put(obj.getString(key), obj);
            }

            if (obj != null && obj.getString(onOff) != null) {
                newMap.put(obj.getString(onOff), obj);
            }
        }
        Set<String> delSet = new HashSet<>();
        delSet.addAll(oldSet);
        delSet.removeAll(newSet);

        Set<String> addSet = new HashSet<>();
        addSet.addAll(newSet);
        addSet.removeAll(oldSet);

        Set<String> changeSet = new HashSet<>();
        changeSet.addAll(oldSet);
        changeSet.retainAll(newSet);

        ILocaleString detail = new LocaleString();
        String on = ResManager.loadKDString("接收异常消息", BaseChangeLogsUtil.class.getSimpleName() + "_51", "bos-wf-formplugin");
        String off = ResManager.loadKDString("不接收异常消息", BaseChangeLogsUtil.class.getSimpleName() + "_52", "bos-wf-formplugin");
        // For kept keys only the on/off flag is compared; when it differs, the key value cast to
        // String and the on or off wording are appended, e.g. "A，不接收异常消息；".
        if (!changeSet.isEmpty()) {
            detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString(String.format("修改%s：", label), BaseChangeLogsUtil.class.getSimpleName() + "_22", "bos-wf-formplugin"));
            boolean flag = false;
            for (String s : changeSet) {
                JSONObject oldOrg = oldMap.get(s);
                JSONObject newOrg = newMap.get(s);
                // As in setOrgDetail, this is true exactly when the old and new flags differ.
                if (!oldOrg.getBooleanValue(onOff) == newOrg.getBooleanValue(onOff)) {
                    flag = true;
                    String desc = newOrg.getBooleanValue(onOff) ? on : off;
                    detail = mulitLangAppendString(detail, (String) newOrg.get(key) + "，" + desc + "；");
                }
            }
            // When no flag differed, the header is removed and the changed section contributes
            // nothing.
            if (!flag) {
                detail = new LocaleString();
            }
        }

        if (!addSet.isEmpty()) {
            // Added entries show the key value with the on or off wording taken from the new row.
            detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString(String.format("增加%s：", label), BaseChangeLogsUtil.class.getSimpleName() + "_25", "bos-wf-formplugin"));
            for (String o : addSet) {
                JSONObject obj = newMap.get(o);
                Object org = obj.get(key);
                String desc = obj.getBooleanValue(onOff) ? on : off;
                detail = mulitLangAppendString(detail, (String) org + "，" + desc + "；");
            }
        }

        if (!delSet.isEmpty()) {
            // Deleted entries show only the key value from the old row, each ended with "；".
            detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString(String.format("删除%s：", label), BaseChangeLogsUtil.class.getSimpleName() + "_28", "bos-wf-formplugin"));
            for (String o : delSet) {
                JSONObject obj = oldMap.get(o);
                Object org = obj.get(key);
                detail = mulitLangAppendString(detail, (String) org + "；");
            }
        }
        // The label only enters through the section headers, so the org and app sections differ in
        // wording but share one layout.
        return detail;
    }
}
