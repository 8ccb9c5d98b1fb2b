package kd.bos.workflow.component;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;

/**
 * The chat control of the approval page: opens a group chat in the messaging app for the task.
 */
public class YzjChat extends Control {

	/**
	 * The business key, task id and app id set last go with every later openChat call.
	 */
	private final Map<String, String> yzjParameter = new HashMap<>();

	public Map<String, String> getYzjParameter() {
		return yzjParameter;
	}

	/** What the chat is about: the bill, the task and the app. */
	public void setYzjParameter(String businessKey, String taskId, String appId) {
		yzjParameter.put("businessKey", businessKey);
		yzjParameter.put("taskId", taskId);
		yzjParameter.put("appId", appId);
	}

	/** Opens a group chat with the given users (their open ids) under the given title. */
	public void openChat(String[] openIds, String title) {
		// With no view there is no client to call, so nothing happens.
		if (getView() == null) {
			return;
		}
		// A copy, so the per-call open ids and title never enter the kept parameters.
		Map<String, Object> args = new HashMap<>(yzjParameter);
		// A null openIds array throws a NullPointerException here.
		args.put("openIds", Arrays.asList(openIds));
		args.put("title", title);
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		if (proxy != null) {
			proxy.invokeControlMethod(getKey(), "openChat", args);
		}
	}
}
