/*
 * Works out which user ids take part in a workflow node and how multi-instance voting on a
 * YunzhijiaTask ends. The public getUserIds first looks for per-node entries in the
 * "dynParticipant" variable. Otherwise it resolves the node's participant models through condition
 * matching, a default model and type-specific parsers. It then may hand the list to a
 * "calculate_participant" listener, and finally rejects a non-empty list whose users are all
 * disabled. getNextTaskUsers repeats the resolution for previewing a later node, with condition
 * macros filled from the supplied maps, and it logs errors instead of throwing them. A static
 * parser map, shared by every instance, caches the parser for each type. hasCompleted and
 * isYunzhjiaTaskAgree read the loop counters and approve comments of the parent execution to
 * decide whether voting is finished and whether it passed.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.engine.identity.ParticipantPositionEntity;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFNullParticipantException;

/**
 * This implementation support:
 * <li>Role
 * <li>Person
 * <li>Conditional ParticipantModel
 * <li>Workflow Plugin for Participant
 */
public class ParticipantCalculatorImpl implements ParticipantCalculator {
    private Log logger = LogFactory.getLog(this.getClass());

    /**
     * Passed as the first argument of QueryServiceHelper.query in getOpenIds.
     */
    private static final String ALGOKEY = "kd.bos.workflow.engine.impl.calculator.ParticipantCalculatorImpl";

    /**
     * 参与人类型
     */
    private static final String PERSON = "person";
    /**
     * ROLE, RELATION and PLUGIN are compared with ParticipantModelEntity.getType() and go to the
     * three singleton parsers below. Every other type is resolved through the parsers map. PERSON
     * is also the type stored on cached position entries.
     */
    private static final String ROLE = "role";
    private static final String RELATION = "relation";
    private static final String PLUGIN = "plugin";
    /**
     * 默认选项：当前实例内的参与者数量
     */
    protected static final String NUMBER_OF_INSTANCES = "nrOfInstances";

    /**
     * 默认选项：本次分发尚未完成的参与者数量
     */
    protected static final String NUMBER_OF_ACTIVE_INSTANCES = "nrOfActiveInstances";

    /**
     * 默认选项：已完成参与者的数量
     */
    protected static final String NUMBER_OF_COMPLETED_INSTANCES = "nrOfCompletedInstances";

    /**
     * Keyed by participant type and static, so all calculators share it; synchronizedMap makes the
     * single put and get calls thread-safe. It gets "person" from the configuring constructor and
     * the extension types when a lookup misses. A parser built from a derived class name is never
     * stored, so it is created again on each call.
     */
    protected static Map<String, IWorkflowPlugin> parsers = Collections
            .synchronizedMap(new HashMap<String, IWorkflowPlugin>());

    protected static RelationParticipantParser relationParser = RelationParticipantParser
            .getInstance();
    protected static RoleParticipantParser roleParser = RoleParticipantParser
            .getInstance();
    protected static PluginParticipantParser pluginParser = PluginParticipantParser
            .getInstance();

    protected ProcessEngineConfigurationImpl processEngineConfiguration;

    /**
     * Leaves processEngineConfiguration null and registers nothing. The "person" entry exists only
     * if another instance was built with the other constructor.
     */
    public ParticipantCalculatorImpl() {

    }

    public ParticipantCalculatorImpl(
            ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
        // Each construction replaces the shared "person" entry with a fresh
        // PersonParticipantParser.
        parsers.put("person", new PersonParticipantParser());
    }

    /**
     * Turns one participant model into user ids. Plugin, relation and role types return straight
     * from their singleton parsers. Every other type goes through an IWorkflowPlugin, and that
     * result is logged before it is returned.
     */
    private List<Long> getUserIds(ParticipantModelEntity participantModelEntity,
                                 String businessKey, VariableScope variableScope) {
        String type = participantModelEntity.getType();

        if (PLUGIN.equals(type)) {
            return pluginParser.getUsers(variableScope, participantModelEntity);
        } else if (RELATION.equals(type)) {
            return relationParser.getUsers(variableScope, participantModelEntity,
                    businessKey);
        } else if (ROLE.equals(type)) {
            return roleParser.getUsers(participantModelEntity,
                    WfUtils.getEntityNumberFromVariableScope(variableScope), businessKey);
        }

        IWorkflowPlugin parser = parsers.get(participantModelEntity.getType());
        // On a cache miss, every extension config is loaded and put into the shared map. This also
        // replaces parsers already cached for those numbers before the lookup is tried again.
        if (parser == null) {
            List<ParticipantModelCfgEntity> cfgs = Context.getCommandContext()
                    .getParticipantModelCfgEntityManager()
                    .getExtendParticipantModelCfgs();
            if (cfgs != null && cfgs.size() > 0) {
                for (ParticipantModelCfgEntity cfg : cfgs) {
                    parsers.put(cfg.getNumber(),
                            (IWorkflowPlugin) TypesContainer.createInstance(cfg.getParser()));
                }
            }

            parser = parsers.get(participantModelEntity.getType());
            String clazz = null;
            if (parser == null) {
                // For a type with no configured parser, the class name is built from the type,
                // e.g. "dept" gives kd.bos.workflow.engine.impl.calculator.DeptParticipantParser.
                clazz = getParserClass(participantModelEntity);
                Object parserInstance = TypesContainer.createInstance(clazz);
                // A null instance also fails this check, so an unknown class ends in
                // participantParserNotFoundError rather than a null parser.
                if (!(parserInstance instanceof IWorkflowPlugin)) {
                    throw new KDException(WFErrorCode.participantParserNotFoundError());
                }
                parser = (IWorkflowPlugin) parserInstance;
            }
        }

        List<Long> ret = null;
        DynamicObject pme = participantModelEntity.getDynamicObject();
        String entityNumber = WfUtils.getEntityNumberFromVariableScope(variableScope);
        DynamicObject model = null;
        // A business-model scope supplies its bill and a pre-computation scope supplies its
        // transient bill. The parser then works on that in-memory object; otherwise it receives
        // only businessKey and must look the bill up itself.
        if (variableScope instanceof BusinessModelVariableScope) {
            model = ((BusinessModelVariableScope) variableScope).getModel();
        } else if (variableScope instanceof PreComputatorExecutionEntityImpl) {
            model = ((PreComputatorExecutionEntityImpl) variableScope).getTransientBill();
        }

        if (null != model) {
            ret = parser.calcUserIds(pme, entityNumber, model);
        } else {
            ret = parser.calcUserIds(pme, entityNumber, businessKey);
        }

        logger.info(String.format("[%s-%s]计算的参与人是[%s]", type, businessKey,
                WfUtils.listToString(ret, ",")));
        return ret;
    }

