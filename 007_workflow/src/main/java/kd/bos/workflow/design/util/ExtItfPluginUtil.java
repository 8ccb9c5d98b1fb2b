package kd.bos.workflow.design.util;

/**
 * Helpers of the external interface plug-ins.
 */
public class ExtItfPluginUtil {
}
