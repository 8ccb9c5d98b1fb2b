/*
 * Keeps the bookkeeping for parallel fork and join nodes as local variables on the process
 * instance execution. Variable keys use node numbers from the BPMN model in place of raw node ids.
 * Fork-side keys combine the fork's number, an entry cycle counter and, optionally, a branch
 * target's number. Join-side keys come from a joinFlag split on '$'. Branch results are written by
 * setForkResult and updateForkResultVar, then read back by setJoinNodeRejectKey(Process, ...) to
 * mark the join with a reject key. dispatchNotInEvent and markOtherBranchsEnd deal with branches
 * that were not taken when a node leaves a fork.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.event.ActivitiActivityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.center.ForkNodeRejectListener;

/**
 * 并行网关相关工具类
 *
 */
public class ForkJoinUtils {
	/**
	 * 判断聚合节点执行条件是否满足
	 * @param flowNode 聚合节点对象
	 * @param noOfShouldSurviveCount 需要汇聚的net token数量
	 * @param noOfArrivedCount 当前已汇聚的net token 数量
	 * @return 聚合节点执行条件是否满足
	 */
    public static boolean meetJoinCondition(FlowNode flowNode, int noOfShouldSurviveCount, int noOfArrivedCount) {
        // flowNode is not consulted; the result is true only when the two counts are exactly
        // equal, so 2 arrived of 3 gives false, and 4 arrived of 3 also gives false.
        return noOfShouldSurviveCount == noOfArrivedCount;
    }
    
    /**
     * 对于含有内层fork组件的并行网关设置reject key，用于fork提交后找到合适的汇聚节点
	 * @param forkNodeId 并行网关节点id
	 * @param cycle 并行网关进入流程的次数
	 * @param proinst
	 * @param joinNodeRejectKey 汇聚节点对应的reject key
	 */
    public static void setJoinNodeRejectKey(String forkNodeId, int cycle, ExecutionEntity proinst, String joinNodeRejectKey) {
    	// The key has the form "<forkNumber>_<cycle>_forkRejectKey", for example fork number F1 in
    	// cycle 2 gives "F1_2_forkRejectKey"; getJoinNodeRejectKey and removeJoinNodeRejectKey
    	// rebuild the same format, so all three must change together.
    	String key = String.format("%s_%s_%s", getNumber(forkNodeId, proinst), cycle, "forkRejectKey");
    	proinst.setVariableLocal(key, joinNodeRejectKey);
    }

    /**
     * 获取并行网关的reject key
     * @param forkNodeId 并行网关节点id
     * @param cycle 并行网关进入流程的次数
     * @param proinst
     * @return 汇聚节点对应的reject key
     */
    public static String getJoinNodeRejectKey(String forkNodeId, int cycle, ExecutionEntity proinst) {
    	String key = String.format("%s_%s_%s", getNumber(forkNodeId, proinst), cycle, "forkRejectKey");
    	// Returns null when no reject key was stored for this fork and cycle.
    	return (String)proinst.getVariableLocal(key);
    }
    
    /**
     * 移除对应并行网关的reject key变量
     * @param forkNodeId 并行网关节点id
     * @param cycle 并行网关进入流程的次数
     * @param proinst
     */
    public static void removeJoinNodeRejectKey(String forkNodeId, int cycle, ExecutionEntity proinst) {
    	String key = String.format("%s_%s_%s", getNumber(forkNodeId, proinst), cycle, "forkRejectKey");
    	// Removal deletes the persisted variable row found by process instance id and variable
    	// name through the variable entity manager, instead of calling removeVariableLocal as the
    	// other remove methods do.
    	QFilter filter = new QFilter("processInstanceId", "=", proinst.getId());
		// 变量名
		QFilter f = new QFilter("name", "=", key);
		List<VariableInstanceEntity> vs = Context.getCommandContext().getVariableInstanceEntityManager().findByQueryFilters(new QFilter[] { filter, f });
		// Nothing happens when no row matches; when several rows match, only the first one
		// returned is deleted.
		if (!vs.isEmpty()) {
			VariableInstanceEntity v = vs.get(0);
			Context.getCommandContext().getVariableInstanceEntityManager().delete(v);
		}
    }
    
