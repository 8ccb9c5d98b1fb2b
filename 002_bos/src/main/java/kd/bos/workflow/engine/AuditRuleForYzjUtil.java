/*
 * Decides whether an approval node may complete automatically, without waiting for a countersign,
 * from its approval counts and its business model. The four- and five-argument overloads first
 * fetch the count of approve audits through GetLastAuditCountCmd. They then delegate to the
 * seven-argument overload, which switches on the node's business model. Ratio checks end either in
 * isThroughVotePercentage, which hands the node's pass settings to WfUtils.isPassForVote, or in
 * isThroughPassPercent, which compares against the threshold from getPassPercent.
 */
package kd.bos.workflow.engine;

import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.impl.cmd.GetLastAuditCountCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * @Description: 审批规则工具类
 *
 */
public class AuditRuleForYzjUtil {

    /**
     * 无需会签
     *
     * @param processInstanceId
     * @param yzjTask
     * @param numForTotal
     * @param commandContext
     * @return
     */
    public static boolean isAutoAuditForNoNeedCountersign(Long processInstanceId,
                                                          YunzhijiaTask yzjTask, int numForTotal,
                                                          CommandContext commandContext) {
        // Passing a null parent task id makes the approve count query run without a parent-task
        // filter.
        return isAutoAuditForNoNeedCountersign(processInstanceId, yzjTask, numForTotal, commandContext, (Long) null);

    }

    /**
     * 无需会签
     *
     * @param processInstanceId
     * @param yzjTask
     * @param numForTotal       审批总人数
     * @param commandContext
     * @param countForAudit     当前通过人数
     * @param isRepeatApprover  是否重复审批人（多次）
     * @param parentTaskId      父任务id
     * @return
     */
    public static boolean isAutoAuditForNoNeedCountersign(Long processInstanceId,
                                                          YunzhijiaTask yzjTask, int numForTotal,
                                                          CommandContext commandContext, int countForAudit,
                                                          boolean isRepeatApprover, Long parentTaskId) {
        //总人数或通过人数为0时直接返回false
        if (0 == numForTotal || 0 == countForAudit) {
            // A zero total or zero approvals is rejected before any business model is looked at,
            // so the ratio branches below never divide by a zero total from here.
            return false;
        }
        //已审批的总人数
        int countForTotal = isRepeatApprover ? countForAudit : 0;
        switch (yzjTask.getBusinessModel()) {
            case "passByOne"://一人通过即通过
                // The zero guard has already run, so this is true whenever the approval count is
                // positive.
                return countForAudit > 0 ? true : false;
            case "oneVoteVeto": //一票否决
                // Every counted approver must have approved. For example, 4 of 5 returns false.
                return numForTotal == countForAudit ? true : false;
            case "allVote"://全体通过
                if (0 == countForTotal) {
                    // Without a parent task the total simply equals the approval count. With one,
                    // the count is queried again with a null audit type instead of approve.
                    countForTotal = WfUtils.isEmpty(parentTaskId) ? countForAudit :
                            new GetLastAuditCountCmd(processInstanceId, yzjTask.getId(), null,
                                    null != parentTaskId ? parentTaskId.toString() : null)
                                    .execute(commandContext);
                }

                //校验总人数是否等于已经通过的人数
                if (numForTotal == countForTotal) {
                    // Equal counts still pass through the node's vote pass rule before returning
                    // true.
                    return isThroughVotePercentage(countForAudit, countForTotal, yzjTask, "approve");
                } else {
                    return false;
                }
            case "voteOnProportion"://按比例通过
                //当前同意百分占比
                if (0 == countForTotal) {
                    countForTotal = WfUtils.isEmpty(parentTaskId) ? countForAudit :
                            new GetLastAuditCountCmd(processInstanceId, yzjTask.getId(), null,
                                    null != parentTaskId ? parentTaskId.toString() : null)
                                    .execute(commandContext);
                }

                // The audited total is expressed as a percentage of all approvers. For example, 3
                // of 5 gives 60.0, which meets a votePercentage of 60 and moves on to the vote
                // pass rule.
                double vp = (countForTotal * 100) / Double.parseDouble(String.valueOf(numForTotal));
                if (vp >= yzjTask.getVotePercentage()) {//比例已经超过或者相等则表示通过
                    return isThroughVotePercentage(countForAudit, countForTotal, yzjTask, "approve");
                }
                return false;
            case "voteByPassProportion":// 按通过比例
                // Unlike the two branches above, this one compares the approval count directly
                // against the full approver total.
                return isThroughPassPercent(countForAudit, numForTotal, yzjTask, "approve");
        }
        // An unrecognized business model never auto-completes.
        return false;
    }

