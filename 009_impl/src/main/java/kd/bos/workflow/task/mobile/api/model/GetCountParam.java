package kd.bos.workflow.task.mobile.api.model;

/**
 * The request for the task counts; the counts are always those of the current user.
 */
public class GetCountParam {
}
