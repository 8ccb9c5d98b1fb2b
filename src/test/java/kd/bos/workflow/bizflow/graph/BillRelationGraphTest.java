/*
 * Checks the bill relation graph of a business flow through in-process views. A one-time setup
 * deploys the flow, starts it on bill A1, pushes A1 into B1, saves B1 and runs jobs until the
 * instance ends. The tests then open the graph form from the instance list, from a bill's form or
 * from a bill's list. The helpers chain: fromInstanceList or fromBill returns the opened graph
 * form, and load sends the client's "load" call. drawn then parses the graph XML of the designer's
 * last open action, and card and data pick cells and their data entries out of it. procInstId, a1
 * and b1 are set once in flow() and shared by every test.
 */
package kd.bos.workflow.bizflow.graph;

import static kd.bos.host.TestFlows.newUser;
import static kd.bos.host.TestFlows.runJobsUntil;
import static kd.bos.workflow.engine.impl.bpmn.BizFlowTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.host.Launcher;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * The bill relation graph of a running business flow (A1 pushed into B1): opened from the instance list and from a bill's
 * form and list, drawn as cards joined by their line, its toolbar toggles, a card's node information, the card template;
 * and the graph of a flow started with a business trace number.
 */
class BillRelationGraphTest {
    /**
     * Written only by flow(); by the time any test runs, this instance has ended.
     */
    private static Long procInstId;
    private static String a1;
    private static String b1;

    @BeforeAll
    static void flow() throws InterruptedException {
        // The host must be booted before anything is deployed or read.
        Launcher.boot();
        // The nanoTime suffix keeps the flow key unique when tests share one database.
        String key = "rg" + System.nanoTime();
        deployBizFlow(key, bizGraph(key, null, relation("manualpush", ""), "", newUser()));
        a1 = newBizBill(BILL_A);
        procInstId = startBizFlow(key, a1);
        // the user pushes A1 into B1 at BT2's to-do and saves it: the flow takes B1 on to the end
        assertNotNull(toDo(procInstId, "BT2"));
        // The push is made from A1 while the flow waits at BT2's to-do. Saving B1 is what lets the
        // flow run on to its end.
        b1 = pushAndSave(a1);
        operate(BILL_B, b1, "save");
        // runJobsUntil drives the background jobs until the instance has ended. If it never ends,
        // assertTrue fails the whole class.
        assertTrue(runJobsUntil(() -> ended(procInstId)));
    }

    /** The form shown last by the view, opened. */
    private static FormView shown(FormView view) {
        // Takes the form shown last. The view must have shown at least one form, otherwise index
        // -1 throws.
        List<FormShowParameter> forms = view.getShownForms();
        return (FormView) view.getView(forms.get(forms.size() - 1).getPageId());
    }

    /** The instance list's "view bill relation" on the instance: the graph form it opened. */
    private static FormView fromInstanceList(Long instId) {
        ListView list = list("wf_execution", instId);
        // The toolbar item acts on the row selected by list(). An empty message list shows the
        // graph was opened rather than refused.
        list.getControl("toolbarap").itemClick("viewbillrelation", "");
        assertTrue(list.getMessages().isEmpty(), list.getMessages().toString());
        return shown(list);
    }

