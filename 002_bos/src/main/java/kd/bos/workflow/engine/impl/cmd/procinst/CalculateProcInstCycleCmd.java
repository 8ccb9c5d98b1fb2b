/*
 * Rebuilds, from the historic activity instances of one process instance, a graph of Node objects
 * that keeps only the latest run of each activity after loops and rejections, and returns the
 * instances of that graph. execute indexes the instances by id and by source, loads reject
 * decisions from the comment table, then buildCycle walks the flows from the start-signal node and
 * calls calculate for each flow to link, replace or merge Nodes. A reject that leaves a fork
 * branch parks a deep copy of the older run in replacedNodeAndForkRemoveBranch, which later
 * calculate steps and the final collection in execute read and prune. All working state sits in
 * fields that execute fills and does not reset.
 */
package kd.bos.workflow.engine.impl.cmd.procinst;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 计算流程实例中循环节点后，最新的 节点、线 信息；
 */
public class CalculateProcInstCycleCmd implements Command<List<HistoricActivityInstanceEntity>>{
	
	private Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Process instance whose history is rebuilt.
	 */
	private Long procInstId;
	/**
	 * Optional actId; when non-empty, execute returns only the chain of instances leading back
	 * from the newest Node with this actId instead of all newest instances.
	 */
	private String currentNodeId;
	
	/**
	 * Reject-decision lookup filled by getComments: key is the task id as a string, value holds
	 * taskId, actInstId, actType, decisionType and actId; a later row with the same task id
	 * overwrites an earlier one.
	 */
	protected Map<String,Map<String,Object>> comments;
	
	/**
	 * Process model of the instance, used for fork structures when an instance has no forkPath.
	 */
	protected kd.bos.workflow.bpmn.model.Process process;
	
	/**
	 * Without currentNodeId the command returns every newest instance.
	 */
	public CalculateProcInstCycleCmd(Long procInstId){
		this.procInstId=procInstId;
	}

	public CalculateProcInstCycleCmd(Long procInstId, String currentNodeId) {
		this.procInstId=procInstId;
		this.currentNodeId=currentNodeId;
	}
		
	/**
	 * For each instance id, the instances whose sourceElementId equals it; every loaded instance
	 * gets at least an empty set, so a lookup by a loaded id is never null.
	 */
	protected Map<Long, Set<HistoricActivityInstanceEntity>> sourceActInsts = new HashMap<>();
	
	/**
	 * Instance id to instance, used to resolve a flow's targetElementId.
	 */
	protected Map<Long,HistoricActivityInstanceEntity> idActInsts = new HashMap<>();
	
	/**
	 * Root of the rebuilt graph; its fields are set from the StartSignalEvent instance in execute
	 * and stay null if there is none.
	 */
	protected final Node head = new Node();
	
	/**
	 * 循环后，会一直传递到下一次fork节点,用于标识是否需要替换节点；<br/>
	 * key=fork节点的actId，value=需要被替换的节点（该节点已经深度Copy）；<br/>
	 */
	protected Map<String,Node> replacedNodeAndForkRemoveBranch = new LinkedHashMap<>();
	