    /**
     * Reads the "userPosition" JSON from the model, a map from user-id strings to position ids,
     * e.g. {"1001": 55}. For each entry it loads the "position" field of that bos_userposition
     * record, using an empty LocaleString when the record is missing. It then caches a
     * PERSON-typed ParticipantPositionEntity in the current command context. This costs one query
     * per entry, and nothing happens when the field is null.
     */
    protected void putUserPositionToCache(DynamicObject pme) {

        CommandContext commandContext = Context.getCommandContext();
        String userPosition = (String) pme.get("userPosition");

        if (userPosition != null) {
            Map<String, Long> userPositionMap = (Map<String, Long>) SerializationUtils
                    .fromJsonString(userPosition, Map.class);
            Set<Map.Entry<String, Long>> userPositionEntry = userPositionMap.entrySet();
            Iterator<Map.Entry<String, Long>> userPositionIterator = userPositionEntry
                    .iterator();
            while (userPositionIterator.hasNext()) {
                Map.Entry<String, Long> userPositionOne = userPositionIterator.next();
                // The keys are strings in the JSON, so they are parsed to Long here. A key that is
                // not numeric throws NumberFormatException.
                Long userId = Long.valueOf(userPositionOne.getKey());
                Long userPositionId = userPositionOne.getValue();
                QFilter[] qFilter = { new QFilter("id", "=", userPositionId) };
                DynamicObject positionDynamicObject = BusinessDataServiceHelper
                        .loadSingle("bos_userposition", "position", qFilter);
                ILocaleString positionName = new LocaleString();
                if (positionDynamicObject != null) {
                    positionName = positionDynamicObject.getLocaleString("position");
                }
                ParticipantPositionEntity participantPositionEntity = new ParticipantPositionEntity(
                        userId, positionName, PERSON);
                commandContext.putUserPosoitionCache(participantPositionEntity);
            }
        }
    }

    /**
     * Calculates participants with record=false, which runs the dynamic-participant, listener and
     * disabled-user checks, and then maps them to open ids.
     */
    @Override
    public List<String> getOpenIds(Long procInstId, String taskActivityId,
                                   String businessKey, VariableScope variableScope) {
        List<Long> userIdList = this.getUserIds(procInstId, taskActivityId, businessKey,
                variableScope, false);
        return this.getOpenIds(userIdList);
    }

    /**
     * An empty input returns a new empty list without querying; a null input throws at isEmpty.
     * Only enabled users with a non-empty useropenid contribute, so the result can be shorter than
     * the input, and it follows the query's row order.
     */
    @Override
    public List<String> getOpenIds(List<Long> userIdList) {
        List<String> openidList = new ArrayList<String>();
        if (userIdList.isEmpty()) {
            return openidList;
        }

        QFilter[] filters = new QFilter[] { new QFilter("id", "in", userIdList),
                new QFilter("enable", "=", '1') };
        DynamicObjectCollection dc = QueryServiceHelper.query(ALGOKEY, "bos_user",
                "id, useropenid", filters, null);
        for (DynamicObject obj : dc) {
            String openid = obj.getString("useropenid");
            if (WfUtils.isNotEmpty(openid)) {
                openidList.add(openid);
            }
        }
        return openidList;
    }

    /**
     * The rule is evaluated under a key built from its element id plus "participant", so
     * participant conditions are kept apart from other conditions on the same element.
     */
    private boolean match(ConditionalRuleEntity conditionalRule,
                          VariableScope variableScope) {
        String key = ConditionUtil.getConInstKey(conditionalRule.getElementid(),
                "participant");
        return ConditionUtil.hasTrueCondition(conditionalRule, variableScope, key);
    }

    /**
     * The type must be non-empty, because charAt(0) throws on an empty string. Only the first
     * letter is upper-cased and the rest is kept as is.
     */
    private String getParserClass(ParticipantModelEntity pme) {
        String type = pme.getType();
        type = String.valueOf(type.charAt(0)).toUpperCase() + type.substring(1);
        return "kd.bos.workflow.engine.impl.calculator." + type + "ParticipantParser";
    }

