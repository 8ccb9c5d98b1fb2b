/*
 * Contract for one duration-detail row, tied to a process instance, a task and an activity
 * instance, along with the activity's id and type and a localized task name. Suspend and
 * undo-suspend times are Dates, while the suspend, calendar and real durations are Long values.
 * Each property has a matching getter and setter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 流程时长明细：一次挂起（挂起与撤销挂起的时间、挂起时长、日历时长与实际时长）。
 */
public interface DurationDetailEntity extends Entity {

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    Long getTaskId();

    void setTaskId(Long taskId);

    ILocaleString getTaskName();

    void setTaskName(ILocaleString taskName);

    String getActivityType();

    void setActivityType(String activityType);

    String getActivityId();

    void setActivityId(String activityId);

    Long getActivityInstanceId();

    void setActivityInstanceId(Long activityInstanceId);

    /** 挂起方式，见 SuspendType */
    String getType();

    void setType(String type);

    Date getSuspendTime();

    void setSuspendTime(Date suspendTime);

    Date getUndoSuspendTime();

    void setUndoSuspendTime(Date undoSuspendTime);

    Long getSuspendDuration();

    void setSuspendDuration(Long suspendDuration);

    Long getCalendarDuration();

    void setCalendarDuration(Long calendarDuration);

    Long getRealDuration();

    void setRealDuration(Long realDuration);
}
