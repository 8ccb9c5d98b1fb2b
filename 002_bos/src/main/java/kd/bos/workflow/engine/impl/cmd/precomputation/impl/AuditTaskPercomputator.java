package kd.bos.workflow.engine.impl.cmd.precomputation.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.LastAssigneeMacroParserImpl;
import kd.bos.workflow.engine.impl.cmd.precomputation.PercomputatorUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

public class AuditTaskPercomputator extends UserTaskPercomputator {

    public AuditTaskPercomputator(Long procinstId) {
        super(procinstId);
    }

    /**
     * 同意审批
     */
    @Override
    public void doApprove(UserTask userTask, TaskEntity task, ExecutionEntity execution, List<Long> participants, DecisionOption approveDecision) {
        AuditTask auditTask = (AuditTask) userTask;
        // 处理结果
        boolean isRepeater = false;
        String processMode = "byHand";
        DecisionOption adapterDecision = approveDecision;
        List<Long> assigneeIds = new ArrayList<>();
        // 审批人与提交人相同，是否自动单人审批通过
        if (Boolean.TRUE.equals(process.getAutoAuditWhenSamePerson()) && participants != null &&
                WfUtils.isNotEmpty(task.getStarterId()) && participants.contains(task.getStarterId())) {
            DecisionOption defaultOption = WfUtils.getDefaultDecision(auditTask);
            // 如果默认选项的业务类型为同意，则自动单人审批通过
            if ("approve".equals(defaultOption.getAuditType())) {
                processMode = "byAuto";
                adapterDecision = defaultOption;
                assigneeIds.add(task.getStarterId());
                logger.info(String.format("\u8282\u70b9%s\u7b26\u5408\u4e1a\u52a1\u63d0\u5355\u4eba\u76f8\u540c\u81ea\u52a8\u5ba1\u6279\uff0c\u5904\u7406\u4eba%s\uff0c\u51b3\u7b56\u9879%s\uff0c\u6267\u884c\u7c7b\u578b%s",
                        auditTask.getId(), task.getStarterId(), adapterDecision.getNumber(), processMode));
            }
        } else if (isAutoAuditTask(auditTask, task, execution)) {
            // 满足任务自动审批条件
            String autoDecision = auditTask.getAutoAudit().getAutoDecisionWhenMatch();
            // 从所有的审批选项中找到编码匹配且业务类型为同意的决策项
            for (DecisionOption option : auditTask.getDecisionOptions()) {
                if (autoDecision.equals(option.getNumber()) && "approve".equals(option.getAuditType())) {
                    processMode = "byAuto";
                    adapterDecision = WfUtils.getDecisionOption(auditTask, autoDecision);
                    logger.info(String.format("\u8282\u70b9%s\u7b26\u5408\u4e1a\u52a1\u63d0\u5355\u4eba\u76f8\u540c\u81ea\u52a8\u5ba1\u6279\uff0c\u5904\u7406\u4eba%s\uff0c\u51b3\u7b56\u9879%s\uff0c\u6267\u884c\u7c7b\u578b%s",
                            auditTask.getId(), "[]", adapterDecision.getNumber(), processMode));
                    break;
                }
            }
        } else {
            // 非自动处理，判断是否是重复审批
            isRepeater = isRepeater(auditTask, task, participants, execution, approveDecision);
            assigneeIds.addAll(participants);
        }
        if (!isRepeater) {
            setApprovalResult(auditTask, participants, assigneeIds, adapterDecision, processMode, execution);
            if (!"byAuto".equals(processMode)) {
                stopCalculator(auditTask);
            }
        }
    }

