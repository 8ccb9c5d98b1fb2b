/*
 * HistoricScopeInstanceEntityImpl implements this contract once. Subclasses such as the condition
 * rule instance record inherit the accessors and the duration calculation from it instead of
 * writing their own.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 有起止时间的历史记录的公共部分：所属流程实例与定义、结束时间与耗时。
 */
public interface HistoricScopeInstanceEntity extends Entity {

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    Date getEndTime();

    void setEndTime(Date endTime);

    Long getDurationInMillis();

    void setDurationInMillis(Long durationInMillis);

    /** 按创建与结束时间算出耗时 */
    void calRealDuration();
}
