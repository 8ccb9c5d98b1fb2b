/*
 * Drives the list of failed message records: it caps date-range queries, enables or disables
 * resending based on the selected rows' states, resends or shows details from toolbar clicks, and
 * removes stored attachments before rows are deleted. Every action takes the list view's current
 * selection as its input. Row clicks re-evaluate the resend button, and toolbar clicks read the
 * selection again when they run. setFilter runs check over the query filters before the platform
 * applies them, so an over-long date range stops the query with an error. Deletion reads each
 * record's JSON config while the records still exist, which is why attachment cleanup happens in
 * beforeDoOperation.
 */
package kd.bos.message.config.formplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.message.service.utils.FailMessageUtil;
import kd.bos.message.utils.MessageAttachmentUtils;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class MessageFailListPlugin extends AbstractListPlugin {
    /**
     * Toolbar item keys that itemClick dispatches on; FAILMESSAGE is the entity loaded for state
     * and config.
     */
    private static final String BTNRESEND = "resendbar";
    private static final String BTNDETAIL = "detailbar";

    private static final String FAILMESSAGE = "wf_msg_failmessage";

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qfilters = e.getQFilters();
        // Only filters on the creation or modification date are inspected. A span longer than
        // three months plus three days aborts the search with a business exception instead of
        // loading rows.
        if (!check(qfilters, "createdate", "modifydate")) {
            throw new KDBizException(ResManager.loadKDString("查询时间范围不能超过三个月。", "MessageFailListPlugin_8",
                    "bos-message-formplugin"));
        }
        super.setFilter(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Both actions use the rows selected at click time, and the cast expects the view to be a
        // ListView.
        ListSelectedRowCollection rows = ((ListView) this.getView()).getSelectedRows();
        switch (evt.getItemKey()) {
            case BTNRESEND:
                resendFailMessage(rows);
                break;
            case BTNDETAIL:
                this.checkFailMessageDetail(rows);
                break;
            default:
                break;
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        List<Long> msgIds = new ArrayList<>();
        // Clicking with nothing selected leaves the resend button as it was.
        if ((rows == null) || (rows.isEmpty())) {
            return;
        }
        for (ListSelectedRow row : rows) {
            // The cast expects Long primary keys, which are then used in the "in" filter.
            msgIds.add((Long) row.getPrimaryKeyValue());
        }
        resendButtonEnable(msgIds);
    }

    private void resendButtonEnable(List<Long> msgIds) {
        // Resend stays enabled unless at least one selected record is already in the success
        // state. If no record is found, the button is enabled.
        boolean resendEnable = Boolean.TRUE;
        DynamicObject[] msgObjList = BusinessDataServiceHelper.load(FAILMESSAGE, "state", new QFilter[] {
            new QFilter("id", "in", msgIds)
        });
        if ((msgObjList != null) && (msgObjList.length != 0)) {
            for (DynamicObject msgObj : msgObjList) {
                // The comparison ignores case, so SUCCESS also disables the button.
                if (msgObj.getString("state").equalsIgnoreCase("success")) {
                    resendEnable = Boolean.FALSE;
                    break;
                }
            }
        }
        // This runs on every row click, so the button follows the latest selection.
        getView().setEnable(resendEnable, new String[] {
            BTNRESEND
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the Delete operation is handled; other operations pass through untouched.
        if (Delete.class.isInstance(args.getSource())) {
            ListSelectedRowCollection collection = args.getListSelectedData();
            List<Long> msgChannelIds = new ArrayList<>();
            for (ListSelectedRow listSelectedRow : collection) {
                Long tplId = (Long) listSelectedRow.getPrimaryKeyValue();
                msgChannelIds.add(tplId);
            }
            try {
                QFilter[] filters = {
                    new QFilter("id", "in", msgChannelIds)
                };
                DynamicObject[] msgFails = BusinessDataServiceHelper.load(FAILMESSAGE, "id, config", filters);
                List<String> attachmentUrls = new ArrayList<>();
                for (DynamicObject msg : msgFails) {
                    String config = msg.getString("config");
                    // Blank configs and an empty JSON object carry no attachment list, so they are
                    // skipped before parsing.
                    if (StringUtils.isNotBlank(config) && !"{}".equals(config)) {
                        Map<String, Object> param = (Map<String, Object>) SerializationUtils.fromJsonString(config, Map.class);
                        if (param.containsKey("attachmentUrls")) {
                            // The attachmentUrls entry is read as a list of strings. URLs from all
                            // selected records are gathered so that one delete call covers them.
                            List<String> urls = (List<String>) param.get("attachmentUrls");
                            attachmentUrls.addAll(urls);
                        }
                    }
                }
                // No call is made when none of the selected records has attachments.
                if (attachmentUrls.size() != 0) {
                    MessageAttachmentUtils.deleteAttachmentData(attachmentUrls);
                }
            } catch (Exception e) {
                // Any failure while reading configs or deleting attachments cancels the delete, so
                // the records stay in place.
                args.setCancel(Boolean.TRUE);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    private void resendFailMessage(ListSelectedRowCollection rows) {
        // Resending requires a specific function permission for the current user on the
        // failed-message entity. Without it, a tip is shown and nothing is sent.
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                "18XSXYEL8//U", FAILMESSAGE, "1RGBK/0GW03Q")) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有“消息日志”的“重发”操作的功能权限。", "MessageFailListPlugin_9",
                    "bos-message-formplugin"));
            return;
        }
        ListSelectedRowCollection selectedRowCollection = rows.getBillListSelectedRowCollection();
        if (selectedRowCollection.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！", "MessageFailListPlugin_6", "bos-message-formplugin"), 3000);
            return;
        }
        // Up to 20 rows are accepted; 21 or more shows a tip and sends nothing.
        if (selectedRowCollection.size() > 20) {
            this.getView().showTipNotification(ResManager.loadKDString("为保证重发消息质量，请选择少于20条数据！", "MessageFailListPlugin_0", "bos-message-formplugin"), 3000);
            return;
        }
        List<Long> failMsgIds = new ArrayList<>(selectedRowCollection.size());
        for (int i = 0; i < selectedRowCollection.size(); i++) {
            failMsgIds.add((Long) selectedRowCollection.get(i).getPrimaryKeyValue());
        }
        // The second argument is passed as null. The returned list holds the resent ids, and its
        // size is the count shown to the user.
        List<Long> successIds = FailMessageUtil.batchResendFailMessage(failMsgIds, null);
        if (successIds.size() > 0) {
            ((ListView) this.getView()).refresh();
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("已经重发[", "MessageFailListPlugin_1", "bos-message-formplugin") + successIds.size() + ResManager.loadKDString("]条失败消息，操作完成，请注意消息发送是否成功。", "MessageFailListPlugin_2",
                            "bos-message-formplugin"),
                    3000);
        } else {
            // An empty result shows a failure tip and skips the refresh.
            this.getView().showTipNotification(ResManager.loadKDString("手动重发操作失败，请检查！", "MessageFailListPlugin_3", "bos-message-formplugin"), 3000);
        }
    }

    private void checkFailMessageDetail(ListSelectedRowCollection rows) {
        // Exactly one row must be selected; zero or several rows show a tip instead.
        if (rows.getBillListSelectedRowCollection().size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择列表中一行数据查看信息详情！", "MessageFailListPlugin_4", "bos-message-formplugin"), 3000);
            return;
        }
        long failMsgId = (Long) rows.getBillListSelectedRowCollection().get(0).getPrimaryKeyValue();
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("msg_detail");
        fsp.setCaption(ResManager.loadKDString("消息详情", "MessageFailListPlugin_5", "bos-message-formplugin"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The detail form receives the id through the custom parameter failMsgId and opens as a
        // modal dialog.
        fsp.setCustomParam("failMsgId", failMsgId);
        this.getView().showForm(fsp);
    }

    /**
     * Returns false when any date filter on the given properties spans more than three months plus
     * three days, and true otherwise. With no filters at all, the result is true.
     */
    private boolean check(List<QFilter> qfilters, String... property) {
        boolean checkResult = true;
        String startTime = null;
        String endTime = null;
        if (qfilters == null || qfilters.isEmpty()) {
            return checkResult;
        }
        if (StringUtils.isNotBlank(property)) {
            for (QFilter filter : qfilters) {
                List<String> propertyList = Arrays.asList(property);
                if (!propertyList.isEmpty() && propertyList.contains(filter.getProperty())) {
                    String filterStr = filter.toString();
                    // Only filters with nested conditions are treated as ranges; a single
                    // comparison on the date is not checked.
                    List<QFilter.QFilterNest> qfilterNests = filter.getNests(true);
                    if (qfilterNests != null && !qfilterNests.isEmpty()) {
                        // The range is read from the filter's text. The first quoted value is the
                        // start and the second quoted value is the end, so the text must hold both
                        // bounds in single quotes in that order.
                        filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
                        startTime = filterStr.substring(0, filterStr.indexOf('\''));
                        filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
                        filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
                        endTime = filterStr.substring(0, filterStr.indexOf('\''));
                        // Both bounds must match this pattern, down to seconds.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        try {
                            Date endDate = simpleDateFormat.parse(endTime);
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(endDate);
                            // These negative additions move the end back three months and then
                            // three days, since adding to DAY_OF_WEEK shifts by days. A range of
                            // exactly three months passes; one of three months and four days
                            // fails.
                            cal.add(Calendar.MONTH, -3);
                            cal.add(Calendar.DAY_OF_WEEK, -3);
                            endDate = cal.getTime();
                            Date startDate = simpleDateFormat.parse(startTime);
                            // A start on or after the shifted end is within the limit, so the loop
                            // moves on to the next filter.
                            if (endDate.compareTo(startDate) <= 0) {
                                checkResult = true;
                                continue;

                            } else {
                                return false;

                            }
                        } catch (ParseException px) {
                            // A bound that cannot be parsed ends the check with true, so such a
                            // query is not blocked.
                            return checkResult;
                        }
                    }
                }
            }
        }
        return checkResult;
    }
}
