/*
 * Completes workflow approval tasks in a batch and reports the outcome as a JSON string with a
 * success flag, counts, messages and the ids that went through. In normal mode, execute loads the
 * tasks, or uses the single entity passed in, and fills default audit values into the shared
 * variables map. It then hides each approvable task and, during a batch reject, may drop tasks
 * that conflict on structured branches. The rest go to TaskHelper for completion, compensation-job
 * planning and operation logging. In compensation mode it instead completes each task still found,
 * using decision parameters from getAuditParameters, records comments and recounts votes on
 * composite tasks; the variables map and the lazily filled userId field are shared across all
 * these steps.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * 提交待办命令
 *
 */
public class BatchCompleteTask implements Command<String> {

    /**
     * Key in variables that turns composite-task handling on or off; isNeedDealWithCompositeTask
     * parses it with Boolean.parseBoolean and then writes false back under it.
     */
    public static final String DEALWITHCOMPOSITETASK = "dealWithCompositeTask";
    /**
     * 日志
     */
    private Log logger = LogFactory.getLog(this.getClass());

    /**
     * 任务Id
     */
    private Long[] taskids;

    /**
     * 审批消息
     */
    private ILocaleString opinion;

    /**
     * 是否是执行补偿数据
     */
    private boolean compensation = false;

    /**
     * 参数
     */
    private Map<String, Object> variables;

    /**
     * 是否是校验
     */
    private boolean verify = false;

    /**
     * 指定用户Id
     */
    private Long userId;

    /**
     * When set, execute processes only this entity and skips the id lookup, so taskids is not
     * read.
     */
    private TaskEntity task;

    /**
     * 是否异步待办
     */
    private Boolean asyncTodo = null;

    /**
     * Format for a bill number followed by an error text in brackets.
     */
    private final static String Literal = "%s[%s]";
    /**
     * Format for the group keys in filterConflictingTasks: process instance id, a dot, then the
     * fork mark, e.g. 100.$A.
     */
    private final static String LiteralPoint = "%s.%s";

    /**
     * 构造函数
     *
     * @param taskIds
     * @param opinion
     * @param verify
     * @param variables
     */
    public BatchCompleteTask(String taskIds, ILocaleString opinion, boolean verify, Map<String, Object> variables) {
        // Parses a comma-separated id list; Long.valueOf throws NumberFormatException on a blank
        // or non-numeric part, such as the middle of "1,,2", while String.split drops trailing
        // empty parts, so "1,2," gives two ids.
        if (WfUtils.isNotEmpty(taskIds)) {
            String[] arrs = taskIds.split(",");
            this.taskids = new Long[arrs.length];
            int i = 0;
            for (String val : arrs) {
                this.taskids[i] = Long.valueOf(val);
                i++;
            }
        }
        // The userId entry must hold a Long, since the cast throws ClassCastException for a String
        // or Integer.
        if (variables != null && StringUtils.isNotBlank(variables.get("userId"))) {
            this.userId = (Long) variables.get("userId");
        }
        this.opinion = opinion;
        this.verify = verify;
        this.variables = variables;
    }

    /**
     * 构造函数
     *
     * @param taskids
     * @param userId
     * @param compensation
     * @param variables
     */
    public BatchCompleteTask(Long[] taskids, Long userId, boolean compensation, Map<String, Object> variables) {
        // Used for the compensation path: execute reads these ids with findByTaskIds and completes
        // each task found. Variables must not be null there, because isNeedDealWithCompositeTask
        // writes to it and the auditType lookup reads from it.
        this.taskids = taskids;
        this.compensation = compensation;
        this.variables = variables;
        this.userId = userId;
    }

    /**
     * 构造函数
     *
     * @param taskId
     * @param variables
     */
    public BatchCompleteTask(Long taskId, Map<String, Object> variables) {
        // Single-id form; opinion, userId and verify stay unset, so the user comes from the
        // request through getUserId.
        this.taskids = new Long[]{taskId};
        this.variables = variables;
    }