    /**
     * Main entry for a node's participants. It finds the flow element, takes the dynamic
     * participants stored for this node or falls back to the node's configuration, and runs any
     * calculate_participant listener when a process instance exists. It then validates that the
     * list is not made up only of disabled users.
     */
    @Override
    public List<Long> getUserIds(Long procInstId, String taskActivityId,
                                 String businessKey, VariableScope variableScope, boolean record) {
        List<Long> userIds = new ArrayList<>();
        FlowElement elem = null;
        // With no instance id, a pre-computation scope locates the element through its scheme id.
        // Every other scope is cast to DelegateExecution, so a plain VariableScope of another kind
        // fails with ClassCastException.
        if (WfUtils.isEmpty(procInstId)
                && (variableScope instanceof PreComputatorExecutionEntityImpl)) {
            elem = ProcessDefinitionUtil.getFlowElement(
                    ((PreComputatorExecutionEntityImpl) variableScope).getProcessDefinitionId(),
                    ((PreComputatorExecutionEntityImpl) variableScope).getProcessInstanceId(),
                    ((PreComputatorExecutionEntityImpl) variableScope).getSchemeId(),
                    taskActivityId);
        } else {
            elem = ProcessDefinitionUtil.getFlowElement(
                    ((DelegateExecution) variableScope).getProcessDefinitionId(),
                    ((DelegateExecution) variableScope).getProcessInstanceId(),
                    taskActivityId);
        }

        // The element type is compared with "SSCApprove" ignoring case, and for such nodes the
        // stored dynamic participants are skipped. A missing element counts as not SSC.
        boolean isSSCApproval = elem != null
                && "SSCApprove".equalsIgnoreCase(elem.getType());
        // SSC易地共享中心，不使用动态参与人
        if (!isSSCApproval && variableScope.hasVariableIgnoreCase("dynParticipant")) {
            // 获取动态参与人
            Object dynParticipant = variableScope
                    .getVariableIgnoreCase("dynParticipant");
            // dynParticipant is a JSON array of maps with "nodeId" and a comma-separated
            // "userIds". For example, [{"nodeId":"UT1","userIds":"1,2,,3"}] on node UT1 gives [1,
            // 2, 3], because empty segments are skipped. Entries for other nodes are ignored.
            String dynParticipantStr = dynParticipant == null ? ""
                    : dynParticipant.toString();
            logger.info(
                    String.format("calcParticipantWithDynamic[%s-%s-%s-%s]", procInstId,
                            taskActivityId, businessKey, dynParticipantStr));
            List<Map<String, String>> list = SerializationUtils.fromJsonStringToList(
                    dynParticipantStr, Map.class);
            List<Map<String, String>> matchedList = list.stream()
                    .filter(map -> map.get("nodeId").equals(taskActivityId))
                    .collect(Collectors.toList());
            // No entry for this node means that the dynamic variable applies to other nodes only,
            // so the configured participants are used.
            if (CollectionUtil.isEmpty(matchedList)) {
                // 变量中未找到改节点的动态参与人，从节点计算参与人
                List<Long> originalUsers = getOriginalUsers(procInstId, taskActivityId,
                        businessKey, variableScope, record);
                userIds.addAll(originalUsers);
            } else {
                // 获取到节点的动态参与人
                for (Map<String, String> map : matchedList) {
                    String strUserIds = map.get("userIds");
                    if (strUserIds != null) {
                        String[] sUserIds = strUserIds.split(",");
                        for (String userId : sUserIds) {
                            if (WfUtils.isNotEmpty(userId)) {
                                userIds.add(Long.parseLong(userId));
                            }
                        }
                    }
                }
                // The count is taken before filtering so that the fallback below starts only when
                // the dynamic list had ids and all of them turned out disabled. An empty dynamic
                // list is kept as empty.
                int size = userIds.size();
                // 过滤掉无效的参与人
                userIds = WfUtils.filterEnableUsers(userIds);
                // 动态参与人获取不为空，但是启用的用户不存在
                if (userIds.size() == 0 && size > 0) {
                    // 重新获取
                    List<Long> originalUsers = getOriginalUsers(procInstId, taskActivityId,
                            businessKey, variableScope, record);
                    userIds.addAll(originalUsers);
                }
            }

        } else {
            List<Long> originalUsers = getOriginalUsers(procInstId, taskActivityId,
                    businessKey, variableScope, record);
            userIds.addAll(originalUsers);
            logger.info(String.format("calcParticipant[%s-%s-%s-%s]", procInstId,
                    taskActivityId, businessKey, WfUtils.listToString(originalUsers, ",")));
        }

        // 参与人脚本
        if (procInstId != null) {
            userIds = executeParticipantCalculatePlugin(userIds, procInstId, variableScope,
                    elem);
        }

        // 校验参与人，如果参与人均被禁用，则抛出异常
        userIds = validateUserIds(variableScope, userIds);
        return userIds;
    }

    /**
     * Hands the current list to the first calculate_participant listener and returns its output.
     * Node-level listeners are tried first and matched on their operation. Listeners of the main
     * process are tried only when no node listener matches, and they are matched on their event.
     * With no match the list comes back unchanged.
     */
    private List<Long> executeParticipantCalculatePlugin(List<Long> userIds,
                                                         Long procInstId, VariableScope variableScope, FlowElement elem) {

        List<ActivitiListener> nodeExecutionListeners = elem.getExecutionListeners();
        if (CollectionUtils.isNotEmpty(nodeExecutionListeners)) {
            for (ActivitiListener activitiListener : nodeExecutionListeners) {
                if ("calculate_participant".equals(activitiListener.getOperation())) {
                    return executeListeners(activitiListener, userIds, variableScope);
                }
            }
        }

        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(procInstId);
        kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
        List<ActivitiListener> processExecutionListeners = process.getExecutionListeners();
        if (CollectionUtils.isNotEmpty(processExecutionListeners)) {
            for (ActivitiListener activitiListener : processExecutionListeners) {
                if ("calculate_participant".equals(activitiListener.getEvent())) {
                    return executeListeners(activitiListener, userIds, variableScope);
                }
            }
        }
        return userIds;

    }

    /**
     * A List result is returned as it is, without converting its elements. An Object[] is
     * converted element by element, keeping Number and String values, so ["12", 13L, true] gives
     * [12, 13]. A null or any other result gives an empty list.
     */
    private List<Long> getIdsFromResult(Object result) {
        List<Long> ids = new ArrayList<Long>();
        if (result instanceof List) {
            return (List<Long>) result;
        }
        if (result instanceof Object[]) {
            Object[] idArr = (Object[]) result;
            for (Object obj : idArr) {
                if (obj instanceof Number) {
                    ids.add(((Number) obj).longValue());
                } else if (obj instanceof String) {
                    ids.add(Long.valueOf(obj.toString()));
                }
            }
        }
        return ids;
    }

    /**
     * Rebuilds the listener's implementation JSON with only "type" and "value" and with
     * "microservice" forced to true. It then runs the external interface as a CALCULATEPARTICIPANT
     * call with the current ids. A JSON, invocation or id-parsing failure is rethrown as a
     * participantParseError KDException that carries the original message.
     */
    private List<Long> executeListeners(ActivitiListener executionListener,
                                        List<Long> userIds, VariableScope variableScope) {
        if (executionListener == null) { return userIds; }
        try {
            String implementation = executionListener.getImplementation();

            Map<String, Object> implementationMap = (Map<String, Object>) SerializationUtils
                    .fromJsonString(implementation, HashMap.class);

            // LinkedHashMap keeps the keys in the order type, microservice, value in the
            // serialized JSON.
            Map<String, Object> newImplementationMap = new LinkedHashMap<String, Object>();
            newImplementationMap.put("type", implementationMap.get("type"));
            newImplementationMap.put("microservice", Boolean.TRUE);
            newImplementationMap.put("value", implementationMap.get("value"));

            implementation = SerializationUtils.toJsonString(newImplementationMap);
            Object result = ExternalInterfaceUtil.executeExtItf(
                    ExtItfCallerType.CALCULATEPARTICIPANT, implementation, variableScope,
                    userIds);
            userIds = getIdsFromResult(result);
        } catch (Exception e) {
            throw new KDException(WFErrorCode.participantParseError(), e.getMessage());
        }
        return userIds;
    }

