/*
 * Completes one workflow task for a given user and returns a result string. execute can first
 * check the caller's auditNumber against the decision options configured on the audit node, then
 * copies that option's name and type into the variables map. Plain user tasks are completed here:
 * a missing auditName and terminal are filled in, an approval comment is added unless suppressed,
 * TaskHelper completes the task, and a JSON success message is returned. Every other task category
 * goes to BatchCompleteTask, and its string result is returned as is. The variables map is changed
 * in place, so the caller sees the added keys.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;

/**
 * 完成任务命令
 *
 */
public class CompleteTaskCmd extends AbstractCompleteTaskCmd {

    private Log log = LogFactory.getLog(this.getClass());

    private static final long serialVersionUID = 1L;

    protected Long userId;
    /**
     * Process variables sent with the completion; execute puts auditNumber, auditName, auditType,
     * dynType and terminal into this same map.
     */
    protected Map<String, Object> variables;
    /**
     * When true, a task that is not a plain user task must carry an auditNumber that matches a
     * configured decision option, or completion is refused.
     */
    protected boolean checkDecisionNumber;
    /**
     * Key whose presence in variables skips adding the approval comment; its value is never read.
     */
    public static final String NOCOMMENT = "nocomment";

    public CompleteTaskCmd(Long taskId, Long userId, Map<String, Object> variables, boolean checkDecisionNumber) {
        super(taskId);
        this.userId = userId;
        this.variables = variables;
        this.checkDecisionNumber = checkDecisionNumber;

    }

    @Override
    protected String execute(CommandContext commandContext, TaskEntity task) {

        /**
         * 校验传入的审批编码，必须与节点配置的决策项编码一致，并带出审批名称和审批类型
         */
        if (checkDecisionNumber) {
            // The decision check covers only tasks that are not plain user tasks; a plain user
            // task passes unchecked even when checkDecisionNumber is true.
            if (!BpmnModelUtil.instanceofUserTaskOnly(task.getCategory())) {
                // 如果是自定义添加的审批编码,后台把审批编码和审批名称带入进行
                String decOptionNumber = (String)variables.get("auditNumber");
                boolean find = false;
                // Options are searched only for audit tasks; for any other category find stays
                // false and the exception below is thrown.
                if (WfUtils.isNotEmpty(decOptionNumber) && BpmnModelUtil.instanceofAuditTask(task.getCategory())) {
                    Long procDefId = task.getProcessDefinitionId();
                    Long processInstanceId = task.getProcessInstanceId();
                    String taskDefinitionKey = task.getTaskDefinitionKey();
                    // 取出所有的审批项，判断其中是否有传过我自己的编码
                    BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procDefId, processInstanceId);
                    AuditTask flowElement = (AuditTask)bpmnModel.getFlowElement(taskDefinitionKey);
                    List<DecisionOption> decisionOptions = flowElement.getDecisionOptions();
                    for (DecisionOption decision : decisionOptions) {
                        // The match ignores case, and the stored number is replaced by the
                        // configured spelling: a passed "AGREE" against a configured "agree"
                        // leaves "agree" in variables. The first matching option wins.
                        if (decOptionNumber.equalsIgnoreCase(decision.getNumber())) {// 如果这两个相等才进行替换
                            variables.put("auditNumber", decision.getNumber());
                            String multiKey = BpmnModelUtil.getDecisionNameMultiKey(flowElement.getId(), decision.getId());
                            // The name is read as a multi-language value keyed by node id and
                            // option id, with the option's own name as the default.
                            ILocaleString decisionName = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, multiKey, decision.getName());
                            variables.put("auditName", decisionName);
                            variables.put("auditType", decision.getAuditType());
                            // 终止类型的决策项标记为审批终止
                            if ("terminate".equalsIgnoreCase(decision.getAuditType())) {
                                variables.put("dynType", "auditAbort");
                            }
                            find = true;
                            break;
                        }
                    }
                }
                // Reached with find false when no number was passed, when the node is not an audit
                // task, or when no option matched.
                if (!find || WfUtils.isEmpty(decOptionNumber)) { // 不是存在配置的审批编码中，不允许提交
                    // 传入的决策项编码非法，必须和节点决策项中配置的编码一致
                    throw new KDBizException(ResManager.loadKDString("传入的决策项编码非法，必须和节点决策项中配置的编码一致!", "CompleteTaskCmd_1", "bos-wf-engine", new Object[0]));
                }
            }
        }
        if (BpmnModelUtil.instanceofUserTaskOnly(task.getCategory())) {
            TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
            /**
             * 未传入审批名称时，按审批编码取单据操作的名称作为审批名称
             */
            if (variables != null && variables.get("auditName") == null) {
                String auditNumber = (String)variables.get("auditNumber");
                if (WfUtils.isNotEmpty(auditNumber)) {
                    try {
                        // The operation named by auditNumber on the task's entity supplies the
                        // name; its "name" entry is read as a locale-to-text map and copied item
                        // by item.
                        Map<String, Object> operate = EntityMetadataCache.getDataEntityOperate(task.getEntityNumber(), auditNumber);
                        ILocaleString name = new LocaleString();
                        if (operate != null && !operate.isEmpty()) {
                            if (operate.get("name") != null) {
                                @SuppressWarnings("unchecked")
                                Map<String, String> operateName = (Map<String, String>)operate.get("name");
                                for (Map.Entry<String, String> entry : operateName.entrySet()) {
                                    name.setItem(entry.getKey(), entry.getValue());
                                }
                            }
                        }
                        // Stored even when the operation was not found, in which case auditName is
                        // an empty LocaleString.
                        variables.put("auditName", name);
                    } catch (Exception e) {
                        // A failed lookup is logged and ignored, leaving auditName unset, and
                        // completion goes on.
                        log.info(String.format("cannot get operation name for [%s],exception is [%s]", auditNumber, e.getMessage()));
                    }
                    // Sits after the try block, so it runs whether or not the name lookup worked,
                    // but only when auditNumber is non-empty.
                    taskHelper.wrapBackToRejectVariables(commandContext, task, variables);
                }
            }

            // 记录提交终端
            if (variables != null && variables.get("terminal") == null) {
                // Records the requesting client from the current RequestContext unless the caller
                // already set terminal.
                variables.put("terminal", RequestContext.get().getClient());
            }

            // The comment is written before the task is completed and gets the same variables map.
            if (variables == null || (variables != null && variables.get(NOCOMMENT) == null)) {
                taskHelper.addComment(taskId, task.getProcessInstanceId(), userId, null, variables);
            }
            taskHelper.CompleteTask(task, userId, variables, true);

            JSONObject aJsonObject = new JSONObject();
            aJsonObject.put("success", Boolean.TRUE);
            aJsonObject.put("result", ResManager.loadKDString("任务已成功完成", "CompleteTaskCmd_3", "bos-wf-engine", new Object[0]));
            return aJsonObject.toJSONString();
        } else {
            // All other task categories go through BatchCompleteTask with waitForReturn set, and
            // its returned string becomes this command's result.
            boolean waitForReturn = true;
            BatchCompleteTask act = new BatchCompleteTask(task, userId, variables, true, waitForReturn);
            return act.execute(commandContext);
        }
    }

    @Override
    protected String getSuspendedTaskException() {
        // Localized text for a suspended process, loaded from the bos-wf-engine resources under
        // key CompleteTaskCmd_2.
        return ResManager.loadKDString("流程已挂起，请联系管理员！", "CompleteTaskCmd_2", "bos-wf-engine", new Object[0]);
    }

}
