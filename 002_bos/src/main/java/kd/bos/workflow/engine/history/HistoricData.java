package kd.bos.workflow.engine.history;

/**
 * Marks a record of the history (an ended or running instance, task, activity, rule result).
 */
public interface HistoricData {

    /**
     * Subinterfaces redeclare getId with the same Long type.
     */
    Long getId();
}
