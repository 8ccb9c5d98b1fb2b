/*
 * Carries what a finished save produced: the graph model and the process number, version and
 * scene. Every value is fixed at construction and only read afterwards.
 */
package kd.bos.workflow.design.plugin.event;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.workflow.design.graph.model.GraphModel;

/**
 * Fired to the designer page's plug-ins after a diagram was saved.
 */
public class AfterSaveDigramEvent extends CustomEventArgs {
	private static final long serialVersionUID = 1L;
	/**
	 * Being transient, the graph model is not serialised with the event; a deserialised copy has
	 * it null.
	 */
	private final transient GraphModel graphModel;
	private final String processNumber;
	private final String processVersion;
	private final String scene;

	public AfterSaveDigramEvent(Object source, String key, String eventName, String eventArgs, GraphModel graphModel,
			String processNumber, String processVersion, String scene) {
		super(source, key, eventName, eventArgs);
		this.graphModel = graphModel;
		this.processNumber = processNumber;
		this.processVersion = processVersion;
		this.scene = scene;
	}

	public GraphModel getGraphModel() {
		return graphModel;
	}

	public String getProcessNumber() {
		return processNumber;
	}

	public String getProcessVersion() {
		return processVersion;
	}

	public String getScene() {
		return scene;
	}
}
