package kd.bos.workflow.design.util;

/**
 * Helpers shared by the workflow form plug-ins.
 */
public class PluginUtil {
}
