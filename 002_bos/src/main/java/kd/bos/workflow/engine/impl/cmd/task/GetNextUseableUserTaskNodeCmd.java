/*
 * Predicts which nodes a workflow reaches after the current task, and who would handle them,
 * without advancing the real process. execute loads the task and swaps its execution for a
 * PreComputatorExecutionEntityImpl copy. It then reads earlier approvals from the history tables
 * and walks the BPMN model outward from the current node. Nodes that are skipped, auto-approved or
 * passed through are recorded and recursed past; nodes that need a person, joins and end events
 * are collected. The collected nodes are finally turned into result maps with participant users.
 * The node-id maps hold audit numbers, approvers and execution types; the walk fills them and
 * feeds them into every participant and condition calculation, so the order of visits changes the
 * results. execute must set execution and participantCalculator before any other method here runs,
 * and it restores the task's execution when it finishes.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Gateway;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.AuditRuleForYzjUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.WarpGatewayActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaNotifyActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaParallelMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cmd.GetLastAuditCountCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Command that returns one map per predicted node, each holding "nextNode" and sometimes "users"
 * plus display values keyed by user id. When nothing is found it returns a single map carrying
 * REASON, "type" and possibly NEXTNODEID.
 */
public class GetNextUseableUserTaskNodeCmd implements Command<List<Map<String, Object>>>, Serializable {

    private static final long serialVersionUID = 2486837981335247483L;

    /**
     * 未设置可驳回节点
     */
    public static final String REASON_TYPE_HASNOTREJECTNODE = "hasNotRejectNode";

    /**
     * 找不到节点
     */
    public static final String REASON_TYPE_NOTFINDNODE = "notFindNode";

    /**
     * 流程中有自定义插件
     */
    public static final String REASON_TYPE_PLUGININFLOW = "pluginInFlow";

    /**
     * 无参与人
     */
    public static final String REASON_TYPE_NOPERSION = "noPersion";

    /**
     * 节点跳过
     */
    public static final String REASON_TYPE_SKIPNODE = "skipNode";
    /**
     * 自动审批
     */
    public static final String REASON_TYPE_AUTOAUDITNODE = "autoAuditNode";

    /**
     * Key for the readable explanation in a reason map; the companion key "type" holds one of the
     * REASON_TYPE_ values, and in getDynamicReject several values can be joined with commas.
     */
    public static final String REASON = "reason";

    /**
     * Column alias used by both history queries in getAgreePersonId, so Row.getString(ACTID) reads
     * the activity id from either result.
     */
    public static final String ACTID = "actId";

    /**
     * Name under which the decision number is read from the passed variables and task variables,
     * and written to task-local and execution variables for condition evaluation.
     */
    public static final String AUDITNUMBER = "auditNumber";

    /**
     * Entity name for both user lookups: the id/name query in queryUser and the wider display
     * query in getUsersAndFormatData.
     */
    public static final String BOS_USER = "bos_user";

    /**
     * Key in a reason map that holds the id of the last reject option examined in
     * getDynamicReject.
     */
    public static final String NEXTNODEID = "nextNodeId";

    /**
     * Node type whose result map gets "nextNode" and display values but no "users" collection.
     */
    private static final String SSCAPPROVE = "SSCApprove";
    
    /**
     * Used only to log the message of an exception raised while outgoing flows are evaluated; the
     * exception is not rethrown.
     */
    private final Log log = LogFactory.getLog(getClass());
    
    /**
     * 当前节点
     */
    protected UserTask currentNode;

    /**
     * 业务主健
     */
    protected String businessKey;

    /**
     * 当前代办id
     */
    protected Long taskId;

    /**
     * 变量
     */
    protected Map<String, Object> variables;

    /**
     * process
     */
    protected kd.bos.workflow.bpmn.model.Process process;

    /**
     * bpmn model
     */
    protected BpmnModel bpmnModel;

    /**
     * Prediction copy of the task's execution. Every variable written during the walk (decision
     * result, currentApprover, scene) lands here rather than on the live execution, and every
     * participant calculation reads it.
     */
    private ExecutionEntity execution;

    /**
     * Taken from the engine configuration inside execute; every participant lookup in the walk
     * uses it, so those methods must only run after execute has set it.
     */
    protected ParticipantCalculator participantCalculator;

    /**
     * 节点决策编号
     * 
     * <p>
     * key:节点id，value：决策编号
     */
    protected Map<String, String> nodeIdMapAuditNumber = new HashMap<>();

    /**
     * 节点加入结果时的审批类型
     * <p>
     * key:节点id，value：审批类型
     */
    private Map<String, String> nodeIdMapLastNodeAuditType = new HashMap<>();

    /**
     * 节点同意人
     * <p>
     * key:节点id，value：同意人id，多个以逗号分隔
     */
    protected Map<String, String> nodeIdMapAgreePersonId = new HashMap<>();

    /**
     * 节点处理方式，key 节点id，value：byHand、byAuto、skip
     */
    protected Map<String, String> nodeIdMapExecutionType = new HashMap<>();

    /**
     * Per-command cache of task entities built by getNodeTask, keyed by node id, so a node visited
     * several times reuses the same entity and its local variables.
     */
    private Map<String, TaskEntity> nextTasks = new HashMap<>();

    /**
     * 最后处理的节点id
     */
    protected String lastNodId;

    /**
     * 最后处理人id
     */
    protected String lastAssign;
    /**
     * When set, execute casts it to TaskEntity and uses it directly instead of loading by taskId,
     * so any TaskInfo passed in must really be a TaskEntity.
     */
    protected TaskInfo taskInfo = null;
    /** 执行上下文 */
    private CommandContext commandContextForCurrent;
    /**
     * Reason returned when the normal walk finds no node; if nothing filled it earlier, execute
     * puts a default message with type notFindNode.
     */
    private Map<String, Object> reasonMap = new HashMap<>();

    /**
     * 初始化信息
     *
     * @param userTask
     *            用户任务
     * @param businessKey
     *            业务id
     * @param taskId
     *            任务id
     * @param variables
     *            非持久化变量
     */
    public GetNextUseableUserTaskNodeCmd(UserTask userTask, String businessKey, Long taskId,
            Map<String, Object> variables) {
        // currentNode is given directly here, so execute does not need to look it up from the task
        // definition key.
        this.currentNode = userTask;
        this.businessKey = businessKey;
        this.taskId = taskId;
        this.variables = variables;
    }

    /**
     * 初始化信息
     *
     * @param businessKey
     *            业务id
     * @param task
     *            当前任务
     * @param variables
     *            非持久化变量
     */
    public GetNextUseableUserTaskNodeCmd(String businessKey, TaskInfo task, Map<String, Object> variables) {
        // currentNode stays null with this constructor; execute resolves it from the process model
        // using the task's definition key.
        this.businessKey = businessKey;
        this.taskId = task.getId();
        this.taskInfo = task;
        this.variables = variables;
    }

