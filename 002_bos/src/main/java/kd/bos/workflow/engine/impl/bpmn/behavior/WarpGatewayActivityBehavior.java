/*
 * Wraps a flow node's behavior with gateway input-set rules that decide when the node may run. For
 * a join that waits for all arrivals, each arriving execution is counted in counters kept on the
 * process instance under a join flag. The first arrival's id is stored there too, later arrivals
 * are deactivated, and once the join condition holds the node proceeds on the first arrival's
 * execution. Under the first-one rule the node proceeds at once and the other branches are marked
 * ended. Proceeding means running the wrapped behavior if one is set, otherwise the gateway's own
 * leave.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager;
import kd.bos.workflow.engine.task.center.ForkNodeRejectListener;

public class WarpGatewayActivityBehavior extends GatewayActivityBehavior {

    private static final long serialVersionUID = 912824828994721222L;

    protected static Log logger = LogFactory.getLog(WarpGatewayActivityBehavior.class);

    /**
     * When null, proceeding falls back to the gateway's leave; trigger forwards to it only if it
     * is a FlowNodeActivityBehavior.
     */
    private ActivityBehavior activityBehavior;

    private FlowNode flowNode;

    public WarpGatewayActivityBehavior() {
    }

    public WarpGatewayActivityBehavior(FlowNode flowNode) {
        this.flowNode = flowNode;
    }

    public ActivityBehavior getActivityBehavior() {
        return activityBehavior;
    }

    public void setActivityBehavior(ActivityBehavior activityBehavior) {
        this.activityBehavior = activityBehavior;
    }

    @Override
    public void execute(DelegateExecution execution) {

        // Counting applies only when the join flag is true and the input set waits for all
        // arrivals; a null join flag falls through to the other input-set checks.
        if (flowNode.getJoin() != null && flowNode.getJoin()
            && "enterwhenallarrive".equals(flowNode.getInSet())) {

            List<SequenceFlow> inFlows = flowNode.getIncomingFlows();
            List<SequenceFlow> flows = new ArrayList<>(inFlows.size());
            // Dynamic incoming flows are left out, so two static flows plus one dynamic flow means
            // the join waits for two arrivals.
            for (SequenceFlow s : inFlows)
                if (!s.isDynamic())
                    flows.add(s);
            int noOfShouldSurvive = flows.size();
            if ((noOfShouldSurvive > 1)) {
                // is need join in set.
                String joinFlag = ForkJoinUtils.getJoinFlag(execution, flowNode.getId());

                int noOfArrived = 1;// first arrive
                // set first join executionId to process instance.
                ExecutionEntity proinst = ((ExecutionEntity)execution).getProcessInstance();
                // Must run before the counters are read, because it stores the first arrival's id,
                // which the marker block below and the final run both look up.
                calculateAndCacheFirstEnterExecId(execution, proinst, joinFlag);
                // A startProcessInstance marker is changed to start on this execution and on the
                // first arrival, so that it can be restored on the execution that runs after the
                // join.
                if(execution.getVariableLocal("lastUserDealNode")!=null && "startProcessInstance".equals(execution.getVariableLocal("lastUserDealNode"))){
                    Long firstEnterExecutionId = (Long)ForkJoinUtils.getFirstEnterJoinExecution(joinFlag, proinst);
                    execution.setVariableLocal("lastUserDealNode", "start");
                    if(!execution.getId().equals(firstEnterExecutionId)){
                        ExecutionEntity firstExe =
                            Context.getCommandContext().getExecutionEntityManager().findById(firstEnterExecutionId);
                        firstExe.setVariableLocal("lastUserDealNode", "start");
                    }
                }

                Object storedCount = ForkJoinUtils.getNoOfShouldSurvive(joinFlag, proinst);
                if (storedCount != null)
                    noOfShouldSurvive = (int)storedCount;
                // A stored expected count overrides the static flow count. With three expected
                // arrivals, the first finds no stored count and saves 1, the second reads 1 and
                // saves 2, and the third reads 2 and saves 3. Each value is checked by
                // meetJoinCondition.
                storedCount = ForkJoinUtils.getNoOfArrived(joinFlag, proinst);
                if (storedCount != null)
                    noOfArrived = (int)storedCount + 1;
                ForkJoinUtils.setNoOfArrived(joinFlag, proinst, noOfArrived);

                if (ForkJoinUtils.meetJoinCondition(flowNode, noOfShouldSurvive, noOfArrived)) {
                    // 使用firstEnterExe替换execution，因为join后的节点上的变量赋值是附着在firstEnterExe上的，填写人执行人等都需要从firstEnterExe变量取值
                    ExecutionEntity runExe = Context.getCommandContext().getExecutionEntityManager()
                        .findById((Long)ForkJoinUtils.getFirstEnterJoinExecution(joinFlag, proinst));
                    // Restores the start marker to startProcessInstance on the execution that
                    // continues.
                    if(runExe.getVariableLocal("lastUserDealNode")!=null && "start".equals(runExe.getVariableLocal("lastUserDealNode")))
                        // 前进后退第一个人需取到runExe
                        runExe.setVariableLocal("lastUserDealNode", "startProcessInstance");
                    // A later arrival may have paused this bill-execution parent in
                    // calculateAndCacheFirstEnterExecId, so it is reactivated before continuing.
                    if (runExe.getParent().isBillExecution()) {
                        runExe.getParent().setActive(true);
                    }
                    if (activityBehavior == null)
                        super.leave(runExe);
                    else
                        activityBehavior.execute(runExe);
                } else {
                    // Nothing proceeds on this arrival; a later arrival that meets the condition
                    // will run the node.
                    execution.setTransientVariable("joinNoteEnterState", "notIn");
                    logger.info("不能满足聚合条件，记录变量joinNoteEnterState为notIn");
                }
            } else {// 合并计数等于1,直接跳入下一个节点
                if (activityBehavior == null) {
                    super.leave(execution);
                } else {
                    activityBehavior.execute(execution);
                }
            }
        } else if ("enterwhenfirstone".equals(flowNode.getInSet())) { // 输入集合为enterwhenfirstone，直接进入下一节点，并将其他的分支置为终止
            // This branch does not need the join flag, and the node proceeds before the other
            // branches are ended.
            if (activityBehavior == null) {
                super.leave(execution);
            } else {
                activityBehavior.execute(execution);
            }
            // 将其他的分支置为终止
            HistoricActivityInstanceEntityManager hiActMgr =
                Context.getCommandContext().getHistoricActivityInstanceEntityManager();
            // Walks back two steps in history: first the instances targeting the current activity
            // instance, then the instances targeting the first of those. Only the first match at
            // each step is used, and its activity id tells markOtherBranchsEnd where the branches
            // split.
            List<HistoricActivityInstanceEntity> targets =
                hiActMgr.findByTargetId(execution.getProcessInstanceId(), execution.getCurrentActInstId());
            if (targets != null && !targets.isEmpty()) {
                List<HistoricActivityInstanceEntity> preNodes =
                    hiActMgr.findByTargetId(execution.getProcessInstanceId(), targets.get(0).getId());
                if (preNodes != null && !preNodes.isEmpty()) {
                    ForkNodeRejectListener.markOtherBranchsEnd(Context.getCommandContext(),
                        (ExecutionEntity)execution, execution.getProcessInstanceId(),
                        preNodes.get(0).getActivityId(), "", "", "inset");
                }
            }
        } else {
            // Any other input set, including all-arrive without the join flag, proceeds with no
            // counting.
            if (activityBehavior == null) {
                super.leave(execution);
            } else {
                activityBehavior.execute(execution);
            }
        }
    }

    /***
     * 记录首个到达聚合节点的执行流，并为用户活动实例补充当前执行流
     */
    private void calculateAndCacheFirstEnterExecId(DelegateExecution execution, ExecutionEntity proinst,
        String joinFlag) {
        // 在执行join逻辑的最先为用户活动实例补充currentExecution字段
        HiUserActInstEntityManager userInstMgr = Context.getCommandContext().getHiUserActInstEntityManager();
        List<HiUserActInstEntity> userInsts =
            userInstMgr.findByActivityAndProinstId(execution.getCurrentActInstId(), execution.getProcessInstanceId());
        Long firstEnterExecutionId = null;
        if (ForkJoinUtils.getFirstEnterJoinExecution(joinFlag, proinst) == null) {
            ForkJoinUtils.setFirstEnterJoinExecution(joinFlag, proinst, execution.getId());// 第一个到达的分支
            firstEnterExecutionId = execution.getId();
        } else {
            firstEnterExecutionId = (Long)ForkJoinUtils.getFirstEnterJoinExecution(joinFlag, proinst);
            // Later arrivals are deactivated, and so is a bill-execution parent that is not the
            // process instance; only the first arrival's execution is run after the join.
            execution.setActive(false);
            // 处理计费相关的join的暂停
            if (execution.getParentId() != null && !execution.getParentId().equals(execution.getProcessInstanceId())
                && execution.getParent() != null && execution.getParent().isBillExecution()) {
                execution.getParent().setActive(false);
            }
        }
        // Only instances with an empty current execution are filled, always with the first
        // arrival's id, so a later arrival never overwrites it.
        for (HiUserActInstEntity i : userInsts) {
            // 后进的execution不作为聚合后执行人
            if (WfUtils.isEmpty(i.getCurrentExecutionId())) {
                i.setCurrentExecutionId(firstEnterExecutionId);
                userInstMgr.update(i);
            }
        }
    }

    @Override
    public void trigger(DelegateExecution execution, String signalName, Object signalData) {
        // Forwards the signal to the wrapped behavior when it is a FlowNodeActivityBehavior;
        // otherwise the gateway's own trigger handles it.
        if (this.activityBehavior != null && this.activityBehavior instanceof FlowNodeActivityBehavior) {
            ((FlowNodeActivityBehavior)this.activityBehavior).trigger(execution, signalName, signalData);
        } else
            super.trigger(execution, signalName, signalData);

    }

}
