/*
 * Checks the engine's own compare operators and juel's operators by evaluating expressions against
 * a bill held in a BusinessModelVariableScope as the transient variable model. Shared state is
 * built once in boot: the engine configuration, the workflow service, a saved workflow role whose
 * one entry is user 1, and a new user outside that role. The bills are saved wf_role records, and
 * their manager field is what the BXWF checks test. The same conditions are also run through the
 * workflow service's parseValue call, a process's start condition and the two sequence flows of an
 * exclusive gateway.
 */
package kd.bos.workflow.engine.impl.el;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.Map;

import javax.el.ELException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.host.TestFlows;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.bpm.model.BpmStartupItem;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;
import kd.bos.workflow.engine.management.util.ConditionalRuleConvertUtil;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * The product's compare operators (LK, the set operators, notempty, the workflow role BXWF, the
 * multi-value compare types) in expressions, start conditions and sequence-flow conditions, and
 * juel's own operators beside them.
 */
class CompareOperatorTest {
    /**
     * Set once in boot and shared by every test; eval needs it for the command executor and the
     * expression manager.
     */
    private static ProcessEngineConfigurationImpl cfg;
    private static WorkflowService ws;
    /** A workflow role holding user 1 (the request's user), and a user outside it. */
    private static Object roleId;
    private static long outsider;

    @BeforeAll
    static void boot() {
        Launcher.boot();
        cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
        ws = ServiceFactory.getService(WorkflowService.class);
        // The nanoTime suffix keeps the role number unique across runs, and role always puts user
        // 1 in the entries, so user 1 belongs to this role.
        roleId = role("EL-ROLE" + System.nanoTime(), 1L, "").getPkValue();
        // A freshly created user who is never added to roleId, so BXWF fails for this user.
        outsider = newUser();
    }

    /** A saved wf_role: the bill of the conditions below (number, manager, description). */
    private static DynamicObject role(String number, long manager, String description) {
        // Every role built here gets one roleentry row holding user 1, whatever manager is passed,
        // so only the manager field varies between bills.
        DynamicObject role = BusinessDataServiceHelper.newDynamicObject("wf_role");
        role.set("number", number);
        role.set("manager", BusinessDataServiceHelper.loadSingle(manager, "bos_user"));
        role.set("description", description);
        role.getDynamicObjectCollection("roleentry").addNew().set("user", BusinessDataServiceHelper.loadSingle(1L, "bos_user"));
        // Saved here so callers can read the primary key and the service calls can load the bill
        // by that key.
        SaveServiceHelper.save(new DynamicObject[] { role });
        return role;
    }

    private static Object eval(String expression, BusinessModelVariableScope scope) {
        // The expression is created and evaluated inside a command of the engine's executor, and
        // the command's result, the expression's value, is returned; a parse error comes out of
        // here as the ELException the last assertion expects.
        return cfg.getCommandExecutor().execute(ctx -> cfg.getExpressionManager().createExpression(expression).getValue(scope));
    }

    @Test
    void operators() {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", "ZS-01");
        user.set("phone", "a,b,c");
        user.getDynamicObjectCollection("entryentity").addNew().set("position", "clerk");
        user.getDynamicObjectCollection("entryentity").addNew().set("position", "manager");
        // The bill goes into the scope both as its business model and as the transient variable
        // model that the expressions name; amount is an ordinary variable read by the juel part.
        BusinessModelVariableScope scope = new BusinessModelVariableScope(user);
        scope.setTransientVariable("model", user);
        scope.setVariable("amount", 150);
        // 'ZS-01' contains 'S-0' but not 'LS', and it is not empty, so all three parts hold.
        assertEquals(Boolean.TRUE, eval("${model.number LK 'S-0' && model.number NL 'LS' && notempty model.number}", scope));
        // Both sides fail: 'ZS-01' lacks 'LS', and it does contain 'ZS', so NL is false.
        assertEquals(Boolean.FALSE, eval("${model.number LK 'LS' || model.number NL 'ZS'}", scope));
        // The phone 'a,b,c' is compared as comma-separated items: 'b' is one of them, 'x' is not,
        // 'c' and 'a' are both present, and of 'x' and 'b' at least 'b' is.
        assertEquals(Boolean.TRUE, eval("${'b' IN model.phone && 'x' NI model.phone && model.phone CL 'c,a' && model.phone CAY 'x,b'}", scope));
        // CAL is expected to be false here; 'a' is an item but 'x' is not.
        assertEquals(Boolean.FALSE, eval("${model.phone CAL 'a,x'}", scope));
        // a condition on an entry field holds when one row meets it
        assertEquals(Boolean.TRUE, eval("${model.entryentity.position == 'manager'}", scope));
        // No row's position contains 'boss', so the entry condition fails.
        assertEquals(Boolean.FALSE, eval("${model.entryentity.position LK 'boss'}", scope));
        // and so does one on arithmetic over an entry field, worked out on each row
        user.getDynamicObjectCollection("entryentity").get(1).set("id", 7L);
        // On the row with id 7, (7 + 1) * 2 = 16 > 15 and -7 < -6, so both parts hold on that row.
        assertEquals(Boolean.TRUE, eval("${(model.entryentity.id + 1) * 2 > 15 && -model.entryentity.id < -6}", scope));
        // juel's own operators
        assertEquals(Boolean.TRUE, eval("${amount * 2 - 1 > 298 and not empty model.number ? amount % 7 == 3 : false}", scope));
        // Text after the ${} part is appended to its value, so the result is a String rather than
        // a Boolean.
        assertEquals("ZS-01!", eval("${model.number}!", scope));
        // LK with no right operand does not parse.
        assertThrows(ELException.class, () -> eval("${model.number LK}", scope));
    }

