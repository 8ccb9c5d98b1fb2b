/*
 * Automatically applies a configured decision to a timed-out user task. execute reloads the task,
 * takes a per-task distributed lock, and picks the UserTask decision option whose number equals
 * the autoDecisionWhenMatch parameter. It then finds the matching autoAuditExpire time-control
 * config and uses it to build per-language opinion and handler texts. Next it deletes the
 * participants' to-do items and, unless the decision is a reject blocked by another branch,
 * resumes delegated tasks and calls TaskHelper.doAutoAudit. getOperationMeta returns the value,
 * display name and form id that identify this operation as autoAuditExpire.
 */
package kd.bos.workflow.engine.task.center.operation.expire;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.AutoAudit;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ExpireOperation;
import kd.bos.workflow.bpmn.model.TimeControl;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.JudgeForkTaskCanRejectCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

/**
 * 
 * 超时自动处理
 *
 */

public class ExpireAutoAuditOperation implements IExpireOperation {

    protected static Log logger = LogFactory.getLog(ExpireAutoAuditOperation.class);

    /**
     * Key that both the params and the stored time-control config use for the decision number to
     * apply.
     */
    public static final String AUTO_DECISION_WHEN_MATCH = "autoDecisionWhenMatch";
    /**
     * Key for the handler text inside each language's config JSON.
     */
    public static final String PROCESS_HANDLER = "processHandler";
    /**
     * Key for the opinion, read from params, from the stored config and from each language's
     * config JSON.
     */
    public static final String AUTO_OPINION_WHEN_MATCH = "autoOpinionWhenMatch";

