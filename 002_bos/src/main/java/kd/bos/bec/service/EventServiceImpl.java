package kd.bos.bec.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventService;
import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.pojo.TriggerEventResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.EventDispatchJobsListener;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;

/**
 * 事件服务：触发事件时为事件的每个启用的订阅生成一个事件作业（evt_job），
 * 作业在事务提交后送入事件作业队列，由订阅的服务对应的处理器执行。
 */
public class EventServiceImpl implements IEventService {
    private static final Log logger = LogFactory.getLog(EventServiceImpl.class);
    /** 自定义（非内置）服务的处理类型；内置服务的实现即其处理类型 */
    private static final String EXT_SERVICE_HANDLER = "execute-ext-event";

    /**
     * Never throws for a failed trigger: any exception is logged and returned as a FAIL result
     * carrying the cause. An event with no active subscriptions gives SUCCESS with "0
     * subscriptions triggered".
     */
    @Override
    public Object triggerEventSubscribe(String eventNumber, String data) {
        try {
            DynamicObject event = QueryServiceHelper.queryOne("evt_event", "id,number,enable", new QFilter[]{new QFilter("number", "=", eventNumber)});
            if (event == null) {
                return new TriggerEventResult(TriggerEventResult.FAIL, "event " + eventNumber + " not found", null);
            }
            if (!isEnabled(event)) {
                return new TriggerEventResult(TriggerEventResult.FAIL, "event " + eventNumber + " is disabled", null);
            }
            Long eventId = event.getLong("id");
            // Only subscriptions with status "1" get a job. The service is read through the alias
            // serviceid, which createJob relies on.
            DynamicObject[] subscriptions = QueryServiceHelper.query("evt_subscription",
                "id,number,service.id serviceid,serviceconfig,errorstrategy,errornotify,executorvalue",
                new QFilter[]{new QFilter("event", "=", eventId), new QFilter("status", "=", "1")}).toArray(new DynamicObject[0]);
            ProcessEngineConfigurationImpl pf = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
            // All jobs are created inside one command. The close listener hands them to the queue
            // only after the command context closes, never while the inserts may still roll back.
            List<Long> jobIds = pf.getCommandExecutor().execute(new Command<List<Long>>() {
                @Override
                public List<Long> execute(CommandContext commandContext) {
                    List<EvtJobEntity> jobs = new ArrayList<>();
                    for (DynamicObject sub : subscriptions) {
                        jobs.add(createJob(pf, eventId, eventNumber, data, sub));
                    }
                    // No listener is registered when there are no jobs to dispatch.
                    if (!jobs.isEmpty()) {
                        commandContext.addCloseListener(new EventDispatchJobsListener(jobs));
                    }
                    List<Long> ids = new ArrayList<>();
                    for (EvtJobEntity j : jobs) {
                        ids.add(j.getId());
                    }
                    return ids;
                }
            });
            logger.info(String.format("event %s triggered, jobs %s", eventNumber, jobIds));
            return new TriggerEventResult(TriggerEventResult.SUCCESS, String.format("%s subscriptions triggered", jobIds.size()), null);
        } catch (Exception e) {
            logger.error(String.format("trigger event %s failed: %s", eventNumber, WfUtils.getExceptionStacktrace(e)));
            return new TriggerEventResult(TriggerEventResult.FAIL, e.getMessage(), e);
        }
    }