    /**
     * 构造函数
     *
     * @param task
     * @param userId
     * @param variables
     * @param asyncTodo
     * @param verify
     */
    public BatchCompleteTask(TaskEntity task, Long userId, Map<String, Object> variables, Boolean asyncTodo,
                             boolean verify) {
        // Entity form; a non-null asyncTodo overrides the rule that only batches of more than one
        // task complete asynchronously.
        this.task = task;
        this.variables = variables;
        this.userId = userId;
        this.asyncTodo = asyncTodo;
        this.verify = verify;
    }

    /**
     * Returns null when there is nothing to do or a duplicate request is in progress, a plain
     * localized message when compensation finds no tasks, and a JSON string otherwise.
     */
    public String execute(CommandContext commandContext) {
        JSONObject jsonObject = new JSONObject();
        JSONArray successIds = new JSONArray();
        // 失败数量
        int failedCount = 0;
        // 成功数量
        int successCount = 0;
        int balance = 0;
        // 提示字符串
        StringBuilder result = new StringBuilder();
        StringBuilder message = new StringBuilder();
        // 最终提示字符串
        String resultFinal = "";
        String messageFinal = "";
        List<TaskEntity> tasks = null;
        TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
        // Compensation mode completes tasks one by one, with a comment per task, instead of taking
        // the quick batch path below.
        if (compensation) {
            tasks = commandContext.getTaskEntityManager().findByTaskIds(taskids, false);

            if (tasks == null || tasks.size() == 0) {
                // Only the first requested id appears in this message, even when several were
                // given.
                return String.format(ResManager.loadKDString("任务[%s]已经被处理", "BatchCompleteTask_6",
                        "bos-wf-engine", new Object[0]), taskids[0]);
            } else {
                Map<String, Object> varaibles = null;
                Long taskId = null;
                Long procinstanceId = null;
                // Called once before the loop; it also stores false under DEALWITHCOMPOSITETASK in
                // variables, so the compensation jobs planned below with this map receive the flag
                // as false.
                boolean dealWithCompositeTask = isNeedDealWithCompositeTask();
                String auditType = (String) variables.get("auditType");
                // 收集任务Id，处理完成后重新计票
                List<Long> allTaskIds = new ArrayList<Long>(tasks.size());
                for (TaskEntity task : tasks) {
                    taskId = task.getId();
                    procinstanceId = task.getProcessInstanceId();
                    if (dealWithCompositeTask) {
                        // On reject, no compensation is planned for the composite tasks, but the
                        // task id is still collected for the recount.
                        if (!"reject".equalsIgnoreCase(auditType)) {
                            planBatchCompensationForCompositeTask(commandContext, taskId, procinstanceId, taskHelper);
                        }
                        allTaskIds.add(taskId);
                    }
                    // Returns the shared variables map itself when auditNumber is set, so the puts
                    // that follow then also change this.variables.
                    varaibles = getAuditParameters(task);
                    varaibles.put("taskCompensation", true);
                    varaibles.put("terminal", variables.get("terminal"));
                    // 记录审批消息
                    if (variables.isEmpty() || variables.get("nocomment") == null) {
                        Comment comment = taskHelper.addComment(taskId, procinstanceId, userId, null, varaibles);
                        taskHelper.addHiAttachment(comment, varaibles);
                    }
                    // 完成任务
                    taskHelper.CompleteTask(task, getUserId(), varaibles, true);
                }
                // Votes are recounted once, after every task is completed, for all collected ids.
                if (dealWithCompositeTask) {
                    new RevoteCompositeTaskIdCmd(allTaskIds).execute(commandContext);
                }
                return null;
            }
        } else {
            if (null == taskids && this.task == null) {
                return null;
            } else {
                // The duplicate-request key is the ids joined in the given order, so "1,2" and
                // "2,1" count as different requests.
                String key = this.task != null ? this.task.getId().toString() : WfUtils.listToString(Arrays.asList(taskids), ",");
                // handledRequest reports true when the same key is already being handled, and then
                // nothing is done; the finally block releases the key on every exit from the try.
                if (!TaskUtils.handledRequest("BatchCompleteTask", key)) {
                    try {
                        if (this.task != null) {
                            tasks = new ArrayList<TaskEntity>();
                            tasks.add(this.task);
                        } else {
                            tasks = commandContext.getTaskEntityManager().findByTaskIds(taskids, true);
                            int resultSize = tasks == null ? 0 : tasks.size();
                            // Ids with no task found are counted as failures further down; e.g. 5
                            // ids with 3 tasks found gives balance 2.
                            balance = taskids.length - resultSize;
                        }
                        if (variables == null) {
                            variables = new HashMap<String, Object>();
                        }
                        // Defaults go into the shared map before validation and completion, so
                        // isValidate and the compensation job see auditTime in epoch milliseconds,
                        // approve as the audit type and the request client as terminal, unless the
                        // caller set them.
                        variables.put("auditTime", commandContext.getProcessEngineConfiguration().getClock().getCurrentTime().getTime());
                        if (WfUtils.isNotEmpty(opinion)) {
                            variables.put("auditMessage", opinion);
                        }
                        if (variables.get("auditType") == null) {
                            variables.put("auditType", "approve");
                        }
                        if (variables.get("terminal") == null) {
                            variables.put("terminal", RequestContext.get().getClient());
                        }
                        // the batch's user (the request user when none is given) goes on to the compensation job
                        if (WfUtils.isNotEmpty(getUserId())) {
                            variables.put("auditUserId", userId);
                        }
                        // Without an explicit asyncTodo, a single task completes synchronously and
                        // two or more complete asynchronously.
                        boolean async = true;
                        if (asyncTodo != null) {
                            async = asyncTodo;
                        } else {
                            async = tasks.size() > 1;
                        }
                        // 正确完成的任务
                        List<TaskEntity> ts = new ArrayList<TaskEntity>();
                        StringBuilder sb = new StringBuilder();
                        // 是否需要检查是否有存在任务之间相互冲突，结构化导致的相同任务在同一节点下不能同时审批
                        Map<Long, Set<Long>> checkMap = new HashMap<Long, Set<Long>>();
                        // Ids of tasks that share a process instance with an earlier task in this
                        // batch; only these are checked for branch conflicts.
                        Set<Long> needQueryTaskIds = new HashSet<Long>();
                        if (WfUtils.isNotEmptyForCollection(tasks)) {
                            for (TaskEntity task : tasks) {
                                try {
                                    // 判断是否是审批类任务，非审批类任务不能进行批量处理
                                    boolean isAuditTask = BpmnModelUtil.instanceofAuditTask(task.getCategory());
                                    if (isAuditTask) {
                                        boolean handle = true;
                                        if (verify) {
                                            // A task that fails validation is counted neither as a
                                            // success nor as a failure.
                                            handle = taskHelper.isValidate(task, variables);
                                        }
                                        if (handle) {
                                            // 检查是否有不并发情况
                                            Long procInstId = task.getProcessInstanceId();
                                            Set<Long> checkIds = checkMap.get(procInstId);
                                            // checkIds holds just the first task of each process
                                            // instance; each later task of that instance adds that
                                            // first id and its own id to needQueryTaskIds. E.g.
                                            // tasks A, B, C of one instance give {A, B} after B
                                            // and {A, B, C} after C.
                                            if (checkIds == null) {
                                                checkIds = new HashSet<Long>();
                                                checkMap.put(procInstId, checkIds);
                                                // 第一次记录，不需要验证
                                                checkIds.add(task.getId());
                                            } else {
                                                needQueryTaskIds.addAll(checkIds);
                                                needQueryTaskIds.add(task.getId());
                                            }
                                            // The task is hidden before completion; the catch
                                            // block below and filterConflictingTasks set display
                                            // back to true for tasks that are not completed.
                                            if (task.isDisplay()) {
                                                task.setDisplay(false);
                                                commandContext.getTaskEntityManager().update(task);
                                            }

                                            // 成功处理任务则计数
                                            successCount += 1;
                                            ts.add(task);
                                            sb.append(task.getId()).append(",");
                                            successIds.add(task.getId());
                                        }
                                    } else {
                                        // 非审批类任务记录失败信息
                                        result.append(String.format("%s[%s]%s", task.getEntityName().getLocaleValue(), task.getBillNo(), ResManager.loadKDString("为非审批类任务,无法批量处理!", "BatchCompleteTask_7", "bos-wf-engine", new Object[0]))).append(",");
                                        failedCount += 1;
                                        continue;
                                    }
                                } catch (Exception e) {
                                    // An exception on one task only marks that task as failed; the
                                    // loop goes on with the next one.
                                    logger.error(e);
                                    failedCount += 1;
                                    // The branches are tested in this order, so the first matching
                                    // type decides the message; any other exception gets the
                                    // system-error text with the bill number.
                                    if (e instanceof WFBizOperationException || e instanceof KDBizException) {
                                        // 失败
                                        result.append(String.format(Literal, task.getBillNo(), e.getMessage())).append(";");
                                    } else if (e instanceof WFBizException) {
                                        // 描述精准的业务异常直接返回错误信息
                                        result.append(String.format(Literal, task.getBillNo(), e.getMessage())).append(";");
                                    } else if (e instanceof WFObjectNotFoundException) {
                                        // 任务不存在的情况下，会抛出WFObjectNotFoundException异常，因此给一个更具体的提示
                                        result.append(String.format(Literal, task.getBillNo(), ResManager.loadKDString("该任务已被处理，不能够再次提交！", "BatchCompleteTask_2", "bos-wf-engine", new Object[0]))).append(";");
                                    } else {
                                        result.append(String.format(ResManager.loadKDString("系统异常%s[%s]", "BatchCompleteTask_3", "bos-wf-engine", new Object[0]), task.getBillNo(), e.getMessage())).append(";");
                                    }
                                }
                            }
                        }
                        // An error here fails the whole batch: its tasks are counted as failed and shown
                        // again, and the error goes to result and to sb.
                        try {
                            // 参数控制是否开启该逻辑
                            Object needFilter = WfConfigurationUtil.getConfigCenterVal("workflow.filter.conflictingTasks");
                            // Conflict filtering runs only when the config value is the string
                            // true and the batch is a reject; the tasks it removes move from the
                            // success count to the failure count.
                            if ("true".equals(needFilter) && "reject".equals(variables.get("batchOpType"))) {
                                int filterCount = filterConflictingTasks(commandContext, ts, needQueryTaskIds, result, successIds);
                                failedCount += filterCount;
                                successCount -= filterCount;
                            }
                            // Only the tasks left in ts after any filtering are completed, planned
                            // for compensation and logged.
                            taskHelper.quickBatchCompleteTask(ts, getUserId(), async);
                            // 执行补偿数据
                            variables.put("savedLogMark", "true");
                            // savedLogMark is put into the shared map before planning, so the
                            // compensation job receives it.
                            taskHelper.planBatchCompensationTaskJob(ts, variables);
                            taskHelper.addOperationLogForTasks(commandContext, ts, variables, userId);
                        } catch (Exception e) {
                            for (TaskEntity t : ts) {
                                t.setDisplay(true);
                                commandContext.getTaskEntityManager().update(t);
                                // getId returns a Long, so this calls JSONArray.remove(Object) and
                                // removes the id value, not the element at that index.
                                successIds.remove(t.getId());
                            }
                            failedCount += ts.size();
                            successCount -= ts.size();
                            String failure = String.format(ResManager.loadKDString("系统异常：%s", "BatchCompleteTask_9",
                                    "bos-wf-engine", new Object[0]), e.getMessage());
                            result.append(failure).append(";");
                            sb.append(failure);
                            logger.error(String.format("批量处理任务失败，原因：%s", WfUtils.getExceptionStacktrace(e)));
                        }
                        // sb holds the ids handed to completion, or the failure text when
                        // completion failed; when no task got that far, no log entry is written.
                        if (sb.length() > 0) {
                            WfUtils.addLog("wf_task", ResManager.loadKDString("提交审批任务", "BatchCompleteTask_4",
                                    "bos-wf-engine", new Object[0]), sb.toString());
                        }
                    } catch (Exception e) {
                        // Any other error is only logged; the counts and messages gathered so far
                        // are still reported below.
                        logger.error(WfUtils.getExceptionStacktrace(e));
                    } finally {
                        TaskUtils.removeHandledRequest("BatchCompleteTask", key);
                    }
                } else {
                    return null;
                }
            }
        }

        // Missing ids are reported with a single text, whatever their count.
        if (balance > 0) {
            failedCount += balance;
            result = result.append(ResManager.loadKDString("任务不存在，可能已经被处理。", "BatchCompleteTask_8",
                    "bos-wf-engine", new Object[0])).append(";");
        }
        // Drops the last character, which is the separator appended after each entry.
        if (0 != result.length()) {
            resultFinal = result.substring(0, result.toString().length() - 1);
        }
        if (0 != message.length()) {
            messageFinal = message.substring(0, message.toString().length() - 1);
        }
        // An empty or null task list reports failedCount 1 in place of any count set above; e.g.
        // three unknown ids give 1, not 3.
        if (WfUtils.isEmptyForCollection(tasks)) {
            failedCount = 1;
            messageFinal = ResManager.loadKDString("任务不存在，可能已经被处理。",
                    "BatchCompleteTask_8", "bos-wf-engine", new Object[0]);
        }
        // success is true only when no failure of any kind was counted.
        jsonObject.put("success", failedCount == 0);
        jsonObject.put("failedCount", failedCount);
        jsonObject.put("successCount", successCount);
        jsonObject.put("result", resultFinal);
        jsonObject.put("message", messageFinal);
        jsonObject.put("successIds", successIds);
        return jsonObject.toJSONString();
    }

