/*
 * Contract for one engine event-log entry: the event type and a free-form data string, a time
 * stamp, the bill number and business key of the document involved, and links to the execution,
 * process instance, process definition, task, flow element and job, plus the job's type. Every
 * property has a getter and setter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface EventLogEntryEntity extends Entity {

    String getBillNo();

    String getElementId();

    Long getJobId();

    String getJobType();

    void setElementId(String elementId);

    void setJobId(Long jobId);

    void setJobType(String jobType);

    void setType(String type);

    void setBusinessKey(String businessKey);

    void setData(String data);

    void setExecutionId(Long executionId);

    void setProcessDefinitionId(Long processDefinitionId);

    void setProcessInstanceId(Long processInstanceId);

    void setTaskId(Long taskId);

    void setTimeStamp(Date timeStamp);

    String getType();

    String getBusinessKey();

    String getData();

    Long getExecutionId();

    Long getProcessDefinitionId();

    Long getProcessInstanceId();

    Long getTaskId();

    Date getTimeStamp();

    void setBillNo(String billNo);
}
