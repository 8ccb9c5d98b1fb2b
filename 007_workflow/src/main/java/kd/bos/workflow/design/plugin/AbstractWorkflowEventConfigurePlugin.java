package kd.bos.workflow.design.plugin;

/**
 * Base of the configure panels of event nodes.
 */
public class AbstractWorkflowEventConfigurePlugin extends AbstractWorkflowConfigurePlugin {
}