    /**
     * Composite handling defaults to on, and any value other than true, in any case, turns it off.
     * Writing false back means a second call on the same map returns false; with a null map the
     * put throws NullPointerException.
     */
    private boolean isNeedDealWithCompositeTask() {
        // 默认需要重新计票，可通过参数关闭
        boolean dealWithCompositeTask = true;
        if (WfUtils.isNotEmptyForMap(this.variables)) {
            Object dealWithCompositeTaskObj = this.variables.get(DEALWITHCOMPOSITETASK);
            if (WfUtils.isNotEmptyString(dealWithCompositeTaskObj)) {
                dealWithCompositeTask = Boolean.parseBoolean(dealWithCompositeTaskObj.toString());
            }
        }
        if (dealWithCompositeTask) {
            this.variables.put(DEALWITHCOMPOSITETASK, false);
        }
        return dealWithCompositeTask;
    }

    /**
     * Hides each composite task tied to the given task and handler user and plans a compensation
     * job for it, passing the shared variables map.
     */
    private void planBatchCompensationForCompositeTask(CommandContext commandContext, Long taskId, Long procinstanceId, TaskHelper taskHelper) {
        Long handlerUserId = this.userId;
        // A null or 0 userId falls back to the request user, and to 0 when the request has none; a
        // non-numeric request user id makes parseLong throw.
        if (this.userId == null || this.userId == 0) {
            String currentUserId = RequestContext.get().getUserId();
            handlerUserId = currentUserId == null ? 0 : Long.parseLong(currentUserId);
        }

        List<TaskEntity> compositeTaskEntities = commandContext.getTaskEntityManager().findCompositeTasksByTaskId(taskId, procinstanceId, handlerUserId);
        if (WfUtils.isNotEmptyForCollection(compositeTaskEntities)) {
            for (TaskEntity task : compositeTaskEntities) {
                if (task.isDisplay()) {
                    task.setDisplay(false);
                    commandContext.getTaskEntityManager().update(task);
                }
                taskHelper.planCompensationTaskJob(task, this.variables);
            }
        }
    }

