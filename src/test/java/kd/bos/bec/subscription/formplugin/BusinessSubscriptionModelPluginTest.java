/*
 * Covers the event subscription screen and its list. Helpers build an unsaved event and a service
 * whose config points at a form number, and open the screen either blank or, given a key, as a
 * bill view. Other helpers trigger an event and look for the resulting message, and run enable or
 * disable from the list. The tests check that choosing an event and a service derives the number
 * and name and opens the service's config form, and that save rejects a malformed or duplicate
 * number. They also check that a saved subscription sends messages only while enabled, and that
 * editing is blocked once a row is marked preset.
 */
package kd.bos.bec.subscription.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bec.api.IEventService;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.Launcher;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The event subscription screen: event and service choice, the service's config form, save checks. */
class BusinessSubscriptionModelPluginTest {
    /**
     * A random key prefixed with s keeps numbers unique across runs; for example s1a2b3c4d gives
     * the event number s1a2b3c4dev.
     */
    private static final String KEY = "s" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static FormView open() {
        return open(null);
    }

    /**
     * A null key opens a blank FormView for a new subscription; any other key opens a BillView
     * loaded with that stored row.
     */
    private static FormView open(Object pk) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("evt_subscription");
        p.setPkId(pk);
        FormView view = pk == null ? new FormView(p) : new BillView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    /**
     * Left unsaved: the first test only puts it on the model, and the enable test saves it itself
     * so the trigger can find it.
     */
    private static DynamicObject event() {
        DynamicObject event = BusinessDataServiceHelper.newDynamicObject("evt_event");
        event.set("number", KEY + "ev");
        event.set("name", "Event");
        event.set("type", "custom");
        return event;
    }

    /**
     * The config form's number is the form id the serviceconfig click is expected to open, so it
     * carries KEY as well.
     */
    private static DynamicObject service() {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
        config.set("number", "evt_cfg" + KEY);
        DynamicObject service = BusinessDataServiceHelper.newDynamicObject("evt_service");
        service.set("number", "sv");
        service.set("name", "Service");
        service.set("config", config);
        return service;
    }

    @Test
    void choosingEventAndServiceNamesTheSubscriptionAndConfigFormReturnsItsConfig() {
        FormView view = open();
        // Before an event and a service are chosen, clicking the config button must only give a
        // tip.
        view.getControl("serviceconfig").click();
        assertEquals("tip", view.getMessages().get(0).getKind());

        view.getModel().setValue("event", event());
        view.getModel().setValue("service", service());
        // The number joins the event number and the service number with a dot, so s1a2b3c4dev and
        // sv give s1a2b3c4dev.sv; the name joins Event and Service the same way.
        assertEquals(KEY + "ev.sv", view.getModel().getValue("number"));
        assertEquals("Event.Service", view.getModel().getValue("name"));

        view.getControl("serviceconfig").click();
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("evt_cfg" + KEY, shown.getFormId());
        // The chosen event's number reaches the config form as the custom parameter eventnumber.
        assertEquals(KEY + "ev", shown.getCustomParam("eventnumber"));
        IFormView child = SessionManager.getCurrent().getView(shown.getPageId());
        JSONObject config = new JSONObject();
        config.put("op", "audit");
        child.returnDataToParent(config);
        child.close();
        // The JSON returned by the child ends up in serviceconfig as text equal to the object's
        // string form.
        assertEquals(config.toString(), String.valueOf(view.getModel().getValue("serviceconfig")));

        // Clearing the event resets both the config and the derived number to empty strings.
        view.getModel().setValue("event", null);
        assertEquals("", view.getModel().getValue("serviceconfig"));
        assertEquals("", view.getModel().getValue("number"));
    }

    @Test
    void saveRefusesABadNumberAndATakenOne() {
        FormView bad = open();
        // 1bad is expected to fail the number check with exactly one message.
        bad.getModel().setValue("number", "1bad");
        assertFalse(bad.invokeOperation("save").isSuccess());
        assertEquals(1, bad.getMessages().size());

        FormView first = open();
        first.getModel().setValue("number", KEY + ".a");
        assertTrue(first.invokeOperation("save").isSuccess());

        // The same number as the first save, so this save must be refused as taken, again with one
        // message.
        FormView second = open();
        second.getModel().setValue("number", KEY + ".a");
        assertFalse(second.invokeOperation("save").isSuccess());
        assertEquals(1, second.getMessages().size());
    }

