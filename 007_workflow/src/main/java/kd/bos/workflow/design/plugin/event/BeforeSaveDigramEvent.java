package kd.bos.workflow.design.plugin.event;

import java.util.List;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.workflow.bpmn.graph.model.GraphCell;

/**
 * Fired to the designer page's plug-ins before a diagram is saved; a listener may cancel the save.
 */
public class BeforeSaveDigramEvent extends CustomEventArgs {
	private static final long serialVersionUID = 1L;
	/**
	 * The caller's list is kept as it is, not copied.
	 */
	private final List<GraphCell> cells;
	/**
	 * False until a listener cancels. The firing code reads it back after the listeners run.
	 */
	private boolean cancel;

	public BeforeSaveDigramEvent(Object source, String key, String eventName, String eventArgs, List<GraphCell> cells) {
		super(source, key, eventName, eventArgs);
		this.cells = cells;
	}

	/** The cells (nodes and lines) of the diagram about to be saved. */
	public List<GraphCell> getCells() {
		return cells;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
