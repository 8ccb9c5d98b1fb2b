/*
 * Declares the persistence-side view of a historic process instance. Its getters cover bill and
 * trace numbers, the business key, the entity number, definition and instance ids, the starter,
 * the subject, the scheme, the testing plan and timing. Its setters cover how and when the
 * instance ended. The end type is set from any Object but read back as a String.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.workflow.engine.history.HistoricProcessInstance;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface HistoricProcessInstanceEntity extends HistoricProcessInstance, Entity {

    String getBillNo();

    String getBizTraceNo();

    String getBusinessKey();

    Date getEndTime();

    String getEndType();

    String getEntitynumber();

    ILocaleString getEntraBillName();

    Date getModifyDate();

    Long getProcessDefinitionId();

    Long getProcessInstanceId();

    String getProcessType();

    Long getSchemeId();

    ILocaleString getStartName();

    Long getStartUserId();

    ILocaleString getSubject();

    Long getTestingPlanId();

    Date getCreateDate();

    void setDeleteReason(String deleteReason);

    void setEndActivityId(String endActivityId);

    void setEndTime(Date endTime);

    void setEndType(Object endType);

    String getDeleteReason();

    String getEndActivityId();

    void setDurationInMillis(Long durationInMillis);

    Long getDurationInMillis();
}