    /**
     * Builds and inserts one job for one subscription. An inner service runs under its own
     * implementation as handler type. A custom service, or a service id with no evt_service row,
     * runs under EXT_SERVICE_HANDLER.
     */
    private static EvtJobEntity createJob(ProcessEngineConfigurationImpl pf, Long eventId, String eventNumber, String data, DynamicObject sub) {
        Long serviceId = sub.getLong("serviceid");
        DynamicObject service = QueryServiceHelper.queryOne("evt_service", "id,number,innerservice,implementation", new QFilter[]{new QFilter("id", "=", serviceId)});
        String handlerType = service != null && service.getBoolean("innerservice") ? service.getString("implementation") : EXT_SERVICE_HANDLER;

        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("eventId", eventId);
        eventMap.put("eventNumber", eventNumber);
        eventMap.put("source", data);
        Map<String, Object> cfg = new HashMap<>();
        // The caller's request context is stored in the job configuration. The trigger data is
        // stored twice: as "json" and as the event source.
        cfg.put("_requestContext_", WfUtils.dumpRequestContext(RequestContext.get()));
        cfg.put("json", data);
        cfg.put("event", eventMap);
        cfg.put("subscriptionId", sub.getLong("id"));
        cfg.put("subscriptionNumber", sub.getString("number"));
        cfg.put("subscriptionConfig", sub.getString("serviceconfig"));
        cfg.put("serviceId", serviceId);
        cfg.put("serviceNumber", service == null ? null : service.getString("number"));
        cfg.put("errorStrategy", sub.getString("errorstrategy"));
        cfg.put("errorNotify", sub.getString("errornotify"));
        cfg.put("executorvalue", sub.getString("executorvalue"));

        EvtJobEntity job = pf.getEvtJobEntityManager().create();
        job.setJobType(EvtJobManager.JOBTYPE_EVENT);
        job.setJobHandlerType(handlerType);
        job.setJobHandlerConfiguration(SerializationUtils.toJsonString(cfg));
        job.setEventId(eventId);
        // 作业明细按事件（流程实例位）与服务（流程定义位）读取服务日志
        job.setProcessInstanceId(eventId);
        job.setProcessDefinitionId(serviceId);
        job.setBizKey(eventNumber);
        job.setRetries(pf.getAsyncExecutorNumberOfRetries());
        job.setSource(JobHandleStrategyFactory.genenateSource(DBRoute.workflow.getRouteKey()));
        job.setState(JobStateEnum.CREATED.getNumber());
        job.setCreateDate(new Date());
        // 作业自身的配置带有事件源（json），作为事件链路的根
        job.setId(ID.genLongId());
        job.setSrcJobId(job.getId());
        job.setRootJobId(job.getId());
        // Insert only after every field is set. The chain below is keyed by the root id, so it
        // needs the id first.
        pf.getEvtJobEntityManager().insert(job);
        // 事件链路：当前 trace 的源事件加上本事件
        List<String> chain = new ArrayList<>(Arrays.asList(EvtCacheHelper.getSourceEvtsByTrace(RequestContext.get().getTraceId())));
        chain.add(eventNumber);
        EvtCacheHelper.setSourceEvtsByJob(job.getRootJobId(), chain.toArray(new String[0]));
        return job;
    }

    /**
     * 事件是否启用：先读事件定义列表启用时写入的缓存（按事件编码点号前的分组），
     * 不在其中时看事件的启用状态（禁用为 "0"）。
     */
    private static boolean isEnabled(DynamicObject event) {
        // The group is the part before the first dot: "crm.order.save" gives "crm". A number with
        // no dot uses "defaultGroup".
        String eventNumber = event.getString("number");
        String group = eventNumber.contains(".") ? eventNumber.split("\\.")[0] : "defaultGroup";
        // A cache hit counts as enabled whatever the row says. Otherwise only an enable value of
        // "0" disables, so a null value counts as enabled.
        return Arrays.asList(EvtCacheHelper.getCacheEvent(group)).contains(eventNumber) || !"0".equals(event.getString("enable"));
    }

    /**
     * The plugin class needs a public no-arg constructor; a new instance is made on every call. A
     * null params array means a method with no arguments.
     */
    @Override
    public Object invokeEventPlugin(String plugin, String method, Object[] params) {
        Object[] args = params == null ? new Object[0] : params;
        try {
            Object target = Class.forName(plugin).getDeclaredConstructor().newInstance();
            for (Method m : target.getClass().getMethods()) {
                // Matched by name and parameter count only. Of several overloads with the same
                // count, the first one getMethods returns is called.
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(target, args);
                }
            }
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            // The plugin's own exception is unwrapped. A runtime exception is rethrown as is; a
            // checked one is wrapped in IllegalStateException.
            throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("event plugin " + plugin + " cannot be called: " + e.getMessage(), e);
        }
        // Reached only when no public method matched the name and count.
        throw new IllegalStateException("event plugin " + plugin + " has no method " + method);
    }
}
