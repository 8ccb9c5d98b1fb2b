package kd.bos.workflow.design.util;

/**
 * Helpers of conditional rules.
 */
public class ConditionalRuleUtil {
}
