package kd.bos.workflow.design.plugin.event;

import java.util.Map;

import kd.bos.form.events.CustomEventArgs;

/**
 * Fired to the designer page's plug-ins before a node is added; a listener may rename the node.
 */
public class BeforeAddNodeToDigramEvent extends CustomEventArgs {
	private static final long serialVersionUID = 1L;
	/**
	 * The caller's map is kept as it is, not copied.
	 */
	private final Map<String, String> nodeInfo;
	/**
	 * Stays null unless a listener sets it.
	 */
	private String name;

	public BeforeAddNodeToDigramEvent(Object source, String key, String eventName, String eventArgs,
			Map<String, String> nodeInfo) {
		super(source, key, eventName, eventArgs);
		this.nodeInfo = nodeInfo;
	}

	/** What is known of the node: its stencil name and style. */
	public Map<String, String> getNodeInfo() {
		return nodeInfo;
	}

	/** The name a listener gave the node; null keeps the stencil's name. */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