    /**
     * 使用为FORK组件分配的变量forkNodeEnterCycle，保存每个并行网关进入流程次数
     * @param forkNodeId 并行网关节点id
     */
    public static int getEnterForkCycle(String forkNodeId, ExecutionEntity proinst) {
    	//fork组件进入的次数
    	if(proinst.getVariableLocal(getNumber(forkNodeId, proinst) + "_" + "forkNodeEnterCycle") == null) {
    		// Zero means the fork has not been entered or its counter was removed;
    		// setForkResult(FlowNode, ...) writes nothing while the cycle is zero.
    		return 0;
    	}
    	// The value is read a second time and unboxed; setEnterForkCycle stores it as an Integer
    	// through autoboxing.
    	return (Integer) proinst.getVariableLocal(getNumber(forkNodeId, proinst) + "_" + "forkNodeEnterCycle");
    }
    
    
    public static void setEnterForkCycle(String forkNodeId, ExecutionEntity proinst, int cycle) {
    	// The key "<forkNumber>_forkNodeEnterCycle" has no cycle part, so each fork keeps one
    	// counter per process instance and each call overwrites it.
    	proinst.setVariableLocal(getNumber(forkNodeId, proinst) + "_" + "forkNodeEnterCycle", cycle);
    }
    
    public static void removeEnterForkCycle(String forkNodeId, ExecutionEntity proinst) {
    	proinst.removeVariableLocal(getNumber(forkNodeId, proinst) + "_" + "forkNodeEnterCycle");
    }
    
    
    /**
     * 对应获取数据分支从fork出发的结果
     * @param forkNodeId fork组件id
     * @param cycle forkNode组件进入流程的次数
     * @param proinst
     * @return
     */
    public static String getItemForkResult(String forkNodeId, String targetNodeId, int cycle, ExecutionEntity proinst) {
    	String mapKey = null;
    	// With a target the key is "<fork>_<target>_<cycle>_forkResult"; without one it is the
    	// combined "<fork>_<cycle>_forkResult", the same key that setForkResult builds.
    	if (WfUtils.isNotEmpty(targetNodeId)) {
    		mapKey = String.format("%s_%s_%s_%s", getNumber(forkNodeId, proinst), getNumber(targetNodeId, proinst), cycle, "forkResult");
        } else {
        	mapKey = String.format("%s_%s_%s", getNumber(forkNodeId, proinst), cycle, "forkResult");
        }
    	String val = (String)proinst.getVariableLocal(mapKey);
    	// Fallback when the per-branch variable is empty: the combined key is read as a JSON map
    	// of branch keys to results, and the value of the first entry whose key contains
    	// targetNodeId is used.
    	if(WfUtils.isEmpty(val)) {
    		String oldMapKey = String.format("%s_%s_%s", getNumber(forkNodeId, proinst), cycle, "forkResult");
    		String json = (String)proinst.getVariableLocal(oldMapKey);
    		Map<String, String> resultMap = null;
   	        if (WfUtils.isEmpty(json)){
   	            resultMap = new HashMap<String, String>();
   	        }
   	        else {
   	            resultMap = (Map<String, String>) SerializationUtils.fromJsonString(json, Map.class);
   	        }
   	        if(resultMap != null && resultMap.size() > 0) {
				Iterator<Map.Entry<String, String>> iterator = resultMap.entrySet().iterator();

				while (iterator.hasNext()) {
					Map.Entry<String, String> entry = iterator.next();
					String key = entry.getKey();
					// This is a substring test on the raw node id rather than its number, so the
					// first key containing the id anywhere wins.
					if (key.indexOf(targetNodeId) > -1) {
						val = entry.getValue();
						break;
					}
				}
			}
    	}
    	// May be null or empty when neither the per-branch variable nor the combined map holds a
    	// result for this branch.
    	return val;
    }
    