    /**
     * Returns only the enabled ids. An empty input returns empty without error. When the input is
     * non-empty and every id is disabled, it throws a WFNullParticipantException through
     * ExceptionUtil, naming the disabled users.
     */
    @Override
    public List<Long> validateUserIds(VariableScope variableScope, List<Long> userIds) {
        int size = userIds.size();
        // The unfiltered ids are copied first, because the filtered list no longer holds the users
        // that the error message has to name.
        List<Long> dest = new ArrayList<Long>(userIds);
        userIds = WfUtils.filterEnableUsers(userIds);

        if (userIds.size() == 0 && size > 0) {
            StringBuilder msg = new StringBuilder();
            List<Map<String, Object>> ubs = UserServiceHelper.getUserInfoByID(dest);
            if (ubs != null && !ubs.isEmpty()) {
                for (Map<String, Object> user : ubs) {
                    msg.append(user.get("name"));
                    msg.append('(');
                    msg.append(user.get("number"));
                    // Builds "name(number)," for each user. The trailing comma is cut off below,
                    // so two users give "n1(u1),n2(u2)".
                    msg.append(')').append(',');
                }
            }
            if (msg.length() > 0) {
                WFNullParticipantException exp = new WFNullParticipantException(null,
                        WFErrorCode.participantEnabled(),
                        msg.substring(0, msg.length() - 1));
                throw ExceptionUtil.createWFNullParticipantException(exp,
                        variableScope);
            } else {
                WFNullParticipantException exp = new WFNullParticipantException(null,
                        WFErrorCode.participantEnabled(), WfUtils.listToString(dest, ","));
                throw ExceptionUtil.createWFNullParticipantException(exp,
                        variableScope);
            }
        }
        return userIds;
    }

    /**
     * Computes a node's participants from its configured participant models. A historic instance
     * decides where the model comes from. Without one, a pre-computation scope loads the model by
     * definition and scheme; otherwise it is loaded by instance id. The element is cast to
     * UserTask, and a missing element or participant config gives an empty list.
     */
    private List<Long> getOriginalUsers(Long procInstId, String taskActivityId,
                                        String businessKey, VariableScope variableScope, boolean record) {
        HistoricProcessInstanceEntityManager hisProcessInstanceMgr = Context
                .getProcessEngineConfiguration().getHistoricProcessInstanceEntityManager();
        HistoricProcessInstanceEntity proinstance = hisProcessInstanceMgr
                .findById(procInstId);

        UserTask element;
        if (null == proinstance
                && (variableScope instanceof PreComputatorExecutionEntityImpl)) {
            Long procDstId = ((ExecutionEntity) variableScope).getProcessDefinitionId();
            element = (UserTask) ProcessDefinitionUtil.getBpmnModel(procDstId,
                            ((ExecutionEntity) variableScope).getSchemeId(),
                            null).
                    getFlowElement(taskActivityId);

        } else {
            element = (UserTask) ProcessDefinitionUtil.getBpmnModel(null,
                            procInstId)
                    .getFlowElement(taskActivityId);
        }

        // 获取原处理人
        if (null != element) {
            ParticipatantModel participant = element.getParticipant();
            if (null != participant) {
                List<ParticipantModelEntityImpl> pmes = participant.getParticipant();
                if (null != pmes) {
                    return getUserIds(businessKey, variableScope, record, pmes);
                }
            }
        }
        return new ArrayList<Long>();
    }

    /**
     * Combines the participant models. Models without a condition always contribute. Conditional
     * models contribute only when their rule matches. The default model is evaluated only when
     * conditional models exist and none matched. The set removes duplicates, so the order of the
     * result is not defined.
     */
    private List<Long> getUserIds(String businessKey,
                                  VariableScope variableScope, boolean record,
                                  List<? extends ParticipantModelEntity> pmes) {
        HashSet<Long> userSet = new HashSet<Long>();
        ParticipantModelEntity defaultParticipantModelEntity = null;
        HashSet<Long> userSetWithNoCondition = new HashSet<Long>();
        // -1 means no conditional model was seen, 0 means some were seen but none matched yet, and
        // 1 means at least one matched.
        int conType = -1;
        int pmesSize = null == pmes ? 0 : pmes.size();

        if (null != pmes && pmesSize > 0) {
            for (ParticipantModelEntity pme : pmes) {
                if (pme == null) {
                    continue;
                }

                // A default-flagged model is set aside only when there are several models, so a
                // sole default model is evaluated like an ordinary one. When several are flagged,
                // the last one wins.
                if (pme.getDefaultCondition() != null
                        && pme.getDefaultCondition() && pmesSize > 1) {
                    defaultParticipantModelEntity = pme;
                    continue;
                }

                //获取参与人配置上的条件
                ConditionalRuleEntity conditionRule = pme.getCondrule();
                // 如果不存在条件，则直接计算参与人
                if (conditionRule == null) {
                    List<Long> rt = this.getUserIds(pme, businessKey, variableScope);
                    if (rt != null) {
                        userSetWithNoCondition.addAll(rt);
                    }
                    continue;
                }
                // 通过条件得到参与人
                if (conType == -1) {
                    conType = 0;
                }

                if (match(conditionRule, variableScope)) {
                    List<Long> rt = this.getUserIds(pme, businessKey, variableScope);
                    if (rt != null) {
                        userSet.addAll(rt);
                    }
                    conType = 1;
                }
            }
        }

        // 如果条件都不满足的话，使用默认的参与人,如果配置了默认条件情况下
        if (conType == 0 && defaultParticipantModelEntity != null) {
            List<Long> t = this.getUserIds(defaultParticipantModelEntity, businessKey,
                    variableScope);
            if (t != null) {
                userSet.addAll(t);
            }
        }
        // If no condition in participant,calculate participant directly
        userSet.addAll(userSetWithNoCondition);
        logger.info("ParticipantCalculatorImpl.getUserIds：" + userSet);
        return new ArrayList<Long>(userSet);
    }

