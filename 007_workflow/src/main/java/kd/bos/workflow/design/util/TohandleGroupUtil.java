package kd.bos.workflow.design.util;

/**
 * Helpers of the to-handle task groups.
 */
public class TohandleGroupUtil {
}