    /**
     * 填充审批参数
     *
     * @param info
     * @return
     */
    public Map<String, Object> getAuditParameters(TaskInfo info) {
        // Builds decision parameters for one task from its AuditTask node. When auditNumber is
        // present, set by the caller or taken from the node's batch settings, it fills auditName
        // into the shared variables map and returns that same map; otherwise it returns a new map
        // for the node's chosen approve-type decision.
        Long processDefinitionId = info.getProcessDefinitionId();
        Long processInstanceId = info.getProcessInstanceId();
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, processInstanceId);
        // The cast assumes that the task's definition key names an AuditTask element; any other
        // element type throws ClassCastException.
        AuditTask element = (AuditTask) bpmnModel.getFlowElement(info.getTaskDefinitionKey());

        // 判断是正常批量审批还是批量驳回
        if (variables != null && variables.get("batchOpType") != null) {
            String batchOpType = (String) variables.get("batchOpType");
            // 批量审批与批量驳回时需要特殊处理
            if ("approve".equals(batchOpType)) {
                if (null != element.getBatchApprove() && element.getBatchApprove().isBatchApprove()) {
                    variables.put("auditNumber", element.getBatchApprove().getBatchApproveDec());
                }
            }
            if ("reject".equals(batchOpType)) {
                if (null != element.getBatchReject() && element.getBatchReject().isBatchReject()) {
                    variables.put("auditNumber", element.getBatchReject().getBatchRejectDec());
                    // 驳回到指定节点
                    variables.put("dynType", "dynReject");
                    variables.put("nextNodeId", element.getBatchReject().getBatchRejectNode());
                }
            }
            variables.put("auditType", batchOpType);
        }

