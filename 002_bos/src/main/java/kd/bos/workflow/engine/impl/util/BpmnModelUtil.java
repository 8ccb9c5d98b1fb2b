package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.model.DynamicPartialHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * Questions about process models: node kinds by type name, paths between nodes, decision options,
 * the translated texts of a model, and which configuration scheme a bill runs on.
 * <p>
 * Translations are kept per language in the model's resource as {"data": {key: text}}; keys are
 * "&lt;element id&gt;.&lt;property path&gt;", e.g. "UserTask1.decisionOptions.[opt1].name".
 */
public class BpmnModelUtil {

    /**
     * Element id that keys process-level properties in translations, e.g.
     * getProcessPropertyMultiKey("name") gives "node_1.name".
     */
    private static final String PROCESS_RESOURCE_ID = "node_1";

    private BpmnModelUtil() {
    }

    // node kinds ////////////////////////////////////////////////////////////////////////////

    /** The node instance the one given was reached from (past the sequence flow between them), or null. */
    public static HistoricActivityInstanceEntity previousNode(HistoricActivityInstanceEntityManager acts, HistoricActivityInstanceEntity current) {
        // A null current instance, or one without a source element id, has no predecessor.
        HistoricActivityInstanceEntity source = current == null || current.getSourceElementId() == null ? null : acts.findById(current.getSourceElementId());
        // Each step follows the source id, so several flow instances in a row are skipped one by
        // one.
        return source != null && "SequenceFlow".equals(source.getActivityType()) ? previousNode(acts, source) : source;
    }

    /** Any node people handle: plain, audit, Yunzhijia, bill and shared-service approval tasks. */
    public static boolean instanceofUserTask(String type) {
        // BillTask counts as people-handled here but is not an audit task.
        return "UserTask".equals(type) || instanceofAuditTask(type) || instanceofBillTask(type);
    }

    public static boolean instanceofUserTaskOnly(String type) {
        return "UserTask".equals(type);
    }

    /** Approval nodes: audit, Yunzhijia and shared-service approval tasks. */
    public static boolean instanceofAuditTask(String type) {
        return "AuditTask".equals(type) || instanceofYunzhijiaTask(type) || instanceofSSCApprover(type);
    }

    public static boolean instanceofYunzhijiaTask(String type) {
        return "YunzhijiaTask".equals(type);
    }

    public static boolean instanceofSSCApprover(String type) {
        return "SSCApprove".equals(type);
    }

    public static boolean instanceofBillTask(String type) {
        return "BillTask".equals(type);
    }

    public static boolean instanceofSequenceFlow(String type) {
        return "SequenceFlow".equals(type);
    }

    /** Whether a node was handled by a person: no special execution type, or a manual one. */
    public static boolean isManualHandled(String executionType) {
        // Null or empty counts as manual, and so does any value starting with "manual"
        // (case-sensitive).
        return WfUtils.isEmpty(executionType) || executionType.startsWith("manual");
    }

    // paths ///////////////////////////////////////////////////////////////////////////////////

    /** Every node before the given one (not the flows), nearest first. */
    public static List<FlowElement> getPreviousNodes(BpmnModel bpmnModel, String nodeId) {
        return walk(bpmnModel, nodeId, true);
    }

    /** Every node after the given one (not the flows), nearest first. */
    public static List<FlowElement> getFollowNodes(BpmnModel bpmnModel, String nodeId) {
        return walk(bpmnModel, nodeId, false);
    }

    /** The nodes a node can reject to: the people-handled nodes before it. */
    public static List<FlowElement> getRejectNodes(BpmnModel bpmnModel, String nodeId) {
        // Keeps the order of getPreviousNodes, nearest first.
        List<FlowElement> ret = new ArrayList<>();
        for (FlowElement element : getPreviousNodes(bpmnModel, nodeId)) {
            if (instanceofUserTask(element.getType())) {
                ret.add(element);
            }
        }
        return ret;
    }

