package kd.bos.workflow.bpmn.graph.codec;

import kd.bos.workflow.bpmn.model.BpmnModel;

/**
 * Options for drawing a model as a flow chart: the model and whether it is drawn as a bill
 * relation graph (单据关系图) rather than as the process.
 */
public class GraphCodecContext {

	private final BpmnModel bpmnModel;

	private boolean billRelation;

	public GraphCodecContext(BpmnModel bpmnModel) {
		// False until set, so a context made from the model alone draws the process and not the
		// bill relation graph.
		this.bpmnModel = bpmnModel;
	}

	public BpmnModel getBpmnModel() {
		return bpmnModel;
	}

	public boolean isBillRelation() {
		return billRelation;
	}

	public void setBillRelation(boolean billRelation) {
		this.billRelation = billRelation;
	}

}