    /** Triggers the event with this bill and tells whether the subscription's message came. */
    private static boolean sends(String event, String bill) {
        ((IEventService) ServiceFactory.getService("IEventService")).triggerEventSubscribe(event, "{\"bill\":\"" + bill + "\"}");
        // The message content is KEY, a space and the bill, which matches the template KEY {bill}
        // set in the enable test; for bill b1 it looks for s1a2b3c4d b1.
        return QueryServiceHelper.exists("wf_msg_message", new QFilter[]{new QFilter("content", "=", KEY + " " + bill)});
    }

    /**
     * Runs an operation such as enable or disable on one row from the subscription list and
     * requires it to succeed.
     */
    private static void convert(Object pk, String op) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("evt_subscription");
        ListView list = new ListView(p);
        list.bindPlugins();
        list.open();
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(pk));
        list.setSelectedRows(rows);
        assertTrue(list.invokeOperation(op).isSuccess());
    }

    @Test
    void subscriptionSavedOnItsScreenSendsItsMessageWhileEnabledFromTheList() {
        DynamicObject event = event();
        SaveServiceHelper.save(new DynamicObject[]{event});
        FormView view = open();
        view.getModel().setValue("event", event.getPkValue());
        // The service is given by a fixed stored key, and the number asserted below takes its
        // service part, event_send_message, from that record.
        view.getModel().setValue("service", 2000000000000000011L);
        JSONObject text = new JSONObject();
        text.put("title", "t");
        text.put("content", KEY + " {bill}");
        JSONObject config = new JSONObject();
        // The receiver value is a JSON array held as a string, and content is an object serialised
        // to text; both sit inside config.
        config.put("receivervalue", "[{\"type\":\"person\",\"value\":\"1\"}]");
        config.put("content", text.toJSONString());
        view.getModel().setValue("serviceconfig", config);
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals(KEY + "ev.event_send_message", view.getModel().getValue("number"));
        Object pk = ((IBillModel) view.getModel()).getPKValue();

        // Three bills keep the checks apart: b1 is sent while enabled, b2 is not sent after
        // disable, and b3 is sent again after enable.
        assertTrue(sends(KEY + "ev", "b1"));
        convert(pk, "disable");
        assertFalse(sends(KEY + "ev", "b2"));
        convert(pk, "enable");
        assertTrue(sends(KEY + "ev", "b3"));
    }

    @Test
    void presetAndSavedSubscriptionsOpenForEditingUnlessMarkedPreset() {
        // A fixed key of an existing stored subscription; its save button must be enabled, and the
        // description must persist.
        FormView preset = open(1900000000000002103L);
        assertTrue(preset.getControl("btnsave").isEnable());
        preset.getModel().setValue("description", KEY);
        assertTrue(preset.invokeOperation("save").isSuccess(), preset.getMessages().toString());
        assertEquals(KEY, BusinessDataServiceHelper.loadSingle(1900000000000002103L, "evt_subscription").getString("description"));

        FormView made = open();
        made.getModel().setValue("number", KEY + ".b");
        assertTrue(made.invokeOperation("save").isSuccess());
        Object pk = ((IBillModel) made.getModel()).getPKValue();
        // Reopening by key loads the saved row into a bill view, where name must still be
        // editable.
        FormView again = open(pk);
        assertTrue(again.getControl("name").isEnable());
        again.getModel().setValue("name", "Edited");
        assertTrue(again.invokeOperation("save").isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, "evt_subscription");
        assertEquals("Edited", stored.getString("name"));

        // Marking the stored row preset directly in storage must make its name field read-only on
        // the next open.
        stored.set("ispreinsdata", true);
        SaveServiceHelper.save(new DynamicObject[]{stored});
        assertFalse(open(pk).getControl("name").isEnable());
    }
}