    /**
     * Breadth-first, so nearer nodes come first. Each id is taken once, which ends the walk on
     * loops. The start id is marked seen before the walk begins, so a cycle back to it never
     * returns the node itself.
     */
    private static List<FlowElement> walk(BpmnModel bpmnModel, String nodeId, boolean backwards) {
        Set<FlowElement> found = new LinkedHashSet<>();
        FlowElement start = bpmnModel == null ? null : bpmnModel.getFlowElement(nodeId);
        // Returns an empty list for a null model, an unknown id, or an id that is not a node, such
        // as a flow id.
        if (!(start instanceof FlowNode)) {
            return new ArrayList<>();
        }
        List<FlowNode> queue = new ArrayList<>();
        queue.add((FlowNode) start);
        Set<String> seen = new HashSet<>();
        seen.add(nodeId);
        while (!queue.isEmpty()) {
            // Taking from the head keeps the queue first-in first-out, which gives the
            // nearest-first order.
            FlowNode node = queue.remove(0);
            List<SequenceFlow> flows = backwards ? node.getIncomingFlows() : node.getOutgoingFlows();
            // A node with a null flow list is treated as having no flows.
            if (flows == null) {
                continue;
            }
            for (SequenceFlow flow : flows) {
                String nextId = backwards ? flow.getSourceRef() : flow.getTargetRef();
                FlowElement next = bpmnModel.getFlowElement(nextId);
                // Ends that are missing from the model or are not nodes are skipped. seen.add is
                // false for ids already reached, so no node is queued twice.
                if (next instanceof FlowNode && seen.add(nextId)) {
                    found.add(next);
                    queue.add((FlowNode) next);
                }
            }
        }
        return new ArrayList<>(found);
    }

