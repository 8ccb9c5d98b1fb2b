/*
 * Evaluates juel expressions from the engine's expression manager over a
 * BusinessModelVariableScope that joins process variables with a loaded bill. It picks the first
 * of two in-memory sequence flows whose condition holds, and runs extension compare types through
 * a parser factory. Each compare type is registered by code with its parser class name, then
 * parsed with juel's default type converter. The flow conditions and the workflow-role check run
 * inside engine commands.
 */
package kd.bos.workflow.engine.impl.el;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.odysseus.el.misc.TypeConverter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.comparetype.WfCompareTypeDto;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.el.comparetype.AllGtCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.AnyBelongCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.AnyEqualCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.AnyLtCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.ContainAllCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.ContainAnyCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.ExtCompareTypeParserFactory;
import kd.bos.workflow.engine.impl.el.comparetype.NotContainCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.el.comparetype.WfRoleCompareTypeParserImpl;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.exception.WFException;

/** Flow conditions evaluated with juel over process variables and the bill, and the compare types. */
class ExpressionManagerTest {
    /**
     * Engine configuration, set once in boot, giving the expression manager and the command
     * executor.
     */
    private static ProcessEngineConfigurationImpl cfg;

    @BeforeAll
    static void boot() {
        Launcher.boot();
        cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
    }

    /**
     * Builds a bare sequence flow out of gateway gw with the given condition, held in memory
     * without deployment.
     */
    private static SequenceFlow flow(String id, String condition) {
        SequenceFlow f = new SequenceFlow();
        f.setId(id);
        f.setSourceRef("gw");
        f.setConditionExpression(condition);
        return f;
    }

    @Test
    void flowConditionOverVariablesAndBill() {
        // the bill is the root organisation the host ships (bos_org 100000, number "100000")
        BusinessModelVariableScope scope = new BusinessModelVariableScope("100000", "bos_org");
        // amount is a process variable, and model is the bill in the expressions.
        scope.setVariable("amount", 150);
        ExpressionManager em = cfg.getExpressionManager();
        // 150 > 100 and the bill number equals "100000", so the expression gives TRUE.
        assertEquals(Boolean.TRUE, em.createExpression("${amount > 100 && model.number == '100000'}").getValue(scope));
        // model.name reads the bill's name field.
        assertEquals("总部", String.valueOf(em.createExpression("${model.name}").getValue(scope)));
        // An unknown variable makes evaluation throw WFException instead of giving null.
        assertThrows(WFException.class, () -> em.createExpression("${nosuch > 1}").getValue(scope));
        // hasTrueCondition is run inside a command, so it has a command context.
        String taken = cfg.getCommandExecutor().execute(ctx -> {
            // Flows are tried in order: for "small", 150 <= 100 is false; "big" holds, so its id
            // is returned.
            for (SequenceFlow f : Arrays.asList(flow("small", "amount <= 100"), flow("big", "amount > 100 && model.number == '100000'"))) {
                if (ConditionUtil.hasTrueCondition(f, scope)) {
                    return f.getId();
                }
            }
            return null;
        });
        assertEquals("big", taken);
    }

    private static boolean compare(String type, Class<?> parser, Object left, Object right) {
        // A new factory per call, so each check registers only its own type.
        ExtCompareTypeParserFactory factory = ExtCompareTypeParserFactory.newInstance();
        factory.registExtCompareTypeParser(new WfCompareTypeDto(type, null, true, true, null, null, parser.getName(), "F7", "F7", Boolean.FALSE));
        // Parses left against right with the registered parser and juel's default type converter.
        return factory.parserExtCompareType(type, left, right, TypeConverter.DEFAULT);
    }

    @Test
    void compareTypes() {
        // With ContainAllCompareTypeParserImpl, "a,b,c" holds both c and a, giving true; "a,b"
        // lacks d, giving false.
        assertTrue(compare("CAL", ContainAllCompareTypeParserImpl.class, "a,b,c", "c,a"));
        assertFalse(compare("CAL", ContainAllCompareTypeParserImpl.class, "a,b", "a,d"));
        // A list on the left works too: [a, b] shares b with "x,b".
        assertTrue(compare("CAY", ContainAnyCompareTypeParserImpl.class, Arrays.asList("a", "b"), "x,b"));
        assertFalse(compare("NOTC", NotContainCompareTypeParserImpl.class, "a,b", "b"));
        // A null left side holds nothing, so the not-contain check gives true.
        assertTrue(compare("NOTC", NotContainCompareTypeParserImpl.class, null, "b"));
        assertTrue(compare("ANI", AnyBelongCompareTypeParserImpl.class, "x,b", "a,b,c"));
        assertTrue(compare("ANEQ", AnyEqualCompareTypeParserImpl.class, "1,2", "2"));
        // Both 5 and 10.5 exceed 4, so the check is true; in "5,3", 3 does not, so it is false.
        assertTrue(compare("ALGT", AllGtCompareTypeParserImpl.class, "5,10.5", "4"));
        assertFalse(compare("ALGT", AllGtCompareTypeParserImpl.class, "5,3", "4"));
        // In "5,3", 3 is below 4, so the check is true.
        assertTrue(compare("ANLT", AnyLtCompareTypeParserImpl.class, "5,3", "4"));
        // A null left side gives false for ContainAnyCompareTypeParserImpl.
        assertFalse(compare("CAY", ContainAnyCompareTypeParserImpl.class, null, "a"));
    }

    @Test
    void userBelongsToWorkflowRole() {
        DynamicObject role = BusinessDataServiceHelper.newDynamicObject("wf_role");
        // A random number keeps each run's role apart from earlier saved roles.
        role.set("number", "el" + UUID.randomUUID().toString().substring(0, 8));
        // User 1 is the role's only entry.
        role.getDynamicObjectCollection("roleentry").addNew().set("user", BusinessDataServiceHelper.loadSingle(1L, "bos_user"));
        SaveServiceHelper.save(new DynamicObject[] {role});
        // The role id, known once it is saved, is the right side of both checks.
        Object roleId = role.getPkValue();
        // Both checks run inside one engine command: user 1 as a Long, then "1,2" as a string.
        boolean[] r = cfg.getCommandExecutor().execute(ctx -> new boolean[] {
            compare("BXWF", WfRoleCompareTypeParserImpl.class, 1L, roleId),
            compare("BXWF", WfRoleCompareTypeParserImpl.class, "1,2", roleId)});
        assertTrue(r[0]);
        // User 1 as a Long gives true; the string "1,2" gives false.
        assertFalse(r[1]);
    }
}
