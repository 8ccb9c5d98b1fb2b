package kd.bos.bec.subscription.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.Launcher;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The event subscription screen: event and service choice, the service's config form, save checks. */
class BusinessSubscriptionModelPluginTest {
    private static final String KEY = "s" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static FormView open() {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("evt_subscription");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    private static DynamicObject event() {
        DynamicObject event = BusinessDataServiceHelper.newDynamicObject("evt_event");
        event.set("number", KEY + "ev");
        event.set("name", "Event");
        event.set("type", "custom");
        return event;
    }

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
        view.getControl("serviceconfig").click();
        assertEquals("tip", view.getMessages().get(0).getKind());

        view.getModel().setValue("event", event());
        view.getModel().setValue("service", service());
        assertEquals(KEY + "ev.sv", view.getModel().getValue("number"));
        assertEquals("Event.Service", view.getModel().getValue("name"));

        view.getControl("serviceconfig").click();
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("evt_cfg" + KEY, shown.getFormId());
        assertEquals(KEY + "ev", shown.getCustomParam("eventnumber"));
        IFormView child = SessionManager.getCurrent().getView(shown.getPageId());
        JSONObject config = new JSONObject();
        config.put("op", "audit");
        child.returnDataToParent(config);
        child.close();
        assertEquals(config.toString(), String.valueOf(view.getModel().getValue("serviceconfig")));

        view.getModel().setValue("event", null);
        assertEquals("", view.getModel().getValue("serviceconfig"));
        assertEquals("", view.getModel().getValue("number"));
    }

    @Test
    void saveRefusesABadNumberAndATakenOne() {
        FormView bad = open();
        bad.getModel().setValue("number", "1bad");
        assertFalse(bad.invokeOperation("save").isSuccess());
        assertEquals(1, bad.getMessages().size());

        FormView first = open();
        first.getModel().setValue("number", KEY + ".a");
        assertTrue(first.invokeOperation("save").isSuccess());

        FormView second = open();
        second.getModel().setValue("number", KEY + ".a");
        assertFalse(second.invokeOperation("save").isSuccess());
        assertEquals(1, second.getMessages().size());
    }
}
