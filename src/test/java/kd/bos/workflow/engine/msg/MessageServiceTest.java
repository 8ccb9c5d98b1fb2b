/*
 * Registers a msg_channel whose service class is Recording, so to-dos and messages sent through
 * the engine are written as strings into the shared CALLS list. Each test sends inside an engine
 * command and then runs AcquireAsyncJobsDueTask, so the jobs made by the sending reach the channel
 * before CALLS is checked. The DingTalk tests instead deploy real flows inside withDingTalk, drive
 * approvals and completions, and compare the updates it records and each user's badge count in a
 * distributed cache. CALLS is not cleared between tests, so each check looks for entries carrying
 * fresh ids.
 */
package kd.bos.workflow.engine.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.bos.host.TestFlows.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.AcquireAsyncJobsDueTask;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.msg.cmd.MessageScheduleHelper;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

/** The engine's message service: to-dos and node messages become jobs that the scheduler hands to the channel handler. */
class MessageServiceTest {
    /**
     * A random channel number keeps each run's channel apart; every to-do and message here uses it
     * as the notify type.
     */
    private static final String CHANNEL = "todo" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    /**
     * Shared by every test and by the handler instances the engine makes from the class name, so
     * checks search it instead of counting it.
     */
    static final List<String> CALLS = new ArrayList<>();
    /**
     * The saved channel's id, which taskMessageChannels receives.
     */
    private static long channelId;

    /** A to-do channel that keeps the calls it is given. */
    public static class Recording extends AbstractMessageServiceHandler {
        public void createToDo(MessageContext ctx, ToDoInfo info) {
            // Records kind, task id and user list, e.g. "create 42 [7]" for task 42 and user 7.
            CALLS.add("create " + info.getTaskId() + " " + info.getUserIds());
        }

        public void dealToDo(MessageContext ctx, ToDoInfo info) {
            CALLS.add("deal " + info.getTaskId() + " " + info.getUserIds());
        }

        public void deleteToDo(MessageContext ctx, ToDoInfo info) {
            CALLS.add("delete " + info.getTaskId());
        }

        public void sendMessage(MessageContext ctx, MessageInfo message) {
            CALLS.add("message " + message.getId());
        }
    }

