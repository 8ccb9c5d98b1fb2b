/*
 * Per-thread trace state naming the job the thread is running: getOrCreate installs one instance
 * in a ThreadLocal on first use, setJobInfo keeps only the job's id, and clear empties the
 * instance and detaches it from the thread, so get returns null again.
 */
package kd.bos.workflow.service;

import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * 当前线程的流程追踪信息：正在执行的作业。
 */
public class WfTraceType {

	private static final ThreadLocal<WfTraceType> CURRENT = new ThreadLocal<>();

	private JobInfo jobInfo;

	/** 当前线程的追踪信息，没有时为 null */
	public static WfTraceType get() {
		return CURRENT.get();
	}

	/** 当前线程的追踪信息，没有时新建 */
	public static WfTraceType getOrCreate() {
		WfTraceType trace = CURRENT.get();
		if (trace == null) {
			trace = new WfTraceType();
			CURRENT.set(trace);
		}
		return trace;
	}

	public JobInfo getJobInfo() {
		return jobInfo;
	}

	/** 记下当前线程正在执行的作业 */
	public void setJobInfo(ExecuteJob job) {
		// A null job resets the info instead of wrapping a null id.
		this.jobInfo = job == null ? null : new JobInfo(job.getId());
	}

	/** 清除当前线程的追踪信息 */
	public void clear() {
		this.jobInfo = null;
		CURRENT.remove();
	}

	/** 正在执行的作业 */
	public static class JobInfo {

		private final Long currentJobId;

		public JobInfo(Long currentJobId) {
			this.currentJobId = currentJobId;
		}

		public Long getCurrentJobId() {
			return currentJobId;
		}
	}
}
