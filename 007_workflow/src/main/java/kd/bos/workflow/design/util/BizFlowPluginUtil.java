package kd.bos.workflow.design.util;

/**
 * Helpers of the business flow screens.
 */
public class BizFlowPluginUtil {
}
