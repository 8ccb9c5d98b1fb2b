/*
 * Declares an empty class with no fields or methods.
 */
package kd.bos.workflow.taskcenter.plugin;

public class ShowPageUtils {
}
