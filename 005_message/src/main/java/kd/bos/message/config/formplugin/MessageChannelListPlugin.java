/*
 * List plugin for the message channel list. It hides the "sysnotice" channel, enables or disables
 * the selected channels from toolbar buttons after a permission check, and blocks deleting the
 * preset channel ids. Deletion runs in two phases that share the page cache: beforeDoOperation
 * loads the selected channels' id, name, number and category and stores them as a JSON string.
 * After a successful delete, afterDoOperation reads those values back to refresh the channel
 * caches, detach the channel from message types and write an operation log.
 */
package kd.bos.message.config.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.utils.MessageUtils;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 消息渠道页面插件
 */
public class MessageChannelListPlugin extends AbstractListPlugin implements IConfirmCallBack {

    private static final String CHANNELINFOOFDELETE = "channelInfoOfDelete";
    private static final String CHANNELNAME = "channelName";
    private static final String MSG_CHANNEL = "msg_channel";

    /** 预置渠道，不允许删除 */
    private static final Long[] CHANNELIDSKINGDEE = new Long[] {
            475773159430184960L,
            475773782250774528L,
            475756772099906560L,
            702623661995124738L,
            742567749984728064L,
            851379786201699328L,
            788906877554546688L,
            1010798510410329088L};


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = new ArrayList<>();
        // Adds a filter so the channel numbered "sysnotice" never appears in the list.
        filters.add(new QFilter("number", "!=", "sysnotice"));
        e.setCustomQFilters(filters);
    }

    public void itemClick(ItemClickEvent evt) {
        ListView view = (ListView) this.getView();
        ListSelectedRowCollection rows = view.getSelectedRows();
        // With no selected rows, neither button does anything, not even the permission check.
        if (rows == null || rows.size() == 0) {
            return;
        }

        String key = evt.getItemKey();
        switch (key) {
            case "bariteenable":
                if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "18XSXYEL8//U",
                        MSG_CHANNEL, "1RG85SP1YIJ3")) {
                    this.getView().showTipNotification(ResManager.loadKDString("您没有“消息渠道”的“启用渠道”操作的功能权限。", "MessageChannelListPlugin_7", "bos-message-formplugin", new Object[0]));
                    return;
                }
                // The flag becomes true if at least one row's setEnable call returns true. So with
                // three rows where only one returns true, the success message is still shown. If
                // none returns true, the "already enabled" tip is shown.
                boolean isEnable = false;
                for (ListSelectedRow row : rows) {
                    if (MessageUtils.setEnable(row.getPrimaryKeyValue(), true) && !isEnable) {
                        isEnable = true;
                    }
                    // Runs for every selected row, whatever setEnable returned for that row.
                    MessageUtils.wrapYunzhijiaChannel(row.getPrimaryKeyValue(), null);
                }
                // Clears the selection before reloading, so the next button click starts with no
                // rows selected.
                this.refresh();
                if (isEnable) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "MessageChannelListPlugin_1", "bos-message-formplugin", new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("所选渠道已为启用状态。", "MessageChannelListPlugin_3", "bos-message-formplugin", new Object[0]));
                }
                break;
            case "baritedisable":
                if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "18XSXYEL8//U",
                        MSG_CHANNEL, "1RG88QN8HV9T")) {
                    this.getView().showTipNotification(ResManager.loadKDString("您没有“消息渠道”的“禁用渠道”操作的功能权限。", "MessageChannelListPlugin_8", "bos-message-formplugin", new Object[0]));
                    return;
                }
                boolean isDisable = false;
                for (ListSelectedRow row : rows) {
                    // Same flag rule as enabling: one true result among the rows is enough for the
                    // success message.
                    if (MessageUtils.setEnable(row.getPrimaryKeyValue(), false) && !isDisable) {
                        isDisable = true;
                    }
                }
                this.refresh();
                if (isDisable) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "MessageChannelListPlugin_2", "bos-message-formplugin", new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("所选渠道已为禁用状态。", "MessageChannelListPlugin_4", "bos-message-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRow lsr  = evt.getCurrentListSelectedRow();
        if (lsr != null) {
            Object selectedRowId = lsr.getPrimaryKeyValue();
            // The button state follows only the row just clicked; it is not recomputed for the
            // other selected rows.
            if (ArrayUtils.contains(CHANNELIDSKINGDEE, selectedRowId)) {
                this.getView().setEnable(false, "baritedelete");
            } else {
                this.getView().setEnable(true, "baritedelete");
            }
        }
    }

    /**
     * Clears the selection and reloads the list; called after each enable or disable pass so the
     * status column shows the new values.
     */
    private void refresh() {
        IListView listView = (IListView) this.getView();
        listView.clearSelection();
        listView.refresh();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the Delete operation is handled; other operations pass through unchanged.
        if (Delete.class.isInstance(args.getSource())) {
            ListSelectedRowCollection collection = args.getListSelectedData();
            List<Long> channelIdList = new ArrayList<>();
            Long id;
            for (ListSelectedRow listSelectedRow : collection) {
                id = (Long)listSelectedRow.getPrimaryKeyValue();
                // If any one selected row is a preset channel, the whole delete is cancelled and
                // none of the rows is deleted.
                if (ArrayUtils.contains(CHANNELIDSKINGDEE, id)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("预置渠道不允许删除。", "MessageChannelListPlugin_5", "bos-message-formplugin", new Object[0]));
                    return;
                }
                channelIdList.add(id);
            }
            // The channel data is loaded here, while the rows still exist, so the values stay
            // available after the rows are deleted.
            QFilter[] filters = {new QFilter("id", "in", channelIdList)};
            DynamicObject[] channelObjects = BusinessDataServiceHelper.load(MSG_CHANNEL, "id, number, category, name", filters);
            JSONArray channelInfo = new JSONArray();
            for (DynamicObject c : channelObjects) {
                JSONObject channel = new JSONObject();
                channel.put("channelId", c.getString("id"));
                channel.put(CHANNELNAME, c.getString("name"));
                channel.put("channelNumber", c.getString("number"));
                channel.put("channelCategory", c.getString("category"));
                channelInfo.add(channel);
            }
            // Cached as a JSON array of objects with the keys channelId, channelName,
            // channelNumber and channelCategory; afterDoOperation reads it back.
            this.getPageCache().put(MessageChannelListPlugin.CHANNELINFOOFDELETE, channelInfo.toJSONString());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Runs only for a successful "delete". On failure the cached entry is left in place, and
        // the next delete overwrites it in beforeDoOperation.
        if("delete".equalsIgnoreCase(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            IPageCache pageCache = getPageCache();
            String channelInfoStr = pageCache.get(CHANNELINFOOFDELETE);
            if (StringUtils.isNotBlank(channelInfoStr)) {
                JSONArray channelInfo = JSONArray.parseArray(channelInfoStr);
                for (int i = 0; i < channelInfo.size(); i++) {
                    JSONObject channel = channelInfo.getJSONObject(i);
                    // Called once per deleted channel, inside the loop, before the channel's own
                    // cache entry is refreshed by its number.
                    MessageChannelUtils.updateMsgChannelTagKeyInCache();
                    MsgServiceCache.refreshMsgChannelCacheInfo(channel.getString("channelNumber"), true);
                    MessageUtils.removeChannelInMsgType(channel.getString("channelId"), channel.getString(CHANNELNAME));
                    MessageUtils.addOperateLog(MSG_CHANNEL,
                            ResManager.loadKDString("删除消息渠道", "MessageChannelListPlugin_0", "bos-message-formplugin", new Object[0]),
                            channel.getString(CHANNELNAME) +
                                    ResManager.loadKDString("删除成功", "MessageChannelListPlugin_1", "bos-message-formplugin", new Object[0]));
                }
            }
            // Removed even when the cached string was blank, so stale channel info is not reused
            // on a later delete.
            pageCache.remove(CHANNELINFOOFDELETE);
        }
    }
}
