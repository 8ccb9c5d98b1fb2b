/*
 * Deploys a minimal start-to-end process for bos_user that a bill event starts, then creates
 * schemes for it through the wf_dynconfscheme dialog. A scheme without a condition must be refused
 * with a tip, leaving the dialog open. A scheme with condition 1 == 1 and a scheme matching one
 * user's number are then saved, and their ids are read from the dialog's return data. Triggering
 * the event for that user must run on the matching scheme, and triggering it for the current user
 * on the 1 == 1 scheme. The scheme actually used is read from t_wf_hiprocinst through
 * runJobsUntil.
 */
package kd.bos.workflow.management.plugin.scheme;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.TextEdit;
import kd.bos.host.Launcher;
import kd.bos.host.TestFlows;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/** The new-scheme dialog: it needs a condition, set in the rule editor; the engine runs a bill on the scheme whose condition holds. */
class WorkflowDynConfSchemePluginTest {
    /**
     * Workflow service handle, used to reach the runtime service that triggers processes by event.
     */
    private static final WorkflowService WS = ServiceFactory.getService(WorkflowService.class);

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static FormView open(long procDefId) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("wf_dynconfscheme");
        // The dialog is tied to a process definition through the procDefId custom parameter.
        p.setCustomParam("procDefId", procDefId);
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    /** The scheme dialog with number and name, its condition (when given) set in the rule editor, then OK. */
    private static FormView scheme(long procDefId, String number, String expression) {
        FormView view = open(procDefId);
        view.getModel().setValue("number", number);
        view.getModel().setValue("name", new LocaleString("Scheme " + number));
        if (expression != null) {
            ((TextEdit) view.getControl("condition")).buttonClick();
            // The newest shown form is taken as the rule editor opened by the button click.
            FormShowParameter shown = view.getShownForms().get(view.getShownForms().size() - 1);
            assertEquals("wf_conditionrule_update", shown.getFormId());
            // The editor is fetched from the current session by its page id; its OK must write the
            // expression back into this dialog's condition field.
            FormView editor = (FormView) SessionManager.getCurrent().getView(shown.getPageId());
            editor.getModel().setValue("expression", expression);
            editor.getControl("btnok").click();
            assertEquals(expression, view.getModel().getValue("condition"));
        }
        // OK is clicked even when no condition was set, which gives the refused case the test
        // checks.
        view.getControl("btnok").click();
        return view;
    }

    /** Deploys a start-end process for bos_user that the bill event starts; its definition id. */
    private static long deploy(String key, String event) {
        // The shapes S, f and E link start, sequence flow and end. startItems allow bos_user bills
        // to start the process, and evtStartItems tie that start to the given event number.
        TestFlows.deploy(key, "方案", "bos_user", ",\"startItems\":[{\"entitynumber\":\"bos_user\",\"allowstart\":true}],\"evtStartItems\":[{\"eventNumber\":\""
                + event + "\"}]", shape("S", "StartSignalEvent", "", "f"), shape("f", "SequenceFlow", "", "E"), shape("E", "EndNoneEvent", ""));
        // The definition id is looked up by the key just deployed, which is unique per run.
        return query("select fid from t_wf_procdef where fkey = ?", key);
    }

    /** The scheme the instance that the bill event started for the user ran on. */
    private static Long runOn(long procDefId, String event, long userId) throws InterruptedException {
        // The user id is passed as the business key string, and the empty map supplies no extra
        // variables.
        WS.getRuntimeService().tryTriggerProcessByEvent("bos_user", new String[] {String.valueOf(userId)}, event, new HashMap<>());
        // The query matches on both the business key and the definition id, so instances from
        // other runs or definitions are not picked up.
        return runJobsUntil(() -> query("select fschemeid from t_wf_hiprocinst where fbusinesskey = ? and fprocdefid = ?",
            String.valueOf(userId), procDefId));
    }

    @Test
    void aSchemeNeedsAConditionAndIsChosenWhenItHolds() throws InterruptedException {
        // A nanoTime key makes the process key, event number, scheme numbers and user number
        // distinct for each run.
        String key = "sc" + System.nanoTime();
        long procDefId = deploy(key, "evt" + key);
        FormView noCondition = scheme(procDefId, key + "n", null);
        assertEquals("tip", noCondition.getMessages().get(0).getKind());
        assertFalse(noCondition.isClosed());

        FormView first = scheme(procDefId, key + "d", "1 == 1");
        assertTrue(first.isClosed(), first.getMessages().toString());
        // The saved scheme's id comes back to the caller in the dialog's return data map under id.
        Long defaultId = (Long) ((Map<?, ?>) first.getReturnData()).get("id");
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", "vip" + key);
        user.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[] {user});
        FormView vip = scheme(procDefId, key + "v", "model.number == 'vip" + key + "'");
        Long vipId = (Long) ((Map<?, ?>) vip.getReturnData()).get("id");
        // The saved user's number equals the string in the vip scheme's condition, so the instance
        // must run on that scheme rather than on the 1 == 1 one.
        assertEquals(vipId, runOn(procDefId, "evt" + key, (Long) user.getPkValue()));
        // The current user's number does not match the vip condition, so only the 1 == 1 scheme
        // holds.
        assertEquals(defaultId, runOn(procDefId, "evt" + key, RequestContext.get().getCurrUserId()));
    }
}
