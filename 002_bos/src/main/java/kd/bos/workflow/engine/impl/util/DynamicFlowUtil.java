/*
 * Records dynamic changes to a running workflow instance (aborts, jumps, rejects, add-sign, expiry
 * skips) in string variables on the execution, its current task and the process instance, and
 * merges the participants that earlier nodes nominated for later ones. Several variables are
 * shared across the flow: dynType with its default attributes, a dynToNode JSON handed from the
 * leaving node to its target, a dynParticipant JSON list, per-node "<nodeid>assignparticipant"
 * JSON, and a process-level dynNodeInfo map. When a node is left, transferDynInfo merges
 * participants, writes dynToNode and the process-level end or reject flags, and then clears the
 * dynType defaults. When a node is entered, removeVariableWhenIncoming consumes a dynToNode aimed
 * at it. The skip checks read the executionType and dynType values that these steps leave behind.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.ISupportSkipCondition;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.bpmn.behavior.SkipInfo;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * <pre>
 * 流程实例动态修改相关工具类
 *
 */
public class DynamicFlowUtil {

    private static final Log log = LogFactory.getLog(DynamicFlowUtil.class);

    // 当前节点的动态信息的变量后缀
    private static final String CURNODE = "curNode";
    // 下一节点的动态信息的变量后缀
    private static final String NEXTNODE = "nextNode";
    // 查询变量实例表用到的字段与实体名
    private static final String TEXTVALUE = "textvalue";
    private static final String NAMEVARIABLE = "name";
    private static final String VARIABLEINSTANCE = "wf_variableinstance";

    /**
     * Each dynamic type below comes as a pair: the dynType value itself, and that value with the
     * curNode suffix, which is the key of its default attributes in createVariableCollection.
     */
    public static final String FORCEABORT = "forceAbort";
    public static final String FORCEABORTCURNODE = "forceAbortcurNode";

    public static final String PARENTPROCESSABORT = "abortByParentProcessAbort";
    public static final String PARENTPROCESSABORTCURNODE = "abortByParentProcessAbortcurNode";

    public static final String PARENTPROCESSJUMP = "abortByParentProcessJump";
    public static final String PARENTPROCESSJUMPCURNODE = "abortByParentProcessJumpcurNode";

    public static final String PARENTPROCESSWITHDRAW = "abortByParentProcessWithdraw";
    public static final String PARENTPROCESSWITHDRAWCURNODE = "abortByParentProcessWithdrawcurNode";

    public static final String BILLABORT = "billAbort";
    public static final String BILLABORTCURNODE = "billAbortcurNode";
    public static final String BILLEXCEPABORT = "billExcepAbort";
    public static final String BILLEXCEPABORTCURNODE = "billExcepAbortcurNode";
    public static final String AUDITABORT = "auditAbort";
    public static final String AUDITABORTCURNODE = "auditAbortcurNode";

    public static final String FORCEJUMP = "dynJump";
    public static final String FORCEJUMPCURNODE = "dynJumpcurNode";

    public static final String EXPIRESKIP = "expireSkip";
    public static final String EXPIRESKIPCURNODE = "expireSkipcurNode";

    public static final String DYNAMICREJECT = "dynReject";
    public static final String DYNAMICREJECTCURNODE = "dynRejectcurNode";

    public static final String BACKTOREJECTNODE = "dynBackToRejectNode";
    public static final String BACKTOREJECTNODECURNODE = "dynBackToRejectNodecurNode";

    public static final String ADDSIGN = "addsignbefore";
    public static final String ADDSIGNCURNODE = "addsignbeforecurNode";

    // 驳回到达目标节点时，在执行上记录目标节点的临时变量
    private static final String TEMP_DYNTONODE = "TEMP_DYNTONODE";


    // 初始化驳回、跳转等的描述描述
    private static Map<String, Map<String, String>> createVariableCollection() {
        // The whole map and its inner maps are rebuilt on every call, so callers may mutate the
        // result freely, and dynName texts are resolved in the locale of the current call. Every
        // key ends with the curNode suffix.
        Map<String, Map<String, String>> variable = new HashMap<>();

        // 强制终止
        Map<String, String> forceAbort = new HashMap<>();
        forceAbort.put("executionType", "skip");
        forceAbort.put("skipReason", "ForceAbort");
        forceAbort.put("dynName", ResManager.loadKDString("管理员终止", "DynamicFlowUtil_1", "bos-wf-engine",
            new Object[0]));

        variable.put(FORCEABORTCURNODE, forceAbort);

        // 父流程跳转
        Map<String, String> parentProcessJump = new HashMap<>();
        parentProcessJump.put("executionType", "skip");
        parentProcessJump.put("skipReason", "ParentProcessJump");
        parentProcessJump.put("dynName", WFMultiLangConstants.getParentProcessJumpText().getLocaleValue());

        variable.put(PARENTPROCESSJUMPCURNODE, parentProcessJump);

        // 父流程终止
        Map<String, String> parentProcessAbort = new HashMap<>();
        parentProcessAbort.put("executionType", "skip");
        parentProcessAbort.put("skipReason", "ParentProcessAbort");
        parentProcessAbort.put("dynName", WFMultiLangConstants.getParentProcessAbortText().getLocaleValue());

        variable.put(PARENTPROCESSABORTCURNODE, parentProcessAbort);

        // 父流程撤回
        Map<String, String> parentProcessWithdraw = new HashMap<>();
        parentProcessWithdraw.put("executionType", "skip");
        parentProcessWithdraw.put("skipReason", "parentProcessWithdraw");
        parentProcessWithdraw.put("dynName", WFMultiLangConstants.getParentProcessWithdrawText().getLocaleValue());

        variable.put(PARENTPROCESSWITHDRAWCURNODE, parentProcessWithdraw);

        // 流程整单操作-强制撤回操作
        Map<String, String> billAbort = new HashMap<>();
        billAbort.put("executionType", "skip");
        billAbort.put("skipReason", "BillAbort");
        billAbort.put("dynName", ResManager.loadKDString("整单强制撤回", "DynamicFlowUtil_5", "bos-wf-engine",
            new Object[0]));

        variable.put(BILLABORTCURNODE, billAbort);

        // 流程整单操作-单据例外操作
        Map<String, String> billExcepAbort = new HashMap<>();
        billExcepAbort.put("executionType", "skip");
        billExcepAbort.put("skipReason", "BillExcepAbort");
        billExcepAbort.put("dynName", ResManager.loadKDString("单据例外", "DynamicFlowUtil_6", "bos-wf-engine",
            new Object[0]));

        variable.put(BILLEXCEPABORTCURNODE, billExcepAbort);

        // 审批终止
        Map<String, String> auditAbort = new HashMap<>();
        // auditAbort carries no executionType, so on its own it never makes isSkipCurNode true. It
        // is detected through dynType instead.
        auditAbort.put("dynName", ResManager.loadKDString("审批终止", "DynamicFlowUtil_2", "bos-wf-engine",
            new Object[0]));

        variable.put(AUDITABORTCURNODE, auditAbort);

        // 动态跳转
        Map<String, String> forceJump = new HashMap<>();
        // The empty nextNodeId only takes effect when the caller's variables have no non-null
        // nextNodeId, because extraVariablesByDynType never overwrites a non-null value.
        forceJump.put("executionType", "jump");
        forceJump.put("skipReason", "PersonJump");
        forceJump.put("nextNodeId", "");
        forceJump.put("dynName", ResManager.loadKDString("跳转", "DynamicFlowUtil_3", "bos-wf-engine",
            new Object[0]));

        variable.put(FORCEJUMPCURNODE, forceJump);

        // 超时跳过
        Map<String, String> expireSkip = new HashMap<>();
        // expireSkip sets no dynName. It is picked up by isExpireSkipForCurNode through dynType.
        expireSkip.put("executionType", "skip");
        expireSkip.put("skipReason", "ExpireSkip");

        variable.put(EXPIRESKIPCURNODE, expireSkip);

        // 动态驳回
        Map<String, String> dynamicReject = new HashMap<>();
        dynamicReject.put("nextNodeId", "");
        dynamicReject.put("dynName", ResManager.loadKDString("驳回", "DynamicFlowUtil_4", "bos-wf-engine",
            new Object[0]));

        variable.put(DYNAMICREJECTCURNODE, dynamicReject);

        // 驳回到指定节点
        Map<String, String> backToRejectNode = new HashMap<>();
        // Every attribute of the back-to-reject-node entry defaults to an empty string, so callers
        // supply the real node, name and audit values.
        backToRejectNode.put("nextNodeId", "");

        backToRejectNode.put("dynName", "");
        backToRejectNode.put("auditNumber", "");
        backToRejectNode.put("auditName", "");

        variable.put(BACKTOREJECTNODECURNODE, backToRejectNode);

        // 动态加签
        Map<String, String> addSign = new HashMap<>();
        // The executionType "addSignBefore" is neither "skip" nor "jump", so isSkipCurNode stays
        // false for add-sign. isSkipCurNodeForListener and isAddSignBefore detect it from dynType
        // instead.
        addSign.put("executionType", "addSignBefore");
        addSign.put("skipReason", "AddSignBeforeJump");
        addSign.put("dynName", ResManager.loadKDString("加签", "DynamicFlowUtil_7", "bos-wf-engine",
            new Object[0]));

        variable.put(ADDSIGNCURNODE, addSign);

        return variable;
    }

