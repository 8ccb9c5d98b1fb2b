package kd.bos.workflow.taskcenter.plugin.udlayout;

/**
 * Helpers of the user-defined approval pages.
 */
public class ApprovalPageUDUtil {
}
