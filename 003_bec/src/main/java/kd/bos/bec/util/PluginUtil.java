/*
 * Shared helpers for the event center's form plugins: blank-string tests, guarding preset data
 * against change, and checking the date range of log queries. They also trim a filter's options,
 * open a job's bill, build query strings, and embed a plugin config page and read its result back.
 * openExtItfInContainer and invokeConfirmMethod work as a pair, because the page id the first
 * returns is what the second needs to find the embedded view.
 */
package kd.bos.bec.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bec.log.EventLogListPlugin;
import kd.bos.bec.service.formplugin.PluginscfgPlugin;
import kd.bos.bec.subscription.formplugin.BecEventListPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;

/**
 * 事件中心页面插件的公共方法
 */
public class PluginUtil {
    private static final String ISPREINSDATA = "ispreinsdata";
    private static final String BARDELETE = "bardelete";
    /** 日志查询时间范围的上限（天） */
    private static final long MAX_QUERY_DAYS = 92L;
    private static final String PLUGIN_CONFIG_FORM = "evt_pluginconfig";

    public static boolean isEmpty(String value) {
        // Null counts as empty, and so does a string of only whitespace.
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /** 数据能否修改：预置数据（ispreinsdata）不能修改 */
    public static boolean judgePreinsData(String entityNumber, Object id) {
        // There is nothing to look up for a null id, so it counts as editable, and a row that is
        // not found counts as editable too.
        if (id == null) {
            return true;
        }
        DynamicObject row = QueryServiceHelper.queryOne(entityNumber, ISPREINSDATA, new QFilter[]{new QFilter("id", "=", id)});
        return row == null || !row.getBoolean(ISPREINSDATA);
    }

    /** 列表选中行中有预置数据时禁用删除按钮 */
    public static void judgePreinsData(ListSelectedRowCollection rows, BecEventListPlugin plugin, String entityNumber) {
        boolean editable = true;
        for (ListSelectedRow row : rows) {
            // The AND does not short-circuit, so every selected row is queried even after a preset
            // one is found. An empty selection leaves delete enabled.
            editable &= judgePreinsData(entityNumber, row.getPrimaryKeyValue());
        }
        plugin.getView().setEnable(editable, BARDELETE);
    }

    public static List<Object> collectionToList(ListSelectedRowCollection rows) {
        // The list keeps the selection order.
        List<Object> ret = new ArrayList<>(rows.size());
        for (ListSelectedRow row : rows) {
            ret.add(row.getPrimaryKeyValue());
        }
        return ret;
    }

    /** 对 field 的查询条件：有上下限时范围不能超过三个月 */
    public static boolean check(List<QFilter> filters, String field) {
        Date from = null;
        Date to = null;
        for (QFilter f : filters) {
            // Only Date values on the named property count, matched without regard to case, and a
            // later filter in the same direction replaces an earlier one.
            if (field.equalsIgnoreCase(f.getProperty()) && f.getValue() instanceof Date) {
                if (f.getCP().startsWith(">")) {
                    from = (Date) f.getValue();
                } else if (f.getCP().startsWith("<")) {
                    to = (Date) f.getValue();
                }
            }
        }
        // A range open at either end, or no date filter at all, passes.
        if (from == null || to == null) {
            return true;
        }
        // 92 days is 92 × 86,400,000 = 7,948,800,000 ms, and a range of exactly that length still
        // passes.
        return to.getTime() - from.getTime() <= MAX_QUERY_DAYS * 24L * 3600L * 1000L;
    }

    /** 操作时间的常用过滤去掉不限时间的选项（空值），查询总有时间范围 */
    public static void removeCobPassDate(FilterContainerInitEvent event) {
        for (FilterColumn column : event.getCommonFilterColumns()) {
            if ("createdate".equalsIgnoreCase(column.getFieldName())) {
                // An explicit iterator allows items to be removed while walking the list.
                Iterator<ComboItem> it = column.getComboItems().iterator();
                while (it.hasNext()) {
                    String value = it.next().getValue();
                    if (value == null || value.isEmpty()) {
                        it.remove();
                    }
                }
            }
        }
    }

    /** 页面所在主页签控件的页面；独立打开的页面为 null */
    public static IFormView getTabControlView(IFormView view) {
        if (view == null || view.getParentView() == null) {
            return null;
        }
        // Any view with a parent yields its main view.
        return view.getMainView();
    }

    /** 打开事件日志对应的单据；单据已不存在时提示 */
    public static void existBill(EventLogListPlugin plugin, ListSelectedRowCollection rows, Long jobRecordId) {
        DynamicObject job = QueryServiceHelper.queryOne("evt_job", "id,entityNumber,businessKey", new QFilter[]{new QFilter("id", "=", jobRecordId)});
        String entityNumber = job == null ? null : job.getString("entityNumber");
        String businessKey = job == null ? null : job.getString("businessKey");
        // A missing job, an empty entity number or key, or a bill no longer in its table all end
        // in the tip.
        if (isEmpty(entityNumber) || isEmpty(businessKey) || !QueryServiceHelper.exists(entityNumber, businessKey)) {
            plugin.getView().showTipNotification("bill of the event log does not exist");
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(entityNumber);
        // The bill is opened in a new tab by its key, passed as the pkId parameter.
        parameter.setCustomParam("pkId", businessKey);
        parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        plugin.getView().showForm(parameter);
    }

    /** 单据的移动端表单标识 */
    public static String getMobEntityNumber(String entityNumber) {
        return YunzhijiaToDoUtil.getMobEntityNumber(entityNumber);
    }

    /** 参数拼为地址参数串 k=v&k=v（encode 为 "0" 时不编码） */
    public static String buildUrlInfo(Map<String, Object> params, String encode) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            String v = String.valueOf(e.getValue());
            // Keys are appended as given. Values go through String.valueOf, so null becomes
            // "null", and are UTF-8 encoded unless encode is "0": {a: "x y"} gives a=x+y, or a=x y
            // unencoded.
            if (!"0".equals(encode)) {
                v = java.net.URLEncoder.encode(v, java.nio.charset.StandardCharsets.UTF_8);
            }
            sb.append(e.getKey()).append('=').append(v);
        }
        return sb.toString();
    }

    /** 在容器 containerKey 中打开插件配置页面，返回其页面 id */
    public static String openExtItfInContainer(IFormView view, PluginscfgPlugin plugin, String containerKey, String config) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(PLUGIN_CONFIG_FORM);
        // The config reaches the page as its class parameter.
        parameter.setCustomParam("class", config);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(containerKey);
        view.showForm(parameter);
        // Keep this id to read the page's result later with invokeConfirmMethod.
        return parameter.getPageId();
    }

    /** 调用内嵌页面插件的 confirm 方法，返回其结果的文本；页面或方法不存在时为 null */
    public static String invokeConfirmMethod(IFormView view, String pageId) {
        IFormView child = pageId == null ? null : view.getView(pageId);
        FormViewPluginProxy proxy = child == null ? null : child.getService(FormViewPluginProxy.class);
        if (proxy == null) {
            return null;
        }
        // The first plugin with a public no-argument confirm method decides the result, and
        // getMethod also finds inherited public methods.
        for (IFormPlugin p : proxy.getPlugIns()) {
            try {
                Method m = p.getClass().getMethod("confirm");
                Object ret = m.invoke(p);
                return ret == null ? null : ret.toString();
            } catch (NoSuchMethodException e) {
                // 不是配置页面的插件
            } catch (ReflectiveOperationException e) {
                // Any other reflective failure, including an exception thrown by confirm itself,
                // is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