    /**
     * The key must include the suffix, for example "dynJumpcurNode" and not "dynJump". Unknown
     * keys return null.
     */
    public static Map<String, String> getVariableCollectionByScense(String sence) {
        return createVariableCollection().get(sence);
    }

    // 判断当前节点逻辑--看看整个流程是否已经被终止
    public static boolean isAbortCurNode(DelegateExecution execution, String type) {
        // Returns true only for the terminating types: audit abort, force abort, bill abort, bill
        // exception abort, and the three parent-process types. A null type gives false. dynJump,
        // dynReject, expireSkip and compensationAbort are not treated as aborts here, so
        // transferDynInfo writes no endType for them.
        if (type != null && (AUDITABORT.equalsIgnoreCase(type) || FORCEABORT.equalsIgnoreCase(type)
                || BILLABORT.equalsIgnoreCase(type) || BILLEXCEPABORT.equalsIgnoreCase(type)
                || PARENTPROCESSJUMP.equalsIgnoreCase(type) || PARENTPROCESSABORT.equalsIgnoreCase(type)
                || PARENTPROCESSWITHDRAW.equals(type))) {
            return true;
        }
        return false;
    }

    // 判断本节点是否被跳过--看看本节点是否被跳过了
    public static boolean isSkipCurNode(DelegateExecution execution) {
        // executionType is resolved through getDynamicVariableValue, so a current task's value
        // wins over the execution's. "skip" comes from the abort, parent-process and expiry
        // templates, and "jump" comes from dynJump.
        String type = getDynamicVariableValue((ExecutionEntity) execution, "executionType");
        if (type != null && ("skip".equalsIgnoreCase(type) || "jump".equalsIgnoreCase(type))) {
            return true;
        }
        return false;
    }

    /**
     * 仅在离开节点的监听器处做判断，判断本节点及后面若干节点是否被跳过
     * 
     */
    public static boolean isSkipCurNodeForListener(DelegateExecution execution) {
        // Reads dynType directly rather than executionType. Unlike isSkipCurNode it includes
        // add-sign and compensationAbort, and it excludes expireSkip and auditAbort.
        String type = getDynamicType((ExecutionEntity) execution);
        if (type != null && (FORCEJUMP.equalsIgnoreCase(type) || FORCEABORT.equalsIgnoreCase(type)
                || PARENTPROCESSJUMP.equalsIgnoreCase(type) || PARENTPROCESSABORT.equals(type)
                || BILLEXCEPABORT.equalsIgnoreCase(type) || BILLABORT.equalsIgnoreCase(type)
                || ADDSIGN.equals(type) || PARENTPROCESSWITHDRAW.equals(type) || "compensationAbort".equals(type))) {
            return true;
        }
        return false;
    }

