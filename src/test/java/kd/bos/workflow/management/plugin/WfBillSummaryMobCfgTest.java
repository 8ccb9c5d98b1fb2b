package kd.bos.workflow.management.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Bill summary (mobile): configuring fields needs a bill; the dialog's fields fill the entry. */
class WfBillSummaryMobCfgTest {
    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static Map<String, Object> field(String key) {
        Map<String, Object> m = new HashMap<>();
        m.put("fieldkey", key);
        m.put("fieldid", key + "_id");
        m.put("isheadfield", Boolean.TRUE);
        m.put("fontsize", "12");
        return m;
    }

    @Test
    void configFieldNeedsABillAndItsResultFillsTheEntry() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_billsummarymobcfg");
        FormView view = new FormView(p);
        view.addPlugin(new WfBillSummaryMobCfg());
        assertTrue(view.open());

        view.getControl("tbmain").itemClick("configfield", "configfield");
        assertEquals(1, view.getMessages().size());
        assertTrue(view.getShownForms().isEmpty());

        String number = "b" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        bill.set("id", number);
        bill.set("number", number);
        view.getModel().setValue("billtype", bill);
        view.getControl("tbmain").itemClick("configfield", "configfield");
        FormShowParameter dialog = view.getShownForms().get(0);
        assertEquals("wf_configfield", dialog.getFormId());
        assertSame(bill, dialog.getCustomParam("billtype"));

        FormView config = new FormView(dialog);
        List<Map<String, Object>> fields = new ArrayList<>();
        fields.add(field("f1"));
        fields.add(field("f2"));
        config.returnDataToParent(fields);
        config.close();
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("f2", view.getModel().getValue("fieldkey", 1));
        assertEquals("12", view.getModel().getValue("fontsize", 0));

        // choosing another bill clears the configured fields
        view.getModel().setValue("billtype", null);
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }
}
