package kd.bos.workflow.design.util;

/**
 * Helpers of the expire operations.
 */
public class ExpireOperationUtil {
}
