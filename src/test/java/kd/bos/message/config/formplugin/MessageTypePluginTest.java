/*
 * Exercises the message type form against real channel records. Boot saves one enabled and one
 * disabled channel, open prepares a form with initial field values, and the tests then read combo
 * items, change fields and invoke save. The enabled channel's id, kept in mailId, is shared by
 * both tests as the value written into the channels field. Each save attempt uses a form freshly
 * opened by open, so the messages of one attempt are never counted with another's.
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
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The message type screen: channel choices on opening, channel names on change, checks on save. */
class MessageTypePluginTest {
    private static final String KEY = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    private static Object mailId;

    @BeforeAll
    static void boot() {
        Launcher.boot();
        // Only the enabled channel's id is kept; the disabled one exists so the test can show it
        // is left out of the choices.
        mailId = channel("mail" + KEY, "Mail" + KEY, true);
        channel("off" + KEY, "Off" + KEY, false);
    }

    private static Object channel(String number, String name, boolean enable) {
        DynamicObject ch = BusinessDataServiceHelper.newDynamicObject("msg_channel");
        ch.set("number", number);
        ch.set("name", new OrmLocaleValue(name));
        ch.set("enable", enable);
        SaveServiceHelper.save(new DynamicObject[] {ch});
        return ch.getPkValue();
    }

    private static FormView open(String number, String name) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("msg_type");
        FormView view = new FormView(p);
        // Values set between beginInit and endInit seed the model before the plugins are bound and
        // the form opens, so they are already present when opening logic runs.
        view.getModel().beginInit();
        view.getModel().setValue("number", number);
        view.getModel().setValue("name", new OrmLocaleValue(name));
        view.getModel().setValue("ispreinsdata", false);
        view.getModel().endInit();
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    @Test
    void openingOffersEnabledChannelsAndChangeShowsTheirNames() {
        FormView view = open("", "");
        MulComboEdit channels = view.getControl("channels");
        // Combo item values are channel ids as strings, so the enabled channel is matched with
        // String.valueOf(mailId); the disabled one is checked by caption instead.
        assertTrue(channels.getComboItems().stream().map(ComboItem::getValue).anyMatch(String.valueOf(mailId)::equals));
        assertFalse(channels.getComboItems().stream().anyMatch(i -> i.getCaption().toString().equals("Off" + KEY)));
        assertEquals(2, ((ComboEdit) view.getControl("category")).getComboItems().size());

        // The leading comma follows the multi-select value format; setting it must fill
        // channelname with the chosen channel's name.
        view.getModel().setValue("channels", "," + mailId);
        assertEquals("Mail" + KEY, view.getModel().getValue("channelname"));
    }

    @Test
    void saveStoresANewTypeAndRefusesABadOrTakenNumber() {
        FormView bad = open("", "");
        // A number containing a hyphen is the invalid case: the save fails and the first message
        // is of kind error.
        bad.getModel().setValue("number", "bad-no");
        bad.getModel().setValue("name", new OrmLocaleValue("T" + KEY));
        assertFalse(bad.invokeOperation("save").isSuccess());
        assertEquals("error", bad.getMessages().get(0).getKind());

        FormView view = open("", "");
        view.getModel().setValue("number", "t" + KEY);
        view.getModel().setValue("name", new OrmLocaleValue("T" + KEY));
        view.getModel().setValue("channels", "," + mailId);
        OperationResult result = view.invokeOperation("save");
        assertTrue(result.isSuccess(), result.toString());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "msg_type");
        // The stored channels string is the bare id, without the leading comma given to the model.
        assertEquals(String.valueOf(mailId), saved.getString("channels"));

        // Same number as the saved type but a different name: the save must fail with exactly one
        // message.
        FormView again = open("", "");
        again.getModel().setValue("number", "t" + KEY);
        again.getModel().setValue("name", new OrmLocaleValue("U" + KEY));
        assertFalse(again.invokeOperation("save").isSuccess());
        assertEquals(1, again.getMessages().size());
    }
}