    @Override
    public List<Long> getUserIds(String businessKey, VariableScope variableScope,
                                 List<? extends ParticipantModelEntity> pmes) {
        // Public form of the model-list calculation with record=true. It does not apply dynamic
        // participants, listeners or the disabled-user check.
        return getUserIds(businessKey, variableScope, true, pmes);
    }

    /**
     * Counts the participants returned by getParticpants, so it has the same conditions and
     * exceptions.
     */
    public int getParticpantCount(VariableScope variableScope) {
        return getParticpants(variableScope).size();
    }

    /**
     * Valid only while the execution stands on a UserTask. It recomputes that task's participants
     * with record=false and throws an illegal-argument KDException naming the element id for any
     * other node type.
     */
    public List<Long> getParticpants(VariableScope variableScope) {
        List<Long> participants = new ArrayList<Long>();
        DelegateExecution execution = (DelegateExecution) variableScope;
        if (execution.getCurrentFlowElement() instanceof UserTask) {

            Long procInstId = execution.getProcessInstanceId();
            String taskActivityId = ((UserTask) execution.getCurrentFlowElement()).getId();
            String businessKey = ((ExecutionEntity) execution).getBusinessKey();
            participants.addAll(this.getUserIds(procInstId, taskActivityId, businessKey,
                    execution, false));

            return participants;
        } else {
            String currentFlowElementId = execution.getCurrentFlowElement().getId();
            throw new KDException(WFErrorCode.illegAlargumentException(),
                    ResManager.loadKDString("当前节点：%s，不是人工类型的节点，无法获取参与人!", "ParticipantCalculatorImpl_1",
                        "bos-wf-engine", new Object[0]), currentFlowElementId);
        }
    }

    /**
     * Returns true once the voting of the parent's YunzhijiaTask has reached a decision, and then
     * stores the outcome as the transient variable "yzjParentApprovl" on the parent. It returns
     * false while voting continues, when there is no parent, or when the parent is not on a
     * YunzhijiaTask. The current vote is the "auditType" local variable of the execution's current
     * task.
     */
    public boolean hasCompleted(DelegateExecution execution) {
        /*
         * parent execution
         * -- multipleInstanceExecution
         *   -- taskExecution
         * taskExecution -> multipleInstanceExecution -> parentExecution
         */
        DelegateExecution parent = execution.getParent();
        if (parent == null || !(parent.getCurrentFlowElement() instanceof YunzhijiaTask)
                ) {
            return false;
        }
        YunzhijiaTask task = (YunzhijiaTask) parent.getCurrentFlowElement();
        Map<String, Object> variables = ((ExecutionEntity) execution).getCurrentTask()
                .getVariablesLocal();
        String auditType = (String) variables
                .get("auditType");

        String businessModel = task.getBusinessModel();
        switch (businessModel) {
            // 一票否决模式
            case "oneVoteVeto": {
                // One veto decides: a reject or terminate ends voting with false. Otherwise voting
                // ends with true only when no active instances remain.
                int nrOfActiveInstances = getLoopVariable(parent,
                        NUMBER_OF_ACTIVE_INSTANCES);
                if ("reject".equals(auditType)
                        || "terminate".equals(auditType)) {
                    parent.setTransientVariable("yzjParentApprovl",
                            false);
                    return true;
                } else if (nrOfActiveInstances <= 0) {
                    parent.setTransientVariable("yzjParentApprovl",
                            true);
                    return true;
                }

                return false;
            }
            // 一票通过模式
            case "passByOne": {
                int nrOfActiveInstances = getLoopVariable(parent,
                        NUMBER_OF_ACTIVE_INSTANCES);
                // One approval decides: an approve ends voting with true. If every instance has
                // finished without an approval, voting ends with false.
                if ("approve".equals(auditType)) {
                    parent.setTransientVariable("yzjParentApprovl",
                            true);
                    return true;
                }

                if (nrOfActiveInstances <= 0) {
                    parent.setTransientVariable("yzjParentApprovl",
                            false);
                    return true;
                }
                return false;
            }

            //按比例投票
            case "voteOnProportion": {
                // Both counters must be positive before a percentage can be taken, which also
                // keeps the division below from dividing by zero.
                int nrOfInstances = getLoopVariable(parent, NUMBER_OF_INSTANCES);
                int nrOfCompletedInstances = getLoopVariable(parent,
                        NUMBER_OF_COMPLETED_INSTANCES);
                if (nrOfInstances <= 0 || nrOfCompletedInstances <= 0) {
                    return false;
                }
                // Completed share as a percentage, e.g. 3 of 4 gives 75.0. With a vote percentage
                // of 70, voting ends here and the pass rule is applied to the approve count
                // against the 3 completed votes.
                double vp = (nrOfCompletedInstances * 100)
                        / Double.parseDouble(String.valueOf(nrOfInstances));
                if (vp >= task.getVotePercentage()) {
                    int approveResult = getApproveCount(parent);
                    boolean pass = WfUtils.isPassForVote(task.getPasstype(),
                            task.getPassPercentage(), task.getPassfraction(), approveResult,
                            nrOfCompletedInstances);
                    parent.setTransientVariable(
                            "yzjParentApprovl", pass);
                    return true;
                }

                return false;
            }

            // 按通过比例投票
            case "voteByPassProportion": {
                int nrOfInstances = getLoopVariable(parent, NUMBER_OF_INSTANCES);
                int nrOfCompletedInstances = getLoopVariable(parent,
                        NUMBER_OF_COMPLETED_INSTANCES);
                if (nrOfInstances <= 0 || nrOfCompletedInstances <= 0) {
                    return false;
                }
                int approveResult = getApproveCount(parent);
                // WfUtils decides both whether the pass rule is met and whether the result is
                // already certain. The variable is written and true returned only in the second
                // case, so an open vote leaves it unset.
                Map<String, Boolean> result = WfUtils
                        .isPassByPassProportion(task.getPasstype(),
                                task.getPassPercentage(), task.getPassfraction(),
                                approveResult, nrOfCompletedInstances, nrOfInstances);
                boolean pass = result.get("ispass");
                boolean over = result.get("isover");
                if (over) {
                    parent.setTransientVariable(
                            "yzjParentApprovl", pass);
                }

                return over;
            }

            // 全票通过模式
            case "allVote": {
                int nrOfActiveInstances = getLoopVariable(parent,
                        NUMBER_OF_ACTIVE_INSTANCES);

                // All-vote waits until no active instance remains, and only then evaluates the
                // pass rule over all completed votes.
                if (nrOfActiveInstances > 0) {
                    return false;
                }

                int nrOfCompletedInstances = getLoopVariable(parent,
                        NUMBER_OF_COMPLETED_INSTANCES);
                int approveResult = getApproveCount(parent);
                boolean pass = WfUtils.isPassForVote(task.getPasstype(),
                        task.getPassPercentage(), task.getPassfraction(), approveResult,
                        nrOfCompletedInstances);
                parent.setTransientVariable("yzjParentApprovl",
                        pass);
                return true;
            }

        }
        return false;
    }