    /**
     * 从网关指定分支发出设置分支fork结果
     * @param forkNodeId fork组件id
     * @param targetNodeId 目标节点id
     * @param cycle forkNode组件进入流程的次数
     * @param val
     */
    public static void setForkResult(String forkNodeId, String targetNodeId, int cycle, ExecutionEntity proinst, Object val) {
    	String mapKey = null;
    	if (WfUtils.isNotEmpty(targetNodeId)) {
    		mapKey = String.format("%s_%s_%s_%s", getNumber(forkNodeId, proinst), getNumber(targetNodeId, proinst), cycle, "forkResult");
        } else {
        	mapKey = String.format("%s_%s_%s", getNumber(forkNodeId, proinst), cycle, "forkResult");
        }
    	// The value is stored as given; getItemForkResult casts it back to String, and the callers
    	// in this class pass strings.
    	proinst.setVariableLocal(mapKey, val);
    }
    
    /**
	 * 移除forkResult相关的变量
	 * @param forkNodeId 并行网关id
	 * @param cycle 网关执行次数
	 * @param proinst
	 */
	public static void removeForkResult(String forkNodeId, int cycle, ExecutionEntity proinst) {
		// Only the combined "<fork>_<cycle>_forkResult" key is removed; per-target keys written
		// with a targetNodeId are left as they are.
		String forkResultKey = String.format("%s_%s_%s", getNumber(forkNodeId, proinst), cycle, "forkResult");
		proinst.removeVariableLocal(forkResultKey);
	}
    
    /**
     * 获取聚合分支需要汇聚的net token数量
     * @param joinFlag 聚合分支标志 如71F881EA-71E9-11E9-82F4-0242C0A80055$1$71DB8E90-71E9-11E9-A416-0242C0A80055
     * @param proinst
     * @return 需要汇聚的net token数量
     */
    public static Object getNoOfShouldSurvive(String joinFlag, ExecutionEntity proinst) {
    	// Returns the raw Object, which is null when unset; updateVariJoinFlag checks for null
    	// before casting it to Integer.
    	return proinst.getVariableLocal(getJoinFlagHashCode(joinFlag, proinst) + "_" + "noOfShouldSurvive");
    }
    
    /**
     * 设置聚合分支需要汇聚的net token数量
     * @param joinFlag 聚合分支标志 如71F881EA-71E9-11E9-82F4-0242C0A80055$1$71DB8E90-71E9-11E9-A416-0242C0A80055
     * @param proinst
     */
    public static void setNoOfShouldSurvive(String joinFlag, ExecutionEntity proinst, int noOfShouldSurvive) {
    	// The key is the converted joinFlag plus "_noOfShouldSurvive", for example
    	// "N1$1$N2_noOfShouldSurvive".
    	proinst.setVariableLocal(getJoinFlagHashCode(joinFlag, proinst) + "_" + "noOfShouldSurvive", noOfShouldSurvive);
    }
    
    /**
     * 移除聚合分支需要汇聚的net token数量
     * @param joinFlag 聚合分支标志 如71F881EA-71E9-11E9-82F4-0242C0A80055$1$71DB8E90-71E9-11E9-A416-0242C0A80055
     * @param proinst
     */
    public static void removeNoOfShouldSurvive(String joinFlag, ExecutionEntity proinst) {
    	proinst.removeVariableLocal(getJoinFlagHashCode(joinFlag, proinst) + "_" + "noOfShouldSurvive");
    }
    
