/*
 * Carries an asynchronous message event. On top of the inherited message event data, it holds the
 * failure cause, the job id and the entity number. Each is set and read through plain accessors
 * with no checks.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * 表示异步的消息事件实体
 */
public class ActivitiAsyncMessageEvent extends ActivitiMessageEventImpl {

    protected Throwable cause;
    protected Long jobId;
    protected String entityNumber;

    public ActivitiAsyncMessageEvent(ActivitiEventType type) {
        super(type);
    }

    public void setCause(Throwable cause) {
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public Long getJobId() {
        return jobId;
    }

    public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}
}
