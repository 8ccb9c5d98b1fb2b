/*
 * Runs the repository service's process validation on BPMN models built here as designer JSON.
 * node and flow write shapes and sequence flows. validate wraps them in an audit flow canvas for a
 * given bill and returns the errors, and infos turns each error into its object name, a colon and
 * its text. boot registers the bill wf_role and a random page as form designs, so the valid model
 * passes. Each other test builds a model with one fault and looks for its exact message.
 */
package kd.bos.workflow.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Launcher;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/** Validation of a process as the designer runs it before publishing or testing. */
class ProcessValidationTest {
    /**
     * Random suffix that makes the page number, the design ids and the process number unique to
     * this run.
     */
    private static final String KEY = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    private static final String BILL = "wf_role";
    private static final String PAGE = "pg" + KEY;

    @BeforeAll
    static void boot() {
        Launcher.boot();
        // the bill and the approval page are known forms
        for (String form : new String[] {BILL, PAGE}) {
            // Each form gets design id form plus KEY and model type BillFormModel; the user task
            // properties name both forms.
            DB.execute(DBRoute.meta, "insert into t_meta_formdesign (fid, fnumber, fmodeltype) values (?, ?, ?)",
                    new Object[] {form + KEY, form, "BillFormModel"});
        }
    }

    /**
     * Builds a shape from its resource id, stencil id, raw properties text and outgoing flow ids.
     * For example, node("s","StartSignalEvent","","f1") gives an outgoing list holding one
     * reference to f1. props is pasted in without escaping, so it must already be valid JSON
     * members.
     */
    private static String node(String id, String stencil, String props, String... out) {
        StringBuilder b = new StringBuilder("{\"resourceId\":\"" + id + "\",\"stencil\":{\"id\":\"" + stencil
                + "\"},\"properties\":{" + props + "},\"outgoing\":[");
        for (int i = 0; i < out.length; i++) {
            // The comma goes only before the second and later references.
            b.append(i > 0 ? "," : "").append("{\"resourceId\":\"").append(out[i]).append("\"}");
        }
        return b.append("]}").toString();
    }

    /**
     * A sequence flow carries no outgoing list; it names its target shape instead.
     */
    private static String flow(String id, String target) {
        return "{\"resourceId\":\"" + id + "\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"" + target + "\"}}";
    }

    /**
     * User task properties that name the registered bill and page, with submit as the operation.
     */
    private static final String USER_TASK = "\"name\":\"审批\",\"entityNumber\":\"" + BILL + "\",\"processingPage\":\"" + PAGE
            + "\",\"operationStr\":\"submit\"";

    private static List<ValidationError> validate(String bill, String... shapes) throws Exception {
        // The canvas is named 校验, which is why process-level messages read 流程(校验):… and the number
        // p plus KEY stays unique.
        String json = "{\"resourceId\":\"canvas\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"number\":\"p" + KEY
                + "\",\"name\":\"校验\",\"processType\":\"AuditFlow\",\"entraBill\":\"" + bill + "\"},\"childShapes\":["
                + String.join(",", shapes) + "]}";
        RepositoryService service = ServiceFactory.getService(WorkflowService.class).getRepositoryService();
        return service.validateProcesses(DesignerModelUtil.getBpmnModel(json), null);
    }

    private static List<String> infos(List<ValidationError> errors) {
        // Each error becomes objName:info, for example 人工节点(审批):必须有离开的连线, so the tests compare
        // whole strings.
        return errors.stream().map(e -> e.getObjName() + ":" + e.getInfo()).collect(Collectors.toList());
    }

    @Test
    void validModelPasses() throws Exception {
        List<ValidationError> errors = validate(BILL, node("s", "StartSignalEvent", "", "f1"), node("u", "UserTask", USER_TASK, "f2"),
                node("e", "EndNoneEvent", ""), flow("f1", "u"), flow("f2", "e"));
        // Comparing the string form puts every error into the failure message when the list is not
        // empty.
        assertEquals("[]", infos(errors).toString());
    }

    @Test
    void missingEndEventAndDanglingNode() throws Exception {
        // The user task has no outgoing flow and there is no end event; both must be reported, and
        // hasErrorInfo must see an error.
        List<ValidationError> errors = validate(BILL, node("s", "StartSignalEvent", "", "f1"), node("u", "UserTask", USER_TASK),
                flow("f1", "u"));
        List<String> infos = infos(errors);
        assertTrue(infos.contains("流程(校验):流程必须有且仅有一个结束节点！"), infos.toString());
        assertTrue(infos.contains("人工节点(审批):必须有离开的连线"), infos.toString());
        assertTrue(ValidatorUtil.hasErrorInfo(errors));
    }

    @Test
    void forkWithoutJoin() throws Exception {
        // An inclusive gateway forks to the user task and to the end, and no gateway joins the
        // branches.
        List<ValidationError> errors = validate(BILL, node("s", "StartSignalEvent", "", "f1"),
                node("g", "InclusiveGateway", "\"fork\":true,\"outSet\":\"leavewhenallmeet\"", "f2", "f3"),
                node("u", "UserTask", USER_TASK, "f4"), node("e", "EndNoneEvent", ""),
                flow("f1", "g"), flow("f2", "u"), flow("f3", "e"), flow("f4", "e"));
        assertTrue(infos(errors).contains("流程(校验):流程中拆分和汇聚必须成对出现！"), infos(errors).toString());
    }

    @Test
    void missingOrUnknownBill() throws Exception {
        String[] shapes = {node("s", "StartSignalEvent", "", "f1"), node("u", "UserTask", USER_TASK, "f2"),
            node("e", "EndNoneEvent", ""), flow("f1", "u"), flow("f2", "e")};
        // An empty bill gives the empty-bill message. An unknown bill gives the not-found message
        // and must not also give the empty one.
        assertTrue(infos(validate("", shapes)).contains("流程(校验):单据不能为空"));
        List<String> unknown = infos(validate("nobill" + KEY, shapes));
        assertTrue(unknown.contains("流程(校验):单据(nobill" + KEY + ")不存在"), unknown.toString());
        assertFalse(unknown.contains("流程(校验):单据不能为空"));
    }

    @Test
    void auditTaskWithoutBillSettingIsReported() throws Exception {
        // An audit task with only a name and a bill, and no decision items, must be reported.
        List<String> infos = infos(validate(BILL, node("s", "StartSignalEvent", "", "f1"),
                node("a", "AuditTask", "\"name\":\"审批\",\"entityNumber\":\"" + BILL + "\"", "f2"), node("e", "EndNoneEvent", ""),
                flow("f1", "a"), flow("f2", "e")));
        assertTrue(infos.contains("审批节点(审批):审批决策项不能为空"), infos.toString());
    }
}