    /**
     * 获取当前流程已达聚合节点net token的数量
     * @param joinFlag 聚合分支标志 如71F881EA-71E9-11E9-82F4-0242C0A80055$1$71DB8E90-71E9-11E9-A416-0242C0A80055
     * @param proinst
     * @return 当前流程已达聚合节点net token的数量
     */
    public static Object getNoOfArrived(String joinFlag, ExecutionEntity proinst) {
    	// Null when no branch has arrived at this join flag yet.
    	return proinst.getVariableLocal(getJoinFlagHashCode(joinFlag, proinst)  + "_" + "noOfArrived");
    }
    
    /**
     * 设置当前流程已达聚合节点net token的数量
     * @param joinFlag 聚合分支标志 如71F881EA-71E9-11E9-82F4-0242C0A80055$1$71DB8E90-71E9-11E9-A416-0242C0A80055
     * @param proinst 当前流程的实例
     * @param noOfArrived 当前已达聚合节点net token的数量
     */
    public static void setNoOfArrived(String joinFlag, ExecutionEntity proinst, int noOfArrived) {
    	// The arrived count shares the converted joinFlag prefix with the other join variables, so
    	// removeJoinNodeVari can clear all of them by flag.
    	proinst.setVariableLocal(getJoinFlagHashCode(joinFlag, proinst)  + "_" + "noOfArrived", noOfArrived);
    }
    
    public static void removeNoOfArrived(String joinFlag, ExecutionEntity proinst) {
    	proinst.removeVariableLocal(getJoinFlagHashCode(joinFlag, proinst)  + "_" + "noOfArrived");
    }
    
    /**
     * 获取当前流程首个进入聚合分支的执行实例id
     * @param joinFlag 聚合分支标志 如71F881EA-71E9-11E9-82F4-0242C0A80055$1$71DB8E90-71E9-11E9-A416-0242C0A80055
     * @param proinst 当前流程的实例
     * @return 首个进入聚合分支的执行实例id
     */
    public static Object getFirstEnterJoinExecution(String joinFlag, ExecutionEntity proinst) {
    	return proinst.getVariableLocal(getJoinFlagHashCode(joinFlag, proinst) + "_" + "firstEnterJoinNodeExecution");
    }
    
    /**
     * 设置当前流程首个进入聚合分支的执行实例id
     * @param joinFlag 聚合分支标志 如71F881EA-71E9-11E9-82F4-0242C0A80055$1$71DB8E90-71E9-11E9-A416-0242C0A80055
     * @param proinst 当前流程的实例
     * @param executionId 首个进入聚合分支的执行实例id
     */
    public static void setFirstEnterJoinExecution(String joinFlag, ExecutionEntity proinst, Long executionId) {
    	// The execution id is stored as a Long, so readers of getFirstEnterJoinExecution receive
    	// that boxed type.
    	proinst.setVariableLocal(getJoinFlagHashCode(joinFlag, proinst) + "_" + "firstEnterJoinNodeExecution", executionId);
    }
    
    public static void removeFirstEnterJoinExecution(String joinFlag, ExecutionEntity proinst) {
    	proinst.removeVariableLocal(getJoinFlagHashCode(joinFlag, proinst) + "_" + "firstEnterJoinNodeExecution");
    }
    
    /**
     * 移除聚合分支节点的相关变量
     * @param joinFlag
     * @param proinst
     */
    public static void removeJoinNodeVari(String joinFlag, ExecutionEntity proinst) {
    	// Clears all three join variables for one joinFlag; the fork-side cycle, result and
    	// reject-key variables are not affected.
    	removeNoOfShouldSurvive(joinFlag, proinst);
    	removeNoOfArrived(joinFlag, proinst);
    	removeFirstEnterJoinExecution(joinFlag, proinst);
    }