    /** Whether the node is the first one after the start event. */
    public static boolean isFirstNodeByModel(FlowNode node) {
        // Returns false for a null node or one without an incoming flow list.
        if (node == null || node.getIncomingFlows() == null) {
            return false;
        }
        for (SequenceFlow flow : node.getIncomingFlows()) {
            // One incoming flow from the start event is enough, even when other flows come in from
            // elsewhere.
            if (flow.getSourceFlowElement() instanceof StartEvent) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the execution's node is the first people-handled node on its path: no other
     * people-handled node lies between it and the start.
     */
    public static boolean isSkipFirstUserTaskByPath(ExecutionEntity execution) {
        BpmnModel model = ProcessDefinitionUtil.getBpmnModel(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
        String nodeId = execution.getCurrentActivityId();
        // a node reached from a people-handled node (a reject back to it) is on a later path
        HistoricActivityInstanceEntityManager acts = Context.getCommandContext().getHistoricActivityInstanceEntityManager();
        // Without a current activity instance id there is no history to look back on, and only the
        // model checks below decide.
        HistoricActivityInstanceEntity current = WfUtils.isEmpty(execution.getCurrentActInstId()) ? null : acts.findById(execution.getCurrentActInstId());
        HistoricActivityInstanceEntity source = previousNode(acts, current);
        if (source != null && instanceofUserTask(source.getActivityType())) {
            return false;
        }
        // Any people-handled node upstream anywhere in the model disqualifies the node, not only
        // one on the path actually taken.
        for (FlowElement element : getPreviousNodes(model, nodeId)) {
            if (instanceofUserTask(element.getType())) {
                return false;
            }
        }
        // Checked by class here, not by type name as in the checks above.
        return model.getFlowElement(nodeId) instanceof UserTask;
    }

    /** The plain user task right after the start event (the submitting node). */
    public static UserTask getFirstUserTask(Process process) {
        for (FlowElement element : process.getFlowElementList()) {
            // Needs both the UserTask class and the exact type name "UserTask", so UserTask
            // elements with another type name are passed over. The first match in list order wins.
            if (element instanceof UserTask && instanceofUserTaskOnly(element.getType()) && isFirstNodeByModel((FlowNode) element)) {
                return (UserTask) element;
            }
        }
        return null;
    }

    // decisions ///////////////////////////////////////////////////////////////////////////////

    /** Number of the node's first approving decision option. */
    public static String getFirstApproveOptNum(FlowNode node) {
        if (node instanceof UserTask && ((UserTask) node).getDecisionOptions() != null) {
            for (DecisionOption option : ((UserTask) node).getDecisionOptions()) {
                // Takes the first option whose audit type is exactly "approve". Returns null for
                // nodes that are not UserTasks or have no such option.
                if ("approve".equals(option.getAuditType())) {
                    return option.getNumber();
                }
            }
        }
        return null;
    }

    /** Number of the node's default decision option. */
    public static String getDefaultOptionNumber(FlowElement element) {
        if (element instanceof UserTask && ((UserTask) element).getDecisionOptions() != null) {
            for (DecisionOption option : ((UserTask) element).getDecisionOptions()) {
                // Takes the first option flagged default, in list order.
                if (option.isDefaultDecision()) {
                    return option.getNumber();
                }
            }
        }
        return null;
    }

    /** Kind (approve, reject, terminate) of the node's decision option with the given number. */
    public static String getApproveTypeByNum(UserTask userTask, String number) {
        if (userTask != null && userTask.getDecisionOptions() != null) {
            for (DecisionOption option : userTask.getDecisionOptions()) {
                // An option without a number never matches, not even when the number passed is
                // null.
                if (option.getNumber() != null && option.getNumber().equals(number)) {
                    return option.getAuditType();
                }
            }
        }
        return null;
    }

    /** The voting rule of a Yunzhijia node as text, e.g. "通过比例：60.0%" or "通过比例：2/3". */
    public static String getYunzhijiaVoteRule(YunzhijiaTask task) {
        if (task == null) {
            return null;
        }
        // The prefix is looked up by resource key in bos-wf-engine rather than written literally.
        String prefix = ResManager.loadKDString("通过比例：", "BpmnModelUtil_0", "bos-wf-engine");
        // A missing pass type falls back to the percentage form. Any type other than passByPercent
        // uses the fraction text as stored.
        if (WfUtils.isEmpty(task.getPasstype()) || "passByPercent".equals(task.getPasstype())) {
            return prefix + task.getPassPercentage() + "%";
        }
        return prefix + task.getPassfraction();
    }

    // model properties ////////////////////////////////////////////////////////////////////////

    /** A value in nested properties by dotted path, e.g. "service.entityId", a key matched regardless of case when no key matches exactly; null when absent. */
    @SuppressWarnings("unchecked")
    public static Object getProperty(Map<String, Object> properties, String path) {
        Object current = properties;
        // The split is a regex on literal dots. A non-map value midway ends the lookup with null,
        // while the last step returns a value of any type.
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map)) {
                return null;
            }
            Map<String, Object> map = (Map<String, Object>) current;
            // An exact key wins, even when it holds null. Otherwise the first key that is equal
            // ignoring case is used, in the map's iteration order.
            current = map.containsKey(part) ? map.get(part) : map.entrySet().stream()
                    .filter(e -> part.equalsIgnoreCase(e.getKey())).findFirst().map(Map.Entry::getValue).orElse(null);
        }
        return current;
    }

