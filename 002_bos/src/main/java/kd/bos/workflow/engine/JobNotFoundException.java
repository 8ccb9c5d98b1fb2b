/*
 * Signals that no job exists for the given id, keeping that id for getJobId and quoting it in the
 * message; a null id prints as 'null'.
 */
package kd.bos.workflow.engine;

import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * 作业找不到：按作业ID查询不到作业。
 */
public class JobNotFoundException extends WFObjectNotFoundException {

	private static final long serialVersionUID = 1L;

	private final Long jobId;

	public JobNotFoundException(Long jobId) {
		super("No job found with id '" + jobId + "'");
		this.jobId = jobId;
	}

	public Long getJobId() {
		return jobId;
	}
}
