/*
 * Lists the built-in rule types and maps each type code to its display text. getTypeName switches
 * on the code string, which must equal a constant's name exactly, case included, and returns the
 * matching text from ConditionalRuleConstants. getTypes returns the set of all constant names, so
 * callers can test whether a code belongs to a built-in rule. Every one of the twenty constants
 * has a case in the switch.
 */
package kd.bos.workflow.engine.enumeration;

import java.util.HashSet;
import java.util.Set;

import kd.bos.workflow.engine.rule.condition.constants.ConditionalRuleConstants;

/**
 * 内置规则类型
 */
public enum ConditionalRuleType {
    // 连线规则类型
    sequenceFlow,
    autoApproval,
    // 处理人规则类型
    participant,
    // 启动条件规则类型
    processStartUp,
    bpmProcStartUp,
    eventStartUp,
    // 跳过条件规则类型
    skip,
    // 待办中心规则类型
    taskCenter,
    // 动态配置方案类型
    configScheme,
    // 消息发送规则类型
    msgSendRule,
    // 审图意见规则类型
    auditPointsRule,
    // 审图意见业务自定义规则
    auditPointsBizRule,
    // 待办主题规则
    taskSubjectRule,
    // 单据主题规则
    billSubjectRule,
    // 计时等待
    timingWait,
    // 节点任务关闭规则
    taskCloseRule,
    //流程数据收敛
    dataConvergenceRule,
    //流程实例执行条件
    exeConditionRule,
    // 环节自动处理规则
    batchOpRule,
    /**
     * Unlike the other constants this one is upper case, and getTypeName matches it only in
     * exactly this spelling.
     */
    DELEGATESETTINGRULE;

    /**
     * 根据规则类型编码获取规则类型名称
     *
     * @param typeCode
     * @return
     */
    public static String getTypeName(String typeCode) {
        // A code that matches no case falls through the switch and leaves this empty string as the
        // result. A null typeCode throws NullPointerException, because a switch on a String calls
        // hashCode on it.
        String name = "";
        switch (typeCode) {
            case "sequenceFlow":
                name = ConditionalRuleConstants.getSequenceFlowText();
                break;
            case "autoApproval":
                name = ConditionalRuleConstants.getAutoApprovalText();
                break;
            case "participant":
                name = ConditionalRuleConstants.getParticipantText();
                break;
            case "processStartUp":
                name = ConditionalRuleConstants.getProcessStartUpText();
                break;
            // bpmProcStartUp reuses the process start-up text, so both codes show the same display
            // name.
            case "bpmProcStartUp":
                name = ConditionalRuleConstants.getProcessStartUpText();
                break;
            case "eventStartUp":
                name = ConditionalRuleConstants.getEventStartUpText();
                break;
            case "skip":
                name = ConditionalRuleConstants.getSkipText();
                break;
            case "taskCenter":
                name = ConditionalRuleConstants.getTaskCenterText();
                break;
            case "configScheme":
                name = ConditionalRuleConstants.getConfigSchemeText();
                break;
            case "msgSendRule":
                name = ConditionalRuleConstants.getMsgSendRuleText();
                break;
            case "auditPointsRule":
                name = ConditionalRuleConstants.getAuditPointsRuleText();
                break;
            case "auditPointsBizRule":
                name = ConditionalRuleConstants.getAuditPointsBizRuleText();
                break;
            case "taskSubjectRule":
                name = ConditionalRuleConstants.getTaskSubjectRuleText();
                break;
            case "billSubjectRule":
                name = ConditionalRuleConstants.getBillSubjectRuleText();
                break;
            case "taskCloseRule":
                name = ConditionalRuleConstants.getTaskCloseRuleText();
                break;
            case "dataConvergenceRule":
                name = ConditionalRuleConstants.getDataConvergenceRuleText();
                break;
            case "exeConditionRule":
                name = ConditionalRuleConstants.getExeConditionRuleText();
                break;
            case "timingWait":
                name = ConditionalRuleConstants.getTimingWaitText();
                break;
            case "batchOpRule":
                name = ConditionalRuleConstants.getBatchOpRuleText();
                break;
            case "DELEGATESETTINGRULE":
                name = ConditionalRuleConstants.getDelegateSettingRuleText();
                break;
        }
        return name;
    }

    /**
     * 获取所有的内置规则
     *
     * @return
     */
    public static Set<String> getTypes() {
        ConditionalRuleType[] values = ConditionalRuleType.values();
        // The set is sized to the number of constants. Because enum names are unique, it ends up
        // with exactly one entry per constant, twenty in all.
        Set<String> types = new HashSet<>(values.length);
        for (ConditionalRuleType ruleType : values) {
            // name() yields the declared identifier, which is the same string that getTypeName
            // expects as a code.
            types.add(ruleType.name());
        }
        return types;
    }


}
