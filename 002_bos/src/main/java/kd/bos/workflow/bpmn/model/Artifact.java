package kd.bos.workflow.bpmn.model;

public abstract class Artifact extends BaseElement {
}
