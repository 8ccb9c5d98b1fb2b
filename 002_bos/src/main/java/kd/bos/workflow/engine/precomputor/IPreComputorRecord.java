package kd.bos.workflow.engine.precomputor;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * The result of a process precomputation: the instance's current position and the nodes it is
 * expected to pass, in order.
 */
public interface IPreComputorRecord {

    Long getProcessInstanceId();

    Long getProcessDefinitionId();

    Long getSchemeId();

    String getBusinessKey();

    String getBillNo();

    Long getExecutionId();

    /**
     * The node the instance is at now; getActivityName gives its display name.
     */
    String getActivityId();

    ILocaleString getActivityName();

    List<IPreComputorRecordItem> getPcrData();
}