    private static ListView list(String entity, Object pk) {
        // Opens the entity's list on the generic bos_list form and selects one row by primary key.
        // The key does not have to belong to that entity: the task-centre test passes an instance
        // id.
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(entity);
        ListView list = new ListView(p);
        list.bindPlugins();
        assertTrue(list.open());
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(pk));
        list.setSelectedRows(rows);
        return list;
    }

    /** The bill's form, its operation "view bill relation": the graph form it opened. */
    private static FormView fromBill(String entity, String billId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(entity);
        p.setPkId(billId);
        BillView bill = new BillView(p);
        bill.bindPlugins();
        assertTrue(bill.open());
        // The operation runs on the bill that is open. A refusal would appear as a message instead
        // of a shown form.
        bill.invokeOperation("viewbillrelation");
        assertTrue(bill.getMessages().isEmpty(), bill.getMessages().toString());
        return shown(bill);
    }

    /** The client loads the graph form's designer with the form's client parameters; the graph it was asked to draw. */
    private static Element load(FormView graph) {
        // The designer draws only after the client's load call, which carries the same client
        // parameters the graph form was opened with.
        graph.getControl("workflowdesigner").clientCall("load", graph.getFormShowParameter().getClientParams());
        return drawn(graph);
    }

    /** The graph the designer was asked to draw last. */
    @SuppressWarnings("unchecked")
    private static Element drawn(FormView graph) {
        assertTrue(graph.getMessages().isEmpty(), graph.getMessages().toString());
        List<IClientViewProxy.ClientAction> actions = graph.getService(IClientViewProxy.class).getActions();
        // Searches from the end so the latest drawing wins. After a toolbar toggle a second open
        // action follows the first.
        for (int i = actions.size() - 1; i >= 0; i--) {
            if ("workflowdesigner.open".equals(actions.get(i).getName())) {
                // The second argument of the open action is the data map holding graph_xml.
                Map<String, Object> data = (Map<String, Object>) ((Object[]) actions.get(i).getArgs())[1];
                try {
                    return DocumentHelper.parseText((String) data.get("graph_xml")).getRootElement();
                } catch (org.dom4j.DocumentException e) {
                    // A parse failure is turned into an assertion error so the test fails rather
                    // than erroring.
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("nothing drawn");
    }

    /** The card of the bill in the drawn graph. */
    private static Element card(Element graph, String billId) {
        // Returns the first mxCell under root whose businessKey data entry equals the bill id.
        for (Element cell : graph.element("root").elements("mxCell")) {
            for (Element data : cell.elements("data")) {
                if ("businessKey".equals(data.attributeValue("key")) && billId.equals(data.attributeValue("value"))) {
                    return cell;
                }
            }
        }
        throw new AssertionError("no card of " + billId);
    }

    /**
     * Returns null when the cell has no data entry with that key.
     */
    private static String data(Element cell, String key) {
        for (Element data : cell.elements("data")) {
            if (key.equals(data.attributeValue("key"))) {
                return data.attributeValue("value");
            }
        }
        return null;
    }

    @Test
    void theInstanceListOpensTheGraphFormWithItsPlugin() {
        FormView graph = fromInstanceList(procInstId);
        assertEquals("bpm_billrelation_graph", graph.getFormShowParameter().getFormId());
        // the plug-in opened it as the relation graph, its node panel hidden
        assertEquals("true", graph.getPageCache().get("relation_graph"));
        assertFalse(graph.getControl("summaryandapproval").isVisible());
    }

    @Test
    void aCardsClickOpensItsNodesBillInformation() {
        FormView graph = fromInstanceList(procInstId);
        // A1's activity instance id is read from the drawn card and sent back in a selectCard
        // custom event, as the client would on a click.
        String actInst = data(card(load(graph), a1), "activityInstId");
        graph.getControl("workflowdesigner").clientCall("customEvent",
                Map.of("type", "selectCard", "param", Map.of("businessKey", a1, "activityInstId", actInst)));
        FormShowParameter info = graph.getShownForms().get(graph.getShownForms().size() - 1);
        assertEquals("bpm_nodebillinfo", info.getFormId());
        // The node form's historicActivityInstanceId resolves to a history row of activity BT1, so
        // A1's card belongs to node BT1.
        assertEquals("BT1", text("select factid from t_wf_hiactinst where fid = ?", Long.valueOf(info.getCustomParam("historicActivityInstanceId"))));
    }

    @Test
    void aFlowStartedWithATraceNumberShowsItsGraphFromTheInstanceListAndTheBill() throws InterruptedException {
        // two bills sent in one event with a trace number, converged: their relation rows are found by the number
        String[] a = convergeInOneTracedEvent();
        // The graph is opened from the instance of the first traced bill. It must also hold a card
        // for the bill made from it.
        Element graph = load(fromInstanceList(instanceOf(a[0])));
        card(graph, a[0]);
        card(graph, String.valueOf(madeFrom(a[0])));
        // The second traced bill's own form finds the same relation by its trace number and shows
        // its card.
        card(load(fromBill(BILL_A, a[1])), a[1]);
    }

    @Test
    void theTaskCentreListsHaveNoBillRelationOperation() {
        // their rows are tasks and instances, not bills
        for (String entity : List.of("wf_task", "wf_hitaskinst", "wf_hiprocinst")) {
            // The instance id stands in for a row key here. The operation must neither show a form
            // nor give a message.
            ListView list = list(entity, procInstId);
            list.invokeOperation("viewbillrelation");
            assertTrue(list.getMessages().isEmpty() && list.getShownForms().isEmpty(), entity + list.getMessages());
        }
    }

    @Test
    void aCardTemplateSavedOnItsPageShowsItsLinesOnTheCard() {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("wf_mbillsummary_cfg");
        FormView page = new FormView(p);
        page.bindPlugins();
        assertTrue(page.open());
        // A unique number lets the template be saved again on later runs.
        page.getModel().setValue("number", "card" + System.nanoTime());
        page.getModel().setValue("name", "卡片");
        page.getModel().setValue("billtype", BILL_A);
        // the template chooser lists the card template; the row picked comes back to the page
        page.getControl("summarytpl").click();
        FormView chooser = shown(page);
        assertEquals("bpm_billrelation_cardtpl", ((ListView) chooser).loadData(0, 10).get(0).getString("number"));
        // The chooser returns the picked template's number and name to the page, as a row
        // selection would.
        chooser.returnDataToParent(new JSONObject(Map.of("formnumber", "bpm_billrelation_cardtpl", "formname", "卡片模板")));
        chooser.close();
        // the first line made in the content dialog from the bill's number field, the others as the page keeps them
        page.getModel().createNewEntryRow("entryentity");
        page.getControl("showcontent").click();
        FormView content = shown(page);
        content.getModel().setValue("content", "单号:");
        content.getModel().setValue("insertfield", "billno");
        content.getControl("confirm").click();
        String[] lines = {"状态:{billstatus}", "编号:{id}"};
        // The other two lines go into rows 1 and 2, since row 0 already holds the dialog's line.
        for (int i = 0; i < lines.length; i++) {
            page.getModel().createNewEntryRow("entryentity");
            page.getModel().setValue("showcontent", lines[i], i + 1);
        }
        OperationResult saved = page.invokeOperation("save");
        assertTrue(saved.isSuccess(), page.getMessages().toString());
        // The saved template is enabled through its list's enable operation; until then the graph
        // would not use it.
        list("wf_mbillsummary_cfg", saved.getSuccessPkIds().get(0)).invokeOperation("enable");

        Element card = card(load(fromInstanceList(procInstId)), a1);
        // The three lines land in the card's name, department and status entries in row order. The
        // field in each line is resolved from A1: its billno "NO-" + a1, its billstatus C and its
        // id a1.
        assertEquals("单号:NO-" + a1, data(card, "name"));
        assertEquals("状态:C", data(card, "department"));
        assertEquals("编号:" + a1, data(card, "status"));
    }

    @Test
    void billAsFormShowsItsCardJoinedToB1AndMarkedCurrent() {
        // Opened from A1's own form, so A1's card carries the location icon and B1's card has
        // none.
        Element graph = load(fromBill(BILL_A, a1));
        Element a = card(graph, a1);
        Element b = card(graph, b1);
        assertTrue(a.attributeValue("style").startsWith("billCard;shape=billCard;"), a.attributeValue("style"));
        assertEquals("ierp.billrelation.Location", a.element("icon").attributeValue("shape"));
        assertEquals(null, b.element("icon"));
        Element line = null;
        // Keeps the last edge cell. The graph has one line, from A1's card to B1's.
        for (Element cell : graph.element("root").elements("mxCell")) {
            if ("1".equals(cell.attributeValue("edge"))) {
                line = cell;
            }
        }
        assertEquals(a.attributeValue("id"), line.attributeValue("source"));
        assertEquals(b.attributeValue("id"), line.attributeValue("target"));
        assertEquals("SequenceFlow;entryX=0;entryY=0.5;", line.attributeValue("style"));
        // The title on the line's icon is the text for a finished push.
        assertEquals("下推已完成", data(line.element("icon"), "title"));
    }

    @Test
    void billBsFormAndListShowTheSameGraphAsA1s() {
        // A1's drawing is the baseline for comparing the graph seen from B1.
        String fromA = load(fromBill(BILL_A, a1)).element("root").asXML();
        FormView fromForm = fromBill(BILL_B, b1);
        // B1's form opens the graph with the same instance id as A1.
        assertEquals(String.valueOf(procInstId), fromForm.getFormShowParameter().getCustomParam("procInstId"));
        ListView list = list(BILL_B, Long.valueOf(b1));
        list.invokeOperation("viewbillrelation");
        assertTrue(list.getMessages().isEmpty(), list.getMessages().toString());
        FormView fromList = shown(list);
        assertEquals(String.valueOf(procInstId), fromList.getFormShowParameter().getCustomParam("procInstId"));
        // the same cards and line, B1's card the current one
        Element graph = load(fromList);
        assertEquals("ierp.billrelation.Location", card(graph, b1).element("icon").attributeValue("shape"));
        // Only the location icon moves from A1 to B1. With that icon removed from both sides, the
        // rest of the XML must match exactly.
        assertEquals(fromA.replaceAll("<icon shape=\"ierp.billrelation.Location\"[^>]*/>", ""),
                graph.element("root").asXML().replaceAll("<icon shape=\"ierp.billrelation.Location\"[^>]*/>", ""));
    }

    @Test
    void oneClickOnSwitchLayoutOrSwitchStackChangesTheDrawingOnce() {
        FormView graph = fromInstanceList(procInstId);
        Element b = card(load(graph), b1).element("mxGeometry");
        // In the default horizontal layout, B1 sits at x 296, y 0, to the right of A1.
        assertEquals("296", b.attributeValue("x"));
        assertEquals("0", b.attributeValue("y"));
        graph.getControl("toolbarap").itemClick("switchlayout", "");
        // After one switchlayout click the layout is vertical: B1 moves to x 0 with a positive y,
        // and the button now offers the horizontal view.
        b = card(drawn(graph), b1).element("mxGeometry");
        assertEquals("0", b.attributeValue("x"));
        assertTrue(Integer.parseInt(b.attributeValue("y")) > 0, b.asXML());
        assertEquals("水平显示", label(graph, "switchlayout"));
        graph.getControl("toolbarap").itemClick("switchstack", "");
        // One switchstack click turns stacking off, and the button label then offers stacking
        // again.
        assertEquals("false", graph.getPageCache().get("stacking"));
        assertEquals("堆叠显示", label(graph, "switchstack"));
    }

    @SuppressWarnings("unchecked")
    private static String label(FormView graph, String key) {
        // The text property is a map per language. Its first value is taken as the label.
        return ((Map<String, String>) graph.getControl(key).getProperties().get("text")).values().iterator().next();
    }
}
