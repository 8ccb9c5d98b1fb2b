/*
 * Supplies the localized display names of the kinds of conditional rule, one static getter per
 * kind. Each getter asks ResManager for a text by its own resource key in the bos-wf-engine
 * project, with a Chinese default, on every call; nothing is stored.
 */
package kd.bos.workflow.engine.rule.condition.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * Display names of the kinds of conditional rule.
 */
public class ConditionalRuleConstants {

    /**
     * Resource project shared by every key below; changing it points all lookups at another
     * resource set.
     */
    private static final String PROJECT = "bos-wf-engine";

    /**
     * Private constructor: the class only offers static getters and is never instantiated.
     */
    private ConditionalRuleConstants() {
    }

    /**
     * Keys run from ConditionalRuleConstants_0 to _18 in method order; each kind needs its own
     * key, since a reused key returns the other kind's translation.
     */
    public static String getSequenceFlowText() {
        return ResManager.loadKDString("转向线条件", "ConditionalRuleConstants_0", PROJECT);
    }

    public static String getAutoApprovalText() {
        return ResManager.loadKDString("自动审批条件", "ConditionalRuleConstants_1", PROJECT);
    }

    public static String getParticipantText() {
        return ResManager.loadKDString("参与人条件", "ConditionalRuleConstants_2", PROJECT);
    }

    public static String getProcessStartUpText() {
        return ResManager.loadKDString("流程启动条件", "ConditionalRuleConstants_3", PROJECT);
    }

    public static String getEventStartUpText() {
        return ResManager.loadKDString("事件启动条件", "ConditionalRuleConstants_4", PROJECT);
    }

    public static String getSkipText() {
        return ResManager.loadKDString("跳过条件", "ConditionalRuleConstants_5", PROJECT);
    }

    public static String getTaskCenterText() {
        return ResManager.loadKDString("任务中心规则", "ConditionalRuleConstants_6", PROJECT);
    }

    public static String getConfigSchemeText() {
        return ResManager.loadKDString("配置方案条件", "ConditionalRuleConstants_7", PROJECT);
    }

    public static String getMsgSendRuleText() {
        return ResManager.loadKDString("消息发送规则", "ConditionalRuleConstants_8", PROJECT);
    }

    /**
     * Audit point rules and audit point business rules are separate kinds with separate keys, _9
     * and _10.
     */
    public static String getAuditPointsRuleText() {
        return ResManager.loadKDString("审核点规则", "ConditionalRuleConstants_9", PROJECT);
    }

    public static String getAuditPointsBizRuleText() {
        return ResManager.loadKDString("审核点业务规则", "ConditionalRuleConstants_10", PROJECT);
    }

    public static String getTaskSubjectRuleText() {
        return ResManager.loadKDString("任务主题规则", "ConditionalRuleConstants_11", PROJECT);
    }

    public static String getBillSubjectRuleText() {
        return ResManager.loadKDString("单据主题规则", "ConditionalRuleConstants_12", PROJECT);
    }

    public static String getTaskCloseRuleText() {
        return ResManager.loadKDString("任务关闭规则", "ConditionalRuleConstants_13", PROJECT);
    }

    public static String getDataConvergenceRuleText() {
        return ResManager.loadKDString("数据汇聚规则", "ConditionalRuleConstants_14", PROJECT);
    }

    public static String getExeConditionRuleText() {
        return ResManager.loadKDString("执行条件规则", "ConditionalRuleConstants_15", PROJECT);
    }

    public static String getTimingWaitText() {
        return ResManager.loadKDString("定时等待条件", "ConditionalRuleConstants_16", PROJECT);
    }

    public static String getBatchOpRuleText() {
        return ResManager.loadKDString("批量操作规则", "ConditionalRuleConstants_17", PROJECT);
    }

    /**
     * The last getter; its key _18 is the highest suffix used in this class.
     */
    public static String getDelegateSettingRuleText() {
        return ResManager.loadKDString("委托设置规则", "ConditionalRuleConstants_18", PROJECT);
    }
}
