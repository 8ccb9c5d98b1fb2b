package kd.bos.workflow.design.plugin;

/**
 * Configure panel of user task nodes.
 */
public class WorkflowUsertaskPropConfPlugin extends AbstractWorkflowConfigurePlugin {
}
