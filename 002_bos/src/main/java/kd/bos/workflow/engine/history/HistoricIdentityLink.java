package kd.bos.workflow.engine.history;

/**
 * The history record of a user's link to a task or process instance (participant, assignee...).
 */
public interface HistoricIdentityLink extends HistoricData {
}
