/*
 * Tests the variables dialog. Opened with a JSON object of two variables, it must list two entry
 * rows. After the days value is changed to "5", OK closes the dialog and returns a map from names
 * to values.
 */
package kd.bos.workflow.testcase.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;

/** The testing plan variables dialog: rows from the given variables, OK returns them edited. */
class WorkflowTestingPlanVariablesPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void openingListsTheVariablesAndOkReturnsThemEdited() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_testingplan_variables");
        // The variables are given as a JSON text with days 3 and reason trip.
        p.setCustomParam("variables_value", "{\"days\":3,\"reason\":\"trip\"}");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        assertEquals(2, view.getModel().getEntryRowCount("variablesentry"));

        // The row order is not assumed: the days row is found by name, and if it is not row 0 it
        // is taken to be row 1.
        int row = "days".equals(view.getModel().getValue("name", 0)) ? 0 : 1;
        view.getModel().setValue("value", "5", row);
        view.getControl("btnok").click();

        assertTrue(view.isClosed());
        Map<?, ?> returned = (Map<?, ?>) view.getReturnData();
        // Both values come back as strings: days edited from 3 to "5", and reason unchanged as
        // "trip".
        assertEquals("5", returned.get("days"));
        assertEquals("trip", returned.get("reason"));
    }
}
