package kd.bos.workflow.bpmn.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.domain.model.NodeForkJoinModel;

/**
 * What a process's flows imply: the fork/join pairs, the branch of every node and the nodes of
 * every boundary event. A fork is a node marked fork that leaves when all flows meet; a join is a
 * node marked join that enters when all flows arrive (the pairs the validator counts).
 */
class ProcessStructure {

	private final Map<String, NodeForkJoinModel> forkJoinModels = new LinkedHashMap<>();

	private final Map<String, Set<String>> nodeAffectJoinNodeComeFlow = new HashMap<>();

	private final Map<String, List<FlowNode>> boundaryNodes = new LinkedHashMap<>();

	ProcessStructure(Process process) {
		// Only the top level is walked. Nodes inside a sub-process get no fork/join model here.
		List<FlowNode> nodes = process.findFlowElementsOfType(FlowNode.class, false);
		Set<String> mainReach = walkForks(process, nodes);
		for (FlowNode node : nodes) {
			// A node that no start event reaches gets a model built from its id alone.
			forkJoinModels.computeIfAbsent(node.getId(), NodeForkJoinModel::new);
		}
		for (NodeForkJoinModel model : forkJoinModels.values()) {
			// A fork whose branches never reached a join is rejected here, after the walk has set
			// every pair it could.
			if (model.isForkNode() && model.getPairJoinNodeId() == null) {
				throw new IllegalStateException("fork without join: " + model.getNodeId());
			}
			if (model.getLatestForkNode() != null) {
				// Every pair is set by now, so this looks up the join that closes the innermost
				// fork around the node.
				model.setLatestJoinNode(forkJoinModels.get(model.getLatestForkNode()).getPairJoinNodeId());
			}
		}
		collectAffectedJoinFlows(process);
		collectBoundaryNodes(nodes, mainReach);
	}

	static boolean isFork(FlowNode node) {
		return Boolean.TRUE.equals(node.getFork()) && FlowNode.OUTSET_LEAVEWHENALLMEET.equals(node.getOutSet());
	}

	static boolean isJoin(FlowNode node) {
		return Boolean.TRUE.equals(node.getJoin()) && FlowNode.INSET_ENTERWHENALLARRIVE.equals(node.getInSet());
	}

	/**
	 * Breadth first from the start events; each node keeps the branch path it is first reached on.
	 */
	private Set<String> walkForks(Process process, List<FlowNode> nodes) {
		Map<String, List<String[]>> paths = new HashMap<>();
		Deque<FlowNode> queue = new ArrayDeque<>();
		for (FlowNode node : nodes) {
			if (node instanceof StartEvent) {
				paths.put(node.getId(), new ArrayList<>());
				queue.add(node);
			}
		}
		while (!queue.isEmpty()) {
			FlowNode node = queue.poll();
			// This works on a copy so the path stored for this node stays unchanged.
			List<String[]> path = new ArrayList<>(paths.get(node.getId()));
			NodeForkJoinModel model = new NodeForkJoinModel(node.getId());
			if (isJoin(node)) {
				if (path.isEmpty()) {
					throw new IllegalStateException("join without fork: " + node.getId());
				}
				// A join closes the innermost open fork. Breadth-first order means that fork was
				// already visited, so its model exists.
				String forkId = path.remove(path.size() - 1)[0];
				model.setJoinNode(true);
				model.setPairForkNodeId(forkId);
				forkJoinModels.get(forkId).setPairJoinNodeId(node.getId());
			}
			// The fork was popped first, so a join gets the structure of the level outside its
			// pair. For example, a join closing the fork at F records "#M", not "#M$B2".
			model.setForkStructure(structureOf(path));
			model.setLatestForkNode(path.isEmpty() ? null : path.get(path.size() - 1)[0]);
			boolean fork = isFork(node);
			model.setForkNode(fork);
			forkJoinModels.put(node.getId(), model);
			for (SequenceFlow flow : node.getOutgoingFlows()) {
				FlowElement target = flow.getTargetFlowElement();
				// The first path to reach a node wins. Nodes already reached are not queued again,
				// which also ends cycles.
				if (!(target instanceof FlowNode) || paths.containsKey(target.getId())) {
					continue;
				}
				List<String[]> next = new ArrayList<>(path);
				if (fork) {
					// Leaving fork F for B2 adds [F, B2], so B2's structure is "#M$B2" and its
					// latest fork is F.
					next.add(new String[] {node.getId(), target.getId()});
				}
				paths.put(target.getId(), next);
				queue.add((FlowNode) target);
			}
		}
		// Every node reached from a start event, used to stop boundary branches at the main path.
		return paths.keySet();
	}

	/**
	 * The main path's mark, then "$" and the first node of each enclosing branch from the outermost
	 * fork in: "#M" outside every fork, "#M$B2" in the branch that starts at B2.
	 */
	private static String structureOf(List<String[]> path) {
		StringBuilder sb = new StringBuilder("#M");
		for (String[] step : path) {
			sb.append('$').append(step[1]);
		}
		return sb.toString();
	}

	/**
	 * Walks back from every incoming flow of a join up to its fork; the nodes passed feed that flow.
	 */
	private void collectAffectedJoinFlows(Process process) {
		for (NodeForkJoinModel model : forkJoinModels.values()) {
			if (!model.isJoinNode()) {
				continue;
			}
			FlowNode join = (FlowNode) process.getFlowElement(model.getNodeId());
			for (SequenceFlow in : join.getIncomingFlows()) {
				Deque<FlowElement> todo = new ArrayDeque<>();
				Set<String> seen = new HashSet<>();
				todo.add(in.getSourceFlowElement());
				while (!todo.isEmpty()) {
					FlowElement element = todo.poll();
					// The walk stops at the pair fork and at the join itself. seen stops loops,
					// and non-node sources are skipped.
					if (!(element instanceof FlowNode) || element.getId().equals(model.getPairForkNodeId())
							|| element.getId().equals(model.getNodeId()) || !seen.add(element.getId())) {
						continue;
					}
					nodeAffectJoinNodeComeFlow.computeIfAbsent(element.getId(), k -> new LinkedHashSet<>()).add(in.getId());
					for (SequenceFlow back : ((FlowNode) element).getIncomingFlows()) {
						todo.add(back.getSourceFlowElement());
					}
				}
			}
		}
	}

	private void collectBoundaryNodes(List<FlowNode> nodes, Set<String> mainReach) {
		for (FlowNode node : nodes) {
			if (!(node instanceof BoundaryEvent)) {
				continue;
			}
			List<FlowNode> reached = new ArrayList<>();
			Set<String> seen = new HashSet<>();
			Deque<FlowNode> todo = new ArrayDeque<>();
			todo.add(node);
			while (!todo.isEmpty()) {
				FlowNode current = todo.poll();
				for (SequenceFlow flow : current.getOutgoingFlows()) {
					FlowElement target = flow.getTargetFlowElement();
					// Nodes on the main path are excluded, so a boundary branch ends where it
					// rejoins that path.
					if (target instanceof FlowNode && !mainReach.contains(target.getId()) && seen.add(target.getId())) {
						reached.add((FlowNode) target);
						todo.add((FlowNode) target);
					}
				}
			}
			boundaryNodes.put(node.getId(), reached);
		}
	}

	Map<String, NodeForkJoinModel> getForkJoinModels() {
		return forkJoinModels;
	}

	Map<String, Set<String>> getNodeAffectJoinNodeComeFlow() {
		return nodeAffectJoinNodeComeFlow;
	}

	Map<String, List<FlowNode>> getBoundaryNodes() {
		return boundaryNodes;
	}

}
