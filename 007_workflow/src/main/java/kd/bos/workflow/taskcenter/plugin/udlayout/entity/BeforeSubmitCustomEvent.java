package kd.bos.workflow.taskcenter.plugin.udlayout.entity;

import java.util.Map;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.workflow.bpmn.model.DecisionOption;

/**
 * Fired to the approval page's plug-ins before a decision is submitted. A listener may add
 * variables, cancel with a message, or ask for a confirmation first.
 */
public class BeforeSubmitCustomEvent extends CustomEventArgs {
	private static final long serialVersionUID = 1L;
	/**
	 * This is the caller's own map, not a copy, so variables a listener adds reach the submit.
	 */
	private final Map<String, Object> variables;
	private final String scene;
	/**
	 * Transient: a deserialized copy has no decision option.
	 */
	private final transient DecisionOption decisionOption;
	/**
	 * False until a listener cancels, so the submit goes on by default.
	 */
	private boolean cancel;
	private String verifyInformation;
	/**
	 * False by default. confirmTips holds the text shown when this is set.
	 */
	private boolean showConfirmTips;
	private String confirmTips;

	public BeforeSubmitCustomEvent(Object source, String key, String eventName, String eventArgs,
			Map<String, Object> variables, String scene, DecisionOption decisionOption) {
		super(source, key, eventName, eventArgs);
		this.variables = variables;
		this.scene = scene;
		this.decisionOption = decisionOption;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public String getScene() {
		return scene;
	}

	public DecisionOption getDecisionOption() {
		return decisionOption;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	/** Why the submit was cancelled, shown to the user. */
	public String getVerifyInformation() {
		return verifyInformation;
	}

	public void setVerifyInformation(String verifyInformation) {
		this.verifyInformation = verifyInformation;
	}

	public boolean isShowConfirmTips() {
		return showConfirmTips;
	}

	public void setShowConfirmTips(boolean showConfirmTips) {
		this.showConfirmTips = showConfirmTips;
	}

	public String getConfirmTips() {
		return confirmTips;
	}

	public void setConfirmTips(String confirmTips) {
		this.confirmTips = confirmTips;
	}
}