    /**
     * 获取当前执行所在活动实例的聚合分支标志值
     * @param execution 当前执行
     * @param flowNodeId 节点id
     * @return 聚合分支标志 如71F881EA-71E9-11E9-82F4-0242C0A80055$1$71DB8E90-71E9-11E9-A416-0242C0A80055
     */
    public static String getJoinFlag(DelegateExecution execution, String flowNodeId) {
    	// The flag comes from the historic activity instance of the execution's current activity;
    	// flowNodeId does not affect the result.
    	HistoricActivityInstanceEntity actInst = Context.getCommandContext().getHistoricActivityInstanceEntityManager().findById(execution.getCurrentActInstId());
    	return actInst.getJoinFlag();
    }
    
    /**
     * 将旧joinFlag下的聚合分支变量迁移到新joinFlag下，并移除旧变量
     * @param newJoinFlag 当前提交的joinFlag
     * @param oldJoinFlag 上一个节点的joinFlag
     * @param proinst
     * @param executionId 执行实例id
     */
    public static void updateVariJoinFlag(String newJoinFlag, String oldJoinFlag, ExecutionEntity proinst, Long executionId) {
    	// The first-entering execution is always set to the given id, even if the old flag
    	// recorded another one.
    	setFirstEnterJoinExecution(newJoinFlag, proinst, executionId);
    	if(getNoOfShouldSurvive(oldJoinFlag, proinst) != null) {
    		// The expected count is copied only when it exists under the old flag, so an unset
    		// value stays unset under the new flag.
    		setNoOfShouldSurvive(newJoinFlag, proinst, (Integer)getNoOfShouldSurvive(oldJoinFlag, proinst));
    	}
        setNoOfArrived(newJoinFlag, proinst, (Integer)getNoOfArrived(oldJoinFlag, proinst));
        // The old variables are removed last, because the reads above still need them.
        removeJoinNodeVari(oldJoinFlag, proinst);
    }


	public static String getNumber(String nodeId,ExecutionEntity proinst) {
    	// "MAIN" is the pseudo fork id that updateForkResultVar uses for nodes outside any fork,
    	// and it is kept as is.
    	if("MAIN".equals(nodeId)) {
    		return nodeId;
    	}
		BpmnModel bp = ProcessDefinitionUtil.getBpmnModel(proinst.getProcessDefinitionId(), proinst.getProcessInstanceId());
		FlowElement elem = bp.getMainProcess().getFlowElement(nodeId);
    	// An id that is not found in the main process maps to "", so its keys lose that part, for
    	// example "_1_forkResult".
    	if(elem != null) {
    		return elem.getNumber();
    	}else {
    		return "";
    	}
	}

	public static String getJoinFlagHashCode(String joinFlag,ExecutionEntity proinst) {
    	//使用节点编码代替joinFlag中的节点id构造变量key
		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getBpmnModel(proinst.getProcessDefinitionId(),proinst.getProcessInstanceId()).getMainProcess();
		// The '$' is escaped because split takes a regex; segments 0 and 2 are looked up as node
		// ids and replaced by their numbers, and the middle segment is kept, so "A$1$B" with
		// numbers N1 and N2 becomes "N1$1$N2".
		String[] brachers = joinFlag.split("\\$");
		StringBuilder sb=new StringBuilder();
		sb.append(process.getFlowElement(brachers[0]).getNumber()).append("$").append(brachers[1]).append("$").append(process.getFlowElement(brachers[2]).getNumber());
		return sb.toString();
	}
    
