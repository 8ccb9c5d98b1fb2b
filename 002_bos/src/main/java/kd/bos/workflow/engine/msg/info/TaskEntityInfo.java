package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;

/**
 * 由外部创建任务时传入的任务信息（TaskService.createTask 的参数）
 */
public class TaskEntityInfo implements Serializable {
    /**
     * The serial version is fixed, so serialized copies still load even though the class has no
     * fields.
     */
    private static final long serialVersionUID = 1L;
}
