/*
 * Opens the template scene form in add-new mode with its plugins bound, sets a create date one day
 * in the past, saves it, then reloads the stored record to compare its modify date. Launcher.boot
 * runs once before any test, ahead of every form and data call.
 */
package kd.bos.message.config.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The template scene screen: saving a new scene stamps its modify date with its create date. */
class MessageTemplateScenePluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void savingANewSceneSetsModifyDateToCreateDate() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("msg_tplscene");
        p.setStatus(OperationStatus.ADDNEW);
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        // 86_400_000 ms is one day, so the create date is well apart from the current time and a
        // modify date stamped with now would fail the equality check.
        Date created = new Date(System.currentTimeMillis() - 86_400_000L);
        view.getModel().setValue("createdate", created);
        OperationResult result = view.invokeOperation("save");
        assertTrue(result.isSuccess(), result.toString());

        // The first success primary key is the new scene's id; reloading reads what was persisted
        // rather than the form's in-memory model.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "msg_tplscene");
        assertEquals(created.getTime(), saved.getDate("modifydate").getTime());
    }
}
