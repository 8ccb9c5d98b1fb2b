package kd.bos.workflow.bpm.management;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.TextEdit;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;

/** A bill flow's start-condition page, reopened after a confirm, shows its rows' entity names and its business event's name. */
class StartupConditionNamesTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /** The start-condition page of the definition, opened from its form metadata. */
    private static FormView startPage(long procDefId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_bizflowstartupcondition");
        p.setCustomParam("procDefId", procDefId);
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    @Test
    void rowsAndEventShowTheirNamesOnReopening() {
        String key = "scn" + System.nanoTime();
        String event = "evt" + key;
        DB.update(DBRoute.basedata, "insert into t_evt_event (fid, fnumber, fname) values (?, ?, ?)",
                new Object[] { System.nanoTime(), event, "单据提交事件" });
        deploy(key, "启动条件", "tst_auditbill", ",\"startItems\":[{\"entitynumber\":\"tst_auditbill\",\"operationNumbers\":\"submit\",\"allowstart\":true},"
                + "{\"entitynumber\":\"bos_user\",\"operationNumbers\":\"audit\",\"allowstart\":true}],\"evtStartItems\":[{\"eventNumber\":\"" + event + "\"}]",
                shape("S", "StartSignalEvent", "", "f1"), shape("f1", "SequenceFlow", "", "UT"),
                shape("UT", "UserTask", "\"name\":\"提交\"," + participant(newUser()), "f2"), shape("f2", "SequenceFlow", "", "E"), shape("E", "EndNoneEvent", ""));
        long procDefId = query("select fid from t_wf_procdef where fkey = ?", key);
        startPage(procDefId).getControl("confirm").click();

        FormView reopened = startPage(procDefId);
        assertEquals(2, reopened.getModel().getEntryRowCount("startitems"));
        assertEquals("bos_user", reopened.getModel().getValue("entitynumber", 1));
        assertEquals("审批测试单", reopened.getModel().getValue("entityname", 0));
        assertEquals("用户", reopened.getModel().getValue("entityname", 1));
        assertEquals("单据提交事件", reopened.getModel().getValue("eventname"));

        // another event picked on the reopened page is kept in its place
        DB.update(DBRoute.basedata, "insert into t_evt_event (fid, fnumber, fname) values (?, ?, ?)",
                new Object[] { System.nanoTime(), event + "a", "单据审核事件" });
        ((TextEdit) reopened.getControl("eventname")).buttonClick();
        reopened.getView(reopened.getShownForms().get(reopened.getShownForms().size() - 1).getPageId())
                .returnDataToParent(Map.of("name", "单据审核事件", "number", event + "a"));
        reopened.getView(reopened.getShownForms().get(reopened.getShownForms().size() - 1).getPageId()).close();
        reopened.getControl("confirm").click();
        assertEquals("单据审核事件", startPage(procDefId).getModel().getValue("eventname"));
    }
}