    /** A saved, enabled organisation type holding the organisation. */
    private static Object orgType(long org) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("wf_orgtype");
        // A unique number on each call lets a test create several types; status TRUE enables the
        // type, and its single entry row holds the given organisation.
        type.set("number", "OT" + System.nanoTime());
        type.set("status", Boolean.TRUE);
        type.getDynamicObjectCollection("entryentity").addNew().set("orgid", BusinessDataServiceHelper.loadSingle(org, "bos_org"));
        SaveServiceHelper.save(new DynamicObject[] { type });
        return type.getPkValue();
    }

    @Test
    void organisationTypeCondition() {
        DynamicObject bill = role("OT-" + System.nanoTime(), 1L, "");
        // The org unit is set only on the object in memory; eval reads it from the scope without a
        // save.
        bill.set("orgUnit", BusinessDataServiceHelper.loadSingle(100000L, "bos_org"));
        BusinessModelVariableScope scope = new BusinessModelVariableScope(bill);
        scope.setTransientVariable("model", bill);
        Object head = orgType(100000L);
        // This type's entry is loaded by the outsider's id, not by the bill's organisation, so BT
        // against it should fail and NBT should hold.
        Object other = orgType(outsider);
        assertEquals(Boolean.TRUE, eval("${model.orgUnit.id BT '" + head + "' && model.orgUnit.id NBT '" + other + "'}", scope));
        // Swapping the two types makes each part false, so the OR is false too.
        assertEquals(Boolean.FALSE, eval("${model.orgUnit.id BT '" + other + "' || model.orgUnit.id NBT '" + head + "'}", scope));
    }

    @Test
    void organisationTypeAndRoleConditionsFromOutsideTheEngine() {
        // One condition joins the organisation type test to the role test on the bill's manager;
        // it is built once and reused for both bills.
        String condition = "${model.orgUnit.id BT '" + orgType(100000L) + "' && model.manager.id BXWF '" + roleId + "'}";
        // Manager 1 is in roleId and the outsider is not, so only the first pass should yield
        // "true".
        for (long manager : new long[] { 1L, outsider }) {
            DynamicObject bill = role("OUT-" + System.nanoTime(), manager, "");
            bill.set("orgUnit", BusinessDataServiceHelper.loadSingle(100000L, "bos_org"));
            // Saved again after the org unit is set, because the service call below receives only
            // the bill's primary key and entity number, not the object.
            SaveServiceHelper.save(new DynamicObject[] { bill });
            // parseValue of ExpressionCalculatorUtil is called by class and method name through
            // the workflow service, and its result is compared as the text "true" or "false".
            assertEquals(String.valueOf(manager == 1L), ws.invokeParseExpression(ExpressionCalculatorUtil.class.getName(), "parseValue",
                    new Object[] { bill.getPkValue().toString(), "wf_role", condition }));
        }
    }

    private static String task(String id, String next) {
        // Each user task is named after its id and has the outsider as its participant; next is
        // the id of the outgoing flow.
        return shape(id, "UserTask", "\"name\":\"" + id + "\"," + participant(outsider), next);
    }

    /** Deploys start - UT1 - gateway - (condition) UT2 / (otherwise) UT3 - end for wf_role; returns the key. */
    private static String deploy(String condition) {
        // The gateway's two flows carry the condition and its negation, so exactly one of UT2 and
        // UT3 is reached; the nanoTime key makes each deployment distinct.
        return TestFlows.deploy("el" + System.nanoTime(), "el", "wf_role", "", shape("Start", "StartSignalEvent", "", "f1"), shape("f1", "SequenceFlow", "", "UT1"),
                task("UT1", "f2"), shape("f2", "SequenceFlow", "", "GW"), shape("GW", "ExclusiveGateway", "", "fy", "fn"),
                shape("fy", "SequenceFlow", "\"conditionExpression\":\"${" + condition + "}\"", "UT2"),
                shape("fn", "SequenceFlow", "\"conditionExpression\":\"${!(" + condition + ")}\"", "UT3"),
                task("UT2", "f3"), task("UT3", "f4"), shape("f3", "SequenceFlow", "", "End"),
                shape("f4", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", ""));
    }

    /** The condition of the tests: the bill's number, its manager's workflow role and its description's items. */
    private static final String CONDITION = "model.number LK 'EL-' && model.manager.id BXWF '%s' && model.description CAY 'hr,it'";

    /** Bills that meet the condition, and bills that each miss one part of it. */
    private static DynamicObject[] bills() {
        // One nanoTime suffix keeps each call's numbers unique. Index 0 meets every part: its
        // number contains 'EL-', manager 1 is in the role, and 'it,ops' shares 'it' with 'hr,it'.
        // Index 1 fails on the number, index 2 on its outsider manager, and index 3 because
        // 'ops,fin' holds neither 'hr' nor 'it'.
        String n = String.valueOf(System.nanoTime());
        return new DynamicObject[] { role("EL-" + n, 1L, "it,ops"), role("XX-" + n, 1L, "it,ops"),
                role("EL-b" + n, outsider, "it,ops"), role("EL-c" + n, 1L, "ops,fin") };
    }

    @Test
    void startCondition() {
        // The gateway condition is plain true here; what is tested is the start condition attached
        // below.
        String key = deploy("true");
        Long procDefId = query("select fid from t_wf_procdef where fkey = ?", key);
        BpmStartupItem item = new BpmStartupItem();
        item.setProcDefId(procDefId);
        item.setStartType("operation");
        item.setEntityNumber("wf_role");
        // Appending the key gives each deployment its own operation name, so the lookups below
        // cannot match another run's startup items.
        item.setOperation("submit" + key);
        // the condition comes as the rule's JSON, as the condition editor gives it
        ConditionalRuleEntity rule = new ConditionalRuleEntityImpl();
        rule.setExpression("${" + String.format(CONDITION, roleId) + "}");
        item.setCondition(ConditionalRuleConvertUtil.conditionalRuleToJson(rule));
        item.setAllowStart(true);
        // Stores the startup item, with its condition and allowStart, for the deployed process
        // definition.
        ws.getManagementService().updateBpmStartupCondition(procDefId, Collections.singletonList(item));
        DynamicObject[] bills = bills();
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            // The lookup uses the bill, its pk, the same operation and the entity type.
            Map<String, Object> found = ws.getRuntimeService().findFinalLatestProcessDefinitionByEntityType(bill,
                    bill.getPkValue().toString(), "submit" + key, "wf_role");
            // Only the first bill meets every part; each of the others misses one part and must
            // find no definition, with its number as the failure message.
            if (i == 0) {
                assertEquals(procDefId, found.get("id"));
            } else {
                assertNull(found, bill.getString("number"));
            }
        }
    }

    @Test
    void sequenceFlowCondition() throws InterruptedException {
        String key = deploy(String.format(CONDITION, roleId));
        DynamicObject[] bills = bills();
        for (int i = 0; i < bills.length; i++) {
            // Starts the process for this bill as the current request user.
            signal(key, "wf_role", bills[i].getPkValue().toString(), RequestContext.get().getUserId());
            // The root execution has parent id 0, and its id is the process instance id used to
            // find the tasks.
            Long procInstId = query("select fid from t_wf_execution where fbusinesskey = ? and fparentid = 0", bills[i].getPkValue().toString());
            assertNotNull(procInstId);
            // Runs jobs until one of the two tasks exists for this instance and returns which one;
            // null keeps it waiting.
            String taken = runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'UT2'", procInstId) != null ? "UT2"
                    : query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'UT3'", procInstId) != null ? "UT3" : null);
            // Only the first bill should reach UT2; each of the others takes the negated flow to
            // UT3.
            assertEquals(i == 0 ? "UT2" : "UT3", taken, bills[i].getString("number"));
        }
    }
}
