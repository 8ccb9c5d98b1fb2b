package kd.bos.workflow.engine.history;

import java.util.Date;

/**
 * The history record of one pass of an execution through a node: which node, from which element
 * it was reached, in which cycle of the process and at which step.
 */
public interface HistoricActivityInstance extends HistoricData {

    Long getId();

    String getActivityId();

    Long getSourceElementId();

    /**
     * Together with step, this separates repeated passes through the same node.
     */
    String getCycle();

    Integer getStep();

    Date getEndTime();
}
