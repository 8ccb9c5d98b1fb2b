/*
 * Mutable, serializable bean describing where a bill's process stands: a status code and its
 * display name, the current participant and the current node name. It has a no-argument
 * constructor for filling by setters and a four-argument one that sets every field at once. No
 * field is validated, so any of them may be null.
 */
package kd.bos.workflow.api;

import java.io.Serializable;

/**
 * 单据所在流程的状态：状态、状态名称、当前参与人与当前节点。
 */
public class BizProcessStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private String status;
	private String statusName;
	private String participantName;
	private String currentNodeName;

	public BizProcessStatus() {
	}

	public BizProcessStatus(String status, String statusName, String participantName, String currentNodeName) {
		this.status = status;
		this.statusName = statusName;
		this.participantName = participantName;
		this.currentNodeName = currentNodeName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusName() {
		return statusName;
	}

	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}

	public String getParticipantName() {
		return participantName;
	}

	public void setParticipantName(String participantName) {
		this.participantName = participantName;
	}

	public String getCurrentNodeName() {
		return currentNodeName;
	}

	public void setCurrentNodeName(String currentNodeName) {
		this.currentNodeName = currentNodeName;
	}
}
