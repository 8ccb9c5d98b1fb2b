package kd.bos.workflow.engine.task.center.operation;

import java.util.Map;

/**
 * A task-centre operation offered to users; its meta (number, name, ...) is shown in the centre.
 */
public interface ITaskCenterOperation extends IOperation {

    /**
     * Null keeps the operation out of the centre's list, as the folder and level operations do.
     */
    Map<String, Object> getOperationMeta();
}
