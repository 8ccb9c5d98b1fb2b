package kd.bos.workflow.design.util;

/**
 * Helpers of the designer's configure panels.
 */
public class DesignerPluginUtil {
}
