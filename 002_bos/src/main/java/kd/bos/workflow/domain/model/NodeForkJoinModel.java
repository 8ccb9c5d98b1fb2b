package kd.bos.workflow.domain.model;

import java.io.Serializable;

/**
 * Where a node stands among the process's forks and joins (拆分/汇聚): the innermost fork that
 * encloses it and the join that closes that fork, the branch path it lies on, and for a fork or
 * join node the node it pairs with.
 */
public class NodeForkJoinModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String nodeId;

	private boolean forkNode;

	private boolean joinNode;

	/**
	 * The fork this join pairs with; the next field holds the join for a fork node.
	 */
	private String pairForkNodeId;

	private String pairJoinNodeId;

	/**
	 * With the next field, these give the innermost enclosing fork and its join; both stay null
	 * until set.
	 */
	private String latestForkNode;

	private String latestJoinNode;

	/**
	 * The branch path: "#M" (the main path), then "$" and the first node of each enclosing branch
	 * from the outermost fork in, e.g. "#M$B1$C1". Two nodes lie on the same branch when their
	 * structures are equal.
	 */
	private String forkStructure = "";

	public NodeForkJoinModel() {
	}

	public NodeForkJoinModel(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public boolean isForkNode() {
		return forkNode;
	}

	public void setForkNode(boolean forkNode) {
		this.forkNode = forkNode;
	}

	public boolean isJoinNode() {
		return joinNode;
	}

	public void setJoinNode(boolean joinNode) {
		this.joinNode = joinNode;
	}

	public String getPairForkNodeId() {
		return pairForkNodeId;
	}

	public void setPairForkNodeId(String pairForkNodeId) {
		this.pairForkNodeId = pairForkNodeId;
	}

	public String getPairJoinNodeId() {
		return pairJoinNodeId;
	}

	public void setPairJoinNodeId(String pairJoinNodeId) {
		this.pairJoinNodeId = pairJoinNodeId;
	}

	public String getLatestForkNode() {
		return latestForkNode;
	}

	public void setLatestForkNode(String latestForkNode) {
		this.latestForkNode = latestForkNode;
	}

	public String getLatestJoinNode() {
		return latestJoinNode;
	}

	public void setLatestJoinNode(String latestJoinNode) {
		this.latestJoinNode = latestJoinNode;
	}

	public String getForkStructure() {
		return forkStructure;
	}

	public void setForkStructure(String forkStructure) {
		this.forkStructure = forkStructure;
	}

}
