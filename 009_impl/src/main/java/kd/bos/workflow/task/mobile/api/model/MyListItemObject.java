package kd.bos.workflow.task.mobile.api.model;

/**
 * One of the current user's own applications (a process instance) in a mobile list.
 */
public class MyListItemObject extends ListItemObject {
}