    /**
     * 按票数判断是否通过
     *
     * @param numForVote     当前通过人数
     * @param numForTotal    审批总人数
     * @param yzjTask
     * @param auditType
     * @return
     */
    public static boolean isThroughPassPercent(int numForVote, int numForTotal, YunzhijiaTask yzjTask, String auditType) {
        double passPercent = getPassPercent(yzjTask);
        // The vote share is computed in double arithmetic. For example, 2 of 3 gives 66.67, which
        // passes a 50 threshold. The result is true only when auditType is also approve.
        boolean passProportion = (numForVote * 100) / Double.parseDouble(String.valueOf(numForTotal)) >= passPercent;
        //如果是通过并且按同意
        if (passProportion && "approve".equals(auditType)) {
            return true;
        }
        return false;
    }

    /**
     * 获取通过比例
     *
     * @param yzjTask
     * @return
     */
    private static double getPassPercent(YunzhijiaTask yzjTask) {
        double passPercent = 0;
        String passType = yzjTask.getPasstype();
        // An empty pass type or passByPercent uses the configured percentage. Any other type reads
        // the pass fraction instead.
        if (WfUtils.isEmpty(passType) || "passByPercent".equals(passType)) {
            passPercent = yzjTask.getPassPercentage();
        } else {
            // The fraction must be "numerator/denominator". For example, "2/3" gives 66.67. A
            // string without a slash or with non-integer parts makes the indexing or parseInt
            // throw.
            String[] passFractionArr = yzjTask.getPassfraction().split("/");
            int passFractionOne = Integer.parseInt(passFractionArr[0]);
            int passFractionTwo = Integer.parseInt(passFractionArr[1]);
            passPercent = (passFractionOne * 100) / Double.parseDouble(String.valueOf(passFractionTwo));
        }
        return passPercent;
    }

    /**
     * 校验投票比例是否通过
     *
     * @param numForVote  同意人数
     * @param numForTotal 当前实际审批总人数
     * @param yzjTask     审批节点
     * @param auditType   审批类型
     * @return 当前实际是否通过
     */
    public static boolean isThroughVotePercentage(int numForVote, int numForTotal, YunzhijiaTask yzjTask, String auditType) {
        // auditType is not passed on; the outcome depends only on the node's pass type,
        // percentage, fraction and the two counts.
        return WfUtils.isPassForVote(yzjTask.getPasstype(), yzjTask.getPassPercentage(), yzjTask.getPassfraction(), numForVote, numForTotal);
    }


    /**
     * 无需会签
     *
     * @param processInstanceId
     * @param yzjTask
     * @param numForTotal
     * @param parentTaskId
     * @return
     */
    public static boolean isAutoAuditForNoNeedCountersign(Long processInstanceId, YunzhijiaTask yzjTask, int numForTotal, CommandContext commandContext, Long parentTaskId) {
        //当前已经审批的总人数
        int countForAudit = new GetLastAuditCountCmd(processInstanceId, yzjTask.getId(), "approve", null != parentTaskId ? parentTaskId.toString() : null)
                .execute(commandContext);
        // The approve count was queried here, so repeat-approver handling is switched off and
        // totals are derived inside the delegate.
        return isAutoAuditForNoNeedCountersign(processInstanceId, yzjTask, numForTotal, commandContext, countForAudit, false, parentTaskId);
    }

}
