/*
 * Edits a message type. Before binding, the multi-select channel combo is filled with enabled
 * channels other than sysnotice, and category options are set. After binding, the original number
 * and name are cached, and beforeDoOperation compares the edited values with that snapshot to
 * decide which format and uniqueness checks must pass before a Save goes ahead. After a successful
 * Save, the type's channel cache is refreshed, the record is reloaded, its comma list of channel
 * ids is tidied, and the record is saved again and logged. propertyChanged keeps the channel-name
 * field in step with the selected channels, and pageRelease clears the snapshot.
 */
package kd.bos.message.config.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.util.PluginUtil;
import kd.bos.message.utils.MessageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MessageTypePlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(MessageTypePlugin.class);
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String CHANNELS = "channels";
    /**
     * Page-cache key under which init stores the value of the first channel offered in the combo.
     */
    private static final String DEFCHANNEL = "defChannel";
    private static final String CHANNELNAME = "channelname";
    private static final String MSG_TYPE = "msg_type";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // init fills the channel and category combo items ahead of data binding.
        init();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Snapshot of the trimmed number and localized name as loaded. An empty pair marks a first
        // save in beforeDoOperation. The cast and trim require the number value to be non-null.
        getPageCache().put(NUMBER, ((String) this.getModel().getValue(NUMBER)).trim());
        getPageCache().put(NAME,
                ((OrmLocaleValue) this.getModel().getValue(NAME)).getLocaleValue());

        // The number is locked when an existing type is edited and editable in every other status.
        if (OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus())) {
            this.getView().setEnable(Boolean.FALSE, new String[]{NUMBER});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{NUMBER});
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Current trimmed number and localized name, compared against the cached snapshot below.
        String number = ((String) this.getModel().getValue(NUMBER)).trim();
        String name = ((OrmLocaleValue) this.getModel().getValue(NAME)).getLocaleValue();
        boolean ret = false;
        // Only Save is validated; any other operation passes through untouched.
        if (args.getSource() instanceof Save) {
            // 说明是第一次保存
            if (StringUtils.isEmpty(getPageCache().get(NUMBER).trim()) && StringUtils.isEmpty(getPageCache().get(NAME))) {
                // First save: both format rules and the uniqueness of number and name must hold.
                // && stops at the first failing check, so a format error skips the database
                // queries.
                ret = isSpecialCharacter(number, name) &&
                        isUniqueness(NUMBER, ResManager.loadKDString("编码", "MessageTypePlugin_0", "bos-message-formplugin"), number) &&
                        isUniqueness(NAME, ResManager.loadKDString("名称", "MessageTypePlugin_1", "bos-message-formplugin"), name);
            } else if (StringUtils.isNotEmpty(getPageCache().get(NUMBER).trim()) && StringUtils.isNotEmpty(getPageCache().get(NAME))) {
                /**
                 * 如果名称编码都有值，比如修改其中一个，那么就验证另一个是否变化；
                 * 如果变了，就验证唯一性，否则就啥都不做ret为true
                 */
                if (!number.equals(getPageCache().get(NUMBER))) {
                    // Number changed: format and number uniqueness are checked; if the number is
                    // unchanged, ret is still false at this point.
                    ret = isSpecialCharacter(number, name) &&
                            isUniqueness(NUMBER, ResManager.loadKDString("编码", "MessageTypePlugin_0", "bos-message-formplugin"), number);
                }
                if (!name.equals(getPageCache().get(NAME))) {
                    // Name changed: the left part means the number side is fine, either because
                    // its checks passed or because it is unchanged. Format and name uniqueness
                    // must then also hold. Example: cached A1/X, edited A1/Y gives ret = (false ||
                    // true) && checks on Y.
                    ret = (ret || number.equals(getPageCache().get(NUMBER))) && isSpecialCharacter(number, name) &&
                            isUniqueness(NAME, ResManager.loadKDString("名称", "MessageTypePlugin_1", "bos-message-formplugin"), name);
                } else {
                    // Name unchanged: the result is the number-side outcome alone, so saving with
                    // nothing edited yields true.
                    ret = ret || number.equals(getPageCache().get(NUMBER));
                }
            }
            // A failed check leaves ret false and cancels the save, as does a snapshot with only
            // one of number and name cached, since neither branch runs.
            if (!ret) {
                args.setCancel(true);
                return;
            }
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Only Save results are handled; success reloads the saved type and writes it back with
        // tidied fields.
        if (args.getSource() instanceof Save) {
            if (args.getOperationResult().isSuccess()) {
                List<Object> typeIds = args.getOperationResult().getSuccessPkIds();
                // The type's channel cache is refreshed before the record is reloaded.
                MessageUtils.updateChannelsOfTypeInCache(typeIds.get(0));
                DynamicObject messageTypeDO = BusinessDataServiceHelper.loadSingle(typeIds.get(0), MSG_TYPE);
                // 消息渠道Id集合
                String[] channelIdsArray = messageTypeDO.getString(CHANNELS).split(",");
                StringBuilder sb = new StringBuilder();
                // The number cached at bind time; blank means the form was opened on a new record.
                String number = getPageCache().get(NUMBER);

                for (int i = 0; i < channelIdsArray.length; i++) {
                    String id = channelIdsArray[i];
                    if (StringUtils.isNotBlank(id)) {
                        sb.append(id).append(',');
                    }
                }
                String formatchannelIds = sb.toString();
                if (StringUtils.isNotBlank(formatchannelIds)) {
                    // Cuts the trailing comma, so the example becomes "3,5"; an all-blank list
                    // stays empty.
                    formatchannelIds = formatchannelIds.substring(0, formatchannelIds.length() - 1);
                }
                /**
                 * 首次保存时，修改时间取创建时间
                 */
                if (StringUtils.isBlank(number)) {
                    // First save only: the modify date takes the creation date.
                    messageTypeDO.set("modifydate", messageTypeDO.getDate("createdate"));
                }
                messageTypeDO.set(CHANNELS, formatchannelIds);
                // The second save persists the normalized channel list and, on a first save, the
                // copied date.
                SaveServiceHelper.save(new DynamicObject[]{messageTypeDO});

                MessageUtils.addOperateLog(MSG_TYPE
                        , ResManager.loadKDString("保存", "MessageTypePlugin_2", "bos-message-formplugin")
                        , this.getModel().getValue(NAME) + ResManager.loadKDString("保存成功", "MessageTypePlugin_3", "bos-message-formplugin"));
            } else {
                MessageUtils.addOperateLog(MSG_TYPE
                        , ResManager.loadKDString("保存", "MessageTypePlugin_2", "bos-message-formplugin")
                        , this.getModel().getValue(NAME) + ResManager.loadKDString("保存失败", "MessageTypePlugin_4", "bos-message-formplugin"));
            }
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // Drops the number and name snapshot when the page is released.
        getPageCache().remove(NUMBER);
        getPageCache().remove(NAME);
    }

    /**
     * 消息渠道改变后，改变渠道名称字段值
     */
    @SuppressWarnings("deprecation")
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();

        // Case-insensitive match on the multi-select channels field name.
        if (CHANNELS.equalsIgnoreCase(propName)) {
            String newKey = "";
            // Only the first entry of the change set is read.
            String newValue = (String) e.getChangeSet()[0].getNewValue();

            if (!StringUtils.isBlank(newValue)) {
                String[] channelIds;
                // A leading comma is stripped first, so ",3,5" yields 3 and 5 rather than an empty
                // first piece that Long.valueOf would reject.
                if (newValue.startsWith(",")) {
                    channelIds = newValue.substring(1).split(",");
                } else {
                    channelIds = newValue.split(",");
                }
                if (channelIds.length != 0) {
                    /**
                     * 注意此处比较的是Long值
                     */
                    List<Long> cIds = new ArrayList<>(channelIds.length);
                    for (String cId : channelIds) {
                        // Any non-numeric or empty piece makes Long.valueOf throw
                        // NumberFormatException.
                        cIds.add(Long.valueOf(cId));
                    }
                    QFilter[] filters = {new QFilter("id", "in", cIds)};
                    DynamicObject[] channelObjects = BusinessDataServiceHelper.load("msg_channel", "id,name", filters);
                    StringBuilder newChannelNames = new StringBuilder();
                    for (int i = 0; i < channelObjects.length; i++) {
                        // Names are joined with commas; for example, channels 3 and 5 named Mail
                        // and SMS give "Mail,SMS" once the trailing comma is cut below.
                        newChannelNames.append(channelObjects[i].getString("name")).append(',');
                    }
                    newKey = newChannelNames.toString();
                    if (newKey.length() > 0) {
                        newKey = newKey.substring(0, newKey.length() - 1);
                    }
                }
            }
            // A blank selection writes an empty channel name.
            this.getModel().setValue(CHANNELNAME,newKey);
        }
    }

    @SuppressWarnings("unchecked")
    private void init() {
        // Only enabled channels are loaded as candidates.
        QFilter f1 = new QFilter("enable", "=", true);
        QFilter[] filters = {f1};
        DynamicObject[] channelObjects = BusinessDataServiceHelper.load("msg_channel", "id, number, name", filters);
        List<ComboItem> channels = new ArrayList<>(channelObjects.length);
        for (DynamicObject channelObj : channelObjects) {
            // 排除系统通知渠道
            if (!"sysnotice".equalsIgnoreCase(channelObj.getString("number"))) {
                Long id = (Long) channelObj.get("id");
                String name = ((OrmLocaleValue) channelObj.get("name")).getLocaleValue();
                // The combo value is the id as a string, matching the comma list that
                // propertyChanged splits and parses back to Long.
                channels.add(new ComboItem(new LocaleString(name), String.valueOf(id)));
            }
        }
        // With no qualifying channel, the combo items and the DEFCHANNEL entry are left unset.
        if (!channels.isEmpty()) {
            ((MulComboEdit) this.getControl(CHANNELS)).setComboItems(channels);
            // 保存消息渠道默认值码
            getPageCache().put(DEFCHANNEL, channels.get(0).getValue());
        }
        // Unboxing requires the ispreinsdata value to be non-null.
        boolean ispreinsdata = ((Boolean) this.getModel().getValue("ispreinsdata"));
        // Category options are set for non-preset types and for any add-new form; preset types
        // opened otherwise keep the control's existing items.
        if (!ispreinsdata || OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())) {
            List<ComboItem> categoryComoItems = new ArrayList<>();
            categoryComoItems.add(new ComboItem(
                    new LocaleString(ResManager.loadKDString("警告通知", "MessageTypePlugin_9", "bos-message-formplugin")), "notice"));
            categoryComoItems.add(new ComboItem(
                    new LocaleString(ResManager.loadKDString("普通消息", "MessageTypePlugin_10", "bos-message-formplugin")), "message"));
            ((ComboEdit) this.getControl("category")).setComboItems(categoryComoItems);
        }
        if (ispreinsdata) {
            // Preset types cannot change their category.
            this.getView().setEnable(Boolean.FALSE, new String[]{"category"});
        }
    }

    /**
     * 校验编码和名称中的特殊字符
     *
     * @param number 编码
     * @param name   名称
     * @return 是否校验通过
     */
    private boolean isSpecialCharacter(String number, String name) {
        // Both messages collect into one notification; an empty number or name skips its own
        // check.
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(number)) {
            // 消息类型编码组成
            if (!PluginUtil.matchPattern("^[\\w]+$", number)) {
                sb.append(ResManager.loadKDString("消息渠道编码请使用字母、数字、下划线的组合方式。 ", "MessageTypePlugin_5", "bos-message-formplugin"));
            }
        }

        if (StringUtils.isNotEmpty(name)) {
            // 消息类型名称 组成
            if (!PluginUtil.matchPattern("^[\\w\\u4e00-\\u9fa5-()]+$", name)) {
                sb.append(ResManager.loadKDString("消息渠道名称请使用字母、中文、数字、下划线、括号或横线的组合方式。 ", "MessageTypePlugin_6", "bos-message-formplugin"));
            }
        }
        if (sb.length() > 0) {
            this.getView().showErrorNotification(sb.toString());
            return false;
        }

        return true;
    }

    /**
     * @param field 字段名称
     * @param label 字段名称Label
     * @param value 值
     * @return 是否唯一
     */
    private boolean isUniqueness(String field, String label, String value) {
        // An exact-match query on one field of msg_type. Any row found counts as a duplicate, so
        // callers run it only for new or changed values.
        QFilter f1 = new QFilter(field, "=", value);
        QFilter[] filters = {f1};
        DynamicObject[] schemeObjects = BusinessDataServiceHelper.load(MSG_TYPE, field, filters);
        if (schemeObjects.length > 0) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("该", "MessageTypePlugin_7", "bos-message-formplugin") + label + ResManager.loadKDString("已存在。", "MessageTypePlugin_8", "bos-message-formplugin"));
            return false;
        }
        return true;
    }
}
