package kd.bos.workflow.engine.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.id.ID;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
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
    private static final String CHANNEL = "todo" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    static final List<String> CALLS = new ArrayList<>();
    private static long channelId;

    /** A to-do channel that keeps the calls it is given. */
    public static class Recording extends AbstractMessageServiceHandler {
        public void createToDo(MessageContext ctx, ToDoInfo info) {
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
        channelId = ID.genLongId();
        ch.set("id", channelId);
        ch.set("number", CHANNEL);
        ch.set("name", CHANNEL);
        ch.set("serviceclass", Recording.class.getName());
        ch.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[]{ch});
    }

    /** Runs the work in a command of the engine, then the scheduled task that hands due jobs to their handlers. */
    private static void inCommandThenSchedule(Consumer<CommandContext> work) {
        ProcessEngineConfigurationImpl pf = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
        pf.getCommandExecutor().execute(new Command<Void>() {
            public Void execute(CommandContext commandContext) {
                work.accept(commandContext);
                return null;
            }
        });
        new AcquireAsyncJobsDueTask().execute(RequestContext.get(), new HashMap<>());
    }

    private static ToDoInfo toDo(long taskId, long user, ToDoInfo.State state) {
        ToDoInfo info = new ToDoInfo();
        info.setTaskId(taskId);
        List<Long> users = new ArrayList<>();
        users.add(user);
        info.setUserIds(users);
        info.setNotifyType(CHANNEL);
        info.setTitle("to-do " + taskId);
        info.setState(state);
        return info;
    }

    private static MessageContext context(long taskId) {
        MessageContext ctx = new MessageContext();
        ctx.setTaskId(taskId);
        return ctx;
    }

    @Test
    void toDoOfALiveTaskIsCreatedThenDealtAtTheChannel() {
        long taskId = ID.genLongId();
        long gone = ID.genLongId();
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("wf_task");
        task.set("id", taskId);
        SaveServiceHelper.save(new DynamicObject[]{task});

        inCommandThenSchedule(cc -> {
            MessageScheduleHelper.sendToDoAsync(context(taskId), toDo(taskId, 7L, ToDoInfo.State.NEW));
            MessageScheduleHelper.sendToDoAsync(context(gone), toDo(gone, 7L, ToDoInfo.State.NEW));
        });
        assertTrue(CALLS.contains("create " + taskId + " [7]"));
        assertTrue(CALLS.stream().noneMatch(c -> c.startsWith("create " + gone)), "a removed task gets no to-do");

        inCommandThenSchedule(cc -> MessageScheduleHelper.sendDealToDoAsync(context(taskId), toDo(taskId, 7L, ToDoInfo.State.NEW)));
        assertTrue(CALLS.contains("deal " + taskId + " [7]"));
    }

    @Test
    void nodeMessageGoesThroughTheMessageCentreToTheChannel() {
        long user = ID.genLongId();
        MessageInfo info = new MessageInfo();
        info.setTitle("node message");
        info.setContent("sent for a node");
        List<Long> users = new ArrayList<>();
        users.add(user);
        info.setUserIds(users);
        info.setNotifyType(CHANNEL);
        info.setType("message");

        inCommandThenSchedule(cc -> MessageServiceUtil.getMessageService().sendMessage(context(ID.genLongId()), info));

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
        DynamicObject type = BusinessDataServiceHelper.loadSingle("msg_type", "id,number,channels", new QFilter[]{new QFilter("number", "=", "task")});
        if (type == null) {
            type = BusinessDataServiceHelper.newDynamicObject("msg_type");
            type.set("id", ID.genLongId());
            type.set("number", "task");
        }
        type.set("channels", "," + channelId + ",");
        SaveServiceHelper.save(new DynamicObject[]{type});
        MsgServiceCacheHelper.removeMessageTypeCache("task");

        inCommandThenSchedule(cc -> cc.getMessageService().dealToDo(cc.getTaskEntityManager().findById(taskId), 9L));
        assertTrue(CALLS.contains("deal " + taskId + " [9]"), CALLS.toString());
    }
}