    /**
     * Takes both the node and the task; the business key comes from the task instead of being
     * passed separately.
     */
    public GetNextUseableUserTaskNodeCmd(UserTask userTask, TaskInfo task, Map<String, Object> variables) {
        super();
        this.currentNode = userTask;
        this.businessKey = task.getBusinessKey();
        this.taskId = task.getId();
        this.variables = variables;
        this.taskInfo = task;
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        // Stored so the nested vote-count commands and audit-rule checks later in the walk can
        // reuse this context.
        commandContextForCurrent = commandContext;
        // Flags the context as running a next-node prediction before any engine code is called
        // from here.
        commandContext.setGetNextNodeCmd(true);

        List<Map<String, Object>> list = new ArrayList<>();
        // 获取并校验代办
        TaskEntity task = (TaskEntity) this.taskInfo;
        // A supplied TaskInfo takes priority; the lookup by id only happens when none was given.
        if (task == null) {
            task = commandContext.getTaskEntityManager().findById(taskId);
        }
        if (null == task) {
            throw ExceptionUtil.createWFMessageServiceException(null, null, WFErrorCode.taskNotFound());
        }

        // 获取后重置执行实例
        ExecutionEntity orandialExecution = task.getExecution();
        // The try/finally puts the original execution, captured just above, back on the task even
        // when the walk throws, so the prediction copy never stays attached to the real task.
        try {
            // 计算时，参数是工作流中的变量
            task.setTransientVariablesLocal(variables);

            // 审批类型
            String auditType = (String) variables.get("auditType");

            // Without an auditType an audit task cannot be predicted, so an empty list is
            // returned; a plain user task is treated as having the empty audit type; any other
            // category keeps null.
            if (auditType == null) {
                if (BpmnModelUtil.instanceofAuditTask(task.getCategory())) {
                    return list;
                } else if (BpmnModelUtil.instanceofUserTaskOnly(task.getCategory())) {
                    auditType = "";
                }
            }

            // 获取流程实例id
            Long procdefId = task.getProcessDefinitionId();
            // The instance id is passed to the history queries; the definition id selects which
            // model version getAgreePersonId walks back through.
            Long procinstid = task.getProcessInstanceId();

            // The model is resolved per definition and instance, so this instance's version of the
            // process drives the walk.
            this.bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(),
                    task.getProcessInstanceId());
            this.process = this.bpmnModel.getMainProcess();

            // Only reached with the constructor that takes no UserTask; the element found by the
            // task's definition key is cast to UserTask.
            if (currentNode == null) {
                currentNode = (UserTask) this.process.getFlowElement(task.getTaskDefinitionKey());
            }

            // A live execution is copied; if the task already carries a prediction copy (a nested
            // prediction), that copy is wrapped instead.
            if (task.getExecution() instanceof ExecutionEntityImpl) {
                execution = new PreComputatorExecutionEntityImpl((ExecutionEntityImpl) task.getExecution());
            } else {
                execution = new PreComputatorExecutionEntityImpl((PreComputatorExecutionEntityImpl) task.getExecution());
            }
            // Marks the prediction copy so code that reads this transient variable can tell it is
            // evaluating for next-node calculation.
            execution.setTransientVariable("scene", "getNextNode");
            // Writes the current decision into the copy so outgoing-flow conditions of the current
            // node see it. The decision number is resolved first by the passed number and then by
            // audit type: for example, an unknown number with auditType "approve" selects the
            // first option whose audit type is approve.
            setTaskResultVariable(currentNode,
                    getDecisionNumber(currentNode, auditType, (String) variables.get(AUDITNUMBER)));

            // From here on, anything reading the task's execution sees the prediction copy instead
            // of the live one.
            task.setExecution(execution);

            // 计算人员
            participantCalculator = commandContext.getProcessEngineConfiguration().getParticipantCalculator();

            // 获取当前节点id
            String actid = task.getTaskDefinitionKey();
            String category = task.getCategory();
            // 获取已同意的流程信息
            getAgreePersonId(procinstid, auditType, procdefId, actid, category);

            // The current node and current user seed the last-node and last-assignee values that
            // participant and macro calculations receive.
            this.lastNodId = currentNode.getId();
            this.lastAssign = RequestContext.get().getUserId();
            // The current node is handled by the person acting now, so it is recorded as byHand.
            nodeIdMapExecutionType.put(currentNode.getId(), "byHand");

            // 当前驳回并发且打回到的是一个节点
            boolean isBackRejectedActivity = false;
            List<FlowNode> finalUserTaskNodes = new ArrayList<>();
            // Handles a dismissed task that must return to an earlier reject point; nodes found
            // are added to finalUserTaskNodes in place and the return value says whether the
            // normal walk should be bypassed.
            isBackRejectedActivity = getNextNodeForRejectBackToNode(commandContext, task, auditType,
                    isBackRejectedActivity, finalUserTaskNodes);

            Map<String, Object> rejectReasonMap = new HashMap<>();

            // 动态驳回，一个审批节点可能多个驳回节点
            if (isDynamicReject(auditType, currentNode)) {
                // Dynamic reject ignores outgoing flows entirely; the target nodes come from the
                // chosen decision's reject options, and an empty result returns the explanation
                // gathered in rejectReasonMap.
                finalUserTaskNodes = getDynamicReject(finalUserTaskNodes, currentNode, task, rejectReasonMap);
                if (finalUserTaskNodes.isEmpty()) {
                    list.add(rejectReasonMap);
                    return list;
                }
            } else {
                // The ordinary flow walk runs only when the reject-back handling did not already
                // decide the target nodes.
                if (!isBackRejectedActivity) {
                    finalUserTaskNodes = getNextUseableUserTaskNodes(currentNode, task, auditType, finalUserTaskNodes);
                }
                // 未计算到节点时，返回原因
                if (finalUserTaskNodes.isEmpty()) {
                    // An earlier step may already have written a more specific reason; the generic
                    // message is used only when none exists.
                    if (reasonMap.isEmpty()) {
                        reasonMap.put(REASON, ResManager.loadKDString("没有预计算到节点，请联系管理员查看。",
                                "GetNextUseableUserTaskNodeCmd_6", "bos-wf-engine"));
                        reasonMap.put("type", REASON_TYPE_NOTFINDNODE);
                    }
                    list.add(reasonMap);
                    return list;
                }

            }

            // Nodes are now final; users and display values are calculated once per collected
            // node.
            list = getUsersAndFormatData(finalUserTaskNodes, commandContext);
        } finally {
            // Restores the execution captured before the try, whether the method returned normally
            // or threw.
            task.setExecution(orandialExecution);
        }
        return list;
    }

    /**
     * 当前代办是驳回的，且打回到某个可用节点
     *
     * @param commandContext
     * @param task
     * @param auditType
     * @param isBackRejectedActivity
     * @param finalUserTaskNodes
     * @return
     */
    private boolean getNextNodeForRejectBackToNode(CommandContext commandContext, TaskEntity task, String auditType,
            boolean isBackRejectedActivity, List<FlowNode> finalUserTaskNodes) {
        // Only applies when the current decision is not a reject; the boolean argument is a copy,
        // so its updated value is passed back through the return value while nodes are added to
        // the caller's list directly.
        if (!"reject".equals(auditType)) {
            // 判断上一个节点，是不是 Dismissed ，且当前节点是否开启了并发驳回 ，如果是则取上次驳回节点
            TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
            // 当前节点id
            String curNodeId = task.getTaskDefinitionKey();
            // 流程id
            Long processInstanceId = task.getProcessInstanceId();
            // 当前节点活动id
            Long currentActInstId = task.getExecution().getCurrentActInstId();
            // 上次被驳回节点id
            String rejectNodeId = taskHelper.getRejectNodeId(processInstanceId, currentActInstId);

            // Looked up before knowing whether it is needed; it is replaced below when the stored
            // reject id is empty.
            FlowNode rejectNode = (FlowNode) this.process.getFlowElement(rejectNodeId);
            boolean isRejectBackToNode = taskHelper.isRejectBackToNode(commandContext, task);
            // Reject-back handling only applies to a task whose handle state is dismissed.
            if ("dismissed".equals(task.getHandleState())) {
                UserTask userTask = (UserTask) this.process.getFlowElement(curNodeId);
                // Nodes configured to return to the rejected activity send the flow straight back
                // to the recorded reject node without evaluating it.
                if (userTask.isBackRejectedActivity()) {
                    isBackRejectedActivity = true;
                    // 当前确实被打回了，并行驳回到的节点id
                    finalUserTaskNodes.add(rejectNode);
                }

                // 当type==all时，可能存在分叉会继续驳回，因此跳过。
                if (ForkJoinUtils.isForkNode(userTask)
                        && "all".equals(userTask.getPassTypeAfterInnerReject())) {
                    // With pass type all on a fork node, a rejection can continue inside the fork,
                    // so returning to the reject node is not predicted here.
                    isRejectBackToNode = false;
                }

                // The reject node is evaluated with the audit-task rules (skip, auto-audit,
                // repeaters), so it may be passed through and later nodes collected instead.
                if (isRejectBackToNode) {
                    isBackRejectedActivity = true;
                    // 驳回至原节点
                    if (WfUtils.isEmpty(rejectNodeId)) {
                        // With no reject id recorded for this activity instance, the helper works
                        // out the target from the task itself.
                        rejectNodeId = taskHelper.getRejectIdForRejectBackToNode(commandContext, task);
                        rejectNode = (FlowNode) this.process.getFlowElement(rejectNodeId);
                    }
                    getNextUseableUserTaskNodesForAuditTask(auditType, rejectNode, finalUserTaskNodes, currentNode);
                }
            }

        }
        // True when either the back-to-rejected-activity setting or the reject-to-node rule
        // applied.
        return isBackRejectedActivity;
    }

    /**
     * 获取已同意的流程信息
     * 
     * @param proinstId
     * @param auditType
     * @param prodefid
     * @param currentNodeId
     */
    private void getAgreePersonId(Long proinstId, String auditType, Long prodefid, String currentNodeId,
            String category) {
        // Reads every activity instance of this process instance that has a task, newest step
        // first, to collect task ids per activity.
        String findActinstSql = "SELECT a.FACTID actId, a.FTASKID taskId, a.FSTEP step, a.FCYCLE cycle FROM t_wf_hiactinst a WHERE a.FPROCINSTID = ? AND a.FTASKID != 0 ORDER BY a.FSTEP DESC";
        Object[] finActinstParams = new Object[] {proinstId};
        // 节点id对应的任务id，多个以逗号分隔
        Map<String, String> taskDefKeyMapTaskId = new HashMap<>();
        // The DataSet is closed by try-with-resources even if reading a row fails.
        try (DataSet ds = DB.queryDataSet("wf_task.getApprovalUser", DBRoute.workflow, findActinstSql, finActinstParams);) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row r = iter.next();
                // Task ids of the same activity are joined with commas; for example, rows for
                // activity A with tasks 11 then 7 give A mapped to "11,7".
                String taskDefKeyMapTaskIdValue = taskDefKeyMapTaskId.get(r.getString(ACTID));
                if (WfUtils.isNotEmpty(taskDefKeyMapTaskIdValue)) {
                    taskDefKeyMapTaskId.put(r.getString(ACTID),
                            taskDefKeyMapTaskIdValue + "," + r.getLong("taskId"));
                } else {
                    taskDefKeyMapTaskId.put(r.getString(ACTID), r.getString("taskId"));
                }
            }
        }
        // No task history yet, so only the current node gets values: the current user as approver
        // when approving, and the passed audit number.
        if (taskDefKeyMapTaskId.isEmpty()) {
            // 如果是第一个节点, 且第一个节点未参与，需要放默认值,默认不进行查询
            if ("approve".equals(auditType)) {
                nodeIdMapAgreePersonId.put(currentNode.getId(), RequestContext.get().getUserId());
            }
            // Concatenating with "" stores a missing audit number as the text "null".
            nodeIdMapAuditNumber.put(currentNode.getId(), variables.get(AUDITNUMBER) + "");
            return;
        }
        // Builds the text of an SQL IN list; history of nodes that are not upstream of the current
        // node is left out.
        StringBuilder taskIds = new StringBuilder();
        taskIds.append('(');
        // 只取当前节点之前节点的任务
        List<FlowElement> elements = BpmnModelUtil
                .getPreviousNodes(ProcessDefinitionUtil.getBpmnModel(prodefid, proinstId), currentNodeId);
        // Example: predecessors A and B with ids "11,7" and "12" give "(11,7,12," here, which the
        // trimming below turns into "(11,7,12)".
        for (FlowElement key : elements) {
            if (WfUtils.isNotEmpty(taskDefKeyMapTaskId.get(key.getId()))) {
                taskIds.append(taskDefKeyMapTaskId.get(key.getId())).append(',');
            }
        }
        // Length below 2 means only the opening bracket was written, so no predecessor has task
        // history and the same defaults as the empty case are used.
        if (taskIds.length() < 2) {
            // 如果是第一个节点, 且第一个节点未参与，需要放默认值,默认不进行查询
            if ("approve".equals(auditType)) {
                // YunzhijiaTask categories get no default approver for the current node on this
                // path.
                if (!"YunzhijiaTask".equals(category)) {
                    nodeIdMapAgreePersonId.put(currentNode.getId(), RequestContext.get().getUserId());
                }
            }
            nodeIdMapAuditNumber.put(currentNode.getId(), variables.get(AUDITNUMBER) + "");
            return;
        }
        HashMap<String, Long> latestNodeInfo = new HashMap<>();
        // Drops the trailing comma and closes the IN list.
        String inTasks = taskIds.substring(0, taskIds.length() - 1) + ')';
        /*
         * 查询这些任务中同意的审批记录，并按照审批时间降序排序
         */
        String sql = "SELECT a.FUSERID assigneeId, a.FRESULTNUMBER, a.FGROUPID groupid, a.FACTIVITYID actId, a.FTIME FROM t_wf_hicomment a WHERE a.FTASKID in "
                + inTasks + " AND a.FDECISIONTYPE = 'approve' ORDER BY a.FTIME DESC ";
        // No bind parameters because the task ids are already written into the SQL text.
        Object[] params = new Object[] {};
        // Rows come newest first, so the first row seen for an activity is its most recent
        // approval.
        try (DataSet ds = DB.queryDataSet("wf_task.getApprovalUser", DBRoute.workflow, sql, params)) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row r = iter.next();
                Long assigneeId = r.getLong("assigneeId");
                String groupId = r.getString("groupid");
                String actId = r.getString(ACTID);
                Long latestNodeActId = latestNodeInfo.get(actId);
                // Rows without a user id are ignored and do not set an audit number either.
                if (assigneeId == null) {
                    continue;
                }
                // putIfAbsent keeps the newest decision number per activity, because later rows
                // are older.
                nodeIdMapAuditNumber.putIfAbsent(r.getString(ACTID), r.getString("FRESULTNUMBER"));
                if (!latestNodeInfo.containsKey(actId)
                        || (WfUtils.isNotEmpty(groupId)
                                && StringUtils.equals(groupId, String.valueOf(latestNodeActId)))) {
                    nodeIdMapAgreePersonId.putIfAbsent(actId, assigneeId + "");
                } else {
                    String nodeIdMapAgreePersonIdValue = nodeIdMapAgreePersonId.get(actId);
                    if (WfUtils.isNotEmpty(nodeIdMapAgreePersonIdValue)) {
                        nodeIdMapAgreePersonId.put(actId, nodeIdMapAgreePersonIdValue + "," + assigneeId);
                    } else {
                        nodeIdMapAgreePersonId.put(actId, assigneeId + "");
                    }
                }
            }
        }
        // 当前节点
        if ("approve".equals(auditType)) {
            // The current user is recorded as approver of the current node when approving,
            // overwriting any value from history.
            nodeIdMapAgreePersonId.put(currentNode.getId(), RequestContext.get().getUserId());
        }
        // The passed audit number overrides the historic one for the current node.
        nodeIdMapAuditNumber.put(currentNode.getId(), variables.get(AUDITNUMBER) + "");

    }

    /**
     * 添加同意人、审批数量信息,该信息并没有持久化
     * 
     * @param finalUserTaskNodes
     * @param commandContext
     */
    private List<Map<String, Object>> getUsersAndFormatData(List<FlowNode> finalUserTaskNodes,
            CommandContext commandContext) {
        // One map per returned node, in the order the nodes were collected.
        List<Map<String, Object>> list = new ArrayList<>();

        for (FlowNode flowNode : finalUserTaskNodes) {
            // End events, auto tasks, notify tasks, gateways and call activities have no
            // participants to show, so only the node is returned.
            if (flowNode instanceof EndEvent || flowNode instanceof AutoTask
                    || isNotifyTaskGatewayCallActivity(flowNode)) {
                Map<String, Object> map = new HashMap<>();
                map.put("nextNode", flowNode);
                list.add(map);
                continue;
            }
            // Covers AuditTask and YunzhijiaTask too, since both are passed where a UserTask is
            // expected elsewhere in this class.
            if (flowNode instanceof UserTask) {
                UserTask userTask = (UserTask) flowNode;
                List<Long> userIds = new ArrayList<>();
                List<Long> userIdsForHis = new ArrayList<>();
                List<Long> userIdsForNow = new ArrayList<>();

                // Users the current configuration would assign, calculated with the maps filled
                // during the walk.
                userIdsForNow = this.participantCalculator.getNextTaskUsers(execution.getProcessDefinitionId(),
                        execution.getProcessInstanceId(), userTask.getId(), businessKey, execution, nodeIdMapAuditNumber,
                        nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType);

                // Nodes reached through a reject may reuse their historic participants. Example:
                // history [1,2] and now [1,2,3] gives [1,2], because now contains all of history;
                // history [1,2] and now [1,4] gives [1,4].
                if (WfUtils.isNotEmpty(nodeIdMapLastNodeAuditType.get(flowNode.getId()))
                        && nodeIdMapLastNodeAuditType.get(flowNode.getId()).equals("reject")) {
                    // 驳回到的节点：历史参与人都在当前参与人中或当前无参与人时取历史参与人，否则取当前参与人
                    userIdsForHis = ParticipantHelper.getUserIdsForParticipantFromHiActivity(commandContext,
                            execution.getProcessInstanceId(), flowNode.getId());
                    if (0 == userIdsForHis.size() || "YunzhijiaTask".equals(flowNode.getType())) {
                        userIds = userIdsForNow;
                    } else if (0 == userIdsForNow.size()) {
                        userIds = userIdsForHis;
                    } else if (userIdsForNow.containsAll(userIdsForHis)) {
                        userIds = userIdsForHis;
                    } else {
                        userIds = userIdsForNow;
                    }
                } else if (isFirstNodeByModel(flowNode)) {
                    // A node whose incoming flows all come from the start event uses only its
                    // historic participants, ignoring the current calculation.
                    userIdsForHis = ParticipantHelper.getUserIdsForParticipantFromHiActivity(commandContext,
                            execution.getProcessInstanceId(), flowNode.getId());
                    userIds = userIdsForHis;
                } else {
                    userIds = userIdsForNow;
                }

                // Basic id/name records form the "users" collection of the result.
                DynamicObjectCollection users = queryUser(userIds);
                Map<String, Object> map = new HashMap<>();
                map.put("nextNode", userTask);
                if (!SSCAPPROVE.equals(flowNode.getType())) {
                    map.put("users", users);
                }

                // Entity number and display settings are passed to the display-value lookup for
                // each user.
                String entityNumber = userTask.getEntityNumber();
                String displayInfo = null;
                ParticipatantModel participant = userTask.getParticipant();
                if (participant != null) {
                    displayInfo = participant.getDisplayInfo();
                }
                // Display values are produced in the language of the current request.
                String lang = RequestContext.get().getLang().toString();
                // A second query with more fields feeds the display values; the same id list is
                // used, so both queries cover the same users.
                DynamicObjectCollection userCollection = QueryServiceHelper.query(BOS_USER, // 实体标识
                        "id,name,entryentity.position,entryentity.dpt,simplepinyin,fullpinyin,number,usertype,phone,email", // 属于bos_user基本实体的变量
                        new QFilter[] { new QFilter("id", "in", userIds) });
                boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
                for (DynamicObject user : userCollection) {
                    Long userId = user.getLong("id");
                    // The service is fetched again for every user; the result is used only for the
                    // display value.
                    RepositoryService repositoryService = ServiceFactory.getService(WorkflowService.class)
                            .getRepositoryService();
                    // Display value is stored under the user id as text, next to the "nextNode"
                    // and "users" keys.
                    Object expression = repositoryService.getParticipantDisplayValue(user, execution, lang, displayInfo,
                            entityNumber, businessKey, isDisplaySetting);
                    map.put(String.valueOf(userId), expression);
                }
                list.add(map);
            }
        }
        return list;
    }

    /**
     * Returns true only when every non-null, non-dynamic incoming flow comes from a StartEvent; a
     * node with no such flows, or with any other source, gives false.
     */
    private boolean isFirstNodeByModel(FlowNode flowNode) {
        // 所有非动态入线都来自开始事件时，视为第一个节点
        boolean first = false;
        if (flowNode.getIncomingFlows() != null) {
            for (SequenceFlow seq : flowNode.getIncomingFlows()) {
                if (seq != null && !seq.isDynamic()) {
                    // Any non-start source ends the loop with false, whatever sources came before
                    // it.
                    if (seq.getSourceFlowElement() instanceof StartEvent) {
                        first = true;
                    } else {
                        first = false;
                        break;
                    }
                }
            }
        }
        return first;
    }

    /**
     * Node kinds that appear in results without participant lookup, grouped with EndEvent and
     * AutoTask by the caller.
     */
    private boolean isNotifyTaskGatewayCallActivity(FlowNode flowNode) {
        return flowNode instanceof NotifyTask || flowNode instanceof Gateway || flowNode instanceof CallActivity;
    }

    /**
     * 根据用户id查询用户信息
     * 
     * @param userIds
     * @return
     */
    private DynamicObjectCollection queryUser(List<Long> userIds) {
        // Only id and name are loaded for the "users" value of a result map.
        ORM orm = ORM.create();
        QFilter[] qFilters = {new QFilter("id", "in", userIds)};
        return orm.query(BOS_USER, "id,name", qFilters);
    }

    /**
     * 动态子驳回节点，获取所有驳回节点id
     * 
     * @param finalUserTaskNodes
     * @param flowNode
     * @param task
     * @return
     */
    private List<FlowNode> getDynamicReject(List<FlowNode> finalUserTaskNodes, FlowNode flowNode, TaskEntity task,
            Map<String, Object> hasnotNodeReason) {
        // Only audit tasks carry decision options with reject targets; other nodes return the list
        // untouched.
        if (!(flowNode instanceof AuditTask)) {
            return finalUserTaskNodes;
        }

        List<DecisionOption> options = ((AuditTask) flowNode).getDecisionOptions();
        // The decision number is read from the task's variables, not from the variables passed to
        // this command.
        String number = (String) task.getVariable(AUDITNUMBER);
        if (null == number) {
            return finalUserTaskNodes;
        }
        // Only the option whose number equals the task's decision number supplies reject targets.
        for (DecisionOption option : options) {
            if (option.getNumber() == null || !option.getNumber().equals(number)) {
                continue;
            }

            List<SelectNodesModel> rejectOptions = option.getRejectOptions();
            // The chosen option has no reject targets, so the reason map explains why and the list
            // stays unchanged.
            if (null == rejectOptions || 0 == rejectOptions.size()) {
                hasnotNodeReason.put(REASON, ResManager.loadKDString("没有设置可驳回节点。",
                        "GetNextUseableUserTaskNodeCmd_5", "bos-wf-engine"));
                hasnotNodeReason.put("type", REASON_TYPE_HASNOTREJECTNODE);
                return finalUserTaskNodes;
            }

            SelectNodesModel map = null;

            // Walks the reject options from last to first while inserting at index 0, so the
            // result keeps configuration order. Example: options A, B, C are visited C, B, A and
            // end up as [A, B, C].
            for (int i = rejectOptions.size() - 1; i >= 0; i--) {
                map = rejectOptions.get(i);
                Task  userTask = this.process.findFlowElementsOfTypeAndId(Task.class, map.getItemId(), false);
                // A target that is already listed, or has no participants while set to skip in
                // that case, is not offered; its name is added to the reason text.
                if (finalUserTaskNodes.contains(userTask) || hasNotParticipant(userTask)) {
                    // 已包含或无参与人时，记录原因
                    Object reason = hasnotNodeReason.get(REASON);
                    if (reason == null) {
                        reason = userTask.getName() + ResManager.loadKDString("（无参与人)",
                                "GetNextUseableUserTaskNodeCmd_3", "bos-wf-engine");
                    } else {
                        reason = reason + userTask.getName() + ResManager.loadKDString("（无参与人）",
                                "GetNextUseableUserTaskNodeCmd_4", "bos-wf-engine");
                    }
                    // The type is overwritten with noPersion rather than joined, unlike the skip
                    // and auto-audit branches below.
                    hasnotNodeReason.put("type", REASON_TYPE_NOPERSION);
                    hasnotNodeReason.put(REASON, reason);
                    hasnotNodeReason.put(NEXTNODEID, userTask.getId());
                    continue;
                }

                // Targets whose skip condition holds are reported, not offered, because a reject
                // to them would pass straight through.
                if (userTask instanceof UserTask && isSkipTask((UserTask) userTask)) {
                    Object reason = hasnotNodeReason.get(REASON);
                    String type = (String) hasnotNodeReason.get("type");
                    if (reason == null) {
                        reason = userTask.getName() + ResManager.loadKDString("（跳过）",
                                "GetNextUseableUserTaskNodeCmd_1", "bos-wf-engine");
                        type = REASON_TYPE_SKIPNODE;
                    } else {
                        type = type + "," + REASON_TYPE_SKIPNODE;
                        reason = reason + userTask.getName() + ResManager.loadKDString("（跳过）",
                                "GetNextUseableUserTaskNodeCmd_1", "bos-wf-engine");
                    }
                    hasnotNodeReason.put(REASON, reason);
                    hasnotNodeReason.put("type", type);
                    hasnotNodeReason.put(NEXTNODEID, userTask.getId());
                } else if (userTask instanceof AuditTask && isAutoAuditTask((AuditTask) userTask)) {
                    Object reason = hasnotNodeReason.get(REASON);
                    String type = (String) hasnotNodeReason.get("type");
                    if (reason == null) {
                        type = REASON_TYPE_AUTOAUDITNODE;
                        reason = userTask.getName() + ResManager.loadKDString("（自动审批）",
                                "GetNextUseableUserTaskNodeCmd_2", "bos-wf-engine");
                    } else {
                        type = type + "," + REASON_TYPE_AUTOAUDITNODE;
                        reason = reason + userTask.getName() + ResManager.loadKDString("（自动审批）",
                                "GetNextUseableUserTaskNodeCmd_2", "bos-wf-engine");
                    }
                    hasnotNodeReason.put("type", type);
                    hasnotNodeReason.put(REASON, reason);
                    hasnotNodeReason.put(NEXTNODEID, userTask.getId());
                } else {
                    // Marks the target as reached by reject so getUsersAndFormatData chooses
                    // between historic and current participants.
                    nodeIdMapLastNodeAuditType.put(userTask.getId(), "reject");
                    finalUserTaskNodes.add(0, userTask);
                }
            }

            // Returns after the first matching option; later options with the same number are not
            // read.
            return finalUserTaskNodes;
        }

        return finalUserTaskNodes;
    }

    /**
     * 根据当前节点获取下一个可用审批人信息
     * 
     * @param flowNode
     * @param variableScope
     * @param auditType
     * @param nodes
     * @return
     */
    protected List<FlowNode> getNextUseableUserTaskNodes(FlowNode flowNode, VariableScope variableScope,
            String auditType, List<FlowNode> nodes) {
        // 当前节点设置了汇聚，且当前节点不是第一个节点，默认为可汇聚
        if (flowNode != currentNode && flowNode.getIncomingFlows().size() > 1 && isEnterWhenAllArrive(flowNode)) {
            // Counts non-dynamic incoming flows; a wait-for-all join with more than one of them
            // stops the walk there, since prediction cannot know whether the other branches
            // arrive.
            int dynamics = 0;
            for (SequenceFlow s : flowNode.getIncomingFlows()) {
                if (!s.isDynamic()) {
                    dynamics++;
                }
            }
            // 当前节点显示的数据中有多个节点可以到达当前节点时，则认为是汇聚节点
            if (dynamics > 1) {
                nodes.add(flowNode);
                return nodes;
            }
        }
        // Only flows whose conditions hold for the node's decision; evaluating them also clears
        // the decision variables on the execution.
        List<SequenceFlow> sequenceFlows = getNodeOutgoingSequences(flowNode, variableScope, auditType);
        // 除全部满足才离开的分叉节点外，只允许一条出线满足条件
        if (sequenceFlows.size() > 1 && (flowNode.getFork() == null || !flowNode.getFork()
                || !"leavewhenallmeet".equals(flowNode.getOutSet()))) {
            // Apart from a fork set to leave when all conditions are met, more than one satisfied
            // flow is treated as a design error and stops the prediction.
            throw new KDException(WFErrorCode.getNextNodeErrorProcessDesigenEr(), flowNode.getId());
        }
        FlowNode nextFlowNode = null;
        for (SequenceFlow s : sequenceFlows) {
            String nextNodeId = s.getTargetRef();
            // Trims the approver map to nodes upstream of the target, and the trimmed map replaces
            // the field for the rest of the walk.
            filterNodeIdMapAgreePersonId(nextNodeId);
            nextFlowNode = this.process.findFlowElementsOfTypeAndId(FlowNode.class, nextNodeId, false);
            // Participant and condition calculations for the target run with the execution
            // pointing at it, and no current task is left from the previous node.
            execution.setCurrentFlowElement(nextFlowNode);
            execution.setCurrentTask(null);
            switch (nextFlowNode.getType()) {
                case "CallActivity":
                    CallActivity callActivity = (CallActivity)nextFlowNode;
                    // A skipped call activity is passed through with no audit type and its
                    // outgoing flows are evaluated on the execution itself.
                    if (isSkipTask(callActivity, execution)) {
                        nodeIdMapExecutionType.put(nextFlowNode.getId(), "skip");
                        getNextUseableUserTaskNodes(nextFlowNode, execution, null, nodes);
                    } else {
                        // 将人员添加到 nodes 中 ,调用 UserTask 具体化计算
                        addNodes(auditType, nodes, nextFlowNode);
                    }
                    break;
                case "UserTask":
                    UserTask userTask = (UserTask) nextFlowNode;
                    TaskEntity nodeTask = getNodeTask(nextFlowNode);
                    // A skipped user task leaves empty approver and decision entries and continues
                    // with its default decision type, using its own task entity as the variable
                    // scope.
                    if (isSkipTask(userTask)) {
                        nodeIdMapAgreePersonId.put(userTask.getId(), "");
                        nodeIdMapAuditNumber.put(userTask.getId(), "");
                        nodeIdMapExecutionType.put(userTask.getId(), "skip");
                        String defaultAuditType = getDefaultAuditType(userTask);
                        getNextUseableUserTaskNodes(nextFlowNode, nodeTask, defaultAuditType, nodes);
                    } else {
                        // 将人员添加到 nodes 中 ,调用 UserTask 具体化计算
                        addNodes(auditType, nodes, nextFlowNode);
                    }
                    break;
                case "YunzhijiaTask":
                    YunzhijiaTask yzjTask = (YunzhijiaTask) nextFlowNode;
                    TaskEntity task = getNodeTask(nextFlowNode);
                    //无审批人直接跳转
                    if (withoutParticipantSkipThisNode(yzjTask, nextFlowNode, nodes)) {
                        break;
                    }
                    if (isSkipTask(yzjTask)) {
                        nodeIdMapAgreePersonId.put(yzjTask.getId(), "");
                        nodeIdMapAuditNumber.put(yzjTask.getId(), "");
                        nodeIdMapExecutionType.put(yzjTask.getId(), "skip");
                        String defaultAuditType = getDefaultAuditType(yzjTask);
                        getNextUseableUserTaskNodes(nextFlowNode, task, defaultAuditType, nodes);
                    } else {
                        // Stays true unless one of the automatic approvals below takes the node;
                        // only then is it left out of the result.
                        boolean isAddNode = true;
                        // 判断启动人审批和审批人是一个人的情况
                        boolean isAutoAuditWhenSamePerson = Boolean.TRUE.equals(process.getAutoAuditWhenSamePerson());
                        // 判断是同意并且配置无需会签的情况
                        boolean isNoNeedCountersign = "approve".equals(auditType)
                                && yzjTask.isNoNeedCountersign();

                        // 配置了重复参与人自动审批
                        boolean isRepeaterAndApproval = yzjTask.isRepeaterbtn()
                                && "auto".equals(yzjTask.getRepeaterModel());
                        // Participants are calculated once here and shared by the three
                        // automatic-approval checks that follow.
                        if (isAutoAuditWhenSamePerson || isNoNeedCountersign || isRepeaterAndApproval) {
                            List<Long> userIds = this.participantCalculator.getNextTaskUsers(
                                    execution.getProcessDefinitionId(), execution.getProcessInstanceId(),
                                    yzjTask.getId(), businessKey, execution, nodeIdMapAuditNumber,
                                    nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType);
                            if (isAutoAuditWhenSamePerson) {
                                // 判断节点是否配置默认审批意见
                                DecisionOption defaultDecision = WfUtils.getDefaultDecision(yzjTask);
                                // The starter check wins over the other two rules when the process
                                // enables it, even if those would also apply.
                                if (isStarterSameAsYzjAuditor(execution.getStartUserId(), yzjTask, defaultDecision,
                                        userIds)) {
                                    // The rule applies but the node has no default decision to act
                                    // with, so prediction fails.
                                    if (defaultDecision == null) {
                                        // 未配置默认审批意见
                                        throw new KDException(WFErrorCode.withoutDefaultDecisionError(), yzjTask.getId());
                                    }
                                    isAddNode = false;
                                    // The default decision drives the conditions on the node's
                                    // outgoing flows in the recursion.
                                    setTaskResultVariable(yzjTask, defaultDecision.getNumber());

                                    this.addNodesWhenAutoAudit(flowNode, nodes, nextFlowNode, yzjTask,
                                            defaultDecision.getAuditType(), defaultDecision.getNumber(), auditType);

                                }
                            } else if (AuditRuleForYzjUtil.isAutoAuditForNoNeedCountersign(execution.getProcessInstanceId(),
                                    yzjTask, null == userIds ? 0 : userIds.size(), commandContextForCurrent, null)) {
                                // 无需会签时视为同意，继续计算后续节点
                                isAddNode = false;
                                // The decision number "Consent" is written so later conditions see
                                // the node as approved.
                                setTaskResultVariable(yzjTask, "Consent");
                                this.getNextUseableUserTaskNodes(nextFlowNode, task, auditType, nodes);
                            } else if (isRepeaterAndApproval) {
                                // 统计之前已同意过的参与人，按审批规则判断该节点能否自动通过
                                List<String> userIdList = new ArrayList<>();
                                // Collects users recorded on nodes whose decision number is
                                // exactly "Consent". Example: A "Consent" with "5,6" and B
                                // "Reject" with "7" give [5, 6].
                                for (Map.Entry<String, String> nodeAuditNumber : nodeIdMapAuditNumber.entrySet()) {
                                    if ("Consent".equals(nodeAuditNumber.getValue())) {
                                        String user = nodeIdMapAgreePersonId.get(nodeAuditNumber.getKey());
                                        if (WfUtils.isNotEmpty(user)) {
                                            userIdList.addAll(Arrays.asList(user.split("\\,")));
                                        }
                                    }
                                }
                                int countForAudit = 0;
                                StringBuilder particIds = new StringBuilder();
                                // Counts current participants who already consented and joins
                                // their ids. Example: participants [5, 8] with consenters [5, 6]
                                // give a count of 1 and "5".
                                for (Long userId : userIds) {
                                    boolean canCount = false;
                                    String partic = userId.toString();
                                    for (String userIdL : userIdList) {
                                        if (userIdL.equals(partic)) {
                                            canCount = true;
                                            if (particIds.length() == 0) {
                                                particIds = particIds.append(partic);
                                            } else {
                                                particIds = particIds.append(',').append(partic);
                                            }
                                            break;
                                        }
                                    }
                                    if (canCount) {
                                        countForAudit++;
                                    }
                                }
                                boolean isPass = false;
                                // With no participants the node is never auto-passed by the
                                // repeater rule.
                                if (userIds != null && !userIds.isEmpty()) {
                                    isPass = AuditRuleForYzjUtil.isAutoAuditForNoNeedCountersign(execution.getProcessInstanceId(), yzjTask, userIds.size(), commandContextForCurrent, countForAudit, true, null);
                                }
                                // On a pass the consenting users become this node's approvers and
                                // the last assignee, and the walk continues as an approval.
                                if (isPass) {
                                    isAddNode = false;
                                    nodeIdMapAgreePersonId.put(yzjTask.getId(), particIds.toString());
                                    lastAssign = particIds.toString();
                                    String nextFlowNodeAuditType = "approval";
                                    String decisionNumber = getDecisionNumber(yzjTask, nextFlowNodeAuditType, "Consent");
                                    nodeIdMapAuditNumber.put(yzjTask.getId(), decisionNumber);
                                    nodeIdMapExecutionType.put(yzjTask.getId(), "byAuto");
                                    task.setTransientVariableLocal(AUDITNUMBER, decisionNumber);
                                    setTaskResultVariable(yzjTask, "Consent");
                                    getNextUseableUserTaskNodes(nextFlowNode, task, nextFlowNodeAuditType, nodes);
                                }
                            }
                        }
                        if (isAddNode) {
                            // 将人员添加到 nodes 中 ,调用 UserTask 具体化计算
                            addNodes(auditType, nodes, nextFlowNode);
                        }
                    }
                    break;
                case "AuditTask":
                    // Audit tasks have more automatic paths than plain user tasks, so they are
                    // handled in their own method.
                    getNextUseableUserTaskNodesForAuditTask(auditType, nextFlowNode, nodes, flowNode);
                    break;
                case "EndNoneEvent":
                    // End events are listed once even if several branches reach them.
                    if (nodes.contains(nextFlowNode)) {
                        break;
                    }
                    nodes.add(nextFlowNode);
                    break;
                case "InclusiveGateway":
                    // 包容网关，直接调用获取可用下级节点方法
                    nodeIdMapExecutionType.put(nextFlowNode.getId(), "byAuto");
                    // Gateways are passed through with no audit type, so only conditions that do
                    // not depend on a decision apply to their outgoing flows.
                    getNextUseableUserTaskNodes(nextFlowNode, execution, null, nodes);
                    break;
                case "AutoTask":
                case "BroadcastTask":
                case "WaitTask":
                    // 自动执行的节点，直接调用获取可用下级节点方法
                    nodeIdMapExecutionType.put(nextFlowNode.getId(), "byAuto");
                    // These nodes complete without a person, so the walk continues past them and
                    // records them as byAuto.
                    getNextUseableUserTaskNodes(nextFlowNode, execution, null, nodes);
                    break;
                case "NotifyTask":
                    // 通知节点，直接调用获取可用下级节点方法
                    nodeIdMapExecutionType.put(nextFlowNode.getId(), "byAuto");
                    // Notify nodes never wait for a decision, so they are passed through like
                    // automatic nodes.
                    getNextUseableUserTaskNodes(nextFlowNode, execution, null, nodes);
                    break;
                default:
                    // Any other node type stops the walk and is returned as is.
                    addNodes(auditType, nodes, nextFlowNode);
                    break;
            }
        }

        return nodes;
    }

    /**
     * True only for a join set to enter when all branches have arrived; a null join flag counts as
     * false.
     */
    protected boolean isEnterWhenAllArrive(FlowNode flowNode) {
        return flowNode.getJoin() != null && flowNode.getJoin()
                && "enterwhenallarrive".equals(flowNode.getInSet());

    }

    private void getNextUseableUserTaskNodesForAuditTask(String auditType, FlowNode nextFlowNode, List<FlowNode> nodes,
            FlowNode flowNode) {
        AuditTask auditTask = (AuditTask) nextFlowNode;
        // Creates or reuses the task entity whose local variables serve as the variable scope for
        // the conditions below.
        TaskEntity nodeTask = getNodeTask(nextFlowNode);
        // 判断该节点下按照配置的参与人计算出参与人为空时，则跳转下一节点
        if (withoutParticipantSkipThisNode(auditTask, nextFlowNode, nodes)) {
            return;
        }
        if (isSkipTask(auditTask)) {
            nodeIdMapAgreePersonId.put(auditTask.getId(), "");
            nodeIdMapAuditNumber.put(auditTask.getId(), "");
            nodeIdMapExecutionType.put(auditTask.getId(), "skip");
            String defaultAuditType = getDefaultAuditType(auditTask);
            // A skipped audit task is treated as approved with "Consent" when its outgoing
            // conditions are evaluated.
            nodeTask.setTransientVariableLocal(AUDITNUMBER, "Consent");
            getNextUseableUserTaskNodes(nextFlowNode, nodeTask, defaultAuditType, nodes);
        } else if (isStarterSameAsAuditor(nodeTask)) {
            // 判断启动人审批和审批人是一个人的情况
            DecisionOption defaultDecision = WfUtils.getDefaultDecision(auditTask);
            // 判断节点是否配置默认审批意见
            if (defaultDecision == null) {
                // 审批节点没有配置默认审批意见
                throw new KDException(WFErrorCode.withoutDefaultDecisionError(), auditTask.getId());
            }

            // Puts the default decision on the execution before the outgoing flows of the node are
            // evaluated.
            setTaskResultVariable(auditTask, defaultDecision.getNumber());

            this.addNodesWhenAutoAudit(flowNode, nodes, nextFlowNode, auditTask, defaultDecision.getAuditType(),
                    defaultDecision.getNumber(), auditType);
        } else if (this.isAutoAuditTask(auditTask)) {
            // Throws if the configured automatic decision matches none of the node's options.
            String nextFlowNodeAuditType = getAutoAuditAuditType(auditTask);
            String auditNumber = auditTask.getAutoAudit().getAutoDecisionWhenMatch();
            setTaskResultVariable(auditTask, auditNumber);

            // 如果开了节点自动审批
            this.addNodesWhenAutoAudit(flowNode, nodes, nextFlowNode, auditTask, nextFlowNodeAuditType, auditNumber,
                    auditType);
        } else if (auditTask.isRepeaterbtn() && "skip".equals(auditTask.getRepeaterModel())) {
            // 重复参与人跳过模式：参与人之前同意过时跳过该节点，否则加入结果
            List<Long> userIds = this.participantCalculator.getNextTaskUsers(execution.getProcessDefinitionId(),
                    execution.getProcessInstanceId(), auditTask.getId(), businessKey, execution, nodeIdMapAuditNumber,
                    nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType);
            // A global configuration decides, for these users, whether repeat approval is allowed
            // at all.
            boolean allowRepeaters = WfConfigurationUtil.getRepeaterApprovalConfig(userIds);
            if (CollectionUtil.isNotEmpty(userIds) && allowRepeaters) {
                // A repeater makes the node skipped: the approve decision number is stored and the
                // walk continues with the default decision type.
                boolean hasRepeater = checkRepeater(userIds);
                if (hasRepeater) {
                    nodeIdMapAgreePersonId.put(auditTask.getId(), "");
                    nodeIdMapAuditNumber.put(auditTask.getId(), "");
                    nodeIdMapExecutionType.put(auditTask.getId(), "skip");
                    String defaultAuditType = getDefaultAuditType(auditTask);
                    // Without a given number, this picks the first option whose audit type is
                    // approve, or null if none has that type.
                    String decisionNumber = getDecisionNumber(auditTask,
                            "approve", null);
                    nodeTask.setTransientVariableLocal(AUDITNUMBER, decisionNumber);
                    getNextUseableUserTaskNodes(nextFlowNode, nodeTask, defaultAuditType, nodes);
                    return;
                }
                // Participants exist but none is a repeater, so the node needs a person.
                addNodes(auditType, nodes, nextFlowNode);
                return;
            }
            addNodes(auditType, nodes, nextFlowNode);

        } else if (auditTask.isRepeaterbtn() && "auto".equals(auditTask.getRepeaterModel())) {
            // 重复参与人自动审批模式
            List<Long> userIds = this.participantCalculator.getNextTaskUsers(execution.getProcessDefinitionId(),
                    execution.getProcessInstanceId(), auditTask.getId(), businessKey, execution, nodeIdMapAuditNumber,
                    nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType);
            boolean allowRepeaters = WfConfigurationUtil.getRepeaterApprovalConfig(userIds);
            if (CollectionUtil.isNotEmpty(userIds) && allowRepeaters) {
                // Decision numbers of every approve-type option; a repeater's earlier decision
                // must be one of them for an automatic pass.
                List<String> approvelNumbers = new ArrayList<String>();
                for (DecisionOption op : auditTask.getDecisionOptions()) {
                    if ("approve".equals(op.getAuditType())) {
                        approvelNumbers.add(op.getNumber());
                    }
                }
                // 默认选第一个审批人
                String partic = userIds.get(0).toString();
                String repeaterKey = "";
                // 根据已同意节点判断是否需要自动审批通过
                boolean canAutoAudit = false;
                // Scans recorded approvers node by node; once a node's approvers include a
                // participant, that node's decision is checked. Example: A with "5,6",
                // participants [6, 9] and A's decision among the approve numbers give partic "6"
                // and an automatic pass. HashMap order is not defined, so which node is checked
                // first is not fixed.
                for (Map.Entry<String, String> entry : nodeIdMapAgreePersonId.entrySet()) {
                    String agreePersonIdsStr = entry.getValue();
                    // 判断该审批人是否审批过
                    if (WfUtils.isNotEmpty(agreePersonIdsStr)) {
                        String[] agreePersonIds = agreePersonIdsStr.split(",");
                        for (int i = 0; i < agreePersonIds.length; i++) {
                            // 参与人中包含已同意人员时，记录该节点和人员
                            if (userIds.contains(Long.valueOf(agreePersonIds[i]))) {
                                this.lastNodId = auditTask.getId();
                                repeaterKey = entry.getKey();
                                partic = agreePersonIds[i];
                            }
                        }
                    }
                    // 该人员在记录的节点上做的是同意决策时，可自动审批
                    if (WfUtils.isNotEmpty(repeaterKey)
                            && approvelNumbers.contains(nodeIdMapAuditNumber.get(repeaterKey))) {
                        canAutoAudit = true;
                        break;
                    }
                }

                // The repeater becomes this node's approver and last assignee, and the walk
                // continues as an approval using the repeater's decision.
                if (canAutoAudit) {
                    nodeIdMapAgreePersonId.put(auditTask.getId(), partic);
                    this.lastAssign = partic;
                    String nextFlowNodeAuditType = "approval";
                    String decisionNumber = this.getDecisionNumber(auditTask, nextFlowNodeAuditType,
                            nodeIdMapAuditNumber.get(repeaterKey));
                    nodeIdMapAuditNumber.put(auditTask.getId(), decisionNumber);
                    nodeIdMapExecutionType.put(auditTask.getId(), "byAuto");
                    nodeTask.setTransientVariableLocal(AUDITNUMBER, decisionNumber);
                    setTaskResultVariable(auditTask, decisionNumber);
                    getNextUseableUserTaskNodes(nextFlowNode, nodeTask, nextFlowNodeAuditType, nodes);
                    return;
                }
                addNodes(auditType, nodes, nextFlowNode);
            } else {
                addNodes(auditType, nodes, nextFlowNode);
            }
        } else {
            // 流程为跳过或自动模式，且唯一参与人是当前用户时，自动处理该节点
            if ("skip".equals(this.process.getProcessMode())) {
                // In skip mode, a node whose only participant is the current user is passed
                // through instead of returned.
                List<Long> userIds = this.participantCalculator.getNextTaskUsers(execution.getProcessDefinitionId(),
                        execution.getProcessInstanceId(), auditTask.getId(), businessKey, execution,
                        nodeIdMapAuditNumber, nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType);
                if (userIds != null && userIds.size() == 1
                        && RequestContext.get().getUserId().equals(String.valueOf(userIds.get(0)))) {
                    nodeIdMapAgreePersonId.put(auditTask.getId(), "");
                    nodeIdMapAuditNumber.put(auditTask.getId(), "");
                    nodeIdMapExecutionType.put(auditTask.getId(), "skip");
                    String defaultAuditType = getDefaultAuditType(auditTask);
                    getNextUseableUserTaskNodes(auditTask, nodeTask, defaultAuditType, nodes);
                } else {
                    addNodes(auditType, nodes, nextFlowNode);
                }
            } else if ("auto".equals(this.process.getProcessMode())) {
                // In auto mode the same case is recorded as an automatic approval, with the
                // current user as approver and an approve decision.
                List<Long> userIds = this.participantCalculator.getNextTaskUsers(execution.getProcessDefinitionId(),
                        execution.getProcessInstanceId(), auditTask.getId(), businessKey, execution,
                        nodeIdMapAuditNumber, nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType);
                if (userIds != null && userIds.size() == 1
                        && RequestContext.get().getUserId().equals(String.valueOf(userIds.get(0)))) {
                    nodeIdMapAgreePersonId.put(auditTask.getId(), String.valueOf(userIds.get(0)));
                    String defaultAuditType = "approve";
                    nodeIdMapExecutionType.put(auditTask.getId(), "byAuto");
                    nodeIdMapAuditNumber.put(auditTask.getId(),
                            this.getDecisionNumber(auditTask, defaultAuditType, null));
                    getNextUseableUserTaskNodes(auditTask, nodeTask, defaultAuditType, nodes);
                } else {
                    addNodes(auditType, nodes, nextFlowNode);
                }
            } else {
                // 将人员添加到 nodes 中 ,调用 UserTask 具体化计算
                addNodes(auditType, nodes, nextFlowNode);
            }
        }
    }

    /**
     * Each user id is compared with each stored value as a whole string, so a value such as "5,6"
     * matches neither 5 nor 6; only single-id values can match.
     */
    private boolean checkRepeater(List<Long> userIds) {
        boolean hasRepeater = false;
        Collection<String> agreePersonIds = nodeIdMapAgreePersonId.values();
        if (!agreePersonIds.isEmpty()) {
            for (Long userId : userIds) {
                if (agreePersonIds.contains(userId.toString())) {
                    hasRepeater = true;
                }
            }
        }
        return hasRepeater;
    }

    /**
     * 审批节点计算参与人时，配置了跳出，且参与人为空时，直接进入下一节点
     *
     * @param auditTask
     * @param nextFlowNode
     * @param nodes
     * @return
     */
    private boolean withoutParticipantSkipThisNode(AuditTask auditTask, FlowNode nextFlowNode, List<FlowNode> nodes) {
        // Applies only when the node's participant settings ask to skip the node when nobody is
        // found.
        ParticipatantModel pm = auditTask.getParticipant();
        if (pm != null && pm.isSkipNodeWithoutPart()) {
            List<Long> uids = this.participantCalculator.getNextTaskUsers(execution.getProcessDefinitionId(),
                    execution.getProcessInstanceId(), auditTask.getId(), businessKey, execution, nodeIdMapAuditNumber,
                    nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType);
            // Empty participants mark the node as skipped and the walk continues from it with its
            // default decision type.
            if (uids.isEmpty()) {
                nodeIdMapAgreePersonId.put(auditTask.getId(), "");
                nodeIdMapAuditNumber.put(auditTask.getId(), "");
                nodeIdMapExecutionType.put(auditTask.getId(), "skip");
                String defaultAuditType = getDefaultAuditType(auditTask);
                this.getNextUseableUserTaskNodes(nextFlowNode, this.getNodeTask(nextFlowNode), defaultAuditType, nodes);
                return true;
            }
        }
        return false;
    }

    /**
     * 如果开了节点自动审批
     * 
     * @param flowNode
     * @param nodes
     * @param nextFlowNode
     * @param auditTask
     * @param nextFlowNodeAuditType
     * @param auditNumber
     * @param auditType
     */
    protected void addNodesWhenAutoAudit(FlowNode flowNode, List<FlowNode> nodes, FlowNode nextFlowNode,
            AuditTask auditTask, String nextFlowNodeAuditType, String auditNumber, String auditType) {
        // 当前节点设置了汇聚，且当前节点不是第一个节点，默认为可汇聚，预测时，不能往下进行计算预测，需要加入汇聚节点进行预测
        if (nextFlowNode.getJoin() != null && nextFlowNode.getJoin()
                && "enterwhenallarrive".equals(nextFlowNode.getInSet())) {
            // A wait-for-all join cannot be predicted past, so the node is returned even though it
            // would auto-approve.
            addNodes(auditType, nodes, nextFlowNode);
            return;
        }
        // The automatic decision is recorded with no approver and marked byAuto before later nodes
        // are evaluated.
        nodeIdMapAgreePersonId.put(auditTask.getId(), "");
        nodeIdMapAuditNumber.put(auditTask.getId(), auditNumber);
        nodeIdMapExecutionType.put(auditTask.getId(), "byAuto");
        // A terminate decision leads straight to the first end event in the process model.
        if ("terminate".equals(nextFlowNodeAuditType)) {
            List<EndEvent> ends = this.process.findFlowElementsOfType(EndEvent.class);
            nodes.add(ends.get(0));
        } else if (isDynamicReject(nextFlowNodeAuditType, auditTask)) {
            // An automatic reject on a dynamic-reject node follows that decision's reject targets
            // instead of outgoing flows.
            List<DecisionOption> options = auditTask.getDecisionOptions();
            for (DecisionOption d : options) {
                if (!auditNumber.equals(d.getNumber())) {
                    continue;
                }
                List<SelectNodesModel> rejectOptions = d.getRejectOptions();
                // 配置了忽略未流经节点时，过滤掉未流经的驳回节点
                if (WfConfigurationUtil.isIgnoreNoThroughNode()) {
                    // With the ignore-unvisited setting, reject targets this process instance
                    // never passed through are removed.
                    rejectOptions = TaskHelper.filterUnFlowThrough(rejectOptions, execution.getProcessInstanceId());
                }
                if (rejectOptions == null) {
                    break;
                }
                SelectNodesModel map = null;
                Task userTask;
                // Targets are visited from last to first and appended, so the result lists them in
                // reverse of configuration order.
                for (int i = rejectOptions.size() - 1; i >= 0; i--) {
                    map = rejectOptions.get(i);
                    userTask = this.process.findFlowElementsOfTypeAndId(Task.class, map.getItemId(), false);
                    if (nodes.contains(userTask) || hasNotParticipant(userTask)) {
                        continue;
                    }
                    if (userTask instanceof UserTask && isSkipTask((UserTask) userTask)) {
                        nodeIdMapAgreePersonId.put(userTask.getId(), "");
                        nodeIdMapAuditNumber.put(userTask.getId(), "");
                        nodeIdMapExecutionType.put(auditTask.getId(), "skip");
                        String defaultAuditType = getDefaultAuditType((UserTask) userTask);
                        getNextUseableUserTaskNodes(userTask, getNodeTask(userTask), defaultAuditType, nodes);
                    } else if (userTask instanceof AuditTask && isAutoAuditTask((AuditTask) userTask)) {
                        nodeIdMapAgreePersonId.put(userTask.getId(), "");
                        String autoAuditType = getAutoAuditAuditType((AuditTask) userTask);
                        nodeIdMapAuditNumber.put(userTask.getId(),
                                getDecisionNumber((UserTask) userTask, autoAuditType, null));
                        nodeIdMapExecutionType.put(auditTask.getId(), "byAuto");
                        getNextUseableUserTaskNodes(userTask, getNodeTask(userTask), autoAuditType, nodes);
                    } else if (userTask instanceof AutoTask) {
                        getNextUseableUserTaskNodes(userTask, getNodeTask(userTask), null, nodes);
                    } else {
                        // A target that is neither skipped nor automatic is returned and marked as
                        // reached by reject.
                        addNodes("reject", nodes, userTask);
                    }
                }
                // Only the first option whose number matches the automatic decision is used.
                break;
            }
        } else {
            // 以自动审批结果继续计算后续节点
            VariableScope variableScope = this.getNodeTask(nextFlowNode);
            // The automatic decision is set on the next node's own scope so its outgoing
            // conditions read it.
            variableScope.setTransientVariableLocal(AUDITNUMBER, auditNumber);
            getNextUseableUserTaskNodes(nextFlowNode, variableScope, nextFlowNodeAuditType, nodes);
        }
    }

    /**
     * 筛选之前录入执行人的节点
     * 
     * @param actId
     */
    protected void filterNodeIdMapAgreePersonId(String actId) {
        // Upstream nodes of the target in the process model; approvers of other nodes are dropped.
        List<FlowElement> elements = BpmnModelUtil.getPreviousNodes(this.bpmnModel, actId);

        // 只保留目标节点之前节点的同意人
        Map<String, String> newNodeIdMapAgreePersonId = new HashMap<>(elements.size());

        for (FlowElement f : elements) {
            if (nodeIdMapAgreePersonId.get(f.getId()) == null) {
                continue;
            }
            newNodeIdMapAgreePersonId.put(f.getId(), nodeIdMapAgreePersonId.get(f.getId()));
        }
        // The field is replaced by the new map rather than changed in place.
        nodeIdMapAgreePersonId = newNodeIdMapAgreePersonId;
    }

    /**
     * 把节点放入返回结果中，后续计算结束后，会重新使用节点计算参与人
     * 
     * @param auditType
     * @param nodes
     * @param nextFlowNode
     */
    protected void addNodes(String auditType, List<FlowNode> nodes, FlowNode nextFlowNode) {
        // Records the audit type under which the node was reached even when the node is already
        // listed, so a later visit overwrites it; getUsersAndFormatData reads this to spot nodes
        // reached by reject.
        nodeIdMapLastNodeAuditType.put(nextFlowNode.getId(), auditType);
        if (!nodes.contains(nextFlowNode)) {
            nodes.add(nextFlowNode);
        }
    }

    protected String getAutoAuditAuditType(AuditTask auditTask) {
        // The configured automatic decision number, looked up among the node's options to find its
        // audit type.
        String autoDecision = auditTask.getAutoAudit().getAutoDecisionWhenMatch();
        String nextFlowNodeAuditType = "";
        List<DecisionOption> options = auditTask.getDecisionOptions();
        // A node without options gives the empty type instead of throwing.
        if (options == null) {
            return nextFlowNodeAuditType;
        }
        for (DecisionOption d : options) {
            if (autoDecision.equals(d.getNumber())) {
                nextFlowNodeAuditType = d.getAuditType();
                break;
            }
        }
        // The automatic decision matches no option type, so prediction stops with a configuration
        // error.
        if (WfUtils.isEmpty(nextFlowNodeAuditType)) {
            // 自动审批决策未匹配到审批意见
            throw new KDException(WFErrorCode.withoutDefaultDecisionError(), auditTask.getId());
        }
        return nextFlowNodeAuditType;
    }

    protected String getDefaultAuditType(UserTask userTask) {
        // The option flagged as default wins; otherwise the first option's type is used.
        List<DecisionOption> options = userTask.getDecisionOptions();
        for (DecisionOption d : options) {
            if (d.isDefaultDecision()) {
                // 返回默认审批意见的审批类型
                return d.getAuditType();
            }
        }
        // Neither a default flag nor any option, so no decision type can be chosen.
        if (options == null || options.isEmpty()) {
            // 审批节点未配置默认审批意见类型
            throw new KDException(WFErrorCode.withoutDefaultDecisionError(), userTask.getId());
        }
        return options.get(0).getAuditType();
    }

    /**
     * 获取出线
     *
     * @param flowNode
     * @param variableScope
     * @param auditType
     * @return
     */
    @SuppressWarnings("unchecked")
    protected List<SequenceFlow> getNodeOutgoingSequences(FlowNode flowNode, VariableScope variableScope,
            String auditType) {
        // Satisfied non-default flows are collected separately; the default flow is kept aside and
        // used only when none is satisfied.
        List<SequenceFlow> sequenceFlows = new ArrayList<>();
        String defaultSequenceFlowId = flowNode.getDefaultFlow();
        SequenceFlow defaultSequenceFlow = null;

        try {
            // Dynamic flows are excluded from prediction.
            for (SequenceFlow sequenceFlow : flowNode.getOutgoingFlows()) {
                if (sequenceFlow.isDynamic()) {
                    continue;
                }
                String expression = "";

                // Macros in the expression are replaced with values from the walk maps before the
                // condition calculator sees it.
                if (sequenceFlow.getConditionalRule() != null
                        && WfUtils.isNotEmpty(sequenceFlow.getConditionalRule().getExpression())) {
                    // 调用智能计算器之前需要把宏进行替换
                    expression = ConditionUtil.handleMacroForCalculateNextNode(
                            sequenceFlow.getConditionalRule().getExpression(), nodeIdMapAuditNumber,
                            nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType, variableScope);
                }

                // A satisfied expression on the default flow still only makes it the fallback, not
                // a chosen flow.
                if (WfUtils.isNotEmpty(expression)
                        && ConditionUtil.hasTrueCondition(expression, variableScope, null)) {
                    if (defaultSequenceFlowId != null && defaultSequenceFlowId.equals(sequenceFlow.getId())) {
                        defaultSequenceFlow = sequenceFlow;
                    } else {
                        sequenceFlows.add(sequenceFlow);
                    }
                } else if (defaultSequenceFlowId != null && sequenceFlow.getId().equals(defaultSequenceFlowId)) {
                    defaultSequenceFlow = sequenceFlow;
                } else {
                    // A flow without an expression is taken when it has no rule at all, or when
                    // its rule evaluates true by itself.
                    if (WfUtils.isEmpty(expression)) {
                        if (sequenceFlow.getConditionalRule() == null) {
                            sequenceFlows.add(sequenceFlow);
                        } else if (ConditionUtil.hasTrueCondition(sequenceFlow.getConditionalRule(), variableScope, "")) {
                            sequenceFlows.add(sequenceFlow);
                        }
                    }

                }
            }
        } catch (Exception e) {
            log.info(e.getMessage());
        }

        // 没有一个已上满足执行条件时，执行默认的边
        if (sequenceFlows.size() <= 0 && defaultSequenceFlow != null) {
            // An audit task with an empty decision type does not fall back to its default flow.
            if (!(flowNode instanceof AuditTask) || WfUtils.isNotEmpty(auditType)) {
                sequenceFlows.add(defaultSequenceFlow);
            }
        }
        // 防止并发驳回到最后一个汇聚点，但是又被通过的路线拦住，而无法重新计算参与人的情况
        if (flowNode.getFork() != null && flowNode.getFork()
                && "leavewhenallmeet".equals(flowNode.getOutSet())
                && "reject".equals(flowNode.getPassTypeAfterInnerReject())) {
            // 分叉内有驳回时，只保留需要重新流转的出线
            String forkNodeId = flowNode.getId();
            // For a fork that re-runs after an internal reject, only the branches that must run
            // again are kept.
            ExecutionEntity proinst = execution.getProcessInstance();
            // The cycle counts entries into the fork; with a cycle of 0 or no join reject key the
            // filter is not applied.
            int cycle = ForkJoinUtils.getEnterForkCycle(forkNodeId, proinst);
            String joinRejectKey = ForkJoinUtils.getJoinNodeRejectKey(flowNode.getId(), cycle, proinst);
            if (cycle > 0 && WfUtils.isNotEmpty(joinRejectKey)) {
                List<SequenceFlow> outgoingSequenceFlowsClone = new ArrayList<>();
                Iterator<SequenceFlow> iter = sequenceFlows.iterator();
                Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
                FlowNode rejectNode = (FlowNode) this.process.getFlowElement(joinRejectKey);
                // 驳回到分叉内的某个节点
                if (!joinRejectKey.startsWith("JOIN_") && rejectNode != null) {
                    // Keeps branches whose target lies in the same fork structure as the reject
                    // node.
                    NodeForkJoinModel rejectNodeModel = models.get(joinRejectKey);
                    String targetStructure = rejectNodeModel.getForkStructure();
                    while (iter.hasNext()) {
                        SequenceFlow s = iter.next();
                        outgoingSequenceFlowsClone.add(s);
                        String tmpId = s.getTargetFlowElement().getId();
                        if (models.get(tmpId) != null && targetStructure.equals(models.get(tmpId).getForkStructure())) {
                            continue;
                        }
                        iter.remove();
                    }
                } else {
                    // Otherwise keeps only branches whose recorded result in this fork cycle is
                    // reject.
                    while (iter.hasNext()) {
                        SequenceFlow s = iter.next();
                        outgoingSequenceFlowsClone.add(s);
                        String val = ForkJoinUtils.getItemForkResult(forkNodeId, s.getTargetFlowElement().getId(),
                                cycle, proinst);
                        if (!"reject".equals(val)) {
                            iter.remove();
                        }
                    }
                }
                // 全部被移除时，恢复原来的出线
                if (sequenceFlows.isEmpty() && !outgoingSequenceFlowsClone.isEmpty()) {
                    sequenceFlows = outgoingSequenceFlowsClone;
                }
            }
        }

        // Clears the decision variables after evaluation so they do not affect conditions of nodes
        // visited later.
        removeTaskResultVariable();
        return sequenceFlows;
    }

    protected TaskEntity getNodeTask(FlowNode flowNode) {
        // Cached entities are returned as they are, without rebuilding participants.
        if (nextTasks.containsKey(flowNode.getId())) {
            return nextTasks.get(flowNode.getId());
        }
        // 如果是之前已经找到的节点，不再进行计算

        Object behavior = flowNode.getBehavior();
        // Gateway wrappers are unwrapped so the inner behavior decides which task entity, if any,
        // to build.
        if (behavior instanceof WarpGatewayActivityBehavior) {
            behavior = ((WarpGatewayActivityBehavior) flowNode.getBehavior()).getActivityBehavior();
        }
        // No entity for notify behaviors; callers treat null as having no task scope.
        if (behavior instanceof YunzhijiaNotifyActivityBehavior) {
            // 云之家通知节点不创建任务
            return null;
        } else if (behavior instanceof UserTaskActivityBehavior) {
            // 根据flowNode创建新的taskentity
            TaskEntity task = TaskBehaviorUtil.buildTaskEntityWithParticipant(execution, (UserTask) flowNode,
                    nodeIdMapAuditNumber, nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType);
            // 设置当前审批人，因为审批人变量会保存审批人的id或者id串，例如: 1,2,3
            nextTasks.put(flowNode.getId(), task);
            // Sets currentApprover on the execution from the new task's participants, so
            // conditions on this node can use it.
            setCurrentApprover(task);
            return task;
        } else if (behavior instanceof YunzhijiaParallelMultiInstanceBehavior) {
            // 根据flowNode创建新的taskentity
            TaskEntity task = TaskBehaviorUtil.buildTaskEntityWithParticipant(execution, (YunzhijiaTask) flowNode,
                    nodeIdMapAuditNumber, nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType);
            // 设置当前审批人，因为审批人变量会保存审批人的id或者id串，例如: 1,2,3
            nextTasks.put(flowNode.getId(), task);
            setCurrentApprover(task);
            return task;
        }
        // Other behaviors have no task entity, so condition checks that need one return false.
        return null;
    }

    protected boolean isDynamicReject(String auditType, FlowNode flowNode) {
        // auditType is read only when the node is a dynamic-reject audit task, so it must not be
        // null in that case.
        return flowNode instanceof AuditTask && ((AuditTask) flowNode).isDynamicReject() && auditType.equals("reject");
    }

    protected boolean hasNotParticipant(FlowNode flowNode) {
        // Auto tasks never count as lacking participants.
        if (flowNode instanceof AutoTask) {
            return false;
        }

        List<Long> userIds = this.participantCalculator.getNextTaskUsers(execution.getProcessDefinitionId(),
                execution.getProcessInstanceId(), flowNode.getId(), businessKey, execution, nodeIdMapAuditNumber,
                nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType);

        // Nobody found counts as lacking participants only when the node is set to skip in that
        // case.
        if ((userIds == null || userIds.isEmpty()) && isSkipNodeWithoutPart(flowNode)) {
            return true;
        }
        return false;
    }

    private boolean isSkipNodeWithoutPart(FlowNode flowNode) {
        // Assumes the node is a UserTask; any other FlowNode type fails the cast.
        return ((UserTask) flowNode).getParticipant() != null
                && ((UserTask) flowNode).getParticipant().isSkipNodeWithoutPart();
    }

    protected boolean isSkipTask(UserTask userTask) {
        // A plugin skip condition is evaluated even without a task entity; an expression condition
        // needs one and gives false without it.
        if (ConditionUtil.isConditionAvailable(userTask.getSkipCondition())) {
            TaskEntity te = getNodeTask(userTask);
            if (WfUtils.isNotEmpty(userTask.getSkipCondition().getPlugin())) {
                return ConditionUtil.hasTrueCondition(userTask.getSkipCondition(), te, "");
            }
            if (te == null) {
                return false;
            }
            String skipExpression = ConditionUtil.handleMacroForCalculateNextNode(userTask.getSkipCondition().getExpression(),
                    nodeIdMapAuditNumber, nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType, te);
            if (ConditionUtil.hasTrueCondition(skipExpression, te, null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Call activities have no task entity, so the execution is the scope for both plugin and
     * expression conditions.
     */
    protected boolean isSkipTask(CallActivity callActivity, ExecutionEntity te) {
        if (ConditionUtil.isConditionAvailable(callActivity.getSkipCondition())) {
            if (WfUtils.isNotEmpty(callActivity.getSkipCondition().getPlugin())) {
                // 配置了插件时，由插件条件判断
                return ConditionUtil.hasTrueCondition(callActivity.getSkipCondition(), te, "");
            }
            String skipExpression = ConditionUtil.handleMacroForCalculateNextNode(callActivity.getSkipCondition().getExpression(),
                    nodeIdMapAuditNumber, nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType, te);
            if (ConditionUtil.hasTrueCondition(skipExpression, te, null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否自动审批
     * 
     * @param auditTask
     * @return
     */
    protected boolean isAutoAuditTask(AuditTask auditTask) {

        // Building the task entity here also fills the cache used later for the same node.
        TaskEntity te = getNodeTask(auditTask);

        // Expression-based auto-audit requires the condition expression and the automatic decision
        // number to be set.
        if (auditTask.getAutoAudit() != null && auditTask.getAutoAudit().isAutoAuditWhenMatch()
                && auditTask.getAutoAudit().getAutoAuditCondition() != null
                && WfUtils.isNotEmpty(auditTask.getAutoAudit().getAutoAuditCondition().getExpression())
                && WfUtils.isNotEmpty(auditTask.getAutoAudit().getAutoDecisionWhenMatch())) {
            if (te == null) {
                return false;
            }
            // 计算前先替换条件表达式中的宏
            String autoAuditConditionExpression = ConditionUtil.handleMacroForCalculateNextNode(
                    auditTask.getAutoAudit().getAutoAuditCondition().getExpression(), nodeIdMapAuditNumber,
                    nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType, te);
            if (ConditionUtil.hasTrueCondition(autoAuditConditionExpression, te, null)) {
                return true;
            }
        }

        // A plugin condition is evaluated when the expression path did not already return true.
        if (auditTask.getAutoAudit() != null && auditTask.getAutoAudit().isAutoAuditWhenMatch()
                && auditTask.getAutoAudit().getAutoAuditCondition() != null
                && WfUtils.isNotEmpty(auditTask.getAutoAudit().getAutoAuditCondition().getPlugin())) {
            return ConditionUtil.hasTrueCondition(auditTask.getAutoAudit().getAutoAuditCondition(), te, "");
        }

        return false;
    }

    /**
     * 获取决策编号
     * 
     * @param auditType
     * @param auditNumber
     * @return
     */
    protected String getDecisionNumber(UserTask userTask, String auditType, String auditNumber) {
        // Example: number "N2" present among the options returns "N2"; a number not found with
        // auditType "reject" returns the first reject option's number; an empty auditType returns
        // null.
        String decisionNumber = null;
        // 先按决策编号查找，找不到再按审批类型查找
        if (WfUtils.isNotEmpty(auditType) && userTask != null) {
            if (WfUtils.isNotEmpty(auditNumber)) {
                for (DecisionOption d : userTask.getDecisionOptions()) {
                    if (auditNumber.equals(d.getNumber())) {
                        // 决策编号存在
                        decisionNumber = d.getNumber();
                        break;
                    }
                }
            }
            if (WfUtils.isEmpty(decisionNumber)) {
                for (DecisionOption d : userTask.getDecisionOptions()) {
                    if (auditType.equals(d.getAuditType())) {
                        decisionNumber = d.getNumber();
                        break;
                    }
                }
            }
        }
        return decisionNumber;
    }

    /**
     * 启动人和审批人是同一个人
     * 
     * @param task
     * @return
     */
    public boolean isStarterSameAsAuditor(TaskEntity task) {
        // Only applies when the process enables auto-approval for a starter who is also the
        // approver.
        if (Boolean.TRUE.equals(this.process.getAutoAuditWhenSamePerson())) {
            List<Long> userIds = this.participantCalculator.getNextTaskUsers(execution.getProcessDefinitionId(),
                    execution.getProcessInstanceId(), task.getTaskDefinitionKey(), businessKey, execution,
                    nodeIdMapAuditNumber, nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType);
            if (userIds == null || userIds.isEmpty()) {
                return false;
            }

            // True when the starter's id is among the participants.
            if (WfUtils.isNotEmpty(task.getStarterId()) && userIds.contains(task.getStarterId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 启动人和审批人是同一个人
     * 
     * @param starterId
     * @param yzjTask
     * @return
     */
    public boolean isStarterSameAsYzjAuditor(Long starterId, YunzhijiaTask yzjTask, DecisionOption decision,
            List<Long> userIds) {
        // Applies only when participants exist and include the starter.
        if (WfUtils.isNotEmptyForCollection(userIds) && WfUtils.isNotEmpty(starterId)
                && userIds.contains(starterId)) {
            // Whether the starter's default decision alone completes the node depends on the
            // voting rule.
            switch (yzjTask.getBusinessModel()) {
                // Pass-by-one completes on an approve, or on any decision when the starter is the
                // sole participant.
                case "passByOne":
                    if ("approve".equals(decision.getAuditType())
                            || userIds.size() == 1) {
                        return true;
                    }
                    break;
                // One-vote veto completes on a reject, or on any decision when the starter is the
                // sole participant.
                case "oneVoteVeto":
                    if (userIds.size() == 1 || "reject"
                            .equals(decision.getAuditType())) {
                        return true;
                    }
                    break;
                case "voteOnProportion":
                    int nrOfInstances = userIds.size();
                    if (nrOfInstances <= 0) {
                        return false;
                    }
                    // Counts earlier decisions on this node plus the starter's one. Example: 4
                    // participants and 1 earlier decision give 2 completed.
                    int nrOfCompletedInstances = new GetLastAuditCountCmd(execution.getProcessInstanceId(),
                            yzjTask.getId(), null).execute(commandContextForCurrent) + 1;

                    // Integer product first, then division by the participant count as a double.
                    // Example: 2 completed of 4 gives 200 / 4.0 = 50.0.
                    double vp = (nrOfCompletedInstances * 100) / (Double.parseDouble(String.valueOf(nrOfInstances)));
                    if (vp >= yzjTask.getVotePercentage()) {
                        // 审批通过次数
                        int approveResult = new GetLastAuditCountCmd(execution.getProcessInstanceId(), yzjTask.getId(),
                                "approve").execute(commandContextForCurrent);
                        // The starter's own approval is added to the earlier approve count before
                        // the vote check.
                        if ("approve".equals(decision.getAuditType())) {
                            approveResult++;
                        }

                        boolean isThroughVotePercentage = AuditRuleForYzjUtil.isThroughVotePercentage(approveResult,
                                nrOfCompletedInstances, yzjTask, decision.getAuditType());
                        return isThroughVotePercentage;
                    }
                    break;
                // All-vote completes only when the starter is the only participant and the
                // decision is approve.
                case "allVote":
                    if (userIds.size() == 1 && "approve"
                            .equals(decision.getAuditType())) {
                        return true;
                    }
                    break;
                case "voteByPassProportion":
                    // The starter's single decision is checked against the pass proportion for the
                    // participant count.
                    return AuditRuleForYzjUtil.isThroughPassPercent(1, userIds.size(), yzjTask, decision.getAuditType());
                default:
            }
            return false;
        }
        return false;
    }

    /**
     * 把决策结果写入执行实例变量，供后续条件计算使用
     * 
     * @param ut
     * @param auditNumber
     */
    @SuppressWarnings("unchecked")
    public void setTaskResultVariable(UserTask ut, String auditNumber) {
        // Nothing is written when no option has the given number, so the previous values stay on
        // the execution.
        List<DecisionOption> options = ut.getDecisionOptions();
        for (DecisionOption option : options) {
            if (!option.getNumber().equals(auditNumber)) {
                continue;
            }
            execution.setVariable(AUDITNUMBER, auditNumber);
            execution.setVariable("auditName", option.getName());
            execution.setVariable("auditType", option.getAuditType());
            // The option name is written as both the decision name and the message.
            execution.setVariable("auditMessage", option.getName());
            break;
        }
    }

    /**
     * 清空执行实例上的决策结果变量，避免影响其他节点的条件计算
     */
    public void removeTaskResultVariable() {
        // Sets the keys to the empty string instead of removing them, so later conditions see
        // empty values.
        execution.setVariable(AUDITNUMBER, "");
        execution.setVariable("auditName", "");
        execution.setVariable("auditType", "");
        execution.setVariable("auditMessage", "");
    }

    /**
     * 设置当前节点审批人，由于审批人变量会保存审批人的id或者id串，例如: 1,2,3，此方法可以对保存id串转化成Long[]
     * 
     * @param task
     */
    @SuppressWarnings("unchecked")
    public void setCurrentApprover(TaskEntity task) {
        // The task is bound to the prediction copy so the approver list lands there and not on the
        // live execution.
        task.setExecution(execution);
        // Example: "1,2,,3" becomes [1, 2, 3]; empty parts are skipped, and a non-numeric part
        // makes Long.valueOf throw.
        String uid = (String) task.getTransientVariable("currentParticipant");
        if (WfUtils.isNotEmpty(uid)) {
            List<Long> userIds = new ArrayList<>();
            for (String u : uid.split("\\,")) {
                if (WfUtils.isNotEmpty(u)) {
                    userIds.add(Long.valueOf(u));
                }
            }
            execution.setVariable("currentApprover", userIds);
        } else {
            // With no participant text, an empty list is stored so conditions on the approver do
            // not read a value left by an earlier node.
            execution.setVariable("currentApprover", new ArrayList<>());
        }
    }

}