    /**
     * Reads a loop counter from the nearest execution in the parent chain that holds it locally,
     * so a counter kept on the multi-instance execution is found from a child. When no execution
     * has it, the result is 0. A stored value that is not an Integer throws ClassCastException.
     */
    private Integer getLoopVariable(DelegateExecution execution, String variableName) {
        Object value = execution.getVariableLocal(variableName);
        DelegateExecution parent = execution.getParent();
        while (value == null && parent != null) {
            value = parent.getVariableLocal(variableName);
            parent = parent.getParent();
        }
        return (Integer) (value != null ? value : 0);
    }

    /**
     * Finds the historic child tasks of the execution's current task and counts the "approve"
     * comments recorded on them. The count is of comments, not of tasks, so one task with two
     * approve comments counts twice.
     */
    private Integer getApproveCount(DelegateExecution execution) {
        ORM orm = ORM.create();
        Long parentTask = ((ExecutionEntity) execution).getCurrentTask().getId();
        DynamicObjectCollection childTasks = orm.query("wf_hitaskinst", "id",
                new QFilter[]
                        { new QFilter("parenttaskid", "=", parentTask) });
        List<Long> taskIds = new ArrayList<>();
        for (DynamicObject task : childTasks) {
            taskIds.add(task.getLong("id"));
        }
        QFilter qf1 = new QFilter("taskid", "in", taskIds);
        QFilter qf2 = new QFilter("decisiontype", "=",
                "approve");
        // 审批通过的评论数量
        DynamicObjectCollection doc = orm.query("wf_hicomment", "id",
                new QFilter[] { qf1, qf2 });
        return doc == null ? 0 : doc.size();
    }

    /**
     * Previews a node's users for next-node calculation. It uses the same dynamic-participant
     * handling as getUserIds, but resolves configured participants through getNormalNextUser with
     * the supplied macro maps. It runs no listener and throws no disabled-user error; disabled
     * users are dropped silently. Any exception is logged, and the list built so far, usually
     * empty, is returned.
     */
    @Override
    public List<Long> getNextTaskUsers(Long processDefId, Long procInstId, String taskActivityId,
                                       String businessKey, VariableScope variableScope,
                                       Map<String, String> nodeIdMapItAuditNumber,
                                       Map<String, String> nodeIdMapAgreePersonId,
                                       String lastAssign,
                                       Map<String, String> nodeIdMapExecutionType) {

        UserTask elem = (UserTask) ProcessDefinitionUtil.getBpmnModel(processDefId, procInstId)
                .getFlowElement(taskActivityId);

        List<Long> enableUserList = new ArrayList<>();
        Set<Long> userSet = new HashSet<>();

        try {
            // The SSC test here goes through BpmnModelUtil.instanceofSSCApprover, not the
            // case-insensitive "SSCApprove" comparison used in getUserIds.
            boolean isSSCApproval = elem != null
                    && BpmnModelUtil.instanceofSSCApprover(elem.getType());
            // SSC易地共享中心，不使用动态参与人
            if (!isSSCApproval && variableScope.hasVariableIgnoreCase("dynParticipant")) {
                // 获取动态参与人
                Object dynParticipant = variableScope
                        .getVariableIgnoreCase("dynParticipant");
                String dynParticipantStr = dynParticipant == null ? ""
                        : dynParticipant.toString();
                logger.info(String.format("calcPreParticipantWithDynamic[%s-%s-%s-%s]", procInstId,
                        taskActivityId, businessKey, dynParticipantStr));
                List<Map<String, String>> list = SerializationUtils
                        .fromJsonStringToList(dynParticipantStr, Map.class);
                List<Map<String, String>> matchedList = list.stream()
                        .filter(map -> map.get("nodeId").equals(taskActivityId))
                        .collect(Collectors.toList());
                if (matchedList.isEmpty()) {
                    // 变量中未找到该节点的动态参与人，从节点计算参与人
                    logger.info(String.format(
                            ResManager.loadKDString("变量中未找到节点[%s]设置的动态参与人，从节点配置中获取参与人.", "ParticipantCalculatorImpl_32", "bos-wf-engine", new Object[0]),
                            taskActivityId));
                    userSet = getNormalNextUser(businessKey, variableScope, nodeIdMapItAuditNumber,
                            nodeIdMapAgreePersonId, lastAssign,
                            nodeIdMapExecutionType, elem);
                } else {
                    // 获取到节点的动态参与人
                    for (Map<String, String> map : matchedList) {
                        String strUserIds = map.get("userIds");
                        if (strUserIds != null) {
                            String[] sUserIds = strUserIds.split(",");
                            for (String userId : sUserIds) {
                                if (WfUtils.isNotEmpty(userId)) {
                                    userSet.add(Long.valueOf(userId));
                                }
                            }
                        }
                    }
                    logger.info(
                            String.format(ResManager.loadKDString("获取到动态参与人[%s]，", "ParticipantCalculatorImpl_33", "bos-wf-engine", new Object[0]),
                                    WfUtils.listToString(userSet, ",")));
                    // The size before filtering tells an all-disabled dynamic list apart from an
                    // empty one; only the first leads back to the node configuration.
                    int size = userSet.size();
                    // 过滤掉无效的参与人
                    List<Long> t = WfUtils.filterEnableUsers(new ArrayList<>(userSet));
                    userSet = new HashSet<>(t);
                    logger.info(String.format(ResManager.loadKDString("过滤无效参与人后剩余[%s]，", "ParticipantCalculatorImpl_34", "bos-wf-engine", new Object[0]),
                            WfUtils.listToString(userSet, ",")));
                    // 动态参与人获取不为空，但是还没用启用的用户
                    if (userSet.isEmpty() && size > 0) {
                        // 重新获取
                        logger.info(String
                                .format(ResManager.loadKDString("动态参与人为空，重新从节点配置中获取参与人.", "ParticipantCalculatorImpl_35", "bos-wf-engine", new Object[0])));
                        userSet = getNormalNextUser(businessKey, variableScope,
                                nodeIdMapItAuditNumber, nodeIdMapAgreePersonId, lastAssign,
                                nodeIdMapExecutionType, elem);
                    }
                }

            } else {
                logger.info(String.format(
                        ResManager.loadKDString("节点[%s-%s]无动态参与人设置，从节点配置中获取参与人.", "ParticipantCalculatorImpl_36", "bos-wf-engine", new Object[0]),
                        taskActivityId, elem.getName()));
                userSet = getNormalNextUser(businessKey, variableScope, nodeIdMapItAuditNumber,
                        nodeIdMapAgreePersonId, lastAssign,
                        nodeIdMapExecutionType, elem);
                logger.info(String.format("calcParticipant[%s-%s-%s-%s]", procInstId,
                        taskActivityId, businessKey, WfUtils.listToString(userSet, ",")));
            }
            // A user counts as enabled only when the map has a true entry for that id. Ids missing
            // from the map are dropped.
            Map<Long, Boolean> enableUsers = UserServiceHelper.isUserEnable(new ArrayList(userSet));
            for (Long uid : userSet) {
                if (enableUsers.get(uid) != null && enableUsers.get(uid).booleanValue()) {
                    enableUserList.add(uid);
                }
            }
        } catch (Exception e) {
            logger.info(WfUtils.getExceptionStacktrace(e));
        }
        return enableUserList;
    }