    /**
	 * 若配对的并行网关有分支结果为驳回，则设置其汇聚节点的reject key
	 * @param process 流程定义
	 * @param curNode 当前节点
	 */
	public static void setJoinNodeRejectKey(kd.bos.workflow.bpmn.model.Process process, FlowNode curNode, ExecutionEntity proinst) {
		Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
		// Expects the current node to have a fork/join model entry that names its paired fork
		// node.
		NodeForkJoinModel model = models.get (curNode.getId());
		String forkNodeId = model.getPairForkNodeId ();
		// Results are checked for the fork's current entry cycle only, matching the cycle under
		// which setForkResult stored them.
		int enterCycle = getEnterForkCycle(forkNodeId, proinst);

		FlowNode forkNode = (FlowNode) process.getFlowElement(forkNodeId);
		if(forkNode == null) {
			return ;
		}
		List <SequenceFlow> outFlows = forkNode.getOutgoingFlows();
		for (SequenceFlow flow : outFlows) {
			// A single branch with the result "reject" is enough; the key value is "JOIN_" plus
			// the fork id, and the break writes it only once.
			if("reject".equals(getItemForkResult(forkNodeId, flow.getTargetFlowElement().getId() ,enterCycle, proinst))){
				String joinNodeRejectKey = "JOIN_" + forkNodeId;
				setJoinNodeRejectKey(forkNodeId, enterCycle, proinst, joinNodeRejectKey);
				break;
			}
		}
	}

	public static void markOtherBranchsEnd(kd.bos.workflow.bpmn.model.Process process,
		FlowNode curNode,
		ExecutionEntity execution,
		List<SequenceFlow> outgoingSequenceFlows){
		Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
		NodeForkJoinModel model = models.get (curNode.getId());
		// Acts only when the node has a fork/join model, its latest fork node is set, and that
		// fork's pass type after an inner reject is "all".
		if(model != null) {
			String forkNodeId = model.getLatestForkNode();
			if (WfUtils.isNotEmpty(forkNodeId) && "all".equals(((FlowNode) process.getFlowElement(forkNodeId)).getPassTypeAfterInnerReject())) {
				//如果存在其他分支还未流转到下个节点，则这些分支置为结束
				String targetNodeId = outgoingSequenceFlows.get(0).getTargetFlowElement().getId();
				NodeForkJoinModel targetModel = models.get(targetNodeId);
				//如果目标节点和当前节点不在同一个网关分支
				if (!model.getForkStructure().equals(targetModel.getForkStructure())) {
					//排除目标节点是最内层汇聚节点的情况
					if (!targetNodeId.equals(model.getLatestJoinNode())) {
						ForkNodeRejectListener.markOtherBranchsEnd(Context.getCommandContext(), execution, execution.getProcessInstanceId(), curNode.getId(), targetNodeId, "", "reject");
					}
				}
			}
		}
	}
    