    @BeforeAll
    static void boot() {
        Launcher.boot();
        DynamicObject ch = BusinessDataServiceHelper.newDynamicObject("msg_channel");
        // The id is set explicitly so it is known before the save and can be passed to
        // taskMessageChannels.
        channelId = ID.genLongId();
        ch.set("id", channelId);
        ch.set("number", CHANNEL);
        ch.set("name", CHANNEL);
        // The engine is given the handler by its class name.
        ch.set("serviceclass", Recording.class.getName());
        ch.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[]{ch});
    }

    /** Runs the work in a command of the engine, then the scheduled task that hands due jobs to their handlers. */
    private static void inCommandThenSchedule(Consumer<CommandContext> work) {
        ProcessEngineConfigurationImpl pf = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
        // The work runs inside an engine command, which gives the send helpers a command context.
        pf.getCommandExecutor().execute(new Command<Void>() {
            public Void execute(CommandContext commandContext) {
                work.accept(commandContext);
                return null;
            }
        });
        // The scheduler runs only after the command has returned, so the jobs the work created are
        // there to be acquired.
        new AcquireAsyncJobsDueTask().execute(RequestContext.get(), new HashMap<>());
    }

    private static ToDoInfo toDo(long taskId, long user, ToDoInfo.State state) {
        ToDoInfo info = new ToDoInfo();
        info.setTaskId(taskId);
        List<Long> users = new ArrayList<>();
        users.add(user);
        // A single receiving user.
        info.setUserIds(users);
        // Routes the to-do to the recording channel.
        info.setNotifyType(CHANNEL);
        info.setTitle("to-do " + taskId);
        info.setState(state);
        return info;
    }

    private static MessageContext context(long taskId) {
        // The context carries only the task id.
        MessageContext ctx = new MessageContext();
        ctx.setTaskId(taskId);
        return ctx;
    }

    @Test
    void toDoOfALiveTaskIsCreatedThenDealtAtTheChannel() {
        long taskId = ID.genLongId();
        long gone = ID.genLongId();
        // Only taskId is saved as a wf_task row; gone never exists.
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("wf_task");
        task.set("id", taskId);
        SaveServiceHelper.save(new DynamicObject[]{task});

        inCommandThenSchedule(cc -> {
            MessageScheduleHelper.sendToDoAsync(context(taskId), toDo(taskId, 7L, ToDoInfo.State.NEW));
            MessageScheduleHelper.sendToDoAsync(context(gone), toDo(gone, 7L, ToDoInfo.State.NEW));
        });
        // "[7]" is the printed form of the one-user list.
        assertTrue(CALLS.contains("create " + taskId + " [7]"));
        // gone has no task row, so no create call may start with its id.
        assertTrue(CALLS.stream().noneMatch(c -> c.startsWith("create " + gone)), "a removed task gets no to-do");

        // A deal request for the same task reaches the channel as a deal call.
        inCommandThenSchedule(cc -> MessageScheduleHelper.sendDealToDoAsync(context(taskId), toDo(taskId, 7L, ToDoInfo.State.NEW)));
        assertTrue(CALLS.contains("deal " + taskId + " [7]"));
    }

    @Test
    void nodeMessageGoesThroughTheMessageCentreToTheChannel() {
        // A random receiver id means only this test's message can match the query below.
        long user = ID.genLongId();
        MessageInfo info = new MessageInfo();
        info.setTitle("node message");
        info.setContent("sent for a node");
        List<Long> users = new ArrayList<>();
        users.add(user);
        info.setUserIds(users);
        info.setNotifyType(CHANNEL);
        info.setType("message");

        // The context holds a random task id, as a node message needs no real task.
        inCommandThenSchedule(cc -> MessageServiceUtil.getMessageService().sendMessage(context(ID.genLongId()), info));

        // The receiver table must hold exactly one row for the user, and its message id is the id
        // the channel recorded.
        List<DynamicObject> received = QueryServiceHelper.query("wf_msg_msgreceiver", "messageid",
            new QFilter[]{new QFilter("receiverid", "=", user)});
        assertEquals(1, received.size());
        assertTrue(CALLS.contains("message " + received.get(0).getLong("messageid")));
    }

    @Test
    void dealingATaskDealsTheDealersToDoOnTheTaskChannels() {
        long taskId = ID.genLongId();
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("wf_task");
        task.set("id", taskId);
        SaveServiceHelper.save(new DynamicObject[]{task});
        // The task's channels are given as a comma-delimited id list, here holding only the
        // recording channel.
        taskMessageChannels("," + channelId + ",");

        // Deals user 9's to-do on the task entity found inside the command; CALLS is the failure
        // message.
        inCommandThenSchedule(cc -> cc.getMessageService().dealToDo(cc.getTaskEntityManager().findById(taskId), 9L));
        assertTrue(CALLS.contains("deal " + taskId + " [9]"), CALLS.toString());
    }

    private static final String DECISIONS = ",\"decisionOptions\":[{\"number\":\"Consent\",\"name\":\"同意\",\"auditType\":\"approve\"}]";
    /**
     * Finds a user's DingTalk to-do id for a node by joining through the task.
     */
    private static final String DING_TODO = "select d.fdtodoid from t_wf_msg_dingtodo d join t_wf_task t on t.fid = d.ftaskid where d.fuserid = ? and t.ftaskdefid = ?";
    /**
     * The reverse look-up: the task of a DingTalk to-do and user.
     */
    private static final String TASK_OF = "select ftaskid from t_wf_msg_dingtodo where fdtodoid = ? and fuserid = ?";

    /** An approval (its quick part, then its compensation job) and a direct completion each deal the handler's DingTalk to-do once. */
    @Test
    void anApprovalDealsTheApproversDingTalkToDoOnceAndHerBadgeComesBackWithHerNextToDo() throws Exception {
        long approver = newUser();
        // withDingTalk passes the list of recorded to-do updates and watches the users given after
        // the callback.
        withDingTalk(updates -> {
            // All three nodes belong to the one approver, so each step gives her a new to-do.
            String key = deploy("ding" + System.nanoTime(), "审批流", "bos_user", "", shape("Start", "StartSignalEvent", "", "f0"),
                shape("f0", "SequenceFlow", "", "AT1"), shape("AT1", "AuditTask", "\"name\":\"审批\"," + participant(approver) + DECISIONS, "f1"),
                shape("f1", "SequenceFlow", "", "UT1"), shape("UT1", "UserTask", "\"name\":\"办理\"," + participant(approver), "f2"),
                shape("f2", "SequenceFlow", "", "AT2"), shape("AT2", "AuditTask", "\"name\":\"复核\"," + participant(approver) + DECISIONS, "f3"),
                shape("f3", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", ""));
            String bill = String.valueOf(newUser());
            signal(key, "bos_user", bill, "1");
            Long first = runJobsUntil(() -> query(DING_TODO, approver, "AT1"));
            // With one open to-do, her badge is "1".
            assertEquals("1", badge(approver));

            // an approval on the approval page: its quick part, then its compensation job
            agree(query(TASK_OF, String.valueOf(first), approver), approver);
            // Waits until her to-do for UT1 exists.
            Long handle = runJobsUntil(() -> query(DING_TODO, approver, "UT1"));
            // a direct completion
            ProcessEngines.getDefaultProcessEngine().getTaskService().complete(query(TASK_OF, String.valueOf(handle), approver), approver, new HashMap<>());
            assertNotNull(runJobsUntil(() -> query(DING_TODO, approver, "AT2")));
            // Waits until the bill has no unfinished job record, so compensation jobs are done
            // before the updates are read.
            assertTrue(runJobsUntil(() -> query("select count(*) from t_wf_jobrecord where fbusinesskey = ? and fendtime is null", bill) == 0L));

            // The updates are sorted so that their order does not matter: each dealt to-do appears
            // once, as COMPLETED.
            assertEquals(List.of(first + " COMPLETED", handle + " COMPLETED"), updates.stream().sorted().toList(),
                "each dealt to-do is completed once, not cancelled");
            assertEquals("1", badge(approver), "her badge went down by one with each handling and up again with her next to-do");
        }, approver);
    }

    /**
     * bob approves a task of three candidates on the approval page, then carl completes the next one through the service:
     * each other candidate's DingTalk to-do is cancelled once, so each badge drops by one and comes back with the next to-do.
     * All its to-dos go into the one DingTalk instance that the instance's end closes.
     */
    @Test
    void aCompletionCancelsEachOtherCandidatesDingTalkToDoOnce() throws Exception {
        long ann = newUser(), bob = newUser(), carl = newUser();
        withDingTalk(updates -> {
            // All three users are candidates of both nodes.
            String all = "\"participant\":{\"participant\":[" + person(ann) + "," + person(bob) + "," + person(carl) + "]}";
            String key = deploy("ding" + System.nanoTime(), "审批流", "bos_user", "", shape("Start", "StartSignalEvent", "", "f0"),
                shape("f0", "SequenceFlow", "", "AT1"), shape("AT1", "AuditTask", "\"name\":\"审批\"," + all + DECISIONS, "f1"),
                shape("f1", "SequenceFlow", "", "UT1"), shape("UT1", "UserTask", "\"name\":\"办理\"," + all, "f2"),
                shape("f2", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", ""));
            String bill = String.valueOf(newUser());
            signal(key, "bos_user", bill, "1");
            Long annAt1 = runJobsUntil(() -> query(DING_TODO, ann, "AT1"));
            Long bobAt1 = runJobsUntil(() -> query(DING_TODO, bob, "AT1"));
            Long carlAt1 = runJobsUntil(() -> query(DING_TODO, carl, "AT1"));

            // bob approves his AT1 task on the approval page.
            agree(query(TASK_OF, String.valueOf(bobAt1), bob), bob);
            Long annUt1 = runJobsUntil(() -> query(DING_TODO, ann, "UT1"));
            Long bobUt1 = runJobsUntil(() -> query(DING_TODO, bob, "UT1"));
            Long carlUt1 = runJobsUntil(() -> query(DING_TODO, carl, "UT1"));
            // No job of the bill may still be running before the badges are read.
            assertTrue(runJobsUntil(() -> query("select count(*) from t_wf_jobrecord where fbusinesskey = ? and fendtime is null", bill) == 0L));
            assertEquals(List.of("1", "1", "1"), List.of(badge(ann), badge(bob), badge(carl)), "each badge is back with the next to-do");
            // Shared tail of the queries over the three users' DingTalk to-dos.
            String ofThem = " from t_wf_msg_dingtodo where fuserid in (?, ?, ?)";
            // The six to-dos of the two nodes share one DingTalk instance.
            assertEquals(1L, query("select count(distinct fdprocinstid)" + ofThem, ann, bob, carl), "all six to-dos are in one DingTalk instance");
            // With one distinct value, max returns that instance.
            Long dingInstance = query("select max(fdprocinstid)" + ofThem, ann, bob, carl);

            // carl completes UT1, the last node, so the instance ends.
            ProcessEngines.getDefaultProcessEngine().getTaskService().complete(query(TASK_OF, String.valueOf(carlUt1), carl), carl, new HashMap<>());
            assertTrue(runJobsUntil(() -> query("select count(*) from t_wf_jobrecord where fbusinesskey = ? and fendtime is null", bill) == 0L));

            // The handlers' to-dos, bob's at AT1 and carl's at UT1, are completed; the other four
            // are cancelled, and the instance itself is completed. Both lists are sorted before
            // comparing.
            assertEquals(List.of(annAt1 + " CANCELED", bobAt1 + " COMPLETED", carlAt1 + " CANCELED",
                    annUt1 + " CANCELED", bobUt1 + " CANCELED", carlUt1 + " COMPLETED", "instance " + dingInstance + " COMPLETED").stream().sorted().toList(),
                updates.stream().sorted().toList(), "each other candidate's to-do is cancelled once, the handler's completed once");
            // After the end, no DingTalk to-do row remains for the three users.
            assertEquals(0L, query("select count(*)" + ofThem, ann, bob, carl),
                "at the instance's end its to-dos, dealt or cancelled, are handled and removed");
            assertEquals(List.of("0", "0", "0"), List.of(badge(ann), badge(bob), badge(carl)));
        }, ann, bob, carl);
    }

    /** The user's to-do badge count kept for pushing to her browser. */
    private static String badge(long user) {
        // Read from the MESSAGE_SERVICE cache region under the account's badge key, with the user
        // id as field.
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("MESSAGE_SERVICE")
            .get(RequestContext.get().getAccountId() + ".msg.badge.count", String.valueOf(user));
    }
}
