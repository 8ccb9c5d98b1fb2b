package kd.bos.workflow.design.util;

/**
 * Helpers of the process instance screens.
 */
public class ProcessInstancePluginUtil {
}
