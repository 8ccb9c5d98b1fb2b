/*
 * Rebuilds the dispatch context of an event-subscription job and prepares the environment in which
 * its service runs. restoreEventContext parses the job's JSON configuration into an
 * EventDispatchContext. It rebuilds the event as an EntityEvent when an entity number is present,
 * or as a JsonEvent otherwise. It then hands the context to rebuildConfiguration, which reloads
 * the subscription row and rejects a changed service. changeContext takes that context and the
 * same configuration string and may switch the request user to a computed executor.
 * transferEvtLine copies the source events cached under the root job onto the current trace, and
 * clears both entries when the command context closes.
 */
package kd.bos.bec.engine.servicehanler;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.JsonEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.EventParticipantCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.RelationParticipantParser;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.AbstractJobHandler;
import kd.bos.workflow.exception.WFErrorCode;

public abstract class AbstractEventServiceJobHandler extends AbstractJobHandler {

    protected static Log logger = LogFactory.getLog(RelationParticipantParser.class);
    /**
     * Configuration key names; restoreEventContext reads the same key strings as literals rather
     * than through these constants.
     */
    public static final String SERVICEID = "serviceId";
    public static final String EVENTID = "eventId";

    public static final String EXPRESSION = "expression";
    public static final String SUBSCRIPTIONNUMBER = "subscriptionNumber";
    public static final String SUBSCRIPTIONID = "subscriptionId";
    public static final String SUBSCRIPTIONCONFIG = "subscriptionConfig";
    public static final String SERVICENUMBER = "serviceNumber";
    public static final String SERVICEIMPL = "serviceImpl";
    public static final String ERRORNOTIFY = "errorNotify";
    public static final String ERRORSTRATEGY = "errorStrategy";
    public static final String EXECUTORVALUE = "executorvalue";
    public static final String SERVICE = "service";

    @Override
    public String getType() {
        return null;
    }

    public String getName() {
        return "execute event operation service";
    }

    /**
     * An empty or missing configuration yields a blank context, which is still passed to
     * rebuildConfiguration.
     */
    public EventDispatchContext restoreEventContext(String configuration) {
        EventDispatchContext context = new EventDispatchContext();
        if (WfUtils.isNotEmpty(configuration)) {

            context = new EventDispatchContext();
            // The code expects a JSON object whose nested _requestContext_ and event entries come
            // back as maps and are cast as such.
            Map<String, Object> tmp = SerializationUtils.fromJsonString(configuration, Map.class);
            context.set_requestContext_((Map<String, Object>)tmp.get("_requestContext_"));
            context.setJson((String)tmp.get("json"));
            context.setSubscriptionId((Long)tmp.get("subscriptionId"));
            context.setSubscriptionConfig(getStringVal(tmp.get("subscriptionConfig")));
            context.setSubscriptionNumber(getStringVal(tmp.get("subscriptionNumber")));
            context.setServiceId((Long)tmp.get("serviceId"));
            context.setServiceNumber(getStringVal(tmp.get("serviceNumber")));
            // These three use String.valueOf, so an absent key becomes the text "null";
            // rebuildConfiguration overwrites them whenever the subscription row exists.
            context.setErrorNotify(String.valueOf(tmp.get("errorNotify")));
            context.setErrorStrategy(String.valueOf(tmp.get("errorStrategy")));
            context.setExecutorvalue(String.valueOf(tmp.get("executorvalue")));

            Map<String, Object> eventMap = (Map)tmp.get("event");
            if (eventMap != null) {

                String entityNumber = getStringVal(eventMap.get("entityNumber"));

                List<String> businesskeys = (List<String>)eventMap.get("businesskeys");
                Object source = eventMap.get("source");
                Long eventId = (Long)eventMap.get("eventId");
                String eventNumber = getStringVal(eventMap.get("eventNumber"));

                // A non-empty entityNumber marks an entity event carrying business keys and an
                // operation; otherwise only the id and number are kept on a JsonEvent, and the
                // JSON text stays in the context's json field.
                if (WfUtils.isNotEmpty(entityNumber)) {

                    EntityEvent event = new EntityEvent(String.valueOf(source));
                    event.setEntityNumber(entityNumber);
                    event.setBusinesskeys(businesskeys);
                    event.setOperation(getStringVal(eventMap.get("operation")));
                    event.setEventId(eventId);
                    event.setEventNumber(eventNumber);

                    context.setEvent(event);
                } else {

                    JsonEvent event = new JsonEvent(String.valueOf(source));
                    event.setEventId(eventId);
                    event.setEventNumber(eventNumber);

                    context.setEvent(event);
                }

            }
        }

        // Refreshes the subscription settings from the database, so the job runs with the current
        // configuration rather than the one saved when the job was created.
        return rebuildConfiguration(context);
    }

    /**
     * Expects edContext from restoreEventContext and the configuration string it came from; when
     * an executor resolves, the thread's request context is replaced by the saved one carrying
     * that user id.
     */
    public static void changeContext(String configuration, EventDispatchContext edContext) {
        String executorvalue = edContext.getExecutorvalue();
        String receiver = executorvalue;
        // 针对受托人，需要替换发起人的requestContext的user，使之成为受托人的信息;
        KDBizEvent event = edContext.getEvent();
        DynamicObject obj = null;
        VariableScope vs;
        if (event instanceof EntityEvent) {// 针对实体事件
            EntityEvent entityEvent = (EntityEvent)event;
            String entityNumber = entityEvent.getEntityNumber();
            List<String> businesskeys = entityEvent.getBusinesskeys();
            // Only the first business key is used, both to load the data object and to build the
            // variable scope.
            String busineseeKey = businesskeys.get(0);
            obj = BusinessDataServiceHelper.loadSingle(busineseeKey, entityNumber);
            vs = new BusinessModelVariableScope(busineseeKey, entityNumber);
        } else {// 针对json事件
            // JSON events have no data object, so obj stays null and variables come from the json
            // text inside the configuration.
            Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);
            String json = (String)payload.get("json");
            vs = new EventModelVariableScope(json);
        }