    /**
     * Next-node version of the model combination, with one difference in rules: a default-flagged
     * model is set aside even when it is the only model. A node whose only model is a default
     * therefore gets no users, because conType stays -1. Each rule's expression is first rewritten
     * with the macro maps before it is matched.
     */
    private Set<Long> getNormalNextUser(String businessKey,
                                        VariableScope variableScope, Map<String, String> nodeIdMapItAuditNumber,
                                        Map<String, String> nodeIdMapAgreePersonId, String lastAssign,
                                        Map<String, String> nodeIdMapExecutionType,
                                        UserTask elem) {
        List<ParticipantModelEntityImpl> pmes = elem.getParticipant().getParticipant();
        Set<Long> userSet = new HashSet<>();
        if (pmes == null) {
            return userSet;
        }
        int conType = -1;
        ParticipantModelEntity defaultParticipantModelEntity = null;
        Set<Long> userSetWithNoCondition = new HashSet<Long>();
        for (ParticipantModelEntity pme : pmes) {
            if (pme == null) {
                continue;
            }
            if (pme.getDefaultCondition() != null && pme.getDefaultCondition()) {
                defaultParticipantModelEntity = pme;
                continue;
            }
            String condition = pme.getConditionExpression();
            ConditionalRuleEntity conditionRule = pme.getCondrule();
            // 如果不存在条件，则直接计算参与人
            if (conditionRule == null) {
                List<Long> rt = getUserIdsForCalculatorNextNode(pme, businessKey, variableScope,
                        nodeIdMapAgreePersonId, lastAssign);
                if (rt != null) {
                    userSetWithNoCondition.addAll(rt);
                }
            } else {
                // setExpression changes the rule object held by the participant entity itself, so
                // the rewritten expression stays on that entity after this call.
                pme.getCondrule().setExpression(ConditionUtil.handleMacroForCalculateNextNode(
                        condition, nodeIdMapItAuditNumber, nodeIdMapAgreePersonId, lastAssign,
                        nodeIdMapExecutionType, variableScope));
                // 通过条件得到参与人
                if (conType == -1) {
                    conType = 0;
                }
                if (match(pme.getCondrule(), variableScope)) {
                    List<Long> rt = getUserIdsForCalculatorNextNode(pme, businessKey,
                            variableScope, nodeIdMapAgreePersonId, lastAssign);
                    if (rt != null) {
                        userSet.addAll(rt);
                    }
                    conType = 1;
                }
            }
        }
        // 如果条件都不满足的话，使用默认的参与人,如果配置了默认条件情况下
        if (conType == 0 && defaultParticipantModelEntity != null) {
            List<Long> rt = getUserIdsForCalculatorNextNode(defaultParticipantModelEntity,
                    businessKey, variableScope, nodeIdMapAgreePersonId, lastAssign);
            if (rt != null) {
                userSet.addAll(rt);
            }
        }
        // If no condition in participant,calculate participant directly
        userSet.addAll(userSetWithNoCondition);
        return userSet;
    }

