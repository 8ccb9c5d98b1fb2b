package kd.bos.workflow.engine.history;

import java.util.Date;

/**
 * The history record of a process instance; its end time is null while the instance runs.
 */
public interface HistoricProcessInstance extends HistoricData {

    /**
     * Redeclares the id of HistoricData with the same type.
     */
    Long getId();

    Date getEndTime();
}
