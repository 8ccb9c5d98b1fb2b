/*
 * Edits a public account. Before binding, the channel combo is filled with channels of category
 * mobileApp. After binding, the loaded public-account id is cached. On Save, the id is checked for
 * uniqueness in msc_pubacc when it is new or changed, and the save is cancelled if it is taken.
 * The cached id is removed when the form is about to close.
 */
package kd.bos.message.config.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PubAccountPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(PubAccountPlugin.class);
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String CHANNEL = "channel";
    /**
     * Field key, and also the page-cache key for the id snapshot.
     */
    private static final String PUBACCID = "pubaccid";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        init();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Trimmed snapshot of the id as loaded; an empty snapshot marks a first save. The cast and
        // trim require the field to hold a non-null String.
        getPageCache().put(PUBACCID, ((String) this.getModel().getValue(PUBACCID)).trim());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String pubAccId = ((String) this.getModel().getValue(PUBACCID)).trim();
        boolean ret = false;
        if (args.getSource() instanceof Save) {
            // 说明是第一次保存
            if (!StringUtils.isNotEmpty(getPageCache().get(PUBACCID).trim())) {
                // First save: the id must not already exist in msc_pubacc.
                ret = isUniqueness(PUBACCID, ResManager.loadKDString("公众号ID", "PubAccountPlugin_0", "bos-message-formplugin"), pubAccId);
            } else if (StringUtils.isNotEmpty(getPageCache().get(PUBACCID).trim())) {
                /**
                 * 如果公众号ID有值，比如修改，那么就验证公众号是否变化；
                 * 如果变了，就验证唯一性，否则就啥都不做ret为true
                 */
                if (!pubAccId.equals(getPageCache().get(PUBACCID))) {
                    ret = isUniqueness(PUBACCID, ResManager.loadKDString("公众号ID", "PubAccountPlugin_0", "bos-message-formplugin"), pubAccId);
                } else {
                    ret = true;
                }
            }
            // A duplicate id cancels the save; isUniqueness has already shown the notification.
            if (!ret) {
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The snapshot is dropped from the page cache when the form is about to close.
        getPageCache().remove(PUBACCID);
    }

    @SuppressWarnings("unchecked")
    private void init() {
        // Only channels whose category is mobileApp are offered; each id becomes a string combo
        // value.
        QFilter f1 = new QFilter("category", "=", "mobileApp");
        QFilter[] filters = {f1};
        DynamicObject[] channelObjects = BusinessDataServiceHelper.load("msg_channel", "id, name, category", filters);
        List<ComboItem> channels = new ArrayList<>(channelObjects.length);
        for (DynamicObject channelObj : channelObjects) {
            Long id = (Long) channelObj.get("id");
            String name = ((OrmLocaleValue) channelObj.get("name")).getLocaleValue();
            channels.add(new ComboItem(new LocaleString(name), String.valueOf(id)));
        }
        // When no channel matches, the combo items are left untouched.
        if (!channels.isEmpty()) {
            ((ComboEdit) this.getControl(CHANNEL)).setComboItems(channels);
        }
    }

    /**
     * @param field 字段名称
     * @param label 字段名称Label
     * @param value 值
     * @return 是否唯一
     */
    private boolean isUniqueness(String field, String label, String value) {
        QFilter f1 = new QFilter(field, "=", value);
        QFilter[] filters = {f1};
        // Any existing row with the same value counts as taken, which is why the caller skips the
        // check when the id is unchanged.
        DynamicObject[] channelObjects = BusinessDataServiceHelper.load("msc_pubacc", field, filters);
        if (channelObjects.length > 0) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("该", "PubAccountPlugin_1", "bos-message-formplugin") + label + ResManager.loadKDString("已存在", "PubAccountPlugin_2", "bos-message-formplugin"));
            return false;
        }
        return true;
    }
}
