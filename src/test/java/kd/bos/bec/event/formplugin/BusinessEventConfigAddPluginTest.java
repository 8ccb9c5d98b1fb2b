/*
 * Drives the event property dialog in a booted host: each test opens it under a parent event page,
 * then acts on its model and controls. One test checks that an enum result type is described and
 * shows its option field. The dialog must refuse the enum with a tip until options are filled,
 * then close returning the type, the options and a multi flag of false. The other test inserts a
 * subscription row for a random event id and expects both the type field and the OK button to be
 * disabled.
 */
package kd.bos.bec.event.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;

/** The event result-type dialog: choosing a type describes it; OK returns it once its option set is filled. */
class BusinessEventConfigAddPluginTest {
    /**
     * Boots the host once for the whole class, before any FormView is built.
     */
    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * Opens the dialog as a child of an evt_event page keyed by eventId, which is null for a new
     * event, with iscustom set. The open call must succeed.
     */
    private static FormView open(Object eventId) {
        BaseShowParameter pp = new BaseShowParameter();
        pp.setFormId("evt_event");
        pp.setPkId(eventId);
        FormView parent = new FormView(pp);
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("evt_config_property");
        p.setParentPageId(parent.getPageId());
        p.setCustomParam("iscustom", Boolean.TRUE);
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    @Test
    void anEnumTypeIsReturnedOnlyWithItsOptionSet() {
        FormView view = open(null);
        view.getModel().setValue("type", "enum");
        assertEquals("返回结果类型为:枚举", view.getModel().getValue("description"));
        assertTrue(view.getControl("attribute").isVisible());

        view.getControl("btnok").click();
        // An enum without options is refused: the first message is a tip, and the dialog stays
        // open.
        assertEquals("tip", view.getMessages().get(0).getKind());
        assertFalse(view.isClosed());

        String options = "[{\"caption\":{\"zh_CN\":\"暂存\"},\"value\":\"A\"}]";
        view.getModel().setValue("attribute", options);
        view.getControl("btnok").click();
        JSONObject back = (JSONObject) view.getReturnData();
        assertEquals("enum", back.get("type"));
        assertEquals(options, back.get("attribute"));
        // ismulti is never set in this test, yet it is returned as false.
        assertEquals(Boolean.FALSE, back.get("ismulti"));
        assertTrue(view.isClosed());
    }

    @Test
    void anEventWithASubscriptionCannotChangeItsType() {
        // Drawn at random between 1e9 and Long.MAX_VALUE/2, so adding 1 below cannot overflow and
        // a clash with existing ids is unlikely.
        long eventId = ThreadLocalRandom.current().nextLong(1_000_000_000L, Long.MAX_VALUE / 2);
        // The row is written on the workflow route before the dialog opens, so the dialog sees the
        // event as subscribed when it loads.
        DB.update(DBRoute.workflow, "insert into t_evt_subscription (fid, fevent) values (?, ?)", new Object[] {eventId + 1, eventId});
        FormView view = open(eventId);
        assertFalse(view.getControl("btnok").isEnable());
        assertFalse(view.getControl("type").isEnable());
    }
}
