package kd.bos.workflow.engine.task;

/**
 * What running and historic tasks have in common: where the task belongs (process, node, bill),
 * its kind and the pages that handle it.
 */
public interface TaskInfo {

    Long getId();

    Long getProcessInstanceId();

    Long getProcessDefinitionId();

    String getTaskDefinitionKey();

    Long getParentTaskId();

    String getCategory();

    String getBusinessKey();

    String getEntityNumber();

    String getBillNo();

    String getFormKey();

    String getMobileFormKey();

    boolean isFromHistory();
}