    /**
	 * 若前一节点未流向全部出线，则对未流转且影响汇聚节点的分支发布NODE_WITHOUTJOIN事件
	 * @param flowNode 前一节点
	 * @param denyDispatchNotInEvt 是否禁止发布事件
	 * @param outgoingSequenceFlows 前一节点已流向的出线
	 * @param auditType 提交结果
	 * @param execution 实例信息 
	 */
	public static void dispatchNotInEvent(FlowNode flowNode, boolean denyDispatchNotInEvt, List<SequenceFlow> outgoingSequenceFlows, String auditType, ExecutionEntity execution) {
		// The process definition is loaded before the deny flag is checked.
		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
		if (denyDispatchNotInEvt) {
			return;
		}
		boolean needDispatch = true;
		// 动态驳回且结果为驳回时不需要处理
		if (flowNode instanceof AuditTask) {
			// A reject on an audit task with dynamic reject enabled suppresses the events.
			if ("reject".equals(auditType) && ((AuditTask) flowNode).isDynamicReject()) {
				needDispatch = false;
			}
		}
		// 跳转执行时不需要处理
		String executionType = Context.getCommandContext().getHistoricActivityInstanceEntityManager()
				.findById(execution.getCurrentActInstId()).getExecutionType();
		// The execution type comes from the current historic activity instance; "jump" also
		// suppresses the events.
		if ("jump".equals(executionType)){
			 needDispatch = false;
		}
		if (!needDispatch) {
			return;
		}
		// 节点到影响汇聚节点的来线映射
		Map<String, Set<String>> nodeAffectJoinFloes = process.getNodeAffectJoinNodeComeFlow();
		List<SequenceFlow> notLeaveFlow = new ArrayList<SequenceFlow>();
		List<String> enterFlow = new ArrayList<String>();
		// When every outgoing flow was taken, no branch can be missing, so the method returns
		// early; the check compares counts only.
		if(outgoingSequenceFlows.size() == flowNode.getOutgoingFlows().size()) {
			return;
		}
		for (SequenceFlow s : flowNode.getOutgoingFlows()) {
			// Dynamic flows are skipped, so they are neither counted as entered nor reported as
			// not taken.
			if(s.isDynamic()) {
				continue;
			}
			FlowNode target = (FlowNode) (s.getTargetFlowElement());
			String nodeId =  target.getId();
			// 已流转的出线
			if (outgoingSequenceFlows.contains(s)) {
				//如果目标节点是汇聚节点，则将此分支记录为可达
				if(target.getJoin() != null && target.getJoin() && "enterwhenallarrive".equals(target.getInSet())) {
					enterFlow.add(s.getId());
					continue;
				}
				// 对于不影响汇聚节点的分支节点，不需要处理
				if (nodeAffectJoinFloes.get(nodeId) == null) {
					continue;
				}
				// For other taken flows, all incoming join flows affected by the target node count
				// as entered.
				enterFlow.addAll(nodeAffectJoinFloes.get(nodeId));
			} else {
				notLeaveFlow.add(s);
			}
		}
		// Second pass over untaken flows: dispatch when the target is itself an all-arrive join,
		// or when any join incoming flow it affects is absent from enterFlow. For example, an
		// untaken target affecting {f1, f2} while taken branches added only f1 leaves f2 missing,
		// so the event fires.
		for(SequenceFlow s : notLeaveFlow) {
			boolean dispatch = false;
			FlowNode target = (FlowNode) (s.getTargetFlowElement());
			String nodeId =  target.getId();
			//目标节点是汇聚节点时直接发布事件
			if(target.getJoin() != null && target.getJoin() && "enterwhenallarrive".equals(target.getInSet())){
				dispatch = true;
			}else {
				Set<String> ontInFlows = nodeAffectJoinFloes.get(nodeId);
				if(ontInFlows == null) {
					// An untaken target that affects no join needs no event.
					continue;
				}
				for(String notIn : ontInFlows) {
					if(enterFlow.contains(notIn)){
						continue;
					}
					//存在未进入的来线时发布事件
					dispatch = true;
					break;
				}
			}
			if(dispatch) {
				FlowNode source = (FlowNode) (s.getSourceFlowElement());
				// 发布NODE_WITHOUTJOIN事件
				ActivitiActivityEvent notInEvent = ActivitiEventBuilder.createProcessJoinEvent(
						ActivitiEventType.NODE_WITHOUTJOIN, source.getId(), source.getName(),
						execution.getId(), execution.getProcessInstanceId(), execution.getProcessDefinitionId(),
						execution.getBusinessKey(), source, target.getId());
				// The event is built in every case but dispatched only while the engine's event
				// dispatcher is enabled.
				if (Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
					Context.getProcessEngineConfiguration().getEventDispatcher().dispatchEvent(notInEvent);
				}
			}
		}
	}
    
