/*
 * Drives the mobile bill summary config form. The helper opens a plain FormView for a new record
 * and a BillView for a stored one. The first test checks that configuring fields without a bill
 * gives one message. It then saves a config with a bill and two entry rows, checks that the field
 * dialog receives both, returns only the first, and checks that the entry shrinks to it. Finally
 * it clears the bill and checks that the entry empties. The second test checks that the
 * show-content control also asks for a bill first.
 */
package kd.bos.workflow.management.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.Launcher;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Bill summary (mobile): configuring fields needs a bill; a stored config keeps its fields; the dialog's fields fill the entry. */
class WfBillSummaryMobCfgTest {
    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static FormView open(Object pk) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("wf_mbillsummary_cfg");
        p.setPkId(pk);
        // A null pk means a new record, so only a stored pk is opened through a BillView.
        FormView view = pk == null ? new FormView(p) : new BillView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    @Test
    void aStoredConfigKeepsItsFieldsAndTheDialogsFieldsReplaceThem() {
        FormView empty = open(null);
        empty.getControl("tbmain").itemClick("configfield", "configfield");
        assertEquals(1, empty.getMessages().size());
        assertTrue(empty.getShownForms().isEmpty());

        // A random number keeps repeated runs from clashing on the config number.
        String number = "b" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        // Loads the form metadata whose id is bos_user, used as the bill the config refers to.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("bos_user", "bos_formmeta");
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("wf_mbillsummary_cfg");
        cfg.set("number", number);
        cfg.set("billtype", bill);
        for (String key : new String[] {"f1", "f2"}) {
            DynamicObject row = cfg.getDynamicObjectCollection("entryentity").addNew();
            row.set("fieldkey", key);
            // The field names are the upper-cased keys, so the second row is named F2, as checked
            // after opening.
            row.set("fieldname", new LocaleString(key.toUpperCase()));
            row.set("fontsize", "12");
        }
        SaveServiceHelper.save(new DynamicObject[] {cfg});

        FormView view = open(cfg.getPkValue());
        view.getControl("tbmain").itemClick("configfield", "configfield");
        FormShowParameter dialog = view.getShownForms().get(0);
        assertEquals("wf_configfield", dialog.getFormId());
        // The dialog receives the entry rows as a list of maps in entry order; here that is two
        // rows, f1 then f2.
        List<?> fields = (List<?>) dialog.getCustomParam("configfields");
        assertEquals(2, fields.size());
        assertEquals("F2", ((Map<?, ?>) fields.get(1)).get("fieldname"));

        IFormView config = view.getView(dialog.getPageId());
        // Only the f1 map is returned to the parent, which must leave exactly that one row in the
        // entry.
        config.returnDataToParent(fields.subList(0, 1));
        config.close();
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        // Row 0 keeps font size 12, the value saved on the stored row.
        assertEquals("12", view.getModel().getValue("fontsize", 0));

        // choosing another bill clears the configured fields
        view.getModel().setValue("billtype", null);
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void theShowContentAsksForABillBeforeOneIsChosen() {
        FormView view = open(null);
        view.getControl("showcontent").click();
        assertEquals(1, view.getMessages().size());
        assertTrue(view.getShownForms().isEmpty());
    }
}
