package kd.bos.workflow.design.plugin.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The control states a stencil sets in its configure panel: which controls are hidden and which
 * are read-only.
 */
public class StencilCtrlState {
	/**
	 * Insertion-ordered sets that keep the first state added for each control name, because
	 * StateItem compares by name only.
	 */
	private final Set<StateItem> hidden = new LinkedHashSet<>();
	private final Set<StateItem> readonly = new LinkedHashSet<>();

	public Set<StateItem> getHidden() {
		return hidden;
	}

	public Set<StateItem> getReadonly() {
		return readonly;
	}
}