        String activityId = element.getId();

        List<DecisionOption> decisionOptions = element.getDecisionOptions();
        if (variables != null && variables.get("auditNumber") != null) {
            Object decisionNumber = variables.get("auditNumber");
            // 通过决策项number来查找DecisionOption对象
            DecisionOption decision = null;
            // Matches the decision number without regard to case; when none matches, auditName is
            // left as given and the map is still returned.
            for (DecisionOption decisionOption : decisionOptions) {
                if (decisionNumber != null && decisionOption.getNumber().equalsIgnoreCase(decisionNumber.toString())) {
                    decision = decisionOption;
                    break;
                }
            }
            if (decision != null) {
                Object decisionName = variables.get("auditName");
                String decisionNameMultiKey = BpmnModelUtil.getDecisionNameMultiKey(activityId, decision.getId());
                ILocaleString decisionNameMulti = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, decisionNameMultiKey,
                        decision.getName());
                ILocaleString decisionNameLocale = null;
                if (decisionName instanceof Map) {
                    decisionNameLocale = LocaleString.fromMap((Map) decisionName);
                    // 多语赋值
                    if (decisionNameLocale != null && decisionNameLocale.size() <= 1) {
                        // 遍历所有语言
                        for (Lang lang : WfUtils.getSupportLangs()) {
                            // A name given in at most one language gets every other supported
                            // language filled from the node's configured multilingual decision
                            // name; names with two or more languages are kept as they are.
                            String lan = lang.toString();
                            if (WfUtils.isEmpty(decisionNameLocale.get(lan))) {
                                decisionNameLocale.setItem(lan, decisionNameMulti.get(lan));
                            }
                        }
                    }
                } else if (decisionName instanceof String) {
                    // A plain string name is looked up under a key built from the activity id and
                    // the auditNumber value.
                    String multiKey = BpmnModelUtil.getDecisionNameMultiKey(activityId, (String) variables.get("auditNumber"));
                    decisionNameLocale = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, multiKey, decisionName.toString());
                } else {
                    decisionNameLocale = decisionNameMulti;
                }
                variables.put("auditName", decisionNameLocale);
            }
            return variables;
        }

        DecisionOption ret = null;
        // Picks the first approve-type option, replaced by the first one marked as default; e.g.
        // [reject R, approve A1, approve A2 default] gives A2, and [approve A1, approve A2] gives
        // A1.
        for (DecisionOption d : decisionOptions) {
            if (!"approve".equals(d.getAuditType())) {
                continue;
            }
            if (ret == null) {
                ret = d;
            }
            if (d.isDefaultDecision()) {
                ret = d;
                break;
            }
        }
        Map<String, Object> mapParams = new HashMap<String, Object>();
        if (ret != null) {
            mapParams.put("auditNumber", ret.getNumber());
            String multiKey = BpmnModelUtil.getDecisionNameMultiKey(activityId, ret.getId());
            ILocaleString decisionName = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, multiKey, ret.getName());
            mapParams.put("auditName", decisionName);
            mapParams.put("auditType", ret.getAuditType());
            // Message and terminal are copied only when a variables map exists; without one the
            // result holds just number, name and type.
            if (null != variables) {
                Object message = variables.get("auditMessage");
                ILocaleString value = null;
                if (message instanceof Map) {
                    value = LocaleString.fromMap((Map) message);
                } else {
                    value = WfUtils.getMultiLangValue(message != null ? message.toString() : "");
                }
                // An empty audit message is replaced by the localized default prompt word.
                if (WfUtils.isEmpty(value)) {
                    ILocaleString auditMessage = WfUtils.getPromptWordLocaleString("同意", "BatchCompleteTask_5",
                            "bos-wf-engine");
                    mapParams.put("auditMessage", auditMessage);
                } else {
                    mapParams.put("auditMessage", value);
                }
                mapParams.put("terminal", variables.get("terminal"));
            }
        }
        // The map is empty when the node has no approve-type option, so callers then get no
        // auditNumber.
        return mapParams;
    }

    /**
     * Fills the field from the request user on first use and keeps it, so later calls return the
     * stored value; Long.valueOf throws when the request user id is not numeric.
     */
    private Long getUserId() {
        if (WfUtils.isEmpty(userId)) {
            userId = Long.valueOf(RequestContext.get().getUserId());
        }
        return userId;
    }


    /**
     * 过滤是否有不可批量的情况
     *
     */
    private Integer filterConflictingTasks(CommandContext commandContext, List<TaskEntity> ts, Set<Long> needQueryTaskIds, StringBuilder resultStr, JSONArray successIds) {
        // Removes from ts the tasks that share a structured branch group with another selected
        // task of the same process instance. It restores their display, drops them from
        // successIds, appends one message with their activity names and returns how many were
        // removed.
        int ret = 0;
        if (needQueryTaskIds == null || needQueryTaskIds.isEmpty() || ts == null || ts.isEmpty()) {
            return ret;
        }
        // History rows for the candidate ids; when a task has several rows, the last one read sets
        // its name in taskNames.
        QFilter filter = new QFilter("taskId", "in", needQueryTaskIds);
        List<HistoricActivityInstanceEntity> actInsts = commandContext.getHistoricActivityInstanceEntityManager().findByQueryFilters(new QFilter[]{filter}, "processInstanceId,taskId,forkPath,activityName", "");
        // 说明需要驳回的任务存在结构化节点，将需要结构化的节点的任务保留，提示无法驳回
        Map<String, Set<Long>> rt = new HashMap<String, Set<Long>>();
        Map<String, List<String>> keyCols = new HashMap<String, List<String>>();
        Map<Long, String> taskNames = new HashMap<Long, String>(0);
        for (HistoricActivityInstanceEntity i : actInsts) {
            String forkPath = i.getForkPath();
            Long taskId = i.getTaskId();
            ILocaleString lActName = i.getActivityName();
            String actName = lActName == null ? "" : i.getActivityName().getLocaleValue();
            taskNames.put(taskId, actName);
            String procInstId = String.valueOf(i.getProcessInstanceId());
            // Main-path (#M), empty or dollar-free fork paths never form a group, so those tasks
            // stay in ts.
            if ("#M".equals(forkPath) || WfUtils.isEmpty(forkPath) || !forkPath.contains("$")) {
                // 不是结构化的非主路径，那么不存在不符合
                continue;
            }
            // The mark is the fork path from its last dollar sign onward, e.g. a$x$SUB1 gives
            // $SUB1.
            String markKey = forkPath.substring(forkPath.lastIndexOf("$"));
            List<String> fps = keyCols.get(procInstId);
            // The first structured task of a process instance opens a group keyed procInstId.mark.
            if (fps == null) {
                fps = new ArrayList<String>();
                keyCols.put(procInstId, fps);
                fps.add(markKey);
                Set<Long> taskCols = new HashSet<Long>();
                rt.put(String.format(LiteralPoint, procInstId, markKey), taskCols);
                taskCols.add(taskId);
            } else {
                // 遍历fps，判断是否存在前包后或后包前的情况
                Iterator<String> iter = fps.iterator();
                boolean merged = false;
                while (iter.hasNext()) {
                    String s = iter.next();
                    String longForkPathMark = String.format(LiteralPoint, procInstId, s);
                    Set<Long> taskCols = rt.get(longForkPathMark);
                    // The current task joins every group already listed for its process instance,
                    // whether or not the marks overlap.
                    taskCols.add(taskId);
                    // When an earlier mark contains the current one, the earlier group is merged
                    // under the shorter key of the same process instance, which fps then tracks.
                    if (s.contains(markKey)) {
                        // 例如：$xxx$SUB2 $xxx$SUB1 ==> $xxx, 不要使用原始的forkPath作为唯一键
                        String currLongForkPathMark = String.format(LiteralPoint, procInstId, markKey);
                        // 解决批量驳回同结构化分支下节点时，形如 XXX$111 XXX$111$222 XXX$111$222$333 的情况
                        Set<Long> originalTaskCols = rt.get(currLongForkPathMark);
                        if (originalTaskCols != null) {
                            taskCols.addAll(originalTaskCols);
                        }
                        iter.remove();
                        rt.remove(longForkPathMark);
                        rt.put(currLongForkPathMark, taskCols); // 代替前面的
                        merged = true;
                    }
                }
                // Without a merge the current mark is not added to fps, so no group is opened
                // under it.
                if (merged && !fps.contains(markKey)) {
                    fps.add(markKey);
                }
            }
        }
        // Every group with more than one task marks all of its tasks as not rejectable in this
        // batch.
        if (!rt.values().isEmpty()) {
            Set<Long> canNotRejectTasks = new HashSet<Long>();
            for (Set<Long> taskIds : rt.values()) {
                if (taskIds.size() > 1) {
                    canNotRejectTasks.addAll(taskIds);
                }
            }

            // Walking from the end lets removal by object happen without skipping the element that
            // follows a removed one.
            for (int i = ts.size(); i > 0; i--) {
                TaskEntity t = ts.get(i - 1);
                if (canNotRejectTasks.contains(t.getId())) {
                    ts.remove(t); // 移除掉
                    t.setDisplay(true);
                    commandContext.getTaskEntityManager().update(t);
                    successIds.remove(t.getId());
                    ret++;
                }
            }

            // 拼接冲突任务的节点名称
            StringBuilder idStr = new StringBuilder();
            // Names come from taskNames by task id, in set iteration order; substring(1) below
            // drops the leading comma.
            for (Long i : canNotRejectTasks) {
                idStr.append(",").append(taskNames.get(i));
            }
            if (idStr.length() > 0) {
                resultStr.append(String.format("[%s][%s]"
                        , idStr.toString().substring(1), ResManager.loadKDString("任务间有冲突，不可批量驳回。", "BatchCompleteTask_10",
                                "bos-wf-engine", new Object[0]))).append(";");
            }
        }
        // The caller moves this count from successCount to failedCount.
        return ret;
    }
}