	/**
	 * Indexes the history, builds the graph, then collects the first Node met per actId in a
	 * forward walk from head; parked branch copies are walked afterwards to add actIds the main
	 * graph no longer holds. Any exception is logged with its stack trace and rethrown.
	 */
	@Override
	public List<HistoricActivityInstanceEntity> execute(CommandContext commandContext) {
		try {
			logger.info(String.format("start execute CalculateProcInstCycle, args procinstid=%s,currentNodeId=%s ", procInstId, currentNodeId));
			process = ProcessDefinitionUtil.getProcessByProcInstId(procInstId);
			// Without a process model there is nothing to build, so an empty list is returned.
			if(process == null) {
				return Collections.emptyList();
			}
			
			List<HistoricActivityInstanceEntity> allSortedActInsts = commandContext
					.getHistoricActivityInstanceEntityManager().findByProcessInstanceId(procInstId);
			
			// Builds both indexes in one pass; if several StartSignalEvent instances exist, the
			// last one becomes head.
			for (HistoricActivityInstanceEntity i : allSortedActInsts) {
				if("StartSignalEvent".equals(i.getActivityType())) {
					head.setActId(i.getActivityId());
					head.setActInstId(i.getId());
					head.setActInst(i);
				}
				
				Long key = i.getId();
				
				idActInsts.put(key, i);
				// 防止空指针
				Set<HistoricActivityInstanceEntity> vals = sourceActInsts.get(key);
				if(vals == null) {
					sourceActInsts.put(key, new HashSet<>());
				}
				
				// Registers the instance under its source id, creating the set when that source
				// has none yet.
				Set<HistoricActivityInstanceEntity> sourceVals = sourceActInsts.get((key = i.getSourceElementId()));
				if(sourceVals == null) {
					sourceVals = new HashSet<>();
					sourceActInsts.put(key, sourceVals);
				}
				sourceVals.add(i);
			}
			
			// Reject decisions must be loaded before buildCycle, since calculate reads them
			// through isReject.
			comments = getComments();
			
			buildCycle(head);

			logger.info("calculate over ! get need data then!");
			
			List<HistoricActivityInstanceEntity> newestActInsts = new ArrayList<>();

			Map<String, Node> newestNodeMap=new HashMap<>();
			// The depth-first forward walk keeps the first Node reached per actId, so a Node that
			// replaced an older run in the graph is the one collected.
			collectNewestInst(head, newestActInsts, newestNodeMap);

			logger.info(String.format("head data - %s", WfUtils.listToString(newestNodeMap.keySet(), "->")));
			
			// 处理 fork 节点出现评论决策，打回时，被删除的混合网关之后的线；
			if(!replacedNodeAndForkRemoveBranch.isEmpty()) {
				List<String> forkIds = new LinkedList<>(replacedNodeAndForkRemoveBranch.keySet());
				
				logger.info(String.format("replacedNodeAndForkRemoveBranch result is %s", WfUtils.listToString(forkIds, ",")));
				// 长路径在前，短路径在后；
				forkIds.sort(new Comparator<String>() {
					
					@Override
					public int compare(String j, String k) {
						return k.split("\\$").length-j.split("\\$").length;
					}
				});

				// 从被替换（已Copy）的节点中补充收集最新实例:
				Node preNode = head;
				// preNode starts at head and moves to each copy whose start Node was found, so
				// later, shorter ids are searched from there.
				for(String forkId:forkIds) {
					Node cnode = replacedNodeAndForkRemoveBranch.get(forkId);
					Node splitNode = getTargetNodeFromHead(preNode, cnode.getActId());
					// When the copied Node cannot be reached forward from preNode, the walk starts
					// from the copy's own Node carrying head's actId; otherwise the copy is walked
					// from the copied Node itself.
					if(splitNode == null){
						cnode = getTargetNode(cnode, head.getActId());
						if(cnode != null) {
							preNode = cnode;
							collectNewestInst(cnode, newestActInsts, newestNodeMap);
						}
					}else {
						collectNewestInst(cnode, newestActInsts, newestNodeMap);
					}
				}
			}
			
			// With a currentNodeId the result is replaced by the backward chain from that Node; an
			// unknown id yields an empty list.
			if(WfUtils.isNotEmpty(currentNodeId)) {
				newestActInsts = new ArrayList<>();
				Node targetNode = newestNodeMap.get(currentNodeId);
				if (targetNode != null) {
					getPreInst(targetNode, newestActInsts, newestNodeMap);
				}
			}
			
			return newestActInsts;
		} catch (Exception e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
			throw e;
		}
	}

	/**
	 * An actId already in newestNodeMap is not added again, but its successors are still visited,
	 * so a shared successor is walked once per path that reaches it.
	 */
	private void collectNewestInst(Node node, List<HistoricActivityInstanceEntity> newestActInsts, Map<String, Node> newestNodeMap) {
		if(!newestNodeMap.containsKey(node.getActId())) {
			newestNodeMap.put(node.getActId(), node);
			newestActInsts.add(node.getActInst());
		}
		for(Node n:node.getNextNodes()) {
			collectNewestInst(n, newestActInsts, newestNodeMap);
		}
	}
	
	/**
	 * Adds node's instance, then recurses into each predecessor whose instance is not yet in the
	 * list, so every instance appears once even where branches join; newestNodeMap is passed along
	 * but not read.
	 */
	private void getPreInst(Node node, List<HistoricActivityInstanceEntity> newestActInsts, Map<String, Node> newestNodeMap) {
		newestActInsts.add(node.getActInst());
		for(Node p:node.getPreNodes()) {
			if(!newestActInsts.contains(p.getActInst())) {
				getPreInst(p, newestActInsts, newestNodeMap);
			}
		}
	}
	
