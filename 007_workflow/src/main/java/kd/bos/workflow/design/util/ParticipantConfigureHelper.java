package kd.bos.workflow.design.util;

/**
 * Helpers of the participant configuration.
 */
public class ParticipantConfigureHelper {
}
