package kd.bos.workflow.management.plugin.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.TextEdit;
import kd.bos.host.Launcher;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The new-scheme dialog: it needs the right; with it, a scheme with a chosen condition is created and returned. */
class WorkflowDynConfSchemePluginTest {
    private static final String KEY = "s" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static FormView open(long procDefId) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("wf_dynconfscheme");
        p.setCustomParam("procDefId", procDefId);
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    @Test
    void aSchemeIsCreatedOnlyWithTheRightAndACondition() {
        long procDefId = ThreadLocalRandom.current().nextLong(1_000_000_000L, Long.MAX_VALUE / 2);
        FormView refused = open(procDefId);
        refused.getControl("btnok").click();
        assertEquals("tip", refused.getMessages().get(0).getKind());
        assertFalse(refused.isClosed());

        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
        perm.set("user", BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"));
        perm.set("appid", "a479ec06000000ac");
        perm.set("entitynumber", "wf_processdefinition");
        perm.set("permitemid", "/8M2NEU9PFQV");
        SaveServiceHelper.save(new DynamicObject[] {perm});
        try {
            FormView view = open(procDefId);
            view.getModel().setValue("number", KEY);
            view.getModel().setValue("name", new LocaleString("Scheme " + KEY));
            view.getControl("btnok").click();
            assertEquals("tip", view.getMessages().get(0).getKind());

            ((TextEdit) view.getControl("condition")).buttonClick();
            FormShowParameter shown = view.getShownForms().get(0);
            assertEquals("wf_conditionrule_update", shown.getFormId());
            DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("wf_conditionalrule");
            rule.set("showtext", new LocaleString("amount > 100"));
            rule.set("type", "configScheme");
            IFormView child = SessionManager.getCurrent().getView(shown.getPageId());
            child.returnDataToParent(DcJsonSerializer.toJson(rule));
            child.close();
            assertEquals("amount > 100", view.getModel().getValue("condition"));

            view.getControl("btnok").click();
            assertTrue(view.isClosed(), view.getMessages().toString());
            Map<?, ?> back = (Map<?, ?>) view.getReturnData();
            assertEquals(KEY, back.get("number"));
            assertNotNull(back.get("id"));
        } finally {
            DeleteServiceHelper.delete("perm_userperm", new Object[] {perm.getPkValue()});
        }
    }
}
