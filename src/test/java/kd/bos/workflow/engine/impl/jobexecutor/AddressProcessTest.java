/*
 * Deploys a business flow whose start item holds a condition on the bill number. Inside an engine
 * command, AddressProcessUtils.address is then run for the "audit" operation on two bills. The
 * flow must be found for the bill that meets the condition and not for the other.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import static kd.bos.host.TestFlows.*;
import static kd.bos.workflow.engine.impl.bpmn.BizFlowTest.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.util.AddressProcessUtils;

/** The addressing job's look-up after its licence check, on flows as their models are deployed. */
class AddressProcessTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void aStartConditionHeldByTheModelIsTakenByTheAddressingOfTheBillsOperation() {
        // nanoTime makes the key unique, so earlier deployed flows do not match.
        String key = "ac" + System.nanoTime();
        // Two bills of the same type; only yes is named in the condition.
        String yes = newBizBill(BILL_A);
        String no = newBizBill(BILL_A);
        // the start item's condition as the condition rule page gives the designer (its expression), kept in the saved model
        deployBizFlow(key, bizGraph(key, "audit", "", "", newUser()).replace("\"allowstart\":true",
                "\"allowstart\":true,\"condition\":{\"expression\":\"model.billno == 'NO-" + yes + "'\"}"));
        // address needs a command context, so it is run through the engine's command executor.
        ProcessEngineConfigurationImpl cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
        for (String bill : new String[] {yes, no}) {
            ProcessDefinitionStartInfo found = cfg.getCommandExecutor().execute(ctx -> AddressProcessUtils.address(ctx,
                    BusinessDataServiceHelper.loadSingle(Long.valueOf(bill), BILL_A), "audit", null));
            // The expected result is the flow key for yes and null for no; the bill id is the
            // failure message.
            assertEquals(bill.equals(yes) ? key : null, found == null ? null : found.getNumber(), bill);
        }
    }
}
