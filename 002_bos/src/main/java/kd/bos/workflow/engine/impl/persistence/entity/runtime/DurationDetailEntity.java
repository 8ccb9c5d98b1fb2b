package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;


public interface DurationDetailEntity extends Entity {

    Long getCalendarDuration();

    Date getSuspendTime();

    Date getUndoSuspendTime();

    void setRealDuration(Long realDuration);

    void setSuspendDuration(Long suspendDuration);

    void setUndoSuspendTime(Date undoSuspendTime);

    Long getRealDuration();

    Long getSuspendDuration();
}
