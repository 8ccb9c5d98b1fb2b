/*
 * An event job record: the generic job fields plus the business key, event id, root event instance
 * id and source trace id.
 */
package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;

/**
 * 事件作业：业务事件的一个订阅要执行的服务（evt_job）
 */
public interface EvtJobEntity extends AbstractJobEntity {

    String getBizKey();

    void setBizKey(String bizKey);

    Long getRootEventInstId();

    void setRootEventInstId(Long rootEventInstId);

    Long getEventId();

    void setEventId(Long eventId);

    String getSrcTraceId();

    void setSrcTraceId(String srcTraceId);
}
