/*
 * Customizes the message template list in three ways: the channel and type columns show names
 * instead of numbers, their filter drop-downs list the channels and types stored in the database,
 * and deleting templates also clears their cached entries. getDynameObjectDatas loads all channel
 * or type records and stores a number-to-name map in the page cache under the entity name.
 * packageData later reads those maps to replace each row's number, and beforeClosed removes them.
 * Deletion is split in two: beforeDoOperation computes cache keys while the templates still exist
 * and parks them in the page cache. afterDoOperation then deletes those keys only if the operation
 * succeeded, and clears the parked value either way.
 */
package kd.bos.message.config.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.Delete;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.mutilLange.MessageMultilangageUtils;
import kd.bos.message.utils.MessageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MessageTemplateList extends AbstractListPlugin implements IConfirmCallBack {
    /**
     * 日志操作
     */
    public static final Log logger = LogFactory.getLog(MessageTemplateList.class);
    /**
     * Compared with the operation key in afterDoOperation, ignoring case.
     */
    private static final String DELETEOPERATION = "delete";
    /**
     * Page cache key that holds the JSON array of template cache keys between the two delete
     * callbacks.
     */
    private static final String NEEDDELATETEMPLATE = "templateKeysInCache";
    private static final String MSG_TEMPLATE = "msg_template";
    /**
     * Besides naming entities, msg_channel and msg_type serve as the page cache keys of the
     * number-to-name maps.
     */
    private static final String MSG_CHANNEL = "msg_channel";
    private static final String MSG_TYPE = "msg_type";
    /**
     * List field keys of the template's channel and type columns.
     */
    private static final String MSGCHANNEL = "msgchannel";
    private static final String MSGTYPE = "msgtype";
    private static final String MESSAGETEMPLATELIST_0 = "MessageTemplateList_0";
    /**
     * Log title text, resolved through ResManager under MESSAGETEMPLATELIST_0.
     */
    private static final String MESSAGETEMPLATELIST_MSGTXT = "删除消息模板";
    private static final String NAME = "name";
    private static final String NUMBER = "number";

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject row = e.getRowData();
        IPageCache pageCache = this.getPageCache();
        // The map exists only after column or filter setup has loaded the channels; until then the
        // row keeps its number.
        if (StringUtils.isNotBlank(pageCache.get(MSG_CHANNEL))) {
            Map<String, String> channelPageCache = (Map<String, String>) SerializationUtils.fromJsonString(pageCache.get(MSG_CHANNEL), Map.class);
            Set<String> keySet = channelPageCache.keySet();
            String channelNumber = row.getString(MSGCHANNEL);
            // A number missing from the map leaves the row value unchanged. With the map {"a":
            // "Name A"}, a row whose channel is a shows Name A.
            if (keySet.contains(channelNumber)) {
                row.set(MSGCHANNEL, channelPageCache.get(channelNumber));
            }
        }
        if (StringUtils.isNotBlank(pageCache.get(MSG_TYPE))) {
            Map<String, String> typePageCache = (Map<String, String>) SerializationUtils.fromJsonString(pageCache.get(MSG_TYPE), Map.class);
            Set<String> keySet = typePageCache.keySet();
            String typeNumber = row.getString(MSGTYPE);
            if (keySet.contains(typeNumber)) {
                row.set(MSGTYPE, typePageCache.get(typeNumber));
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        IPageCache pageCache = this.getPageCache();
        // Once removed, the next call of getDynameObjectDatas writes fresh maps, because it only
        // writes when the entry is blank.
        if (MessageUtils.isNotEmpty(pageCache.get(MSG_CHANNEL))) {
            pageCache.remove(MSG_CHANNEL);
        }
        if (MessageUtils.isNotEmpty(pageCache.get(MSG_TYPE))) {
            pageCache.remove(MSG_TYPE);
        }
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        String fieldKey = args.getListFieldKey();

        // Only the channel and type columns get their column-filter choices rebuilt. comboItems is
        // passed as null, so wrapComboItems fills the value-map list.
        if (MSGCHANNEL.equalsIgnoreCase(fieldKey) || MSGTYPE.equalsIgnoreCase(fieldKey)) {
            List<ValueMapItem> valueMapItems = args.getComboItems();
            wrapComboItems(fieldKey, null, valueMapItems);
        }
        super.listColumnCompareTypesSet(args);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            // Each common filter column is cast to CommonFilterColumn to reach its combo items.
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();

            if (!MSGCHANNEL.equalsIgnoreCase(fieldName) && !MSGTYPE.equalsIgnoreCase(fieldName))
                continue;
            // 消息通道和消息类型列：用数据库中的通道或类型重建该列的ComboItems
            List<ComboItem> comboItems = commonFilterColumn.getComboItems();
            wrapComboItems(fieldName, comboItems, null);

        }

        // Scheme filter columns get the same treatment as the common ones above.
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
        for (FilterColumn filterColumn : schemeFilterColumns) {
            SchemeFilterColumn schemeFilterColumn = (SchemeFilterColumn) filterColumn;
            String fieldName = schemeFilterColumn.getFieldName();

            if (!MSGCHANNEL.equalsIgnoreCase(fieldName) && !MSGTYPE.equalsIgnoreCase(fieldName))
                continue;

            // 消息通道和消息类型列：用数据库中的通道或类型重建该列的ComboItems
            List<ComboItem> comboItems = schemeFilterColumn.getComboItems();
            wrapComboItems(fieldName, comboItems, null);

        }
        super.filterContainerInit(args);
    }

    /**
     * 处理消息通道和消息类型变更时，将变更过的消息通道和消息类型，放到ComboItems中显示
     * 修改后的字段放在下拉中显示，
     * list列表过滤方案中是comboItems，
     * list列表列自定义过滤中是valueMapItems
     *
     * @param fieldName   字段名
     * @param comboItems  过滤方案中下拉列表
     * @param valueMapItems 自定义过滤中下拉列表
     */
    private void wrapComboItems(String fieldName, List<ComboItem> comboItems,
                                List<ValueMapItem> valueMapItems) {
        // Any field other than msgchannel is treated as the type field.
        String entityNumber =
            MSGCHANNEL.equalsIgnoreCase(fieldName) ? MSG_CHANNEL
                : MSG_TYPE;
        DynamicObject[] dynameObjectDatas = getDynameObjectDatas(entityNumber);

        // When nothing is loaded, including after a load failure, the existing choices are kept
        // untouched.
        if (dynameObjectDatas != null && dynameObjectDatas.length > 0) {
            // comboItems is used whenever it is non-null; otherwise valueMapItems is filled.
            if (comboItems != null) {
                comboItems.clear();
            } else {
                valueMapItems.clear();
            }
            for (DynamicObject data : dynameObjectDatas) {
                String value = data.getString(NUMBER);

                // The record numbered sysnotice, in any case, never becomes a choice.
                if ("sysnotice".equalsIgnoreCase(value)) {
                    continue;
                }

                // The stored LocaleString goes through MessageMultilangageUtils before it becomes
                // the choice label.
                LocaleString name = MessageMultilangageUtils.swithLocaleStringFromOrm(data.getLocaleString(NAME));
                if (comboItems != null) {
                    comboItems.add(new ComboItem(name, value));
                } else {
                    valueMapItems.add(new ValueMapItem(null, value, name));
                }

            }
            // Channel lists end with an extra message-center entry built from MessageChannels.MC.
            // For example, three loaded channels, one of them sysnotice, give three choices: two
            // loaded plus this one.
            if (MSGCHANNEL.equalsIgnoreCase(fieldName)) {
                String mcValue = MessageChannels.MC.getNumber();
                LocaleString mcName = new LocaleString(ResManager
                    .loadKDString("消息中心", "MessageTemplatePlugin_27", "bos-message-formplugin"));
                if (comboItems != null) {
                    comboItems.add(new ComboItem(mcName, mcValue));
                } else {
                    valueMapItems.add(new ValueMapItem(null, mcValue, mcName));
                }
            }
        }
    }

    /**
     * 根据字段去数据库查值处理返回结果
     *
     * @param entityNumber 单据名字
     * @return DynamicObject[] 返回单据表中存的值
     */
    private DynamicObject[] getDynameObjectDatas(String entityNumber) {
        // Stays null if the load throws, which wrapComboItems treats as no data.
        DynamicObject[] datas = null;
        try {
            // A null filter loads every record of the entity, reading only number and name.
            datas = BusinessDataServiceHelper.load(entityNumber, NUMBER + ", " + NAME, null);
            if (datas != null && datas.length > 0) {
                IPageCache pageCache = getPageCache();
                // The map is written only when its entry is blank. Later calls reuse it even if
                // the records have changed, until beforeClosed removes it.
                if (StringUtils.isBlank(pageCache.get(entityNumber))) {
                    Map<String, String> map = new HashMap<>(datas.length);
                    for (DynamicObject data : datas) {
                        // Keys are numbers and values are the name's toString, matching the
                        // lookups in packageData.
                        map.put(data.getString(NUMBER), data.getLocaleString(NAME).toString());
                    }
                    pageCache.put(entityNumber, SerializationUtils.toJsonString(map));
                }
            }
        } catch (Exception e) {
            // A failure is logged and swallowed, so the list still opens with its default choices.
            logger.info("listColumnInitFaile-channel");
        }
        return datas;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The cast expects the list to be opened with a ListShowParameter.
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        Object f7MultiSelect = listShowParameter.getCustomParam("tplF7MultiSelect");
        //如果是多选，设置list为多选
        if (f7MultiSelect != null && (Boolean) f7MultiSelect) {
            // billlistap is the list control switched to multiple selection.
            BillList billList = (BillList) this.getControl("billlistap");
            billList.setMulti(true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Cache keys must be gathered here, before the templates are deleted, because the fields
        // used to build them are gone afterwards.
        if (Delete.class.isInstance(args.getSource())) {
            try {
                ListSelectedRowCollection collection = args.getListSelectedData();
                List<Long> tplIdList = new ArrayList<>();
                for (ListSelectedRow listSelectedRow : collection) {
                    Long tplId = (Long) listSelectedRow.getPrimaryKeyValue();
                    tplIdList.add(tplId);
                }
                String selectedFields =
                    "id, number, msgtype, msgchannel, msgscene, msgentity";
                QFilter[] filters = {
                    new QFilter("id", "in", tplIdList)
                };
                DynamicObject[] tplObjects =
                    BusinessDataServiceHelper.load(MSG_TEMPLATE, selectedFields, filters);
                JSONArray keyArray = new JSONArray();
                for (int i = 0; i < tplObjects.length; i++) {
                    DynamicObject tpl = tplObjects[i];
                    String number = tpl.getString(NUMBER);
                    String msgScene = tpl.getString("msgscene");
                    // The msgentity reference is dereferenced directly; its number becomes part of
                    // each scene key.
                    String entityNumber = tpl.getDynamicObject("msgentity").getString("number");
                    // A template gets one key per comma-separated scene, plus one key by its
                    // number. With scenes a,b and a non-blank number, it adds three keys.
                    String[] sceneArray = msgScene.split(",");
                    for (String s : sceneArray) {
                        String cacheKey =
                            MsgServiceCacheHelper.getTemplateCacheKey(tpl.getString(MSGTYPE),
                                tpl.getString(MSGCHANNEL), s, entityNumber);
                        keyArray.add(cacheKey);
                    }
                    if (StringUtils.isNotBlank(number)) {
                        keyArray.add(MsgServiceCacheHelper.getTemplateCacheKey(number));
                    }
                }
                IPageCache pageCache = this.getPageCache();
                // Overwrites any keys left from an earlier delete attempt.
                pageCache.put(NEEDDELATETEMPLATE, keyArray.toJSONString());
            } catch (Exception e) {
                // Any failure while building the keys cancels the delete and writes an operation
                // log, so no template is removed without its cache keys being collected.
                args.setCancel(Boolean.TRUE);
                MessageUtils.addOperateLog(MSG_TEMPLATE,
                    ResManager.loadKDString(MESSAGETEMPLATELIST_MSGTXT, MESSAGETEMPLATELIST_0,
                        "bos-message-formplugin"),
                    ResManager.loadKDString("删除模板之前获取缓存key抛出异常", "MessageTemplateList_3",
                        "bos-message-formplugin"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Matches the delete operation by its key, ignoring case.
        if (DELETEOPERATION.equalsIgnoreCase(args.getOperateKey())) {
            IPageCache pageCache = this.getPageCache();
            // Cached entries are removed only when the delete succeeded; a failed delete only
            // writes a log.
            if (args.getOperationResult().isSuccess()) {
                String templateKeys = pageCache.get(NEEDDELATETEMPLATE);
                if (StringUtils.isNotBlank(templateKeys)) {
                    // The parked array is turned back into strings, deleted from the cache in one
                    // call, and written to the operation log.
                    JSONArray tplKeys = JSONArray.parseArray(templateKeys);
                    String[] keysInCache = tplKeys.toArray(new String[0]);
                    MsgServiceCacheHelper.deleteCache(keysInCache);
                    MessageUtils.addOperateLog(MSG_TEMPLATE,
                        ResManager.loadKDString(MESSAGETEMPLATELIST_MSGTXT, MESSAGETEMPLATELIST_0,
                            "bos-message-formplugin"),
                        Arrays.toString(keysInCache)
                            + ResManager.loadKDString("删除成功", "MessageTemplateList_1", "bos-message-formplugin"));
                }
            } else {
                MessageUtils.addOperateLog(MSG_TEMPLATE,
                    ResManager.loadKDString(MESSAGETEMPLATELIST_MSGTXT, MESSAGETEMPLATELIST_0,
                        "bos-message-formplugin"),
                    ResManager.loadKDString("删除失败", "MessageTemplateList_2", "bos-message-formplugin"));
            }
            // Cleared on success and failure alike, so the next delete starts without leftover
            // keys.
            pageCache.remove(NEEDDELATETEMPLATE);
        }
    }
}
