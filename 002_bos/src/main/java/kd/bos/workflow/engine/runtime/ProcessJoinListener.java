/*
 * Handles ProcessJoinEventImpl events by reducing the number of branches that the affected join
 * node still waits for, and lets the process move on when that join's condition is then met.
 * onEvent loads the process instance execution and its Process model, then updateJoinNodesVariable
 * reads and writes per-instance counters through ForkJoinUtils. These counters are keyed by fork
 * node, fork entry cycle and join node. When the join is satisfied but no branch is waiting at it,
 * the method recurses with the join node itself as the affected node and a non-OUTER origin, so
 * enclosing joins are adjusted in turn.
 */
package kd.bos.workflow.engine.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.impl.ProcessJoinEventImpl;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class ProcessJoinListener implements ActivitiEventListener {

    public static final String AFFECT_ALL_NODE = "all";
    /**
     * Marks a call that comes straight from an event; recursive calls pass "inner" instead.
     */
    public static final String OUTER = "outer";

    @Override
    public void onEvent(ActivitiEvent event) {
        if (event instanceof ProcessJoinEventImpl) {
            ProcessJoinEventImpl activityEvent = (ProcessJoinEventImpl) event;

            // Requires an active command context, because both the execution lookup and the agenda
            // come from Context.
            ExecutionEntity proinst = Context.getCommandContext().getExecutionEntityManager().findById(activityEvent.getProcessInstanceId());
            Process process = ProcessDefinitionUtil.getProcess(activityEvent.getProcessDefinitionId(),activityEvent.getProcessInstanceId());
            updateJoinNodesVariable(proinst, process, activityEvent.getAffectNodeId(),OUTER);
        }
    }

    private void updateJoinNodesVariable(ExecutionEntity proinst, Process process, String affectNodeId, String from) {
        //更新受影响汇聚节点的应到达分支数
        Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
        NodeForkJoinModel m = models.get(affectNodeId);
        String forkNodeId = m.getLatestForkNode();
        String joinNodeId = m.getLatestJoinNode();
        // Only for an event on a node that is itself a join: that join and its paired fork are
        // used instead of the latest enclosing pair.
        if(OUTER.equals(from) && m.isJoinNode()){
            forkNodeId = m.getPairForkNodeId();
            joinNodeId = affectNodeId;
        }

        // With no enclosing fork there is nothing to update, which also ends the recursion.
        if (WfUtils.isEmpty(forkNodeId)) return;
        Map<String,Set<String>> affectJonFlows = process.getNodeAffectJoinNodeComeFlow();
        int cycle = ForkJoinUtils.getEnterForkCycle(forkNodeId,proinst);

        // For example, fork "F1" entered for the second time with join "J1" gives "F1$2$J1", so
        // each pass of a loop through the fork keeps separate counters.
        String joinFlag = forkNodeId+"$"+cycle+"$"+joinNodeId;
        FlowNode joinNode = (FlowNode) process.getFlowElement(joinNodeId);
        List<SequenceFlow> inFlows = joinNode.getIncomingFlows();
        // Dynamic incoming flows are left out of the default expected count.
        List<SequenceFlow> flows = new ArrayList<>(inFlows.size());
        for(SequenceFlow s : inFlows){
            if(s.isDynamic()) continue;
            flows.add(s);
        }
        int noOfShouldSurvive = flows.size();
        int noOfArrived = 0;

        // Counters already stored for this key override the defaults of all static flows and zero
        // arrivals.
        Object tmp = ForkJoinUtils.getNoOfShouldSurvive(joinFlag,proinst);
        if(tmp!=null) noOfShouldSurvive = (int)tmp;
        tmp = ForkJoinUtils.getNoOfArrived(joinFlag,proinst);
        if(tmp!=null)noOfArrived = (int) tmp;

        // One branch is removed by default. For inner calls or non-join nodes, the size of the
        // node's affected incoming-flow set is used instead: with 4 static flows and a set of 3,
        // the stored count becomes 1.
        int shouldDeleteNum = 1;
        if(affectJonFlows!=null && affectJonFlows.get(affectNodeId)!=null && !affectJonFlows.get(affectNodeId).isEmpty()){
            if(!OUTER.equals(from) || !m.isJoinNode()){
                shouldDeleteNum = affectJonFlows.get(affectNodeId).size();
            }
        }
        noOfShouldSurvive = noOfShouldSurvive - shouldDeleteNum;
        ForkJoinUtils.setNoOfShouldSurvive(joinFlag,proinst,noOfShouldSurvive);
        // If the join is now satisfied and an execution is already waiting there, one arrival is
        // consumed and that first-entered execution is continued; otherwise the method recurses on
        // the join node.
        if(ForkJoinUtils.meetJoinCondition(joinNode,noOfShouldSurvive,noOfArrived)){
            //判断是否可以下走一步
            if(noOfArrived>0 && ForkJoinUtils.getFirstEnterJoinExecution(joinFlag,proinst) != null){
                noOfArrived--;
                ForkJoinUtils.setNoOfArrived(joinFlag,proinst,noOfArrived);

                Context.getAgenda().planContinueProcessOperation(Context.getCommandContext().getExecutionEntityManager().findById((Long) ForkJoinUtils.getFirstEnterJoinExecution(joinFlag,proinst)));
            }else{
                //其它情况要更新后续的所有汇点集合
                updateJoinNodesVariable(proinst,process,joinNodeId,"inner");
            }
        }
    }

    @Override
    public boolean isFailOnException() {
        return false;
    }
}
