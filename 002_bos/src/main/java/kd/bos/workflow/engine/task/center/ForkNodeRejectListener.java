package kd.bos.workflow.engine.task.center;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.TaskListener;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 *  分支退回或跳转后，结束其他分支上的任务
 */
public class ForkNodeRejectListener implements TaskListener {

	private static final long serialVersionUID = 1L;
	
	public static final String ENTERTYPE_JUMP = "jump";
	public static final String ENTERTYPE_REJECT = "reject";
	public static final String ENTERTYPE_BOUNDARY = "boundary";
	public static final String ENTERTYPE_INSET = "inset";

    /**
     * Does nothing as a task listener; the work happens in the static markOtherBranchsEnd.
     */
    @Override
    public void notify(AgentTask task) {
    }
    
    /**
     * Called after a reject or jump out of a fork branch. It ends open activities, tasks, jobs and
     * executions on the other branches of the fork. It also strips their ids and names from the
     * process instance's current nodes. srcNodeId must not be null past the early returns.
     */
    public static void markOtherBranchsEnd(CommandContext commandContext, ExecutionEntity destExecution,
    		Long proinstanceId, String srcNodeId, String destNodeId, String boundaryEnterMainNodeId,String type) {
    	List<HistoricActivityInstanceEntity> willDoActInsts = new ArrayList<HistoricActivityInstanceEntity>();
    	HistoricActivityInstanceEntityManager hisActMgr = commandContext.getHistoricActivityInstanceEntityManager();
		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(destExecution.getProcessDefinitionId(),proinstanceId);
		Map<String,NodeForkJoinModel> models = process.getForkJoinModels();
		
		// When source and destination share one fork structure, the move stays inside a branch and
		// nothing is ended.
		if(WfUtils.isNotEmpty(srcNodeId) && models.get(srcNodeId) != null &&
				WfUtils.isNotEmpty(destNodeId) && models.get(destNodeId) != null) {
			if(models.get(srcNodeId).getForkStructure().equals(models.get(destNodeId).getForkStructure())) {
				return;
			}
		}
		// A source node that has a boundary event is returned from here without ending anything.
		if(WfUtils.isNotEmpty(process.getBoundaryEventId(srcNodeId))){
			return;
		}
		ExecutionEntity proinst = destExecution.getProcessInstance();
		String forkNodeId ;
		// A boundary entry names its fork node directly; otherwise the nearest fork enclosing the
		// source is used.
		if(WfUtils.isNotEmpty(boundaryEnterMainNodeId)){
			forkNodeId = boundaryEnterMainNodeId;
		}else{ 
			forkNodeId = models.get(srcNodeId).getLatestForkNode();
		}
		if(models.get(forkNodeId) == null) {
			return;
		}
		// The "$" suffix keeps startsWith from matching a structure that merely shares a text
		// prefix.
		String forkPath = models.get(forkNodeId).getForkStructure()+"$";
		List<Long> executionIds = new ArrayList<Long>();
		List<HistoricActivityInstanceEntity> allHisActInsts = hisActMgr.findByProcessInstanceId(proinstanceId);
		for(HistoricActivityInstanceEntity i : allHisActInsts) {
			// Finished activities and the source node are skipped. Only open activities nested in
			// the fork, or the fork's paired join, are collected.
			if(i.getEndTime() != null) {
				continue;
			}
			if(srcNodeId.equals(i.getActivityId())) {
				continue;
			}
			NodeForkJoinModel tm = models.get(i.getActivityId());
			if(tm != null &&(tm.getForkStructure().startsWith(forkPath) || forkNodeId.equals(tm.getPairForkNodeId()))) {
				executionIds.add(i.getExecutionId());
				if(!willDoActInsts.contains(i)) {
					willDoActInsts.add(i);
				}
			}
		}
		ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
		if(WfUtils.isNotEmpty(destNodeId)) {
			// Appends the destination's current task to the comma-separated canNotWithdrawTasks
			// variable, so "101" becomes "101,205".
			String canNotWithdrawTasks =  String.valueOf(destExecution.getCurrentTaskId());
			if(WfUtils.isNotEmptyString(proinst.getVariableLocal("canNotWithdrawTasks"))) {
				canNotWithdrawTasks = proinst.getVariableLocal("canNotWithdrawTasks") +","+ canNotWithdrawTasks;
			}
			proinst.setVariableLocal("canNotWithdrawTasks",canNotWithdrawTasks);
		}
			//整个分支回退或跳转，取消所有分支内待办和待接收汇聚节点
			

			Set<String> otherBranchsActId = new HashSet<String>();
			Set<ILocaleString> otherBranchsActName = new HashSet<ILocaleString>();
			// For anything but a reject, the fork's join reject key for its current entry cycle is
			// cleared. A cycle of 0 means there is nothing to clear.
			if(!ForkNodeRejectListener.ENTERTYPE_REJECT.equals(type)) {//不是退回
				int c = ForkJoinUtils.getEnterForkCycle(forkNodeId, proinst);
				if(c>0) {
					ForkJoinUtils.removeJoinNodeRejectKey(forkNodeId, c, proinst);
				}
			}

			List<Long> parentTaskIds = new ArrayList<Long>();
			for(HistoricActivityInstanceEntity willDo :willDoActInsts) {
				String actIdt = willDo.getActivityId();
				NodeForkJoinModel m = models.get(actIdt);
				String lastFork = m.getLatestForkNode();
				// Activities under a nested fork also get that fork's reject key cleared.
				if(!forkNodeId.equals(lastFork)) {//不是本分支
					int c = ForkJoinUtils.getEnterForkCycle(lastFork, proinst);
					if(c>0) {
						ForkJoinUtils.removeJoinNodeRejectKey(lastFork, c, proinst);
					}
				}
				// For a child of a parent task, the parent is deleted once and every history row
				// under it is cancelled. parentTaskIds stops repeats when children share a parent.
				if(WfUtils.isNotEmpty(willDo.getParentTaskId())) {
					if(!parentTaskIds.contains(willDo.getParentTaskId())) {
						parentTaskIds.add(willDo.getParentTaskId());
						executionIds.add(commandContext.getTaskEntityManager().findById(willDo.getParentTaskId()).getExecutionId());
						commandContext.getTaskEntityManager().deleteTask(willDo.getParentTaskId(),"fork_jumpOrReject",false);
						QFilter parentf = new QFilter("parentTaskId", "=", willDo.getParentTaskId());
						List<HistoricActivityInstanceEntity> yzjActInsts = hisActMgr.findByQueryFilters(new QFilter[] { parentf});
						for(HistoricActivityInstanceEntity yzjActInst:yzjActInsts){
							yzjActInst.setEndTime(WfUtils.now());
							yzjActInst.setExecutionType("cancel");
							hisActMgr.update(yzjActInst);
							executionIds.add(yzjActInst.getExecutionId());
							otherBranchsActId.add(yzjActInst.getActivityId());
							otherBranchsActName.add(yzjActInst.getActivityName());
						}
					}
				}else
				if(willDo.getTaskId() != null) {
					deleteToDoMsg(commandContext, willDo.getTaskId());
					commandContext.getTaskEntityManager().deleteTask(willDo.getTaskId(),"fork_jumpOrReject",false);
					willDo.setEndTime(WfUtils.now());
					willDo.setExecutionType("cancel");
					hisActMgr.update(willDo);
					executionIds.add(willDo.getExecutionId());
					otherBranchsActId.add(willDo.getActivityId());
					otherBranchsActName.add(willDo.getActivityName());
				}else { //这里其他节点可以不用删除
					willDo.setEndTime(WfUtils.now());
					willDo.setExecutionType("cancel");
					hisActMgr.update(willDo);
				}
				// Removes jobs and timer jobs bound to this execution and element so they cannot
				// fire on the ended branch.
				QFilter exeQf = new QFilter("executionId","=",willDo.getExecutionId());
				QFilter actQf = new QFilter("elementId","=",willDo.getActivityId());
				//删除作业
				commandContext.getJobEntityManager().deleteByFilters(new QFilter[] { exeQf,actQf});
				commandContext.getTimerJobEntityManager().deleteByFilters(new QFilter[] { exeQf,actQf});
			}
			//删除异步作业
			FlowNode forkNode = (FlowNode) process.getFlowElement(forkNodeId);
			Set<String> forkNodeNextNodes = new HashSet<>(16);
			for(SequenceFlow f : forkNode.getOutgoingFlows()) {
				String nid = f.getTargetFlowElement().getId();
				if(srcNodeId.equals(nid)) {
					continue;
				}
				forkNodeNextNodes.add(nid);
			}
			QFilter procInstFilter = new QFilter("processInstanceId", "=", proinstanceId);
			QFilter jtFilter = new QFilter("jobHandlerType", "in", new String[]{"async-continuation","multi-async-continuation"});

			QFilter eleFilter = new QFilter("elementId", "in", forkNodeNextNodes);
			commandContext.getJobEntityManager().deleteByFilters(new QFilter[] { procInstFilter,jtFilter,eleFilter});
			commandContext.getTimerJobEntityManager().deleteByFilters(new QFilter[] { procInstFilter,jtFilter,eleFilter});
			commandContext.getSuspendedJobEntityManager().deleteByFilters(new QFilter[] { procInstFilter,jtFilter,eleFilter});
			
			//其他分支的执行设为不活动
			List<ExecutionEntity> es = executionMgr.findChildExecutionsByProcessInstanceId(proinstanceId);
			for(ExecutionEntity e : es) {
				// Only the collected executions are set inactive; the rest stay as they are.
				if(executionIds.contains(e.getId())) {
					e.setActive(false);
					executionMgr.update(e);
				}
			}

			//结束其他分支上的用户任务
			QFilter pFilter = new QFilter("currentExecutionId", "in", executionIds);
			QFilter ef = new QFilter("proInstId", "=", proinstanceId);
			QFilter endTimeF = new QFilter("endTime", "is null", null);
			List<HiUserActInstEntity> hiUserInsts = commandContext.getHiUserActInstEntityManager().findByQueryFilters(new QFilter[] {  pFilter,ef,endTimeF});
			for(HiUserActInstEntity i : hiUserInsts) {
				i.setEndTime(WfUtils.now());
				i.setEndType("forkJumpOrReject");
				commandContext.getHiUserActInstEntityManager().update(i);
			}

			//修改流程实例的当前节点
			String allActIds = proinst.getActivityId();
			
			// activityId lists current node ids separated by commas, so "a,b,c" with b ended
			// becomes "a,c". A single id is left untouched.
			if(allActIds.contains(",")) {
				String newIds = "";
				StringBuilder sb = new StringBuilder();
				for(String s: allActIds.split(",")){
					if(!otherBranchsActId.contains(s)) {
						newIds = sb.append(s).append(',').toString();
					}
				}
				if(newIds.endsWith(",")) {
					newIds = newIds.substring(0, newIds.length() - 1);
					proinst.setActivityId(newIds);
				}
			}

			// Names are filtered per language. A name is dropped when an ended activity has that
			// exact name in that language.
			ILocaleString allActNames = proinst.getActivityName();
			ILocaleString newNames = new LocaleString();
			for(String key: allActNames.keySet()){
				String localeActNames = allActNames.get(key);
				if(localeActNames.contains(",")) {
					String localeNewNames = "";
					StringBuilder sb = new StringBuilder();
					for(String s: localeActNames.split(",")){
						if(!isSetContains(otherBranchsActName,key,s)) {
							localeNewNames = sb.append(s).append(',').toString();
						}
					}
					if(localeNewNames.endsWith(",")) {
						localeNewNames = localeNewNames.substring(0, localeNewNames.length() - 1);
					}
					newNames.put(key, localeNewNames);
				} else {
					newNames.put(key, localeActNames);
				}
			}
			proinst.setActivityName(newNames);

			// One update persists the rewritten current-node ids and names.
			executionMgr.update(proinst);
		
	}
    
    private static boolean isSetContains(Set<ILocaleString> set, String lang, String value) {
		for (ILocaleString element : set) {
			String val = element.get(lang);
			if(val != null && val.equals(value)) {
				return true;
			}
		}
    	return false;
    }
    
    /**
     * Removes to-do messages for every user linked to the task. An empty task id, or a task with
     * no links, does nothing.
     */
    public static void deleteToDoMsg(CommandContext commandContext, Long taskId){
		if (WfUtils.isEmpty(taskId)) {
			return;
		}
		List<IdentityLinkEntity> identityLinks = commandContext.getIdentityLinkEntityManager().findIdentityLinksByTaskId(taskId);
		List<Long> userIds = new ArrayList<Long>(identityLinks.size());
		for (IdentityLinkEntity iden : identityLinks) {
			userIds.add(iden.getUserId());
		}
		if (!userIds.isEmpty()) {
			commandContext.getMessageService().deleteToDo(taskId, userIds);
		}
	}
}