    // 这个方法是在节点离开的执行监听器中进行调用的
    public static void removeVariablesWhenLeaving(DelegateExecution execution, FlowNode flowNode) {
        List<String> variables = new ArrayList<>(2);

        // 通过dynType清空本节点设置的一些变量
        // 先获取执行上的变量值
        String dynType = (String)execution.getVariableLocal("dynType");

        // Only a non-empty local dynType triggers the cleanup. Without it nothing is removed, not
        // even the template keys.
        if (WfUtils.isNotEmpty(dynType)) {
            // Example: dynType "dynJump" gives the key "dynJumpcurNode". That removes
            // executionType, skipReason, nextNodeId and dynName, and dynType is added to the list
            // afterwards.
            Map<String, String> val = createVariableCollection().get(dynType + CURNODE);

            if (val != null) {
                Iterator<String> iter = val.keySet().iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    variables.add(key);
                }
            }

            variables.add("dynType");
            // Removal is local to this execution, so values of the same names held on parent
            // scopes are left alone.
            execution.removeVariablesLocal(variables);
        }
    }

    private static void removeDynBackToRejectNodeVariable(ExecutionEntity execution, FlowNode flowNode) {
        String dynType = getDynamicType(execution);
        if (BACKTOREJECTNODE.equals(dynType) || directSkipFromNode(execution, flowNode)) {
            ExecutionEntity processInstance = execution.getProcessInstance();
            String backToRejectNode = (String)processInstance.getVariable("rejectBackToNode");
            if ((backToRejectNode != null) && WfUtils.isNotEmpty(backToRejectNode)) {
                processInstance.removeVariable("rejectBackToNode");
            }

            String allowRejectAndGoBack = (String)processInstance.getVariable("allowRejectAndGoBack");
            if ((allowRejectAndGoBack != null) && WfUtils.isNotEmpty(allowRejectAndGoBack)) {
                processInstance.removeVariable("allowRejectAndGoBack");
            }
        }
    }

    private static boolean directSkipFromNode(ExecutionEntity execution, FlowNode flowNode) {
        String dynToNode = (String)execution.getTransientVariable(TEMP_DYNTONODE);
        if (dynToNode != null && WfUtils.isNotEmpty(dynToNode) && dynToNode.equalsIgnoreCase(flowNode.getId())) {
            execution.removeTransientVariable(TEMP_DYNTONODE);
            return true;
        }
        return false;
    }

    // 在节点的incoming中调用此方法
    public static void removeVariableWhenIncoming(ExecutionEntity execution, String curNodeId) {
        // 获取流程变量的值（来自上一个节点的跳转变量）
        String dynNode = (String)execution.getVariableLocal("dynToNode");

        // 如果要跳转的节点为本节点，则去除上一节点保存的variablelocal
        if (dynNode != null && WfUtils.isNotEmpty(dynNode)) {
            // dynToNode holds the JSON written by transferVariablesToTargetNode, for example
            // {"srcNode":"A","dynToNode":"B","dynType":"dynReject"}.
            Map<String, String> map = SerializationUtils.fromJsonString(dynNode, Map.class);
            // The node id comparison is case-sensitive. A dynToNode aimed at another node stays in
            // place for that node to consume.
            if (map != null && map.get("dynToNode") != null && curNodeId.equals(map.get("dynToNode"))) {
                execution.removeVariableLocal("dynToNode");

                // 如果是驳回到本节点，将驳回成功标识参数保存到execution中
                String type = map.get("dynType");
                if (type != null && DYNAMICREJECT.equalsIgnoreCase(type)) {
                    // The arrival of a reject is marked on this execution as a transient variable
                    // holding the node id.
                    execution.setTransientVariable(TEMP_DYNTONODE, curNodeId);
                }
            }
        }

        // Runs whether or not dynToNode matched, so this node's entry in the process-level
        // dynNodeInfo map is always dropped when the node is entered.
        removeDynNodeInfoVariable(execution, curNodeId);

        // A failure while merging participants is only logged, so entering the node is never
        // blocked by malformed participant JSON.
        try {
            // 进入审批节点后，将本节点的指定参与人合并保存到流程级的动态参与人变量
            saveAssignParticipant(execution, curNodeId);
        } catch (Exception exception) {
            log.error(WfUtils.getExceptionStacktrace(exception));
        }
    }

    /**
     * Merges the targets that this audit node nominated into the execution's dynParticipant list.
     * Nodes that are missing or are not audit nodes leave everything unchanged. The existing list
     * is loaded into an insertion-ordered map keyed by nodeId, so a later entry for the same node
     * replaces an earlier one.
     */
    public static void saveAssignParticipant(ExecutionEntity execution, String curNodeId) {
        Long processInstanceId = execution.getProcessInstanceId();
        Long processDefinitionId = execution.getProcessDefinitionId();
        UserTask userTask = ParticipantRangeUtil.getFlowElement(processDefinitionId, processInstanceId, curNodeId,null);

        if (userTask != null) {
            String nodeType = userTask.getType();
            if (!WfUtils.isAuditTypeNode(nodeType)) {
                // 如果不是人工节点则不保存
                return;
            }
            Map<String, Object> instanceParticipantMap = new LinkedHashMap<>();
            String executionVariable = (String)execution.getVariable("dynParticipant");
            if (WfUtils.isNotEmpty(executionVariable)) {
                // dynParticipant is a JSON list of {"nodeId":..., "userIds":...} objects. Entries
                // lacking nodeId are stored under a null key.
                List<Map<String, Object>> instanceParticipantList =
                    SerializationUtils.fromJsonStringToList(executionVariable, Map.class);
                if (instanceParticipantList != null) {
                    for (Map<String, Object> instanceParticipant : instanceParticipantList) {
                        instanceParticipantMap.put((String)instanceParticipant.get("nodeId"),
                            instanceParticipant.get("userIds"));
                    }
                }
            }

            // The variable name uses the lower-cased node id, but inside the JSON the outer key is
            // the node id as given. Example: "Audit1" reads "audit1assignparticipant" and looks up
            // {"Audit1":{...}}.
            String assignParticipant = (String)execution.getVariable(curNodeId.toLowerCase() + "assignparticipant");
            if (assignParticipant != null) {
                Map<String, Map<String, List<String>>> nodeAssignParticipant =
                    SerializationUtils.fromJsonString(assignParticipant, Map.class);

                if (nodeAssignParticipant != null && nodeAssignParticipant.get(curNodeId) != null) {
                    Map<String, List<String>> assignNodeInfo = nodeAssignParticipant.get(curNodeId);
                    for (Map.Entry<String, List<String>> assignParticipantEntry : assignNodeInfo.entrySet()) {
                        // Each target's id list is joined with commas. Example:
                        // {"Audit2":["u1","u2"]} gives Audit2 -> "u1,u2", and an empty list gives
                        // "".
                        StringBuilder userIdBuilder = new StringBuilder();
                        List<String> participantUserIds = assignParticipantEntry.getValue();
                        for (String participantUserId : participantUserIds) {
                            userIdBuilder.append(participantUserId);
                            userIdBuilder.append(',');
                        }
                        if (userIdBuilder.length() > 0) {
                            userIdBuilder.deleteCharAt(userIdBuilder.length() - 1);
                        }
                        // Replaces any entry already present for that target. The value is a
                        // StringBuilder, so the JSON serializer writes it out as text.
                        instanceParticipantMap.put(assignParticipantEntry.getKey(), userIdBuilder);
                    }
                }
            }

            // The variable is rewritten only when at least one entry exists, so an empty merge
            // leaves the old value untouched.
            if (instanceParticipantMap.size() > 0) {
                List<Map<String, Object>> instanceVariable = new ArrayList<>(instanceParticipantMap.size());
                for (Map.Entry<String, Object> instanceParticipant : instanceParticipantMap.entrySet()) {
                    Map<String, Object> instanceParticipantTemp = new LinkedHashMap<>();
                    instanceParticipantTemp.put("nodeId", instanceParticipant.getKey());
                    instanceParticipantTemp.put("userIds", instanceParticipant.getValue());
                    instanceVariable.add(instanceParticipantTemp);
                }
                if (instanceVariable.size() > 0) {
                    execution.setVariable("dynParticipant", SerializationUtils.toJsonString(instanceVariable));
                }
            }
        }
    }

    /**
     * Clears both hand-over channels: the execution's local dynToNode and, because a null node id
     * is passed, the whole process-level dynNodeInfo variable.
     */
    public static void removeTransferedVariablesFromPrevNodeWhenGoingoutCurNode(DelegateExecution execution) {
        execution.removeVariableLocal("dynToNode");
        removeDynNodeInfoVariable((ExecutionEntity)execution, null);
    }

    // 获取被兼容的节点审核人参与人
    public static Map<String, Object> getCompatibleParticipantInstance(ExecutionEntity execution, FlowNode flowNode) {
        // Builds the participant map that transferDynInfo later writes back. It starts from the
        // execution's dynParticipant, and then the current task's own dynParticipant overrides
        // entries with the same nodeId.
        Map<String, Object> instanceParticipantMap = new LinkedHashMap<>();
        String executionVariable = (String)execution.getVariable("dynParticipant");
        String nodeType = flowNode.getType();

        if (WfUtils.isNotEmpty(executionVariable)) {
            List<Map<String, Object>> instanceParticipantList =
                SerializationUtils.fromJsonStringToList(executionVariable, Map.class);

            if (instanceParticipantList != null) {
                for (Map<String, Object> instanceParticipant : instanceParticipantList) {
                    instanceParticipantMap.put((String)instanceParticipant.get("nodeId"),
                        instanceParticipant.get("userIds"));
                }
            }

            // For audit nodes with a non-empty list, the raw dynParticipant string is also
            // snapshotted under "<nodeId>currentParticipant". Example: node "Audit1" stores
            // {"Audit1":"[...]"}.
            if (nodeType != null && WfUtils.isAuditTypeNode(nodeType) && instanceParticipantList != null && instanceParticipantList.size() > 0) {
                // 记录当前审批节点的动态参与人
                Map<String, String> currentNodeDynInst = new HashMap<>();
                String nodeId = flowNode.getId();
                currentNodeDynInst.put(nodeId, executionVariable);

                execution.setVariable(nodeId + "currentParticipant",
                    SerializationUtils.toJsonString(currentNodeDynInst));
            }
        } else if (nodeType != null && WfUtils.isAuditTypeNode(nodeType)) {
            // Reached when dynParticipant is null or empty, so the snapshot maps the node id to
            // that empty or null value. This still replaces any earlier snapshot for the node.
            Map<String, String> currentNodeDynInst = new HashMap<>();
            String nodeId = flowNode.getId();
            currentNodeDynInst.put(nodeId, executionVariable);

            execution.setVariable(nodeId + "currentParticipant", SerializationUtils.toJsonString(currentNodeDynInst));
        }

        // The task-level list comes only from the current task's local variable. Without a current
        // task nothing is merged here.
        String customNextParitcipant = getCustomNextNodeParticipant(execution);
        // 合并当前任务上指定的参与人
        if (customNextParitcipant != null) {
            List<Map<String, Object>> taskParticipantList =
                SerializationUtils.fromJsonStringToList(customNextParitcipant, Map.class);

            if (taskParticipantList != null) {
                for (Map<String, Object> taskParticipant : taskParticipantList) {
                    instanceParticipantMap.put((String)taskParticipant.get("nodeId"),
                        taskParticipant.get("userIds"));
                }
            }
        }

        return instanceParticipantMap;
    }

    // 从变量表找筛选出想要的结果
    private static Map<String, String> filterParticipant(ExecutionEntity execution, String nodeId) {
        Long processInstanceId = execution.getProcessInstanceId();
        // The textvalue and name filters are coarse LIKE prefilters: "Audit1" also matches text
        // that contains "Audit10". Exact matching is left to getBeforeAssignParticipant, which
        // looks up exact variable names and JSON keys.
        QFilter textvalueFilter = new QFilter(TEXTVALUE, "like", "%" + nodeId + "%");
        QFilter procInstanceFilter = new QFilter("processinstanceid", "=", processInstanceId);
        QFilter nameFilter = new QFilter(NAMEVARIABLE, "like", "%assignparticipant");
        QFilter[] filters = {procInstanceFilter, textvalueFilter, nameFilter};
        DynamicObject[] dynamicObjectArray = BusinessDataServiceHelper.load(VARIABLEINSTANCE, "name,textvalue", filters);
        /*最终筛选后的结果*/
        Map<String, String> assignParticipantInfo = new HashMap<>();
        // Keyed by variable name. If several rows share a name, the last one loaded wins.
        if (dynamicObjectArray.length > 0) {
            for (final DynamicObject dynamicObject : dynamicObjectArray) {
                String variableName = (String)dynamicObject.get(NAMEVARIABLE);
                String variableTextValue = (String)dynamicObject.get(TEXTVALUE);
                assignParticipantInfo.put(variableName, variableTextValue);
            }
        }
        return assignParticipantInfo;
    }

    // 根据传递的nodeId获取变量表的值
    public static void getBeforeAssignParticipant(ExecutionEntity execution,
        Map<String, Object> dynamicParticipantMap, String nodeId) {
        // Writes into dynamicParticipantMap rather than returning a value. It walks the model
        // predecessors of nodeId in the order BpmnModelUtil returns them and takes the users the
        // first matching audit predecessor nominated for nodeId.
        Long processInstanceId = execution.getProcessInstanceId();
        /*filter后的result*/
        Map<String, String> filterParticipant = filterParticipant(execution, nodeId);
        if (filterParticipant.size() > 0) {
            // The model and the predecessor walk are loaded only when the query found at least one
            // candidate variable.
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(processInstanceId);
            List<FlowElement> previousNodes = BpmnModelUtil.getPreviousNodes(bpmnModel, nodeId);
            if (previousNodes != null && previousNodes.size() > 0) {
                for (FlowElement flowElement : previousNodes) {

                    String elementType = flowElement.getType();
                    if (elementType != null && WfUtils.isAuditTypeNode(elementType)) {
                        String elementId = flowElement.getId();
                        // Same naming rule as saveAssignParticipant. The lower-cased predecessor
                        // id plus "assignparticipant" must equal the stored variable name exactly.
                        String variableName = elementId.toLowerCase() + "assignparticipant";
                        String assignParticipant = filterParticipant.get(variableName);
                        // 获取前序节点为本节点指定的人
                        if (assignParticipant != null) {
                            Map<String, Map<String, List<String>>> nodeAssignInfo =
                                SerializationUtils.fromJsonString(assignParticipant, Map.class);
                            if (nodeAssignInfo != null) {
                                Map<String, List<String>> nodeInfo = nodeAssignInfo.get(elementId);
                                if (nodeInfo != null && nodeInfo.get(nodeId) != null) {
                                    // A previous node that assigned users to other nodes but not
                                    // to this one is not used here.
                                    List<String> participantUserIds = nodeInfo.get(nodeId);
                                    StringBuilder userIdBuilder = new StringBuilder();
                                    for (String participantUserId : participantUserIds) {
                                        userIdBuilder.append(participantUserId);
                                        userIdBuilder.append(',');
                                    }
                                    if (userIdBuilder.length() > 0) {
                                        userIdBuilder.deleteCharAt(userIdBuilder.length() - 1);
                                    }
                                    dynamicParticipantMap.put(nodeId, userIdBuilder);
                                    break;
                                }
                            }
                            // The search stops at the first audit predecessor whose variable
                            // exists, even if that variable had no entry for nodeId. Later
                            // predecessors are not consulted.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 将节点指定人合并到动态参与人中
     */
    public static void mergeAssignToDynamicParticipant(ExecutionEntity execution, FlowNode flowNode,
        Map<String, Object> dynamicParticipantMap, String nextNodeId) {
        // Overlays this node's assigned targets onto dynamicParticipantMap. It prefers the current
        // task's local "<nodeid>assignparticipant" and falls back to the execution's variable. It
        // then either clears or persists the process-level copy, depending on the node's re-assign
        // setting.
        String assignParticipant = null;
        Boolean currentTaskExist = Boolean.FALSE;
        String flowNodeId = flowNode.getId();
        String auditType = null;
        if (execution.getCurrentTask() != null) {
            TaskEntity taskEntity = execution.getCurrentTask();
            if (taskEntity != null) {
                // When a task exists, its auditType is also captured. It selects the reject path
                // below.
                assignParticipant = (String)taskEntity.getVariableLocal(flowNodeId.toLowerCase() + "assignparticipant");
                currentTaskExist = Boolean.TRUE;
                // 获取当前任务的审批类型
                auditType = (String)taskEntity.getVariable("auditType");
            }
        }
        // 驳回时从前序节点的指定人变量中取本节点的人
        if ((nextNodeId != null) && ("reject".equals(auditType))) {
            // On a reject that carries a target node, the users that predecessors nominated for
            // this node are put under this node's own id before its outgoing assignments are
            // merged.
            getBeforeAssignParticipant(execution, dynamicParticipantMap, flowNodeId);
        }

        // The execution-level fallback is used only when the task had no local value, including
        // when no task exists.
        if (assignParticipant == null) {
            assignParticipant = (String)execution.getVariable(flowNode.getId().toLowerCase() + "assignparticipant");
        }

        if (assignParticipant != null) {
            // 获取转入的时候需要的指定人
            Map<String, Map<String, List<String>>> nodeAssignParticipant =
                SerializationUtils.fromJsonString(assignParticipant, Map.class);
            // Outer key is this node's id, and inner keys are the target node ids. Each target
            // replaces any entry for the same id already in the map, including ones from
            // getBeforeAssignParticipant.
            if (nodeAssignParticipant != null && nodeAssignParticipant.get(flowNodeId) != null) {
                Map<String, List<String>> assignNodeInfo = nodeAssignParticipant.get(flowNodeId);
                for (Map.Entry<String, List<String>> assignParticipantEntry : assignNodeInfo.entrySet()) {
                    StringBuilder userIdBuilder = new StringBuilder();
                    List<String> participantUserIds = assignParticipantEntry.getValue();
                    for (String participantUserId : participantUserIds) {
                        userIdBuilder.append(participantUserId);
                        userIdBuilder.append(',');
                    }
                    if (userIdBuilder.length() > 0) {
                        userIdBuilder.deleteCharAt(userIdBuilder.length() - 1);
                    }
                    dynamicParticipantMap.put(assignParticipantEntry.getKey(), userIdBuilder);
                }
            }

            // 如果一个节点被设置为重新审核下个审核人后，需要清空流程级变量节点指定人变量，防止上一次的节点指定人传到下一次去
            if (flowNode instanceof UserTask) {
                AllowNextPersonSettingModel allowNextPersonSettingModel = ((UserTask)flowNode)
                    .getAllowNextPersonSettingModel();
                // The default is false, so a user task without a model, without a setting, or
                // without the match flag clears the process-level variable below.
                Boolean isInsidetaskAgain = Boolean.FALSE;
                if (allowNextPersonSettingModel != null) {
                    AllowNextPersonSetting allowNextPersonSetting = allowNextPersonSettingModel
                        .getAllowNextPersonSetting();
                    if (allowNextPersonSetting != null) {
                        // getReAssignPerson is consulted only when the match flag is set. A null
                        // result skips both branches, leaving the variable unchanged.
                        if (allowNextPersonSettingModel.isAllowNextPersonWhenMatch()) {
                            isInsidetaskAgain = allowNextPersonSettingModel.getAllowNextPersonSetting()
                                .getReAssignPerson();
                        }
                    }
                }
                // 不重新指定时清除流程级的节点指定人变量
                if ((isInsidetaskAgain != null) && !isInsidetaskAgain) {
                    // Removal ignores case and only happens when the parsed JSON actually holds
                    // this node's entry, so stale nominations from an earlier pass are not reused
                    // on the next one.
                    if ((nodeAssignParticipant != null) && nodeAssignParticipant.containsKey(flowNodeId)) {
                        execution.getProcessInstance()
                            .removeVariableLocalIgnoreCase(flowNode.getId().toLowerCase() + "assignparticipant");
                    }
                    // 重新审核,只在当前有任务的情况下才更新驳回审核人变量
                } else if ((isInsidetaskAgain != null) && isInsidetaskAgain && currentTaskExist) {
                    // When re-assigning is enabled, the nominations are saved at the
                    // process-instance level, but only while a current task exists.
                    execution.getProcessInstance().setVariable(flowNode.getId().toLowerCase() + "assignparticipant",
                        SerializationUtils.toJsonString(nodeAssignParticipant));
                }
            }
        }
    }

    /**
     * Runs when a node is left and hands its dynamic state forward. The steps must stay in order:
     * dynType has to be read for the target hand-over and the end flags before
     * removeVariablesWhenLeaving deletes it, and participant merging precedes the removal as well.
     */
    public static void transferDynInfo(ExecutionEntity execution, FlowNode flowNode, String nextNodeId) {
        // 清空当前任务上的动态指定人变量
        if (execution.getCurrentTask() != null) {
            // Task-level participant variables are cleared only when CompositeDynParticipant is
            // present. Yunzhijia tasks drop local variables, while audit and user tasks drop
            // transient ones, and other node types keep theirs.
            Object compositeDynParticipant = execution.getCurrentTask().getVariableLocal("CompositeDynParticipant");
            String nodeType = flowNode.getType();
            if ((compositeDynParticipant != null) && (nodeType != null)) {
                if ("YunzhijiaTask".equals(nodeType)) {
                    execution.getCurrentTask().removeVariableLocal("dynParticipant");
                    execution.getCurrentTask().removeVariableLocal("CompositeDynParticipant");
                } else if (("AuditTask".equals(nodeType)) || ("UserTask".equals(nodeType))) {
                    execution.getCurrentTask().removeTransientVariable("dynParticipant");
                    execution.getCurrentTask().removeTransientVariable("CompositeDynParticipant");
                }
            }
        }

        // 获取这个兼容级别的instance列表
        try {
            // The merged map is read from dynParticipant before this step overwrites it, so the
            // new value is built on the previous one. Any exception is logged and the rest of the
            // hand-over still runs.
            Map<String, Object> dynamicParticipantMap = getCompatibleParticipantInstance(execution, flowNode);
            // 如有节点指定人，则覆盖掉这个节点的人
            mergeAssignToDynamicParticipant(execution, flowNode, dynamicParticipantMap, nextNodeId);
            // 更新变量的内容

            List<Map<String, Object>> instanceVariable = new ArrayList<>(dynamicParticipantMap.size());
            // Turns the map back into the JSON list form {"nodeId","userIds"}, preserving
            // insertion order. An empty map leaves dynParticipant unchanged.
            for (Map.Entry<String, Object> instanceParticipant : dynamicParticipantMap.entrySet()) {
                Map<String, Object> instanceParticipantTemp = new LinkedHashMap<>();
                instanceParticipantTemp.put("nodeId", instanceParticipant.getKey());
                instanceParticipantTemp.put("userIds", instanceParticipant.getValue());
                instanceVariable.add(instanceParticipantTemp);
            }
            if (instanceVariable.size() > 0) {
                execution.setVariable("dynParticipant", SerializationUtils.toJsonString(instanceVariable));
            }
        } catch (Exception exception) {
            // 合并过程中的异常只记录日志
            log.error(WfUtils.getExceptionStacktrace(exception));
        }

        // Without a target node no dynToNode is written, so the next node will report the "normal"
        // coming-in way.
        if (nextNodeId != null) {
            transferVariablesToTargetNode(execution, flowNode.getId(), nextNodeId);
        }

        // 终止或驳回时，将相关的动态变量传递到流程级
        String dynType = getDynamicType(execution);
        // Terminating types record endType and exceptionEvent on the process instance. A dynamic
        // reject copies allowRejectAndGoBack and rejectBackToNode there instead, so later nodes
        // can still see them after this node's variables are gone.
        if (WfUtils.isNotEmpty(dynType)) {
            // 如果是终止
            if (isAbortCurNode(execution, dynType)) {
                execution.getProcessInstance().setVariable("endType", getEndTypeByDynType(dynType));
                execution.getProcessInstance().setVariable("exceptionEvent",
                    getDynamicVariableValue(execution, "exceptionEvent"));
            } else if (DYNAMICREJECT.equalsIgnoreCase(dynType)) {
                // These are copied even when null, so a reject overwrites any earlier
                // process-level values.
                execution.getProcessInstance().setVariable("allowRejectAndGoBack",
                    getDynamicVariableValue(execution, "allowRejectAndGoBack"));

                execution.getProcessInstance().setVariable("rejectBackToNode",
                    getDynamicVariableValue(execution, "rejectBackToNode"));
            }
        }

        // The dynType defaults are removed first. After that, a non-empty dynNodeInfo is copied to
        // the process instance, so per-node info outlives this execution.
        removeVariablesWhenLeaving(execution, flowNode);

        // 跨节点级别透传变量
        transferVariablesToProcessVariables(execution, "dynNodeInfo");
    }

    /**
     * type must not be null, because a Java switch on a null String throws NullPointerException.
     * Unlisted types fall back to "10". Example: "billAbort" maps to "60" and "parentProcessAbort"
     * to "80".
     */
    public static String getEndTypeByDynType(String type) {
        String endType = "10";
        // Case labels match exactly. A differently cased type such as "ForceAbort" falls through
        // to the default.
        switch (type) {
            case AUDITABORT: {
                endType = "30";
                break;
            }
            case FORCEABORT: {
                endType = "40";
                break;
            }
            case BILLABORT: {
                endType = "60";
                break;
            }
            case BILLEXCEPABORT: {
                endType = "50";
                break;
            }
            case "process instance withdraw": {
                endType = "20";
                break;
            }
            case PARENTPROCESSJUMP: {
                endType = "70";
                break;
            }
            case PARENTPROCESSABORT: {
                endType = "80";
                break;
            }
            case PARENTPROCESSWITHDRAW: {
                endType = "90";
                break;
            }
            default: {
                break;
            }
        }
        return endType;
    }

    /**
     * Builds the hand-over record that the target node reads on entry. It overwrites any previous
     * local dynToNode on this execution.
     */
    public static void transferVariablesToTargetNode(ExecutionEntity execution, String curNode, String nextNodeId) {
        Map<String, Object> param = new HashMap<>();
        param.put("srcNode", curNode);
        param.put("dynToNode", nextNodeId);

        String dynType = getDynamicType(execution);
        param.put("dynType", dynType);
        // Merges the next-node defaults for dynType without overwriting srcNode, dynToNode or
        // dynType. A null dynType adds nothing.
        extraNextNodeVariablesByDynType(execution, param);

        execution.setVariableLocal("dynToNode", SerializationUtils.toJsonString(param));
    }

    // 判断是否碰到了需要驳回的节点
    public static boolean isRejectInCurrentNode(DelegateExecution execution, String curNodeId) {
        // 获取流程变量的值（来自上一个节点的跳转变量）
        String rejectNode = (String)execution.getVariableLocal("dynToNode");
        // 如果要跳转的节点为本节点，返回是否可以正常驳回的值
        if (rejectNode != null && WfUtils.isNotEmpty(rejectNode)) {
            // True only when the record targets curNodeId exactly and its dynType is exactly
            // "dynReject". Unlike removeVariableWhenIncoming, this check is case-sensitive on the
            // type.
            Map<String, String> dynToNodeInfo = SerializationUtils.fromJsonString(rejectNode, Map.class);
            if (dynToNodeInfo != null && dynToNodeInfo.get("dynToNode") != null && curNodeId.equals(dynToNodeInfo.get("dynToNode"))) {
                if (DYNAMICREJECT.equals(dynToNodeInfo.get("dynType"))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isJumpInCurrentNode(DelegateExecution execution, String curNodeId) {
        // 获取流程变量的值（来自上一个节点的跳转变量）
        String dynNode = (String)execution.getVariableLocal("dynToNode");
        // 如果要跳转的节点为本节点，判断是否为动态跳转
        if (dynNode != null && WfUtils.isNotEmpty(dynNode)) {
            // Same test as the reject check, but for "dynJump". The record is left in place;
            // removeVariableWhenIncoming consumes it.
            Map<String, String> dynToNodeInfo = SerializationUtils.fromJsonString(dynNode, Map.class);
            if (dynToNodeInfo != null && dynToNodeInfo.get("dynToNode") != null && curNodeId.equals(dynToNodeInfo.get("dynToNode"))) {
                if (FORCEJUMP.equals(dynToNodeInfo.get("dynType"))) {
                    return true;
                }
            }
        }

        return false;
    }

    // 是否从当前节点驳回
    public static boolean isRejectFromCurNode(ExecutionEntity execution) {
        // Only a task with a non-empty id is considered. dynType is read from the task's local
        // variables, so values held on the execution are ignored.
        if (execution.getCurrentTask() != null && WfUtils.isNotEmpty(execution.getCurrentTask().getId())) {
            String type = (String)execution.getCurrentTask().getVariableLocal("dynType");
            return type != null && DYNAMICREJECT.equalsIgnoreCase(type);
        }
        return false;
    }

    // 当前节点转出后，下一节点是否已经终止流程了（通过人工节点任务变量取）
    /*包括强制终止、整单强制撤回、整单例外、父流程跳转、撤回、终止 */
    public static boolean isNextNodeTerminate(ExecutionEntity execution) {
        String auditType = null;
        // auditType is read only from a task with a non-empty id. Without one it stays null, so
        // auditAbort cannot count as terminating.
        if (execution.getCurrentTask() != null && WfUtils.isNotEmpty(execution.getCurrentTask().getId())) {
            auditType = (String)execution.getCurrentTask().getVariable("auditType");
        }
        String dynType = DynamicFlowUtil.getDynamicVariableValue(execution, "dynType");
        // The constant is always the receiver, so a null dynType simply gives false. Audit abort
        // counts only when the task's auditType is "terminate".
        return FORCEABORT.equalsIgnoreCase(dynType) || "compensationAbort".equalsIgnoreCase(dynType)
            || BILLEXCEPABORT.equalsIgnoreCase(dynType) || BILLABORT.equalsIgnoreCase(dynType)
            || PARENTPROCESSJUMP.equals(dynType) || PARENTPROCESSABORT.equals(dynType)
            || PARENTPROCESSWITHDRAW.equals(dynType)
            || ("terminate".equals(auditType) && AUDITABORT.equalsIgnoreCase(dynType));
    }

    /*包括强制终止、整单强制撤回、整单例外、父流程跳转、撤回、终止，不含审批终止 */
    public static boolean isNextNodeTerminateExceptAuditAbort(ExecutionEntity execution) {
        // Same list as isNextNodeTerminate minus compensationAbort and audit abort.
        // isSkipForMultiInstance relies on it.
        String dynType = DynamicFlowUtil.getDynamicVariableValue(execution, "dynType");
        return FORCEABORT.equalsIgnoreCase(dynType) || BILLEXCEPABORT.equalsIgnoreCase(dynType)
            || BILLABORT.equalsIgnoreCase(dynType) || PARENTPROCESSJUMP.equals(dynType)
            || PARENTPROCESSABORT.equals(dynType) || PARENTPROCESSWITHDRAW.equals(dynType);
    }

    /**
     * Matches the skipReason values from the terminating templates. ExpireSkip, PersonJump,
     * FirstUserTask and MeetSkipCondition are not terminal.
     */
    public static boolean isTerminalSkipReason(String skipReason) {
        // 强制终止，整单强制撤回，整单例外，父流程的跳转、终止、撤回
        return "ForceAbort".equalsIgnoreCase(skipReason) ||
            "BillAbort".equalsIgnoreCase(skipReason) ||
            "BillExcepAbort".equalsIgnoreCase(skipReason) ||
            "ParentProcessAbort".equals(skipReason) ||
            "ParentProcessJump".equals(skipReason) ||
            "parentProcessWithdraw".equals(skipReason);
    }

    /*增加动态加签变量的判断*/
    public static boolean isAddSignBefore(ExecutionEntity execution) {
        String dynType = null;
        // A task with an id supplies dynType. Otherwise the execution's variable is used, and only
        // an exact "addsignbefore" counts.
        if (execution.getCurrentTask() != null && WfUtils.isNotEmpty(execution.getCurrentTask().getId())) {
            dynType = (String)execution.getCurrentTask().getVariable("dynType");
        } else {
            dynType = (String)execution.getVariable("dynType");
        }
        return ADDSIGN.equals(dynType);
    }

    public static boolean isFreeFlow(ExecutionEntity execution) {
        // The marker variable name is the activity id plus "_freeflow", for example
        // "Audit1_freeflow". Without a non-empty marker the result is false.
        String freeflowStr = (String)execution.getVariable(getFreeFlowNode(execution.getActivityId()));
        if (WfUtils.isNotEmpty(freeflowStr)) {
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(execution.getProcessInstanceId());
            final FlowElement flowElement = bpmnModel.getFlowElement(execution.getActivityId());
            if (flowElement instanceof FlowNode) {
                int count = 0;
                final List<SequenceFlow> outgoingFlows = ((FlowNode)flowElement).getOutgoingFlows();
                for (SequenceFlow sequenceFlow : outgoingFlows) {
                    // Only model-defined flows are counted, and exactly one is required. Zero or
                    // several make the node not free-flow.
                    if (!sequenceFlow.isDynamic()) {
                        count++;
                    }
                }
                if (count != 1) {
                    return false;
                } else {
                    count = 0;
                    final FlowElement targetFlowElement = outgoingFlows.get(0).getTargetFlowElement();
                    // The first outgoing flow's target must have fewer than two non-dynamic
                    // incoming flows. Two or more return false.
                    final List<SequenceFlow> incomingFlows = ((FlowNode)targetFlowElement).getIncomingFlows();
                    for (SequenceFlow sequenceFlow2 : incomingFlows) {
                        if (!sequenceFlow2.isDynamic()) {
                            count++;
                        }
                    }
                    if (count >= 2) {
                        return false;
                    }
                }
            }
            CommandContext commandContext = Context.getCommandContext();
            final DynamicResourceEntityManager dynamicResourceEntityManager = commandContext.getDynamicResourceEntityManager();
            // After the model checks pass, the final answer is whether a "freeflowafternode"
            // resource is registered for this instance and activity.
            return dynamicResourceEntityManager.hasAddFreeFlow(execution.getProcessInstanceId(), execution.getActivityId(), "freeflowafternode");
        } else {
            return false;
        }
    }

    public static String getFreeFlowNode(final String key) {
        // Example: key "Audit1" gives "Audit1_freeflow".
        return String.format("%s%s", key, "_freeflow");
    }

    public static boolean isNextNodeDynamicJump(ExecutionEntity execution) {
        String dynType = getDynamicType(execution);
        return ((dynType != null) && (FORCEJUMP.equalsIgnoreCase(dynType)));
    }

    /**
     * Resolves dynamic values with a task-first rule. Without a current task it uses the execution
     * variable, possibly inherited.
     */
    public static String getDynamicVariableValue(ExecutionEntity execution, String variableName) {
        String val = null;
        if (execution.getCurrentTask() == null) {
            val = (String)execution.getVariable(variableName);
        } else {
            // With a task, the execution's local value is kept only if the task has an id, the
            // value is non-empty and the task comes from history. In every other case the task
            // variable replaces it, even when that is null.
            val = (String)execution.getVariableLocal(variableName);
            // 来自历史的任务优先取执行上的本地变量
            if (execution.getCurrentTask() != null && WfUtils.isNotEmpty(execution.getCurrentTask().getId())
                && WfUtils.isNotEmpty(val)) {
                if (execution.getCurrentTask().isFromHistory()) {
                    return val;
                }
            }
            val = (String)execution.getCurrentTask().getVariable(variableName);
        }

        return val;
    }

    public static String getDynamicType(ExecutionEntity execution) {
        String variableName = "dynType";
        return getDynamicVariableValue(execution, variableName);
    }

    // 从流程级删除一个特定的节点的动态人参数
    public static void removeDynParticipantVariable(ExecutionEntity execution, String flowNodeId) {
        // Works only on this execution's local dynParticipant. A value held on a parent scope is
        // not touched.
        String dynParticipant = (String)execution.getVariableLocal("dynParticipant");
        if (dynParticipant != null && WfUtils.isNotEmpty(dynParticipant)) {
            // Parsed as a list of maps. Entries whose nodeId equals flowNodeId exactly are removed
            // through the iterator.
            List<Map<String, String>> parts = (List<Map<String, String>>) SerializationUtils.fromJsonString(dynParticipant,
                (Class)List.class);
            if (parts != null && parts.size() > 0) {
                for (Iterator<Map<String, String>> iter = parts.iterator(); iter.hasNext();) {

                    Map<String, String> map = iter.next();
                    if (map != null && map.get("nodeId") != null) {
                        if (flowNodeId.equals(map.get("nodeId"))) {
                            iter.remove();
                        }
                    }
                }
            }
            // The remaining list is written back under "dynParticipant" when either spelling
            // exists locally. When nothing remains, or parsing gave null, the variable is removed
            // ignoring case.
            if (parts != null && parts.size() > 0) {
                if (execution.hasVariableLocal("dynParticipant")) {
                    execution.setVariableLocal("dynParticipant", SerializationUtils.toJsonString(parts));
                } else if (execution.hasVariableLocal("dynparticipant")) {
                    execution.setVariableLocal("dynParticipant", SerializationUtils.toJsonString(parts));
                }
            } else {
                execution.removeVariableLocalIgnoreCase("dynParticipant");
            }

        }
    }

    public static Map<String, Object> extraCurNodeVariablesByDynType(ExecutionEntity execution,
        Map<String, Object> variables) {
        return extraVariablesByDynType(variables, CURNODE);
    }

    private static Map<String, Object> extraNextNodeVariablesByDynType(ExecutionEntity execution, Map<String, Object> variables) {
        return extraVariablesByDynType(variables, NEXTNODE);
    }

    private static Map<String, Object> extraVariablesByDynType(Map<String, Object> variables, String type) {
        // Fills in the defaults for dynType plus the suffix into the caller's map and returns that
        // same map. A missing or empty dynType returns it unchanged.
        String dynType = (String)variables.get("dynType");
        if (WfUtils.isNotEmpty(dynType)) {
            Map<String, String> val = createVariableCollection().get(dynType + type);
            if (val != null && !val.isEmpty()) {
                for (Map.Entry<String, String> entry : val.entrySet()) {
                    String key = entry.getKey();
                    // 传递进来的属性覆盖掉默认的属性
                    if (variables.get(key) == null) {
                        // Only null values are filled, so caller values, even empty strings, win.
                        // Example: {dynType:"dynJump", nextNodeId:"N5"} gains executionType
                        // "jump", skipReason "PersonJump" and dynName, and keeps "N5".
                        variables.put(key, val.get(key));
                    }
                }
            }
        }

        return variables;
    }

    public static SkipInfo isSkipNode(ExecutionEntity execution) {
        // Decides skipping from the dynamic variables only. The skip reason and type come from
        // this execution's local variables, not from the task.
        SkipInfo info = new SkipInfo(false);

        boolean skipUserTask = isSkipCurNode(execution);

        if (skipUserTask) {
            info.setSkip(true);
            // 设定跳过原因
            info.setSkipReason((String)execution.getVariableLocal("skipReason"));
            // 设定跳过类型
            info.setExecutionType((String)execution.getVariableLocal("executionType"));
            return info;
        }
        return info;
    }

    public static SkipInfo isSkipTask(FlowNode userTask, TaskEntity task, ExecutionEntity execution) {

        // 业务流先按启动节点判断是否跳过
        boolean isBizFlow = BizFlowUtil.isBizFlowExecution(execution);
        // Business flows consult the boot-node rule first. A positive answer there wins over every
        // other check.
        if (isBizFlow) {
            SkipInfo skipInfo = BizFlowUtil.getSkipInfoWhenBoot(execution, userTask);
            if (skipInfo.isSkip()) {
                return skipInfo;
            }
        }

        SkipInfo info = new SkipInfo(false);

        boolean skipUserTask = false;
        /* 首个人工节点是否跳过的判断-start */
        if (userTask.getClass().getName().equalsIgnoreCase(UserTask.class.getName())) {
            // Only nodes whose class is exactly UserTask get the first-node check, so subclasses
            // are excluded. For business flows, "first" means first in the model or the bootNodeId
            // named in the variables.
            if (BizFlowUtil.isBizFlowExecution(execution)) {
                skipUserTask = BpmnModelUtil.isFirstNodeByModel(userTask);
                if (!skipUserTask) {
                    String bootNodeId = (String)execution.getVariable("bootNodeId");
                    skipUserTask = bootNodeId != null && userTask.getId().equalsIgnoreCase(bootNodeId);
                }
            } else {
                // Outside business flows, whether the first user task is skipped is decided from
                // the execution path.
                skipUserTask = BpmnModelUtil.isSkipFirstUserTaskByPath(execution);
            }

            if (skipUserTask) {
                info.setFirstNode(true);

                // 如果是由操作启动的，那么"_eventNumber_"必为空
                String evtStart = (String)execution.getVariable("_eventNumber_");
                // A missing "_eventNumber_" means the instance was started by an operation.
                boolean operationStart = WfUtils.isEmpty(evtStart);
                // 子流程的第一个节点单独判断
                boolean isInSubProcess = execution.getSuperExecution() != null;
                // For an operation start outside a sub-process, the decision ends here. The node
                // is skipped when the operation number matches one of its decision options.
                // Without an operation it is skipped unless this is a business flow.
                if (operationStart && !isInSubProcess) {
                    String op = (String)execution.getVariable("_operation_");

                    // 如果有这个变量并且这个变量和userTask中的有无对应的值，就走跳过功能
                    if (op != null && userTask instanceof UserTask) {
                        info.setSkip(inDecisionOptions((UserTask)userTask, op));
                    } else {
                        info.setSkip(!isBizFlow);
                        log.info("it cannot go here, what happen?");
                    }
                    info.setSkipReason("FirstUserTask");
                    return info;
                }

                if (isInSubProcess) {
                    // In a sub-process whose parent is not a business flow, the first node is
                    // always skipped. Otherwise the operation match only sets the flag, and the
                    // later checks still run.
                    boolean parentBizFlow = BizFlowUtil.isBizFlowExecution(execution.getSuperExecution());
                    // 父流程不是业务流时，子流程第一个节点直接跳过
                    if (!parentBizFlow) {
                        info.setSkip(true);
                        info.setSkipReason("FirstUserTask");
                        return info;
                    } else {
                        String op = (String)execution.getVariable("_operation_");
                        // 如果有这个变量并且这个变量和userTask中的有无对应的值，就走跳过功能
                        if (op != null && userTask instanceof UserTask) {
                            info.setSkip(inDecisionOptions((UserTask)userTask, op));
                        }
                    }
                }

            } else {
                info.setFirstNode(false);
            }
        } else {
            info.setFirstNode(false);
        }
        /* 首个人工节点是否跳过的判断-end */

        skipUserTask = isSkipCurNode(execution);
        // A dynamic skip or jump overrides the first-node result and takes its reason and type
        // from the execution's local variables.
        if (skipUserTask) {
            info.setSkip(true);
            // 设定跳过原因
            info.setSkipReason((String)execution.getVariableLocal("skipReason"));
            // 设定跳过类型
            info.setExecutionType((String)execution.getVariableLocal("executionType"));
            return info;
        }

        // The skip condition is evaluated only when nothing has marked the node skipped yet. It is
        // evaluated against the task when one exists, and against the execution otherwise.
        if (!info.isSkip() && userTask instanceof ISupportSkipCondition
            && ConditionUtil.isConditionAvailable(((ISupportSkipCondition)userTask).getSkipCondition())) {

            // The condition instance key is built from the node number and "skip", keeping it
            // apart from the node's other conditions.
            String key = ConditionUtil.getConInstKey(userTask.getNumber(), "skip");

            skipUserTask = ConditionUtil.hasTrueCondition(((ISupportSkipCondition)userTask).getSkipCondition(),
                (task == null ? execution : task), key);
            if (skipUserTask) {
                info.setSkip(true);

                // 设定跳过原因
                info.setSkipReason("MeetSkipCondition");
                return info;
            }
        }

        return info;
    }

    private static boolean inDecisionOptions(UserTask userTask, String op) {

        // A null task or no options gives false. Option numbers are compared with the operation
        // ignoring case.
        if (userTask == null || userTask.getDecisionOptions().isEmpty()) {
            return false;
        }

        for (DecisionOption dc : userTask.getDecisionOptions()) {
            if (dc.getNumber().equalsIgnoreCase(op)) {
                return true;
            }
        }

        return false;
    }

    // 获取动态跳转到的一些信息
    public static String getCustomNextNodeId(ExecutionEntity execution) {
        // Resolved with the task-first rule of getDynamicVariableValue.
        String variableName = "nextNodeId";
        return getDynamicVariableValue(execution, variableName);
    }

    public static String getCustomNextNodeParticipant(ExecutionEntity execution) {
        String dynParticipantVar = "dynParticipant";
        // Reads only the current task's local variable, so this returns null when there is no
        // task.
        if (execution.getCurrentTask() != null) {
            return (String)execution.getCurrentTask().getVariableLocal(dynParticipantVar);
        }
        return null;
    }

    public static boolean isSkipForMultiInstance(ExecutionEntity execution, ExecutionEntity miRootExecution) {
        // Checks the execution itself first and then the multi-instance root. Audit abort is
        // excluded, while terminating aborts, dynamic jump, expiry skip and add-sign all count.
        boolean ret = DynamicFlowUtil.isNextNodeTerminateExceptAuditAbort(execution)
            || DynamicFlowUtil.isNextNodeDynamicJump(execution) || DynamicFlowUtil.isExpireSkipForCurNode(execution)
            || DynamicFlowUtil.isAddSignBefore(execution);

        if (!ret) {
            ret = DynamicFlowUtil.isNextNodeTerminateExceptAuditAbort(miRootExecution)
                || DynamicFlowUtil.isNextNodeDynamicJump(miRootExecution)
                || DynamicFlowUtil.isExpireSkipForCurNode(miRootExecution)
                || DynamicFlowUtil.isAddSignBefore(miRootExecution);
        }

        return ret;
    }

    // 判断是否配置了超时就跳过的配置
    private static boolean isExpireSkipForCurNode(ExecutionEntity execution) {
        String dynType = getDynamicType(execution);
        return ((dynType != null) && (EXPIRESKIP.equalsIgnoreCase(dynType)));
    }

    // 获取本节点在流转过来的时候是如何类型的流转过来的--除了dynJump与dynReject以外都是流程预先知道的情况。
    public static String getComingInWay(DelegateExecution execution, String curNodeId) {
        // Returns the dynType of a dynToNode aimed at this node, and "normal" otherwise. A
        // matching record with no dynType returns null.
        return getDynToNodeStringFromExecution(execution, curNodeId, "dynType", "normal");
    }

    private static String getDynToNodeStringFromExecution(DelegateExecution execution, String curNodeId,
        String fromType, String destType) {
        String comingInWay = destType;
        if (null != execution) {
            Object dynNode = execution.getVariableLocal("dynToNode");

            // A parse failure is logged and the default is kept. A record aimed at another node is
            // ignored.
            if (WfUtils.isNotEmptyString(dynNode)) {
                // 只认目标节点为本节点的动态跳转、驳回信息
                try {
                    Map<String, String> dynToNodeInfo = SerializationUtils.fromJsonString((String)dynNode, Map.class);
                    if (dynToNodeInfo != null && dynToNodeInfo.get("dynToNode") != null) {
                        if (curNodeId.equals(dynToNodeInfo.get("dynToNode")))
                            comingInWay = dynToNodeInfo.get(fromType);
                    }
                } catch (Exception e) {
                    log.error(WfUtils.getExceptionStacktrace(e));
                }
            }
        }

        return comingInWay;
    }

    /**
     * 根据节点Id和属性名，从流程实例的变量dynNodeInfo中获取节点值
     */
    public static Object getDynNodeInfoByAttr(ExecutionEntity execution, String curNodeId, String attrName) {

        // A null execution or an empty node id or attribute name returns null without reading
        // variables.
        if (null != execution && WfUtils.isNotEmpty(curNodeId) && WfUtils.isNotEmpty(attrName)) {

            // dynNodeInfo has the JSON shape {nodeId: {attr: value}}. A node whose entry is not a
            // map yields null.
            Map dynNodeInfo = getDynNodeInfo(execution.getProcessInstance(), "dynNodeInfo");

            // 已有，获取已有
            if (WfUtils.isNotEmptyForMap(dynNodeInfo)) {
                Object dynNodeInfoObj = dynNodeInfo.get(curNodeId);
                if (dynNodeInfoObj instanceof Map) {
                    Map dynNodeInfoDetail = (Map)dynNodeInfoObj;
                    return dynNodeInfoDetail.get(attrName);
                }
            }
        }

        return null;
    }

    private static void removeDynNodeInfoVariable(ExecutionEntity execution, String curNodeId) {
        if (null != execution) {
            ExecutionEntity processInstance = execution.getProcessInstance();
            if (null != processInstance) {
                String variableName = "dynNodeInfo";
                // An empty node id removes the whole variable. Otherwise only that node's entry
                // goes, and the variable is removed once no entries remain.
                if (WfUtils.isEmpty(curNodeId)) {
                    processInstance.removeVariable(variableName);
                } else {
                    Map dynNodeInfo = getDynNodeInfo(processInstance, variableName);
                    if (null != dynNodeInfo) {
                        dynNodeInfo.remove(curNodeId);
                        if (WfUtils.isNotEmptyForMap(dynNodeInfo)) {
                            processInstance.setVariable(variableName, SerializationUtils.toJsonString(dynNodeInfo));
                        } else {
                            processInstance.removeVariable(variableName);
                        }
                    }
                }
            }
        }
    }

    // 从当前执行级，存取变量到流程级
    private static void transferVariablesToProcessVariables(ExecutionEntity execution,
        String variableName) {

        if (null != execution && WfUtils.isNotEmpty(variableName)) {
            ExecutionEntity processInstance = execution.getProcessInstance();
            if (null != processInstance) {
                String variableValue = getDynamicVariableValue(execution, variableName);
                // Only a non-empty value is copied, so an empty one leaves any existing
                // process-level value in place.
                if (WfUtils.isNotEmpty(variableValue)) {
                    processInstance.setVariable(variableName, variableValue);
                }
            }
        }
    }

    public static String getCurrentNodeIdByExecution(DelegateExecution execution) {
        // Returns null when the execution or its current element is missing.
        if (null != execution) {
            FlowElement element = execution.getCurrentFlowElement();
            if (null != element) {
                return element.getId();
            }
        }

        return null;
    }

    public static Map getDynNodeInfo(ExecutionEntity processInstance, String variableName) {
        Map<String, String> dynNodeInfo = null;
        if (null != processInstance) {
            Object variable = processInstance.getVariable(variableName);
            if (null != variable) {
                try {
                    // A value that fails to parse is logged and null is returned, so callers treat
                    // it like a missing variable.
                    dynNodeInfo = SerializationUtils.fromJsonString(variable.toString(), Map.class);
                } catch (Exception e) {
                    log.error(WfUtils.getExceptionStacktrace(e));
                }
            }
        }

        return dynNodeInfo;
    }
}
