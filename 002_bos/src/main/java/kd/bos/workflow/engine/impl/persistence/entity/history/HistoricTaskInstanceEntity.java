/*
 * Declares the stored form of a historic task by joining the HistoricTaskInstance view with Entity
 * and listing getters and setters for its columns. HistoricTaskInstanceEntityImpl maps each of
 * these onto one property of its dynamic object. Ids are boxed Long values and multilingual texts
 * are ILocaleString. Category, end type, source, task definition key, create date, name and
 * current activity instance have getters but no setters here, so through this interface they can
 * only be read.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.workflow.engine.history.HistoricTaskInstance;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface HistoricTaskInstanceEntity extends HistoricTaskInstance, Entity {

    Long getAssigneeId();

    String getBillNo();

    String getBusinessKey();

    String getCategory();

    Date getCreateDate();

    String getEndType();

    /**
     * Entity name, name, subject, participant name and present assignee are ILocaleString, so each
     * can hold one text per language instead of a single String.
     */
    ILocaleString getEntityName();

    String getEntityNumber();

    String getExecutionType();

    ILocaleString getName();

    Long getParentTaskId();

    Long getProcessDefinitionId();

    Long getProcessInstanceId();

    String getSource();

    Long getStarterId();

    String getTaskDefinitionKey();

    void setDeleteReason(String deleteReason);

    void setDurationInMillis(Long durationInMillis);

    void setEndTime(Date endTime);

    void setExecutionType(String executionType);

    void setHandleState(String handleState);

    void setPresentAssignee(ILocaleString presentAssignee);

    void setRealDurationInMillis(Long realDurationInMillis);

    Long getCurrentActInst();

    void setEntityNumber(String entityNumber);

    void setFormKey(String formKey);

    void setMobileFormKey(String mobileFormKey);

    void setProcessInstanceId(Long processInstanceId);

    void setProcessingMobilePage(String processingMobilePage);

    void setProcessingPage(String processingPage);

    void setStartName(String startName);

    void setBillNo(String billNo);

    void setBusinessKey(String businessKey);

    void setEntityName(ILocaleString entityName);

    void setProcessDefinitionId(Long processDefinitionId);

    void setStarterId(Long starterId);

    void setSubject(ILocaleString subject);

    void setParticipantName(ILocaleString participantName);

    /**
     * Assignee and owner each come as a display String plus a separate Long id, set by independent
     * methods; nothing here keeps the pair consistent.
     */
    void setAssignee(String assignee);

    void setAssigneeId(Long assigneeId);

    void setExecutionId(Long executionId);

    void setOwner(String owner);

    void setOwnerId(Long ownerId);

    void setParentTaskId(Long parentTaskId);

    String getDeleteReason();

    Long getDurationInMillis();

    Date getEndTime();

    String getHandleState();

    ILocaleString getPresentAssignee();

    Long getRealDurationInMillis();

    String getFormKey();

    String getMobileFormKey();

    String getProcessingMobilePage();

    String getProcessingPage();

    String getStartName();

    ILocaleString getSubject();

    ILocaleString getParticipantName();

    String getAssignee();

    Long getExecutionId();

    String getOwner();

    Long getOwnerId();
}
