/*
 * Registers a message channel whose handler records each to-do it receives, makes it the task
 * message channel, and starts a process with one audit task. CreateToDoCmd is then run directly
 * for that task inside the engine's executor. The recorded entries must then hold exactly one
 * to-do, for that task and its participant, and the earlier channel setting is restored
 * afterwards.
 */
package kd.bos.workflow.engine.msg.cmd;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

/** A task's to-do created on the spot (not through a job). */
class CreateToDoCmdTest {
    /**
     * Shared between the handler and the test; a copy-on-write list, so entries added from any
     * thread are visible when the test reads it.
     */
    static final List<String> CREATED = new CopyOnWriteArrayList<>();

    /** A channel that takes to-dos at once and keeps those it is given. */
    public static class AtOnce extends AbstractMessageServiceHandler {
        public boolean canSynch() {
            return true;
        }

        public void createToDo(MessageContext ctx, ToDoInfo info) {
            // Records the task id and the user-id list as one text, which the test compares as a
            // whole.
            CREATED.add(info.getTaskId() + " " + info.getUserIds());
        }

        public void dealToDo(MessageContext ctx, ToDoInfo info) {
        }

        public void deleteToDo(MessageContext ctx, ToDoInfo info) {
        }

        public void sendMessage(MessageContext ctx, MessageInfo message) {
        }
    }

    @Test
    void aToDoCreatedSynchronouslyReachesTheChannelAtOnce() throws InterruptedException {
        Launcher.boot();
        DynamicObject ch = BusinessDataServiceHelper.newDynamicObject("msg_channel");
        ch.set("id", ID.genLongId());
        ch.set("number", "atonce" + System.nanoTime());
        ch.set("serviceclass", AtOnce.class.getName());
        ch.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[] {ch});
        // Sets this channel as the task message channel list and keeps the previous value, which
        // finally puts back.
        String before = taskMessageChannels("," + ch.getPkValue() + ",");
        try {
            long user = newUser();
            String key = deploy("td" + System.nanoTime(), "待办", "bos_user", "", shape("Start", "StartSignalEvent", "", "f0"),
                    shape("f0", "SequenceFlow", "", "AT1"), shape("AT1", "AuditTask", "\"name\":\"审批\"," + participant(user)
                    + ",\"decisionOptions\":[{\"number\":\"Consent\",\"name\":\"同意\",\"auditType\":\"approve\"}]", "f1"),
                    shape("f1", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", ""));
            String bill = String.valueOf(newUser());
            signal(key, "bos_user", bill, "1");
            Long taskId = runJobsUntil(() -> query("select t.fid from t_wf_task t join t_wf_execution e on e.fid = t.fprocinstid where e.fbusinesskey = ?", bill));
            // Starting the flow may already have sent to-dos through this channel, so clearing
            // leaves only those that come from the command below.
            CREATED.clear();
            ((ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration())
                    .getCommandExecutor().execute(new CreateToDoCmd(taskId, null, false));
            // Exactly one entry is expected: the task id and the participant's id in list form.
            assertEquals(List.of(taskId + " [" + user + "]"), CREATED);
        } finally {
            taskMessageChannels(before);
        }
    }
}
