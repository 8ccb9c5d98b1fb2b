/*
 * Declares the accessors of one bill circulation record: which bill (entity number, business key,
 * bill number) came from which source bill, and the workflow process, execution and activity it
 * was recorded at, with trace number, description, status, type and creator and modifier ids.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 单据流转关系实体
 */
public interface CirculateRelationEntity extends Entity {

    String getEntityNumber();

    void setEntityNumber(String entityNumber);

    String getBusinessKey();

    void setBusinessKey(String businessKey);

    /**
     * Holds the business key of the source bill; the manager links records into chains by matching
     * it against other records' business keys.
     */
    String getSourceBillId();

    void setSourceBillId(String sourceBillId);

    String getBizTraceNo();

    void setBizTraceNo(String bizTraceNo);

    Long getProcinstId();

    void setProcinstId(Long procinstId);

    Long getParentProcinstId();

    void setParentProcinstId(Long parentProcinstId);

    Long getExecutionId();

    void setExecutionId(Long executionId);

    Long getActInstId();

    void setActInstId(Long actInstId);

    String getActivityId();

    void setActivityId(String activityId);

    Long getBizEventId();

    void setBizEventId(Long bizEventId);

    ILocaleString getBizTraceDesc();

    void setBizTraceDesc(ILocaleString bizTraceDesc);

    String getActivityType();

    void setActivityType(String actType);

    String getBillNo();

    void setBillNo(String billNo);

    String getStatus();

    void setStatus(String status);

    String getType();

    void setType(String type);

    Long getCreatorId();

    void setCreatorId(Long creatorId);

    Long getModifierId();

    void setModifierId(Long modifierId);
}
