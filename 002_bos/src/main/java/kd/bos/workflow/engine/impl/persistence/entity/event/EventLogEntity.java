/*
 * Declares an event log record: text fields for the content, business key, event number, scene and
 * entity number, a creation date, and boxed Long links to the event, job, service and subscription
 * involved.
 */
package kd.bos.workflow.engine.impl.persistence.entity.event;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface EventLogEntity extends Entity {

    String getContent();

    void setBusinesskey(String businesskey);

    void setContent(String content);

    void setCreateDate(Date createDate);

    void setEventnumber(String eventnumber);

    void setScene(String scene);

    String getBusinesskey();

    Date getCreateDate();

    String getEventnumber();

    String getScene();

    void setEntitynumber(String entitynumber);

    void setEventid(Long eventid);

    void setJobid(Long jobid);

    void setServiceid(Long serviceid);

    void setSubscribeid(Long subscribeid);

    String getEntitynumber();

    Long getEventid();

    Long getJobid();

    Long getServiceid();

    Long getSubscribeid();
}
