package kd.bos.workflow.design.util;

/**
 * Helpers for pasting cells in the designer.
 */
public class DesignerPasteUtil {
}
