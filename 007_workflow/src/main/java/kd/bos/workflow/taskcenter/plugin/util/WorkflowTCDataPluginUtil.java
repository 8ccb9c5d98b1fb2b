package kd.bos.workflow.taskcenter.plugin.util;

/**
 * Helpers of the task center lists.
 */
public class WorkflowTCDataPluginUtil {
}