    /**
     * Same resolution as the three-argument getUserIds except in two places. Relation models go
     * through the next-node variant, which is given the agree-person map and lastAssign. The
     * entity number is read by casting the scope to ExecutionEntity, so other scope types fail
     * here.
     */
    private List<Long> getUserIdsForCalculatorNextNode(
            ParticipantModelEntity participantModelEntity, String businessKey,
            VariableScope variableScope, Map<String, String> nodeIdMapAgreePersonId,
            String lastAssign) {
        String type = participantModelEntity.getType();

        if (PLUGIN.equals(type)) {
            return pluginParser.getUsers(variableScope, participantModelEntity);
        } else if (RELATION.equals(type)) {
            return relationParser.getUsersForCaculatorNextNode(variableScope,
                    participantModelEntity, businessKey, nodeIdMapAgreePersonId, lastAssign);
        } else if (ROLE.equals(type)) {
            return roleParser.getUsers(participantModelEntity,
                    ((ExecutionEntity) variableScope).getEntityNumber(),
                    businessKey);
        }

        IWorkflowPlugin parser = parsers.get(participantModelEntity.getType());
        if (parser == null) {
            List<ParticipantModelCfgEntity> cfgs = Context.getCommandContext()
                    .getParticipantModelCfgEntityManager()
                    .getExtendParticipantModelCfgs();
            if (cfgs != null && cfgs.size() > 0) {
                for (ParticipantModelCfgEntity cfg : cfgs) {
                    parsers.put(cfg.getNumber(),
                            (IWorkflowPlugin) TypesContainer.createInstance(cfg.getParser()));
                }
            }

            parser = parsers.get(participantModelEntity.getType());
            String clazz = null;
            if (parser == null) {
                clazz = getParserClass(participantModelEntity);
                Object parserInstance = TypesContainer.createInstance(clazz);
                if (!(parserInstance instanceof IWorkflowPlugin)) {
                    throw new KDException(WFErrorCode.participantParserNotFoundError());
                }
                parser = (IWorkflowPlugin) parserInstance;
            }
        }

        List<Long> ret = null;
        DynamicObject pme = participantModelEntity.getDynamicObject();
        String entityNumber = ((ExecutionEntity) variableScope).getEntityNumber();
        DynamicObject model = null;
        if (variableScope instanceof BusinessModelVariableScope) {
            model = ((BusinessModelVariableScope) variableScope).getModel();
        } else if (variableScope instanceof PreComputatorExecutionEntityImpl) {
            model = ((PreComputatorExecutionEntityImpl) variableScope).getTransientBill();
        }

        if (null != model) {
            ret = parser.calcUserIds(pme, entityNumber, model);
        } else {
            ret = parser.calcUserIds(pme, entityNumber, businessKey);
        }

        logger.info(String.format("[%s-%s]计算的参与人是[%s]", type, businessKey,
                WfUtils.listToString(ret, ",")));
        return ret;
    }

    /**
     * Tells whether the outcome of the YunzhijiaTask vote so far is approval, without storing any
     * variable. For veto and pass-by-one modes it reflects only the current task's "auditType".
     * The proportion and all-vote modes recompute the pass rule from the loop counters and approve
     * comments.
     */
    @Override
    public boolean isYunzhjiaTaskAgree(DelegateExecution execution) {
		/*
		 * parent execution
		 * -- multipleInstanceExecution
		 *   -- taskExecution
		 * taskExecution -> multipleInstanceExecution -> parentExecution
		 */
        DelegateExecution parent = execution.getParent();
        if (parent == null || !(parent.getCurrentFlowElement() instanceof YunzhijiaTask)
                ) {
            return false;
        }

        // 父执行没有当前任务时，使用当前执行
        if (null == parent.getCurrentTask()) {
            // When the parent has no current task, the counters and approve comments are read from
            // this execution instead. getLoopVariable still climbs to the parents when the value
            // is not held locally.
            parent = execution;
        }

        YunzhijiaTask yunzhijiaTask = (YunzhijiaTask) parent.getCurrentFlowElement();
        TaskEntity currentTask = ((ExecutionEntity) execution).getCurrentTask();
        Map<String, Object> variables = currentTask.getVariablesLocal();
        String auditType = (String) variables
                .get("auditType");
        String passType = yunzhijiaTask.getPasstype();
        double passPercentage = yunzhijiaTask.getPassPercentage();
        String passfraction = yunzhijiaTask.getPassfraction();

        String businessModel = yunzhijiaTask.getBusinessModel();
        switch (businessModel) {
            // 一票否决模式
            case "oneVoteVeto": {
                if ("approve".equals(auditType)) {
                    return true;
                }
                return false;
            }
            // 一票通过模式
            case "passByOne": {
                if ("approve".equals(auditType)) {
                    return true;
                }
                return false;
            }

            //按比例投票
            case "voteOnProportion": {
                int nrOfInstances = getLoopVariable(parent, NUMBER_OF_INSTANCES);
                int nrOfCompletedInstances = getLoopVariable(parent,
                        NUMBER_OF_COMPLETED_INSTANCES);
                if (nrOfInstances <= 0 || nrOfCompletedInstances <= 0) {
                    return false;
                }
                double vp = (nrOfCompletedInstances * 100)
                        / Double.parseDouble(String.valueOf(nrOfInstances));
                if (vp >= yunzhijiaTask.getVotePercentage()) {
                    int approveResult = getApproveCount(parent);
                    return WfUtils.isPassForVote(passType, passPercentage, passfraction,
                            approveResult, nrOfCompletedInstances);
                }
                return false;
            }

            // 按通过比例投票
            case "voteByPassProportion": {
                int nrOfInsts = getLoopVariable(parent, NUMBER_OF_INSTANCES);
                int nrOfCompletedInsts = getLoopVariable(parent,
                        NUMBER_OF_COMPLETED_INSTANCES);
                // Both counts must be positive, otherwise the vote counts as not passed. Unlike
                // hasCompleted, the "ispass" flag is returned even when "isover" is false.
                if (nrOfInsts <= 0 || nrOfCompletedInsts <= 0) {
                    return false;
                }
                int approveResult = getApproveCount(parent);
                Map<String, Boolean> result = WfUtils.isPassByPassProportion(passType,
                        passPercentage, passfraction, approveResult, nrOfCompletedInsts,
                        nrOfInsts);
                boolean pass = result.get("ispass");
                return pass;
            }

            // 全票通过模式
            case "allVote": {
                int nrOfActiveInsts = getLoopVariable(parent,
                        NUMBER_OF_ACTIVE_INSTANCES);

                // While instances are still active the result is false, so approval is reported
                // only after every vote is in.
                if (nrOfActiveInsts > 0) {
                    return false;
                }

                int nrOfCompleteInsts = getLoopVariable(parent,
                        NUMBER_OF_COMPLETED_INSTANCES);
                int apprResult = getApproveCount(parent);
                return WfUtils.isPassForVote(passType, passPercentage, passfraction,
                        apprResult, nrOfCompleteInsts);
            }
        }
        return false;
    }
}
