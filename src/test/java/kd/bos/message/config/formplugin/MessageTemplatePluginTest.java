/*
 * Saves, once per class, a channel and a message type with a random suffix. Each test then opens a
 * fresh msg_template form. One test checks what the channel and type combos offer on opening and
 * the default scene. The other checks which single message a save with a bad number and no
 * template or plugin returns.
 */
package kd.bos.message.config.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The message template screen: channel and type choices on opening, the checks before a save. */
class MessageTemplatePluginTest {
    private static final String KEY = UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    /**
     * Both rows are saved before any test, and the channel is saved enabled.
     */
    @BeforeAll
    static void boot() {
        Launcher.boot();
        DynamicObject ch = BusinessDataServiceHelper.newDynamicObject("msg_channel");
        ch.set("number", "tc" + KEY);
        ch.set("name", new OrmLocaleValue("Tpl channel"));
        ch.set("enable", true);
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("msg_type");
        type.set("number", "tt" + KEY);
        type.set("name", new OrmLocaleValue("Tpl type"));
        SaveServiceHelper.save(new DynamicObject[] {ch});
        SaveServiceHelper.save(new DynamicObject[] {type});
    }

    private static FormView open() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("msg_template");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    /**
     * True when any item of the combo control has the given value. The control must be a
     * ComboEdit, or the cast throws.
     */
    private static boolean offers(FormView view, String combo, String value) {
        return ((ComboEdit) view.getControl(combo)).getComboItems().stream().map(ComboItem::getValue).anyMatch(value::equals);
    }

    @Test
    void openingOffersChannelsAndTypesWithTheDefaultScene() {
        FormView view = open();
        assertTrue(offers(view, "msgchannel", "tc" + KEY));
        assertTrue(offers(view, "msgtype", "tt" + KEY));
        // Opening sets the scene to "default" and leaves the data unchanged.
        assertEquals("default", view.getModel().getValue("msgscene"));
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void saveNeedsAGoodNumberAndNameAndATemplateOrPlugin() {
        FormView view = open();
        // The number contains a space, and neither a template nor a plugin is filled in. Save
        // fails with exactly one message, and that message is the template-or-plugin check.
        view.getModel().setValue("number", "bad no");
        view.getModel().setValue("name", new OrmLocaleValue("Name"));
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals(1, view.getMessages().size());
        assertTrue(view.getMessages().get(0).getText().contains("消息模板或者业务插件至少录入一种"));
    }
}
