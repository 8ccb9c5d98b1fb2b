/*
 * Builds a designer process JSON with a start event, a user task, an inclusive gateway, an end
 * event and four sequence flows, then converts it to a BpmnModel. The model is converted back to
 * JSON and parsed again. The same check runs on both models, so anything convertToJson drops shows
 * up on the second pass.
 */
package kd.bos.workflow.bpmn.converter;

import static kd.bos.host.TestFlows.shape;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.InclusiveGateway;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;

/** The designer's process JSON converts to a model and back with its elements and flows intact. */
class BpmnJsonConverterTest {

    /**
     * Builds a sequence-flow shape. A null condition adds no conditionExpression property, so that
     * flow's condition stays null.
     */
    private static String flow(String id, String target, String cond) {
        return shape(id, "SequenceFlow", cond == null ? "" : "\"conditionExpression\":\"" + cond + "\"", target);
    }

    /**
     * The gateway has two outgoing flows, f3 and f4. Both lead to the end event, under the
     * complementary conditions amount > 100 and amount <= 100.
     */
    static final String JSON = "{\"resourceId\":\"canvas\",\"stencil\":{\"id\":\"BPMNDiagram\"},"
            + "\"properties\":{\"number\":\"proc1\",\"name\":{\"zh_CN\":\"测试流程\"},\"processType\":\"AuditFlow\",\"entraBill\":\"bill1\"},"
            + "\"childShapes\":["
            + shape("start", "StartSignalEvent", "\"name\":\"开始\"", "f1") + ","
            + shape("ut1", "UserTask", "\"name\":{\"zh_CN\":\"提交\"},\"entityNumber\":\"bill1\","
                    + "\"decisionOptions\":[{\"id\":\"d1\",\"number\":\"Consent\",\"name\":\"同意\",\"auditType\":\"approve\"}]", "f2") + ","
            + shape("gw", "InclusiveGateway", "\"name\":\"网关\"", "f3", "f4") + ","
            + shape("end", "EndNoneEvent", "\"name\":\"结束\"") + ","
            + flow("f1", "ut1", null) + "," + flow("f2", "gw", null) + ","
            + flow("f3", "end", "amount > 100") + "," + flow("f4", "end", "amount <= 100") + "]}";

    @Test
    void designerJsonRoundTrip() throws Exception {
        BpmnJsonConverter converter = new BpmnJsonConverter();
        JsonNode json = new ObjectMapper().readTree(JSON);
        BpmnModel model = converter.convertToBpmnModel(json);
        check(model);
        BpmnModel again = converter.convertToBpmnModel(converter.convertToJson(model));
        check(again);
    }

    private static void check(BpmnModel model) {
        Process p = model.getMainProcess();
        assertEquals("proc1", p.getNumber());
        assertEquals("测试流程", p.getName());
        assertEquals("bill1", p.getEntraBill());
        // The eight elements are the four nodes plus the four sequence flows.
        assertEquals(8, p.getFlowElements().size());
        assertInstanceOf(StartEvent.class, p.getFlowElement("start"));
        UserTask ut = assertInstanceOf(UserTask.class, p.getFlowElement("ut1"));
        assertEquals("提交", ut.getName());
        assertEquals("Consent", ut.getDecisionOptions().get(0).getNumber());
        assertInstanceOf(InclusiveGateway.class, p.getFlowElement("gw"));
        assertInstanceOf(EndEvent.class, p.getFlowElement("end"));
        // Each row is flow id, source, target and condition. The null condition is kept for the
        // two unconditioned flows.
        String[][] flows = {{"f1", "start", "ut1", null}, {"f2", "ut1", "gw", null},
            {"f3", "gw", "end", "amount > 100"}, {"f4", "gw", "end", "amount <= 100"}};
        for (String[] f : flows) {
            SequenceFlow flow = (SequenceFlow) p.getFlowElement(f[0]);
            // Source, target and condition are joined into one string, and a null condition prints
            // as "null" on both sides. For example, f1 must read "start->ut1 null".
            assertEquals(f[1] + "->" + f[2] + " " + f[3], flow.getSourceRef() + "->" + flow.getTargetRef() + " " + flow.getConditionExpression());
        }
        // The two conditioned flows must be wired as the gateway's outgoing list and as the end
        // event's incoming list.
        assertEquals(2, ((FlowNode) p.getFlowElement("gw")).getOutgoingFlows().size());
        assertEquals(2, ((FlowNode) p.getFlowElement("end")).getIncomingFlows().size());
    }
}
