/*
 * Declares a persistent record tying one target bill execution to one source execution it was
 * converted from, inside one process instance. It has getter and setter pairs for the instance,
 * the activity and the conversion type. It also has them for the execution id, entity number and
 * business key on both the source and the target side.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 单据转换记录：业务流中目标单执行由哪个源单执行转换而来。
 */
public interface ExeConversionEntity extends Entity {

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    String getActivityId();

    void setActivityId(String activityId);

    String getConvertType();

    void setConvertType(String convertType);

    Long getSrcExecutionId();

    void setSrcExecutionId(Long srcExecutionId);

    String getSrcEntityNumber();

    void setSrcEntityNumber(String srcEntityNumber);

    String getSrcBusinesskey();

    void setSrcBusinesskey(String srcBusinesskey);

    Long getTagExecutionId();

    void setTagExecutionId(Long tagExecutionId);

    String getTagEntityNumber();

    void setTagEntityNumber(String tagEntityNumber);

    String getTagBusinesskey();

    void setTagBusinesskey(String tagBusinesskey);
}
