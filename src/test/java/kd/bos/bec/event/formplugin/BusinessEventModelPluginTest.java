/*
 * Tests the event definition screen: saving must check the event number and each parameter number,
 * and must refuse an event number that is already stored. Each case goes through the `open` and
 * `save` helpers. Numbers carry a random suffix, so stored rows from earlier runs do not clash.
 * The screen is opened under a parent view, and the save success message is looked for on that
 * parent.
 */
package kd.bos.bec.event.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The event definition screen: save checks the event and parameter numbers and refuses a duplicate event. */
class BusinessEventModelPluginTest {
    /**
     * Eight hex characters from a fresh UUID after the letter "e", so the number starts with a
     * letter; "1" + KEY gives a variant that starts with a digit.
     */
    private static final String KEY = "e" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * The parent's page id is set on the screen, so messages the screen sends upward land on the
     * parent's message list, which the success check reads.
     */
    private static FormView open(FormView parent) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("evt_event");
        p.setParentPageId(parent.getPageId());
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    /**
     * The number doubles as the name, and the "config" entry is emptied first, so every call saves
     * exactly one parameter row with the given number.
     */
    private static boolean save(FormView view, String number, String paramNumber) {
        view.getModel().setValue("number", number);
        view.getModel().setValue("name", number);
        view.getModel().deleteEntryData("config");
        int row = view.getModel().createNewEntryRow("config");
        view.getModel().setValue("confignumber", paramNumber, row);
        return view.invokeOperation("save").isSuccess();
    }

    @Test
    void saveChecksNumbersAndRefusesADuplicateEvent() {
        FormView parent = new FormView(new BaseShowParameter());
        FormView view = open(parent);
        // A number starting with a digit is expected to fail with a "tip" message.
        assertFalse(save(view, "1" + KEY, "amount"));
        assertEquals("tip", view.getMessages().get(0).getKind());
        // The second refusal adds its own message, giving a count of 2 after two failed saves on
        // the same view.
        assertFalse(save(view, KEY, "appId"));
        assertEquals(2, view.getMessages().size());

        assertTrue(save(view, KEY, "amount"));
        assertEquals("success", parent.getMessages().get(0).getKind());
        assertTrue(QueryServiceHelper.exists("evt_event", new QFilter[] {new QFilter("number", "=", KEY)}));

        // A second screen saving the same number is expected to be refused with a tip, because the
        // first save stored it.
        FormView again = open(parent);
        assertFalse(save(again, KEY, "amount"));
        assertEquals("tip", again.getMessages().get(0).getKind());
    }

    @Test
    void changingTheTypeAsksForEntityAndOperationOnlyForAnEntityEventAndTheEventIsSavedWithItsTexts() {
        FormView view = open(new FormView(new BaseShowParameter()));
        // The "cosmic" type is expected to make the operation field visible and required; "custom"
        // hides it, makes it optional and leaves "source" as an empty string.
        view.getModel().setValue("type", "cosmic");
        assertTrue(((FieldEdit) view.getControl("operation")).isMustInput());
        assertTrue(view.getControl("operation").isVisible());

        view.getModel().setValue("type", "custom");
        assertFalse(((FieldEdit) view.getControl("operation")).isMustInput());
        assertFalse(view.getControl("operation").isVisible());
        assertEquals("", view.getModel().getValue("source"));

        view.getModel().setValue("description", "about " + KEY);
        // The description set before saving is read back from the stored row by number, which
        // shows it was persisted.
        assertTrue(save(view, "t" + KEY, "amount"));
        assertEquals("about " + KEY, QueryServiceHelper.queryOne("evt_event", "description",
            new QFilter[] {new QFilter("number", "=", "t" + KEY)}).getString("description"));
    }
}
