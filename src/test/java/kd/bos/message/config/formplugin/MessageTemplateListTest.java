/*
 * Saves one channel, opens the msg_template list, and catches the MessageTemplateList plugin as it
 * is bound. It then calls two of the plugin's handlers directly with built events. The
 * compare-types handler must fill the channel filter choices from stored channels, and packageData
 * must swap a row's channel number for the channel name.
 */
package kd.bos.message.config.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Launcher;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The message template list: the channel column offers the stored channels plus the message centre, and rows show channel names. */
class MessageTemplateListTest {
    private static final String KEY = UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void channelChoicesAndRowNamesComeFromTheStoredChannels() {
        DynamicObject ch = BusinessDataServiceHelper.newDynamicObject("msg_channel");
        ch.set("number", "c" + KEY);
        ch.set("name", new OrmLocaleValue("Chan " + KEY));
        SaveServiceHelper.save(new DynamicObject[] {ch});

        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("msg_template");
        // The anonymous subclass records each MessageTemplateList added during bindPlugins. If
        // none is bound, bound.get(0) throws IndexOutOfBoundsException.
        List<MessageTemplateList> bound = new ArrayList<>();
        ListView view = new ListView(p) {
            @Override
            public void addPlugin(IFormPlugin plugin) {
                super.addPlugin(plugin);
                if (plugin instanceof MessageTemplateList) {
                    bound.add((MessageTemplateList) plugin);
                }
            }
        };
        view.bindPlugins();
        MessageTemplateList plugin = bound.get(0);
        assertTrue(view.open());

        // The list starts with one stale "old" item. Afterwards it must hold the new channel's
        // number and end with "mc", and it must contain neither "old" nor "sysnotice".
        List<ValueMapItem> items = new ArrayList<>();
        items.add(new ValueMapItem(null, "old", null));
        plugin.listColumnCompareTypesSet(new ListColumnCompareTypesSetEvent(view, "msgchannel", items));
        assertTrue(items.stream().anyMatch(i -> ("c" + KEY).equals(i.getValue())));
        assertEquals("mc", items.get(items.size() - 1).getValue());
        assertFalse(items.stream().anyMatch(i -> "old".equals(i.getValue()) || "sysnotice".equals(i.getValue())));

        // packageData rewrites the field in place: a row holding "c" + KEY reads "Chan " + KEY
        // afterwards.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("msg_template");
        row.set("msgchannel", "c" + KEY);
        plugin.packageData(new PackageDataEvent(view, row));
        assertEquals("Chan " + KEY, row.getString("msgchannel"));
    }
}