    /**
     * 重复审批
     */
    boolean isRepeater(AuditTask auditTask, TaskEntity task, List<Long> participants, ExecutionEntity execution, DecisionOption approveDecision) {
        boolean isRepeater = false;
        boolean allowRepeaters = WfConfigurationUtil.getRepeaterApprovalConfig(participants);
        // 重复审批人跳过或自动审批
        if (allowRepeaters && auditTask.isRepeaterbtn() && CollectionUtil.isNotEmpty(participants)) {
            // 获取重复审批对应的决策项
            List<Map<String, String>> repeaterInfos = PercomputatorUtils.getRepeaterInfo(auditTask, task, participants, execution);
            boolean isRepeaterAndApproval = !repeaterInfos.isEmpty();
            if (isRepeaterAndApproval) {
                if ("skip".equals(auditTask.getRepeaterModel())) {
                    logger.info(String.format("\u8282\u70b9%s\u7b26\u5408\u91cd\u590d\u5ba1\u6279\u4eba\u8df3\u8fc7\uff01", auditTask.getId()));
                    isRepeater = true;
                    setSkipResult(auditTask, participants, execution);
                } else if ("auto".equals(auditTask.getRepeaterModel())) {
                    // 自动同意
                    String auditNumber;
                    // 检测同意
                    Set<String> approvalNumbers = new HashSet<>();
                    List<DecisionOption> options = auditTask.getDecisionOptions();
                    auditNumber = null;
                    Map<String, DecisionOption> optionMap = new HashMap<>();
                    for (DecisionOption o : options) {
                        if ("approve".equals(o.getAuditType())) {
                            approvalNumbers.add(auditNumber = o.getNumber());
                            optionMap.put(auditNumber, o);
                        }
                    }
                    for (Map<String, String> repeaterInfo : repeaterInfos) {
                        auditNumber = repeaterInfo.get("resultNumber");
                        if (isRepeater = (approvalNumbers.contains(auditNumber) && WfUtils.isNotEmpty(auditNumber))) {
                            break;
                        }
                    }
                    if (isRepeater) {
                        for (Map<String, String> repeaterInfo : repeaterInfos) {
                            String assigneeId = repeaterInfo.get("assigneeId");
                            ArrayList<Long> assigneeIdList = new ArrayList<>(1);
                            assigneeIdList.add(Long.valueOf(assigneeId));
                            logger.info(String.format("\u8282\u70b9%s\u7b26\u5408\u91cd\u590d\u5ba1\u6279\u4eba\u81ea\u52a8\u5ba1\u6279\uff0c\u5904\u7406\u4eba%s\uff0c\u51b3\u7b56\u9879%s\uff01", auditTask.getId(), assigneeId, auditNumber));
                            setApprovalResult(auditTask, participants, assigneeIdList, optionMap.get(auditNumber), "byAuto", execution);
                        }
                    }
                }
            }
            if (isRepeater) {
                return isRepeater;
            }
            String lastAssignee = PercomputatorUtils.getLastAssignee(auditTask.getId(), execution);
            if (WfUtils.isEmpty(lastAssignee)) {
                lastAssignee = (String) new LastAssigneeMacroParserImpl("lastAssignee").parseMacro(execution);
            }
            if (lastAssignee.equals(String.valueOf(participants.get(0)))) {
                if ("skip".equals(process.getProcessMode())) {
                    isRepeater = true;
                    setSkipResult(auditTask, participants, execution);
                } else if ("auto".equals(process.getProcessMode())) {
                    setApprovalResult(auditTask, participants, participants, approveDecision, "byAuto", execution);
                }
            }
        }
        return isRepeater;
    }

    /**
     * 是否自动审批
     */
    protected boolean isAutoAuditTask(AuditTask auditTask, TaskEntity task, ExecutionEntity execution) {
        boolean autoAudit = false;
        if (task != null) {
            if (auditTask.getAutoAudit() != null) {
                ConditionalRuleEntityImpl rule = auditTask.getAutoAudit().getAutoAuditCondition();
                if (auditTask.getAutoAudit().isAutoAuditWhenMatch()
                        && WfUtils.isNotEmpty(auditTask.getAutoAudit().getAutoDecisionWhenMatch())) {
                    // condition
                    if (rule != null) {
                        String expression = rule.getExpression();
                        // 表达式
                        if (WfUtils.isNotEmpty(rule.getExpression())) {
                            return ConditionUtil.hasTrueCondition(
                                    rule.getExpression(), task, null);
                        }
                        if (WfUtils.isEmpty(expression) && WfUtils.isNotEmpty(rule.getPlugin())) {
                            return ConditionUtil.hasTrueCondition(rule, execution, "percomputator-isAutoAuditTask");
                        }
                    }
                }
            }
        }
        return autoAudit;
    }

    @Override
    protected DecisionOption getApproveDecision(UserTask userTask) {
        List<DecisionOption> options = userTask.getDecisionOptions();
        DecisionOption approveDecision = null;
        for (DecisionOption d : options) {
            if ("approve".equals(d.getAuditType())) {
                if (approveDecision == null) {
                    approveDecision = d;
                }
                if (d.isDefaultDecision()) {
                    approveDecision = d;
                    break;
                }
            }
        }
        return approveDecision;
    }
}
