package kd.bos.workflow.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

/**
 * The approval history control: keeps the record groups it shows and its display parameters,
 * and sends them to the client.
 */
public class ApprovalRecord extends Control {

	private List<IApprovalRecordGroup> arData = new ArrayList<>();

	private Map<String, Object> parameters = new HashMap<>();

	/**
	 * Only stored. Unlike the other setters, setYzjParameter sends nothing to the client.
	 */
	private final Map<String, String> yzjParameter = new HashMap<>();

	/**
	 * Changing the returned list does not reach the client; call setArData again.
	 */
	public List<IApprovalRecordGroup> getArData() {
		return arData;
	}

	/** The record groups to show (in order). */
	public void setArData(List<IApprovalRecordGroup> arData) {
		// Null becomes an empty list, so the client always receives a list.
		this.arData = arData == null ? new ArrayList<>() : arData;
		send("setArData", this.arData);
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters == null ? new HashMap<>() : parameters;
		send("setParameters", this.parameters);
	}

	public Map<String, String> getYzjParameter() {
		return yzjParameter;
	}

	/** Where the chat links of the records point: the bill, the process instance and the app. */
	public void setYzjParameter(String businessKey, String processInstanceId, String appId) {
		yzjParameter.put("businessKey", businessKey);
		yzjParameter.put("processInstanceId", processInstanceId);
		yzjParameter.put("appId", appId);
	}

	private void send(String method, Object arg) {
		// Without a view or client proxy the call is dropped, but the value is still kept.
		if (getView() == null) {
			return;
		}
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		if (proxy != null) {
			proxy.invokeControlMethod(getKey(), method, arg);
		}
	}
}