        // The executor expression from executorvalue is resolved against the object, the scope and
        // the context into a list of user ids.
        List<Long> participantList =
            EventParticipantCalculatorUtil.participantCalculator(receiver, obj, vs, edContext);
        if (!participantList.isEmpty()) {
            Long participant = participantList.get(0);
            List<Long> userEnable = new ArrayList<>();
            userEnable.add(participant);
            // The first user must be enabled; a disabled one aborts the job with an error that
            // carries the configuration text. isUserEnable is asked about this single id, and its
            // map is read for that id.
            if (!UserServiceHelper.isUserEnable(userEnable).get(participant)) {
                throw new KDException(
                    new ErrorCode("bos.wf.Event.AbstractEventServiceJobHandler.error",
                        ResManager.loadKDString("操作执行人解析失败", "AbstractEventServiceJobHandler_1", "bos-wf-engine")),
                    configuration);
            }
        }
        // With an empty list the current request context is left as it was.
        if (!participantList.isEmpty()) {// 当前只取第一个元素作为受托人
            Long participant = participantList.get(0);

            // The configuration is parsed again so that only userId in the saved _requestContext_
            // changes, e.g. a first participant 1001 sets userId to "1001", before the whole
            // payload is restored as the current request context.
            Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);
            Map context = (Map)payload.get("_requestContext_");
            context.put("userId", participant.toString());
            payload.put("_requestContext_", context);

            JSONObject json = new JSONObject(payload);
            WfUtils.restoreRequestContext(json.toString());
        }

    }

    /**
     * Looks up the subscription by id on the workflow route; with no matching row the context is
     * returned unchanged.
     */
    public static EventDispatchContext rebuildConfiguration(EventDispatchContext edContext) {

        StringBuilder sbs = new StringBuilder();
        sbs.append("SELECT ").append("fid, ").append("fnumber, ").append("fserviceconfig, ").append("ferrorstrategy, ")
            .append("ferrornotify, ").append("fexecutorvalue, ").append("fservice ").append("from ")
            .append("t_evt_subscription ").append("where fid = ? ");

        try (DataSet ds =
            DB.queryDataSet("be.subscription", DBRoute.workflow, sbs.toString(), new Object[] {edContext.getSubscriptionId()})) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();

                // 如果订阅的服务与刚开始触发事件时不一致，抛出错误
                if (((Long)row.get("fservice")).longValue() != edContext.getServiceId().longValue()) {
                    throw new KDException(WFErrorCode.bizEventError(), String.format(ResManager.loadKDString(
                        "服务发生改变，无法被激活。", "AbstractEventServiceJobHandler_0", "bos-wf-engine")));
                }

                // Values from the row replace those restored from the job, so edits to the config,
                // the error handling or the executor made after the event fired apply to this run.
                edContext.setSubscriptionId(row.getLong("fid"));
                edContext.setSubscriptionConfig((String)row.get("fserviceconfig"));
                edContext.setSubscriptionNumber((String)row.get("fnumber"));
                edContext.setErrorNotify((String)row.get("ferrornotify"));
                edContext.setExecutorvalue((String)row.get("fexecutorvalue"));
                edContext.setErrorStrategy((String)row.get("ferrorstrategy"));
            }
        }

        return edContext;
    }

    /**
     * sb collects a readable trace of what was found for the caller; the chain is looked up by the
     * root job id, not by this job's own id.
     */
    public void transferEvtLine(EvtJobEntity job, CommandContext commandContext, StringBuilder sb) {
        // 事件链路还原
        Long rootJobId = job.getRootJobId();
        String[] eventBizKey = EvtCacheHelper.getSourceEvtsByJob(rootJobId);
        sb.append(String
            .format(ResManager.loadKDString("获取job[%s]的事件链路", "AbstractEventServiceJobHandler_2", "bos-wf-engine"), rootJobId));
        if (eventBizKey != null && eventBizKey.length > 0) {
            String evtLineInfo = WfUtils.listToString(Arrays.asList(eventBizKey), ",");
            String traceId = RequestContext.get().getTraceId();
            sb.append(String.format(ResManager.loadKDString("%s,并设置trace[%s]的事件链路为[%s]",
                "AbstractEventServiceJobHandler_3", "bos-wf-engine"), evtLineInfo, traceId, evtLineInfo));
            // Copies the root job's source events onto the current trace id so they are reachable
            // through the trace as well.
            EvtCacheHelper.setSourceEvtsByTrace(traceId, eventBizKey);

            // Both cache entries are removed only when the command context closes, so they remain
            // available for the whole command.
            commandContext.addCloseListener(new DefaultCommandContextCloseListener("event shower") {
                @Override
                public void closed(CommandContext commandContext) {
                    super.closed(commandContext);
                    log.info(String.format("删除job[%s]的事件链路", rootJobId));
                    EvtCacheHelper.removeSourceEvtsByJob(rootJobId);
                    EvtCacheHelper.removeSourceEvtsByTrace(traceId);
                }
            });
        } else {
            // An absent or empty chain only completes the message; no cache entry is written and
            // no listener is added.
            sb.append("null or empty。");
        }
    }
}