    /**
     * Unlike getProperty, keys must match exactly. A key present with a null value still counts at
     * the last step, but a null midway gives false at the next one.
     */
    @SuppressWarnings("unchecked")
    public static boolean hasProperty(Map<String, Object> properties, String path) {
        Object current = properties;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map) || !((Map<String, Object>) current).containsKey(part)) {
                return false;
            }
            current = ((Map<String, Object>) current).get(part);
        }
        return true;
    }

    /** Whether model JSON holds nothing: null, blank, "{}" or "null". */
    public static boolean isEmptyResource(String data) {
        if (data == null) {
            return true;
        }
        String trimmed = data.trim();
        // Only these exact forms count as empty. Outer whitespace is ignored, but "{ }" with an
        // inner space or "[]" counts as data.
        return trimmed.isEmpty() || "{}".equals(trimmed) || "null".equals(trimmed);
    }

    public static List<MessageSendModel> getClonedMessageModel(List<MessageSendModel> models) {
        if (models == null) {
            return null;
        }
        List<MessageSendModel> ret = new ArrayList<>(models.size());
        for (MessageSendModel model : models) {
            // Null entries stay null so positions match. The list is new and each entry is a
            // clone.
            ret.add(model == null ? null : model.clone());
        }
        return ret;
    }

    /** Saves the model's separately kept parts (participants, conditions, ...) for the model. */
    public static void disposeDynamicPartial(String modelJson, Long modelId) {
        BpmnModel model = ProcessDefinitionUtil.getBpmnModel(modelJson);
        // Nothing is saved when the JSON yields no model or no main process.
        if (model != null && model.getMainProcess() != null) {
            DynamicPartialHelper.disposeDynamicPartial(model.getMainProcess(), modelId, null, null);
        }
    }

    // translations ////////////////////////////////////////////////////////////////////////////

    public static String getActivityNameMultiKey(String activityId) {
        return activityId + ".name";
    }

    public static String getDecisionNameMultiKey(String activityId, String decisionId) {
        return String.format("%s.decisionOptions.[%s].name", activityId, decisionId);
    }

    public static String getProcessPropertyMultiKey(String property) {
        return PROCESS_RESOURCE_ID + "." + property;
    }

    public static String getMessageContextMultiKey(String activityId, String messageId, boolean isOutMsg) {
        // E.g. ("UserTask1", "m1", true) gives "UserTask1.outMsg.[m1].content"; with false,
        // "inMsg" replaces "outMsg".
        return String.format("%s.%s.[%s].content", activityId, isOutMsg ? "outMsg" : "inMsg", messageId);
    }

    public static String getMessageTitleMultiKey(String activityId, String messageId, boolean isOutMsg) {
        return String.format("%s.%s.[%s].notifysubject", activityId, isOutMsg ? "outMsg" : "inMsg", messageId);
    }

    /** The translations of the model an instance runs on: language to {key: text}. */
    public static JSONObject getMultiLangDatas(Long processInstanceId) {
        // A null id returns an empty object without running a command.
        if (processInstanceId == null) {
            return new JSONObject();
        }
        return ProcessDefinitionUtil.run(ctx -> {
            ResourceEntity resource = findInstanceResource(ctx, processInstanceId);
            return resource == null ? new JSONObject() : getMultiLangDatasFromResource(resource);
        });
    }

    public static JSONObject getMultiLangDatasFromResource(ResourceEntity resource) {
        JSONObject ret = new JSONObject();
        ILocaleString content = resource == null ? null : resource.getContent();
        if (content == null) {
            return ret;
        }
        for (Map.Entry<String, String> entry : content.entrySet()) {
            // Languages whose stored JSON is empty in the sense of isEmptyResource are left out.
            if (isEmptyResource(entry.getValue())) {
                continue;
            }
            // A language whose JSON has no "data" object is also left out of the result.
            JSONObject data = JSON.parseObject(entry.getValue()).getJSONObject("data");
            if (data != null) {
                ret.put(entry.getKey(), data);
            }
        }
        return ret;
    }

    public static ILocaleString getMultiLangFieldValue(Long processInstanceId, String key, String defaultValue) {
        return getMultiLangFieldValue(getMultiLangDatas(processInstanceId), key, defaultValue);
    }

    public static ILocaleString getMultiLangFieldValueFromResource(ResourceEntity resource, String key, String defaultValue) {
        return getMultiLangFieldValue(getMultiLangDatasFromResource(resource), key, defaultValue);
    }

    /** The text under the key in every language that has it; defaultValue in the others. */
    public static ILocaleString getMultiLangFieldValue(JSONObject multiLangDatas, String key, String defaultValue) {
        // The default fills every language that has no text. A language whose text is empty keeps
        // the default too.
        ILocaleString ret = new LocaleString(defaultValue);
        if (multiLangDatas == null) {
            return ret;
        }
        for (String lang : multiLangDatas.keySet()) {
            JSONObject data = multiLangDatas.getJSONObject(lang);
            String value = data == null ? null : data.getString(key);
            if (WfUtils.isNotEmpty(value)) {
                ret.setItem(lang, value);
            }
        }
        return ret;
    }

    private static ResourceEntity findInstanceResource(CommandContext ctx, Long processInstanceId) {
        Long procDefId;
        Long schemeId;
        // The running instance is tried first and then the historic one, so finished instances
        // resolve as well.
        ExecutionEntity instance = ctx.getExecutionEntityManager().findById(processInstanceId);
        if (instance != null) {
            procDefId = instance.getProcessDefinitionId();
            schemeId = instance.getSchemeId();
        } else {
            HistoricProcessInstanceEntity hi = ctx.getHistoricProcessInstanceEntityManager().findById(processInstanceId);
            if (hi == null) {
                return null;
            }
            procDefId = hi.getProcessDefinitionId();
            schemeId = hi.getSchemeId();
        }
        // A scheme with its own JSON resource takes precedence. If the scheme is missing or has no
        // such resource, the definition's resource is used.
        if (WfUtils.isNotEmpty(schemeId)) {
            DynamicConfigSchemeEntity scheme = ctx.getDynamicConfigSchemeEntityManager().findById(schemeId);
            if (scheme != null && scheme.getJsonResourceId() != null) {
                return ctx.getResourceEntityManager().findById(scheme.getJsonResourceId());
            }
        }
        ProcessDefinitionEntity definition = procDefId == null ? null : ctx.getProcessDefinitionEntityManager().findById(procDefId);
        return definition == null ? null : ctx.getResourceEntityManager().findById(definition.getResourceId());
    }

    // schemes /////////////////////////////////////////////////////////////////////////////////

    /**
     * The configuration scheme a bill runs on: the first enabled scheme of the definition whose
     * condition holds for the bill, else the default scheme; null when the definition has none.
     */
    public static Long filterSchemeByProcdefId(CommandContext commandContext, Long procDefId, VariableScope scope) {
        // A null definition id returns null before any query.
        if (procDefId == null) {
            return null;
        }
        List<DynamicConfigSchemeEntity> schemes = commandContext.getDynamicConfigSchemeEntityManager()
                .findByQueryFilters(new QFilter[] { new QFilter("processdefinitionid", "=", procDefId) });
        Long defaultId = null;
        for (DynamicConfigSchemeEntity scheme : schemes) {
            // The default scheme is remembered but never tested against a condition. If several
            // are flagged, the last one read wins.
            if (scheme.isAcquiescence()) {
                defaultId = scheme.getId();
                continue;
            }
            // Disabled schemes and schemes without a condition can only be reached as the default.
            if ("disable".equals(scheme.getState()) || scheme.getConditionId() == null) {
                continue;
            }
            ConditionalRuleEntity rule = commandContext.getConditionRuleEntityManager().findById(scheme.getConditionId());
            // No sort is given, so when several schemes match, the pick follows the order the
            // query returns.
            if (ConditionUtil.isConditionAvailable(rule)
                    && ConditionUtil.hasTrueCondition(rule, scope, ConditionUtil.getConInstKey(scheme.getNumber(), "scheme"))) {
                return scheme.getId();
            }
        }
        // The manager is asked for a default only when none in the list was flagged.
        if (defaultId == null) {
            DynamicConfigSchemeEntity scheme = commandContext.getDynamicConfigSchemeEntityManager().getDefaultSchemeByProcDefId(procDefId);
            defaultId = scheme == null ? null : scheme.getId();
        }
        return defaultId;
    }

    /** The scheme for a found process, given as {"id": definition id, ...}. */
    public static Long filterSchemeByCondition(CommandContext commandContext, Map<String, Object> target, VariableScope scope) {
        Object id = target == null ? null : target.get("id");
        // The id is read through its text, so Long, Integer or numeric String ids all work.
        // Non-numeric text throws NumberFormatException.
        return id == null ? null : filterSchemeByProcdefId(commandContext, Long.valueOf(id.toString()), scope);
    }
}