    /**
     * 根据审批结果维护所在并行分支的fork结果变量
     * @param flowNode 当前节点
     * @param proinst 当前进入流程实例信息
     * @param process 流程定义
     * @param auditType 审批结果
     * @param nextNodeId 下一节点id
     */
    public static void updateForkResultVar(FlowNode flowNode, ExecutionEntity proinst, kd.bos.workflow.bpmn.model.Process process, String auditType, String nextNodeId) {
    	// An empty audit result leaves all fork variables unchanged.
    	if(WfUtils.isEmpty(auditType)) {
    		return;
    	}
    	Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
    	NodeForkJoinModel model = models.get (flowNode.getId());
    	if(model != null) {
    		String structure = model.getForkStructure();
    		String forkNodeId = model.getLatestForkNode ();
    		// Nodes outside any fork record their result under "MAIN" with cycle 0, and no counter
    		// lookup is made.
    		forkNodeId = WfUtils.isEmpty(forkNodeId) ? "MAIN" : forkNodeId;
    		int enterCycle = "MAIN".equals(forkNodeId) ? 0 : getEnterForkCycle(forkNodeId, proinst);
            String forkFirstNode = "";
            // The text after the last '$' of the fork structure is used as the branch's first node
            // id, so "F$N3" gives "N3"; with no '$' the target is empty and the combined key is
            // written.
            if (structure.lastIndexOf('$') > -1) {
                // 通过分支结构获取fork网关的第一个item节点
            	forkFirstNode = structure.substring(structure.lastIndexOf('$') + 1);
            }
    		// The audit result overwrites the "emptyVal" placeholder that the fork wrote for this
    		// branch when it was entered.
    		setForkResult(forkNodeId, forkFirstNode, enterCycle, proinst, auditType);

    		//如果是网关内节点且被驳回，判断下一节点是否仍在同一分支
			if (!"MAIN".equals(forkNodeId) && "reject".equals(auditType)) {
				// A reject inside a fork marks the join unless the next node has the same fork
				// structure, meaning the reject stays within the branch.
				boolean flag = true;
				if(WfUtils.isNotEmpty(nextNodeId)){
					NodeForkJoinModel nm = models.get (nextNodeId);
					if(nm != null && model.getForkStructure().equals(nm.getForkStructure())){
						flag = false;
					}
				}
				if(flag){
            		// Here the reject key value is the current node's id, whereas
            		// setJoinNodeRejectKey(Process, ...) writes "JOIN_" plus the fork id.
            		setJoinNodeRejectKey(forkNodeId, enterCycle, proinst, flowNode.getId());
				}
    		}
    	}
    }
    
    /**
     * 在流程shunt中维护fork组件各分支的结果
     * @param flowNode 当前节点
     * @param outgoingSequenceFlows 出线
     */
    public static void setForkResult(FlowNode flowNode, List<SequenceFlow> outgoingSequenceFlows, ExecutionEntity proinst) {
    	// Nothing is written while the fork's cycle counter is zero, so the counter must be set
    	// before this call.
    	int enterCycle = getEnterForkCycle(flowNode.getId(), proinst);
    	if(enterCycle > 0) {
    		List <SequenceFlow> outFlows = flowNode.getOutgoingFlows();
    		for (SequenceFlow s : outFlows) {
    			// Taken branches get "emptyVal" and untaken ones "forkResult_notIn"; neither
    			// equals "reject", so setJoinNodeRejectKey(Process, ...) ignores them until an
    			// audit result replaces them.
    			if(outgoingSequenceFlows.contains(s)) {
    				//已流向的分支设置为emptyVal
                    setForkResult(flowNode.getId(), s.getTargetFlowElement().getId(), enterCycle, proinst, "emptyVal");
    			}else {
                    setForkResult(flowNode.getId(), s.getTargetFlowElement().getId(), enterCycle, proinst, "forkResult_notIn");
    			}
			}
    	}
    }
    
    public static boolean isForkNode(FlowNode flowNode) {
		// The Boolean flag is null-checked before unboxing, and a fork node also needs the out
		// setting "leavewhenallmeet".
		return flowNode.getFork() != null && flowNode.getFork() && "leavewhenallmeet".equals(flowNode.getOutSet());
	}

	public static boolean isJoinNode(FlowNode flowNode) {
		// This is the same join test that dispatchNotInEvent applies inline: a non-null true join
		// flag and the in setting "enterwhenallarrive".
		return flowNode.getJoin() != null && flowNode.getJoin() && "enterwhenallarrive".equals(flowNode.getInSet());
	}
    
}
