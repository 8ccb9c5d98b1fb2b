/*
 * Holds a batch approval's outcome as plain bean properties: an overall flag, how many tasks
 * succeeded and how many failed, a result text and a message.
 */
package kd.bos.workflow.task.mobile.api.model;

/**
 * The outcome of a batch approval.
 */
public class ApproveResult {
	/**
	 * Boxed, so it stays null until set, unlike the two counts, which start at 0.
	 */
	private Boolean success;
	private int successCount;
	private int failCount;
	private String result;
	private String message;

	public Boolean getSuccess() {
		return success;
	}

	public void setSuccess(Boolean success) {
		this.success = success;
	}

	public int getSuccessCount() {
		return successCount;
	}

	public void setSuccessCount(int successCount) {
		this.successCount = successCount;
	}

	public int getFailCount() {
		return failCount;
	}

	public void setFailCount(int failCount) {
		this.failCount = failCount;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