	/**
	 * Reads the comment records of this process instance joined to their activity instance by task
	 * id, keeping only rows with a non-empty task id; the DataSet is closed by try-with-resources.
	 */
	private Map<String,Map<String,Object>> getComments(){
		String sql = "select b.fid actInstId, b.FACTTYPE actType, a.FDECISIONTYPE decisionType, a.FTASKID taskId, a.FACTIVITYID actId from t_wf_hicomment a "
				+ "LEFT JOIN t_wf_hiactinst b on a.FTASKID = b.FTASKID "
				+ "where a.FTYPE = 'comment' and a.FPROCINSTID = ?";
		Object[] params = new Object[] { procInstId };
		Map<String,Map<String,Object>> comments = new HashMap<>();
		try (DataSet ds = DB.queryDataSet("wfs.calculateCycle", DBRoute.workflow, sql, params)) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row r = iter.next();
				Long taskId = r.getLong("taskId");
				if (WfUtils.isNotEmpty(taskId)) {
					Map<String, Object> comment = new HashMap<>();
					comment.put("taskId", taskId);
					comment.put("actInstId", r.getLong("actInstId"));
					comment.put("actType", r.getString("actType"));
					comment.put("decisionType", r.getString("decisionType"));
					comment.put("actId", r.getString("actId"));
					comments.put(String.valueOf(taskId), comment);
				}
			}
		}
		return comments;
	}
	
	/**
	 * Queue-driven walk from head: for each dequeued Node every outgoing instance must be a
	 * SequenceFlow, else a KDException is thrown; the flow's target instance is wrapped into a
	 * fresh Node and linked by calculate. After each target the queue is re-sorted by end time,
	 * earliest first and unfinished Nodes last, so the graph grows in execution order.
	 */
	public void buildCycle(Node head){
		LinkedList<Node> queue = new LinkedList<Node>();
		queue.add(head);
		while(!queue.isEmpty()){ 
			Node node = queue.poll();
			Long id = node.getActInstId();
			Set<HistoricActivityInstanceEntity> targets = sourceActInsts.get(id);
			for(HistoricActivityInstanceEntity i:targets){
				if(!"SequenceFlow".equals(i.getActivityType())){
					logger.debug(String.format("流程数据有错误，【%s】的souceElement为【%s】！", i.getId(), node.getActId()));
					throw new KDException(WFErrorCode.engineError());
				}
				// The flow itself is not kept as a Node; the graph links activity instances
				// directly.
				HistoricActivityInstanceEntity actInst = idActInsts.get(i.getTargetElementId());
				Node targetNode = warpActInst(actInst);
				calculate(queue, node, targetNode);
				// List.sort is stable, so Nodes with equal end times keep their queue order,
				// including a front insertion made by addQueue.
				queue.sort(new Comparator<Node>() {

					@Override
					public int compare(Node n1, Node n2) {
						Date dn1;
						if((dn1 = n1.getActInst().getEndTime())  == null) {
							return 1;
						}
						
						Date dn2;
						if((dn2 = n2.getActInst().getEndTime())  == null) {
							return -1;
						}
						
						return dn1.compareTo(dn2);
					}
				});
			}
		}
	}
	
	/**
	 *  
	 *  当前节点与【最新】的下个节点的联系；
	 * 
	 * @param queue			待计算的节点队列；
	 * 
	 * @param curNode	
	 * 		现有的节点；
	 * @param targetNode
	 * 		已执行的后续节点；
	 */
	private void calculate(LinkedList<Node> queue, Node curNode, Node targetNode) {
		// Six cases are tried in order: a reject leaving a fork branch, a reject back to a user
		// task, a second arrival at a join already reached from the same node, a second arrival
		// from a Yunzhijia task, a continuation from a fork with a parked copy, and the default
		// link.
		logger.info(String.format("execting calculate: curNode=%s, targetNode=%s, queue=%s ;"
				, curNode.getActId(), targetNode.getActId(), WfUtils.listToString(queue, ",")));
		
		boolean reject = isReject(curNode, comments);
		// Non-null only when the target lies outside the current Node's fork scope; it is then the
		// branch start Node under the fork.
		Node forkBranchNode = getForkBranchNode(curNode, targetNode);
		
		if(reject && forkBranchNode != null) {
			// "reject" sends only this branch back, "all" the whole fork.
			String rejectStrategy = getForkNodeRejectStrategy(forkBranchNode);
			
			// 被迭代的Node；
			Node replacedNode = getTargetNode(curNode, targetNode.getActId());
			
			// Branch-only reject: the branch is cut from its fork, a deep copy of the older run is
			// parked under the fork's actId, and then targetNode takes the older Node's
			// predecessors; the copy is taken before replaceNode so it keeps the links replaceNode
			// changes.
			if("reject".equals(rejectStrategy)) {
				// 来自分支节点的打回；
				Node forkNode = forkBranchNode.getPreNodes().get(0);
				if(replacedNode != null) {
					logger.info("enter fork-enteraginetofork");
					forkNode.removeNextNode(forkBranchNode);
					forkBranchNode.removePreNode(forkNode);
					Node copyedReplaceNode = nodeCopy(replacedNode, queue);
					replaceNode(replacedNode, targetNode);
					replacedNodeAndForkRemoveBranch.put(forkNode.getActId(), copyedReplaceNode);
				}else {
					// Without an older run of the target behind curNode, the target is simply
					// linked after curNode.
					logger.error("enter fork-enteraginetofork errorfork");
					curNode.addNextNode(targetNode);
					targetNode.addPreNode(curNode);
				}
			}else {
				// Whole-fork reject: parked copies whose fork path contains the target's fork path
				// are dropped, while an entry whose fork Node is not found in its copy is kept;
				// the older run is then replaced, or the target linked if there is none.
				logger.info("enter fork-enteraginetoall");
				// 删除 所有在打回后，的需要继续被替换的node；
				Iterator<Entry<String, Node>> iter = replacedNodeAndForkRemoveBranch.entrySet().iterator();
				while(iter.hasNext()) {
					Entry<String,Node> entry = iter.next();
					Node forkNode = getTargetNodeFromHead(entry.getValue(), entry.getKey());
					// 判断当前决策 targetNode 是否在替换节点列表外；
					if(forkNode != null && getForkPath(forkNode).contains(getForkPath(targetNode))) {
						iter.remove();
						logger.info("remove replacedNodeAndForkRemoveBranch - " + entry.getKey());
					}
				}
				
				if(replacedNode != null) {
					replaceNode(replacedNode, targetNode);
				}else {
					logger.error("enter fork-enteraginetoall errorfork");
					curNode.addNextNode(targetNode);
					targetNode.addPreNode(curNode);
				}
			}
			
			// The target is queued in every fork-reject outcome.
			addQueue(queue, targetNode);
		}else if(reject && "UserTask".equals(targetNode.getActInst().getActivityType())){
			logger.info("enter reject to usertask");
			Set<HistoricActivityInstanceEntity> flows = sourceActInsts.get(targetNode.getActInstId());
			Node nnextNode = null;
			if(flows != null && flows.size()==1) {
				HistoricActivityInstanceEntity nnextActInst = idActInsts.get(flows.iterator().next().getTargetElementId());
				// 目标节点的唯一后续节点即为当前节点；
				if(nnextActInst.getActivityId().equals(curNode.getActId())) {
					logger.info("userTask deal to reject-node");
					nnextNode = warpActInst(nnextActInst);
					// nnextNode takes curNode's predecessors; curNode keeps its own lists.
					replaceNode(curNode, nnextNode);
				}
			}
			Node replacedNode = getTargetNode(curNode, targetNode.getActId());
			if(nnextNode != null) {
				// nnext 在循环中，也已经被处理过
				if(replacedNode != null) {
					// 如果被打回节点，之前已经被处理过了；
					replacedNode.setActInst(targetNode.getActInst());
					replacedNode.setActInstId(targetNode.getActInstId());
					// 被打回节点已经被处理过；作为curNode出现；
					addQueue(queue, nnextNode);
				}else {
					logger.info("reject Node is never deal");
				}
			}else {
				// When the target did not lead straight back to curNode, the reject is handled
				// like a plain step.
				defaultContinue(curNode, targetNode);
				addQueue(queue, targetNode);
			}
		}else if((WfUtils.isNotEmpty(targetNode.getActInst().getJoinFlag())
				&& getTargetNode(curNode, targetNode.getActInst().getJoinFlag().split("\\$")[0]) != null
				&& getTargetNodeFromHead(getTargetNode(curNode, targetNode.getActInst().getJoinFlag().split("\\$")[0]), targetNode.getActId()) != null)){
			// 处理 join-node 和 yunzhijia-node 从一个节点出发，不同分支两次（构建线）走到当前节点的问题；
			logger.info("is joinNode and others is deal .");
			// Example: joinFlag "F$x" gives "F"; if a Node F lies behind curNode and a Node with
			// the target's actId is already reachable forward from F, the fresh target Node only
			// records curNode as predecessor and is neither linked forward nor queued.
			targetNode.addPreNode(curNode);
		}else if((curNode.getActId().contains("YunzhijiaTask")
				&& getTargetNode(curNode, targetNode.getActId()) != null)){
			// Same for a Yunzhijia activity id: a target already present behind curNode is not
			// linked forward or queued again.
			logger.info("is yzjNode and others is deal .");
			targetNode.addPreNode(curNode);
		}else if(replacedNodeAndForkRemoveBranch.containsKey(curNode.getActId())){
			String actId = curNode.getActId();
			String nodePath = getForkPath(curNode);
			String nextNodePath = getForkPath(targetNode);
			// Example: curNode path "A" and target path "A$B"; "A$B" contains "A$", so the target
			// is inside the fork.
			if(nextNodePath.contains(String.format("%s$", nodePath)) && getTargetNode(curNode, targetNode.getActId()) != null) {
				logger.info("enter fork branch only leave with reject-branch, and delete replacedNodeAndForkRemoveBranch");
				// 进行合并线条;
				// 原始分支的Node
				Node copyHead = replacedNodeAndForkRemoveBranch.get(actId);
				// Finds the copied fork Node itself inside the parked copy.
				Node beforeForkNode = getTargetNodeFromHead(copyHead, actId);
				
				targetNode.addPreNode(curNode);
				curNode.addNextNode(targetNode);
				
				if(beforeForkNode != null) {
					// Iterates over a copy of the list because the loop removes from
					// beforeForkNode's successors.
					for(Node n:new ArrayList<>(beforeForkNode.getNextNodes())) {
						curNode.addNextNode(n);
						n.removePreNode(beforeForkNode);
						beforeForkNode.removeNextNode(n);
						n.addPreNode(curNode);
					}
					replacedNodeAndForkRemoveBranch.remove(actId);
				}else {
					defaultContinue(curNode, targetNode);
				}
			}else {
				logger.info("fork branch reject and reject again !");
				defaultContinue(curNode, targetNode);
			}
			addQueue(queue, targetNode);
		}else {
			logger.info("enter default calculate .");
			defaultContinue(curNode, targetNode);
			addQueue(queue, targetNode);
		}
	}
	
	/**
	 * If a Node with the same actId already lies behind node, this is a loop: nextNode takes over
	 * that Node's predecessors, and node is linked only if it was one of them; otherwise node and
	 * nextNode are linked both ways.
	 */
	private void defaultContinue(Node node, Node nextNode) {
		Node beforeNextNode = getTargetNode(node, nextNode.getActId());
		if(beforeNextNode != null) {
			replaceNode(beforeNextNode, nextNode);
		}else {
			nextNode.addPreNode(node);
			node.addNextNode(nextNode);
		}
	}
	
	private void addQueue(LinkedList<Node> queue, Node nextNode) {
		// With no parked fork copy the queue is first-in first-out; otherwise the Node goes to the
		// front, before buildCycle re-sorts the queue by end time.
		if(replacedNodeAndForkRemoveBranch.isEmpty()) {
			queue.add(nextNode);
		}else {
			queue.addFirst(nextNode);
		}
	}
	
	/**
	 * oldNode's own pre and next lists are not changed and its successors are not moved to
	 * newNode.
	 */
	private void replaceNode(Node oldNode, Node newNode) {
		for(Node pre:oldNode.getPreNodes()) {
			newNode.addPreNode(pre);
			pre.removeNextNode(oldNode);
			pre.addNextNode(newNode);
		}
	}
	
	/**
	 * 当前节点的决策类型是否为reject；
	 * 
	 * @param node
	 * @param comments
	 * 
	 * @return 是否为拒绝决策；
	 */
	private boolean isReject(Node node, Map<String,Map<String,Object>> comments) {
		// The parent task id is tried first, so a sub-task's decision is looked up under its
		// parent; the own task id is used when there is no parent.
		Long taskId = node.getActInst().getParentTaskId();
		taskId = WfUtils.isEmpty(taskId) ? node.getActInst().getTaskId() : taskId;
		if(WfUtils.isEmpty(taskId)) {
			return false;
		}
		Map<String,Object> c = comments.get(String.valueOf(taskId));
		if(c == null) {
			return false;
		}
		
		return "reject".equals(c.get("decisionType"));
	}
	
	/**
	 * 来自于 Fork 分支
	 * 
	 * @param node
	 * @param nextNode
	 * @return
	 */
	private Node getForkBranchNode(Node node, Node nextNode) {
		// A missing path is filled from the process model, but only one of the two: the target's
		// if it is empty and modelled, otherwise the current Node's.
		String forkPath = node.getActInst().getForkPath();
		String nextForkPath = nextNode.getActInst().getForkPath();
		if(WfUtils.isEmpty(forkPath) || WfUtils.isEmpty(nextForkPath)) {
			Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
			NodeForkJoinModel model = models.get(nextNode.getActId());
			if(WfUtils.isEmpty(nextForkPath) && model != null) {
				nextForkPath = model.getForkStructure();
			}else {
				model = models.get(node.getActId());
				forkPath = WfUtils.isEmpty(forkPath) && model != null ? model.getForkStructure() : forkPath;
			}
		}
		
		// A target whose path contains the current path stays in the same fork scope or goes
		// deeper, so it is no branch exit.
		if(WfUtils.isEmpty(forkPath) || WfUtils.isEmpty(nextForkPath) || nextForkPath.contains(forkPath)) {
			return null;
		}

		// Takes the current path after the target's path and one separator; current "F$B" and
		// target "F" give "B", which is then searched backward from node.
		String forkBranchNodeId = forkPath.substring(nextForkPath.length()+1);
		return getTargetNode(node, forkBranchNodeId);
	}
	
	/**
	 * 
	 * 取节点实例的 forkPath，为空时取流程模型中的 forkStructure；
	 * 
	 * @param node
	 * @return
	 */
	private String getForkPath(Node node) {
		String forkPath = node.getActInst().getForkPath();
		if(WfUtils.isEmpty(forkPath)) {
			NodeForkJoinModel model = process.getForkJoinModels().get(node.getActId());
			if(model != null) {
				forkPath = model.getForkStructure();
			}
		}
		
		// Returns an empty string rather than null, so callers can call contains on the result.
		return forkPath==null?"":forkPath;
	}
	
	private String getForkNodeRejectStrategy(Node branchNode) {
		// The fork is the branch Node's first predecessor; with fewer than two branches the reject
		// counts for the whole fork.
		Node forkNode = branchNode.getPreNodes().get(0);
		List<Node> nextNodes = forkNode.getNextNodes();
		
		if(nextNodes.size() < 2) {
			return "all";
		}
		
		// Picks the branch other than branchNode among the first two, compared by actId.
		Node otherBranchNode = nextNodes.get(0);
		if(otherBranchNode.getActId().equals(branchNode.getActId())) {
			otherBranchNode = nextNodes.get(1);
		}
		
		HistoricActivityInstanceEntity actInst = otherBranchNode.getActInst();
		// 沿其他分支查找，遇到该 fork 对应的 join 时按分支打回处理；
		while(!"cancel".equals(actInst.getExecutionType())) {
			if(actInst.getJoinFlag().contains(forkNode.getActId())) {
				return "reject";
			}else if(otherBranchNode.getNextNodes().isEmpty()) {
				return snifferInActInsts(actInst, forkNode.getActId());
			}else {
				otherBranchNode = otherBranchNode.getNextNodes().get(0);
				actInst = otherBranchNode.getActInst();
			}
		}
		
		return "all";
	}
	
	/**
	 * Continues in the raw history from actInst by taking the first instance registered with it as
	 * source at each step: no successor gives "reject", a cancelled one gives "all", and one whose
	 * joinFlag contains forkNodeId gives "reject". The joinFlag test applies only to successors,
	 * never to the starting actInst.
	 */
	private String snifferInActInsts(HistoricActivityInstanceEntity  actInst, String forkNodeId) {
		do {
			Set<HistoricActivityInstanceEntity> flows = sourceActInsts.get(actInst.getId());
			if(flows == null || flows.isEmpty()) {
				return "reject";
			}
			actInst = flows.iterator().next();
			// 被取消时按全部打回处理；
			if("cancel".equals(actInst.getExecutionType())) {
				return "all";
			}
		}while(!actInst.getJoinFlag().contains(forkNodeId));
		
		return "reject";
	}
	
	/**
	 * 以 start 为出发点，<br/>
	 * 检索 目标节点 targetActId，并返回该节点的引用；<br/>
	 * @param start
	 * @param targetActId
	 * @return
	 */
	@SuppressWarnings("null")
	private Node getTargetNode(Node start, String targetActId) {
		// Depth-first search backward over predecessors, testing start itself first; returns the
		// first Node with targetActId, or null when no path holds one.
		if(start.getActId().equals(targetActId)) {
			return start;
		}
		List<Node> preNodes = start.getPreNodes();
		Node n = null;
		for (Node node : preNodes) {
			if(targetActId.equals(node.getActId())) {
				return node;
			}else if((n = getTargetNode(node, targetActId)) != null) {
				return n;
			}
		}

		return n;
	}
	
	/**
	 * 以 start 为出发点，沿后续节点<br/>
	 * 检索 目标节点 targetActId，并返回该节点的引用；<br/>
	 * @param start
	 * @param targetActId
	 * @return
	 */
	@SuppressWarnings("null")
	private Node getTargetNodeFromHead(Node start, String targetActId) {
		// Depth-first search forward over successors; unlike getTargetNode, start itself is not
		// tested, so a match on start is found only if it is reached again.
		List<Node> preNodes = start.getNextNodes();
		Node n = null;
		for (Node node : preNodes) {
			if(targetActId.equals(node.getActId())) {
				return node;
			}else if((n = getTargetNodeFromHead(node, targetActId)) != null) {
				return n;
			}
		}

		return n;
	}
	
	/**
	 * 从数据库取到的实例数据处理；
	 * 
	 * @param actInst
	 * @return
	 */
	public Node warpActInst(HistoricActivityInstanceEntity actInst) {
		// Each call makes a new Node with no links, even for an instance already wrapped.
		Node node = new Node();
		node.setActId(actInst.getActivityId());
		node.setActInstId(actInst.getId());
		node.setActInst(actInst);
		
		// 云之家任务按父任务id分组，其他按 joinFlag 分组；
		if("YunzhijiaTask".equals(actInst.getActivityType())) {
			node.setGroupKey(String.valueOf(actInst.getParentTaskId()));
		}else if(WfUtils.isNotEmpty(actInst.getJoinFlag())){
			node.setGroupKey(actInst.getJoinFlag());
		}
		
		return node;
	}
	
	/**
	 * 对节点进行深度copy；
	 * 
	 * @param node
	 * @param queue
	 * @return
	 */
	public Node nodeCopy(Node node, LinkedList<Node> queue){
		// Three passes: make one copy per actId of everything connected to node through
		// predecessors and successors, point the copies' links at copies, then swap originals in
		// the queue for their copies.
		Map<String,Node> copyNodeMap = new HashMap<>();
		Map<String,Node> nodeMap = new HashMap<>();
		
		createCopyNode(node, copyNodeMap, nodeMap);
		// 构建指针，指向新的Node
		buildPointer(copyNodeMap, nodeMap);
		// Returns the copy of node itself.
		Node copyedNode = copyNodeMap.get(node.getActId());
		
		chanageQueueNode(copyNodeMap, nodeMap, copyedNode, queue);
		
		return copyedNode;
	}
	
	/**
	 * 将队列中的原节点替换为复制后的节点；
	 * 
	 * @param copyNodeMap
	 * @param nodeMap
	 * @param copyedNode
	 * @param queue
	 */
	private void chanageQueueNode(Map<String,Node> copyNodeMap, Map<String,Node> nodeMap, Node copyedNode, LinkedList<Node> queue) {
		// Walks forward from the copy; each original still queued is removed and its copy appended
		// at the end.
		Node node = nodeMap.get(copyedNode.getActId());
		if(queue.contains(node)) {
			queue.remove(node);
			queue.add(copyedNode);
		}
		for(Node n:copyedNode.getNextNodes()) {
			chanageQueueNode(copyNodeMap, nodeMap, n, queue);
		}
	}
	
	/**
	 * Links are rebuilt by actId, so each copy points only to copies, never to original Nodes.
	 */
	private void buildPointer(Map<String,Node> copyNodeMap, Map<String,Node> nodeMap) {
		for(Entry<String,Node> entry:copyNodeMap.entrySet()) {
			Node coypedNode = entry.getValue();
			Node node = nodeMap.get(entry.getKey());
			for(Node p:node.getPreNodes()) {
				coypedNode.addPreNode(copyNodeMap.get(p.getActId()));
			}
			
			for(Node n:node.getNextNodes()) {
				coypedNode.addNextNode(copyNodeMap.get(n.getActId()));
			}
		}
	}
	
	/**
	 * 构建所有的节点实例，防止重复引用；
	 * 
	 * @param node
	 * @param copyNodeMap
	 * @param nodeMap
	 */
	private void createCopyNode(Node node, Map<String,Node> copyNodeMap, Map<String, Node> nodeMap) {
		// Visits everything connected through both link directions; copies are keyed by actId, so
		// Nodes sharing an actId share one copy, and nodeMap keeps the Node seen last for that
		// actId.
		String actId = node.getActId();
		Node copyNode = copyNodeMap.get(actId);
		nodeMap.put(actId, node);
		
		if(copyNode == null) {
			copyNode = node.copy();
			copyNodeMap.put(node.getActId(), copyNode);
		}
		
		for(Node p:node.getPreNodes()) {
			if(!copyNodeMap.containsKey(p.getActId())) {
				createCopyNode(p, copyNodeMap, nodeMap);
			}
		}
		
		for(Node n:node.getNextNodes()) {
			if(!copyNodeMap.containsKey(n.getActId())) {
				createCopyNode(n, copyNodeMap, nodeMap);
			}
		}
		
	}
	
	/**
	 * Graph vertex for one activity instance; the add and remove methods touch only one list, so
	 * callers update both directions themselves.
	 */
	final class Node{
		
		private String actId;
		
		private Long actInstId;
		
		// 用于执行 正确的计算；
		// 例如：遇到 混合网关Join 时，需要结合 forkPath 和 actId 进行计算；
		private HistoricActivityInstanceEntity actInst;
		
		/**
		 * Grouping key set by warpActInst and carried over by copy.
		 */
		private String groupKey;
		
		private LinkedList<Node> preNodes = new LinkedList<>();
		
		private LinkedList<Node> nextNodes = new LinkedList<>();
		
		/**
		 * Copies the scalar fields and shares the same instance object; pre and next lists start
		 * empty and are filled by buildPointer.
		 */
		public Node copy() {
			Node clone = new Node();
			clone.setActId(getActId());
			clone.setActInst(getActInst());
			clone.setActInstId(getActInstId());
			clone.setGroupKey(getGroupKey());
			return clone;
		}

		public String getActId() {
			return actId;
		}

		public void setActId(String actId) {
			this.actId = actId;
		}

		public Long getActInstId() {
			return actInstId;
		}

		public void setActInstId(Long actInstId) {
			this.actInstId = actInstId;
		}

		public String getGroupKey() {
			return groupKey;
		}

		public void setGroupKey(String groupKey) {
			this.groupKey = groupKey;
		}

		public List<Node> getPreNodes() {
			return preNodes;
		}
		
		public void addPreNode(Node preNode) {
			preNodes.add(preNode);
		}
		
		/**
		 * Removes the first occurrence by equals; Node does not override equals, so removal is by
		 * identity.
		 */
		public boolean removePreNode(Node preNode) {
			return preNodes.remove(preNode);
		}

		public List<Node> getNextNodes() {
			return nextNodes;
		}

		public void addNextNode(Node nextNode) {
			nextNodes.add(nextNode);
		}
		
		public boolean removeNextNode(Node nextNode) {
			return nextNodes.remove(nextNode);
		}

		public HistoricActivityInstanceEntity getActInst() {
			return actInst;
		}

		public void setActInst(HistoricActivityInstanceEntity actInst) {
			this.actInst = actInst;
		}

		@Override
		public String toString() {
			return String.format("(actId=%s;id=%s)", actId, actInstId);
		}
	}

}