    @Override
    public void execute(OperationContext context, Map<String, Object> params) {

        // With null params nothing is configured, so the method does nothing.
        if (params != null) {

            String autoDecisionWhenMatch = (String)params.get(AUTO_DECISION_WHEN_MATCH);
            String autoOpinionWhenMatch = (String)params.get(AUTO_OPINION_WHEN_MATCH);

            Long taskId = context.getTaskId();
            // The task is reloaded in the current command context; a missing task was already
            // completed, so returning keeps the decision from being applied twice.
            TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
            if (task == null) {
                logger.info("task Id 为：" + context.getTaskId() + "的任务已经被处理!");
                return;
            }

            String str = ResManager.loadKDString("执行过期跳过[", "ExpireAutoAuditOperation_1", "bos-wf-engine")
                + context.getTaskId() + "]";
            // The lock key depends only on the task id, so task 1001 locks
            // "wf/expireOperation/1001". ExpireSkipOperation uses the same key, so the two
            // operations exclude each other on one task, and try-with-resources releases the lock
            // on exit.
            try (DLock lock = DLock.create(String.format("wf/expireOperation/%s", context.getTaskId()),
                str).fastMode()) {
                // tryLock waits up to 60000 ms; if it returns false the lock stayed held elsewhere
                // and the else branch only logs.
                boolean lockNotNeededOrSuccess =
                    lock.tryLock(60000L);
                Long processInstanceId = context.getProcessInstanceId();
                if(lockNotNeededOrSuccess) {
                    // The context's element id is expected to name a UserTask, since the result is
                    // cast to one.
                    UserTask userTask = (UserTask)ProcessDefinitionUtil.getFlowElement(
                        context.getProcessDefinitionId(), processInstanceId, context.getElementId());

                    DecisionOption autoDecision = null;
                    // The first option whose number equals the parameter is used; if none matches,
                    // autoDecision stays null and the whole block is skipped without any change.
                    for (DecisionOption d : userTask.getDecisionOptions()) {
                        if (d.getNumber().equals(autoDecisionWhenMatch)) {
                            autoDecision = d;
                            break;
                        }
                    }
                    if (autoDecision != null) {
                        TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
                        // The clone lets the participant flag set below affect only this run, not
                        // the AutoAudit held by the process model.
                        AutoAudit autoAudit = userTask.getAutoAudit().clone();
                        autoAudit.setParticipantAsAutoAuditor((Boolean)params.get("participantAsAutoAuditor"));
                        // 获取多语信息
                        List<TimeControl> tcs = userTask.getExpireModel().getTimeControls();
                        // If no time control matches, id and cfg keep these initial values for the
                        // lookup below.
                        String id = "";
                        String cfg = "";
                        if (tcs != null && !tcs.isEmpty()) {
                            for (TimeControl tc : tcs) {
                                ExpireOperation op = tc.getOperation();
                                if (op != null
                                    && "autoAuditExpire".equals(op.getOperationNumber())) {
                                    if (WfUtils.isNotEmpty(op.getConfig())) {
                                        Map<String, String> config =
                                            (Map<String, String>)SerializationUtils.fromJsonString(op.getConfig(),
                                                Map.class);
                                        // A time control matches only when both its opinion and
                                        // its decision entries equal the parameters; the first
                                        // match ends the search.
                                        if (autoOpinionWhenMatch.equals(config.get(AUTO_OPINION_WHEN_MATCH))
                                            && autoDecisionWhenMatch.equals(
                                                config.get(AUTO_DECISION_WHEN_MATCH))) {
                                            id = tc.getId();
                                            cfg = op.getConfig();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // For task definition key "userTask2" and time-control id "tc1" this gives
                        // "userTask2.expireModel.timeControls.[tc1].operation.config"; cfg is
                        // passed along with the key.
                        String configMultiKey = String.format("%s.expireModel.timeControls.[%s].operation.config",
                            task.getTaskDefinitionKey(), id);
                        ILocaleString opinion = BpmnModelUtil.getMultiLangFieldValue(
                            task.getProcessInstanceId(),
                            configMultiKey, cfg);
                        ILocaleString localOpinion = new LocaleString();
                        ILocaleString processHandler = new LocaleString();
                        // Each language value is itself the config JSON, so opinion and handler
                        // are extracted per language key; if the lookup is empty, both
                        // LocaleStrings stay empty.
                        if (WfUtils.isNotEmpty(opinion)) {
                            Map<String, String> map = new HashMap<>();
                            for (String key : opinion.keySet()) {
                                map = (Map<String, String>)SerializationUtils.fromJsonString(
                                    opinion.get(key), Map.class);
                                localOpinion.setItem(key, map.get(AUTO_OPINION_WHEN_MATCH));
                                processHandler.setItem(key, map.get(PROCESS_HANDLER));
                            }
                        }
                        // Participants are read here so that the next step can delete their to-do
                        // items for this task.
                        List<Long> users = TaskUtils.getParticipantIdsByTaskId(taskId);
                        CommandContext commandContext = Context.getCommandContext();
                        // 删除待办
                        commandContext.getMessageService().deleteToDo(taskId, users);
                        // 分支节点是否有驳回，如果有，则不能驳回
                        String elementId = context.getElementId();
                        // True means another branch of the fork has already rejected, so this node
                        // must not reject too.
                        boolean removeReject = new JudgeForkTaskCanRejectCmd(processInstanceId, elementId).execute(commandContext);
                        String decNumber = autoDecision.getNumber();
                        // The number is compared case-insensitively, so "Reject" or "REJECT"
                        // counts; in that case with removeReject true, the task is only logged and
                        // not audited.
                        if (WfUtils.isNotEmpty(decNumber) && (decNumber.toLowerCase().equals("reject")) && removeReject) {
                            logger.info("流程实例 【ProcessInstanceId ：%s 】, 当前节点【%s】为分支内部节点，已经有其他分支节点驳回，暂时不能驳回！", processInstanceId, elementId);
                        } else {
                            // 恢复委托给自己的任务
                            new ResumeDelegateTasksCmd(taskId).execute(commandContext);
                            // Runs the decision on the task's execution with the cloned AutoAudit
                            // and the per-language opinion and handler built above.
                            taskHelper.doAutoAudit(task.getExecution(), autoAudit, autoDecision, localOpinion, processHandler, true);
                        }
                    }
                }else{
                    logger.info("task Id 为：" + task.getId() + "的任务正在被其他线程处理。");
                }
            }
        }
    }

    @Override
    public Map<String, Object> getOperationMeta() {

        Map<String, Object> meta = new HashMap<>();
        // The same operation number that the loop in execute looks for among the time controls.
        meta.put("value", "autoAuditExpire");
        meta.put("name", ResManager.loadKDString("自动处理", "ExpireAutoAuditOperation_2", "bos-wf-engine"));
        meta.put("formId", "wf_autoauditoperation");

        return meta;
    }
}
