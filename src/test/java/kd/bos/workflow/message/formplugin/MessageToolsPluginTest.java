package kd.bos.workflow.message.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The message tools screen: a user's kept unread-count summary is pushed, read back and removed. */
class MessageToolsPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static FormView open() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("msg_tools");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    @Test
    void quantitySummaryOfAChosenUserIsPushedReadAndDeleted() {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("name", new OrmLocaleValue("Tools user"));
        SaveServiceHelper.save(new DynamicObject[] {user});

        FormView view = open();
        view.getModel().setValue("chooseuser", user);
        view.getModel().setValue("qsvalue", "{\"wf\":3}");
        view.getControl("pushqs").click();

        FormView reader = open();
        reader.getModel().setValue("chooseuser", user);
        reader.getControl("queryqs").click();
        assertEquals("{\"wf\":3}", reader.getModel().getValue("qsvalue"));

        reader.getControl("deleteqs").click();
        reader.getControl("queryqs").click();
        assertEquals("", reader.getModel().getValue("qsvalue"));
    }
}
