/*
 * Drives a dialog that circulates a workflow task to chosen users with a message. Registration
 * wires the confirm button and makes the user picker open with an extra parameter, and new data
 * pre-fills a default message. On confirm, the picked users are gathered into a set and checked
 * together with the message. They are then sent to the task service with the task id from the
 * dialog's parameters and the current user as sender. Success returns the recipient count to the
 * caller and closes the dialog; failure shows the service's message.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class TaskCirculationPlugin extends DialogtplForPeopleAndContentPluginUtil {

	private static final String CIRCULATIONPERSON = "circulationperson";
	private static final String TASKCIRCULATION_MSG = "taskcirculation_msg";
	private static final String TASKID = "taskid";

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[] { "btnok" });
		BasedataEdit bosUserF7 = (BasedataEdit) getControl(CIRCULATIONPERSON);
		// Runs before the user selector opens, adding externalUserType=all to the selector's show
		// parameters.
		bosUserF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
			parameter.setCustomParam("externalUserType", "all");
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.getModel().setValue(TASKCIRCULATION_MSG,
				ResManager.loadKDString("请参阅！", "TaskCirculationPlugin_0", "bos-wf-formplugin", new Object[0]));
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "btnok":
			this.showSubmitBtn();
			break;
		default:
			break;
		}
	}

	private void showSubmitBtn() {
		DynamicObjectCollection userCollection = (DynamicObjectCollection) getModel().getValue(CIRCULATIONPERSON);

		// A set, so a user picked twice counts once: picks 5, 7, 7 leave {5, 7}.
		Set<Long> selectUserList = new HashSet<>(userCollection.size());
		for (DynamicObject dynamicObject : userCollection) {
			DynamicObject userObject = dynamicObject.getDynamicObject("fbasedataid");
			Long UserId = (Long) userObject.getPkValue();
			selectUserList.add(UserId);
		}

		ILocaleString circulationMsg = (ILocaleString) this.getModel().getValue(TASKCIRCULATION_MSG);
		// Copies every language entry of the message into a new LocaleString, and that copy is
		// what the service receives; validation still reads the original value.
		LocaleString circulationOption = new LocaleString();
		for (Map.Entry<String, String> entry : circulationMsg.entrySet()) {
			circulationOption.put(entry.getKey(), entry.getValue());
		}
		boolean isValidateSuccess = this.showValidateSubmitResult(selectUserList, circulationMsg);
		if (isValidateSuccess) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			// The caller must have put taskid into the dialog's custom parameters as a Long for
			// this cast to succeed.
			Long taskId = (Long) customParams.get(TASKID);
			Long senderUserId = Long.valueOf(RequestContext.get().getUserId());
			WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
			TaskService taskService = wfService.getTaskService();
			try {
				Map result = taskService.taskCirculation(taskId, new ArrayList(selectUserList), circulationOption,
						senderUserId);
				Boolean isSuccess = (Boolean) result.get("issuccess");
				String message;
				// A false issuccess shows the service's message and leaves the dialog open so the
				// user can change the selection or the text.
				if (!isSuccess) {
					message = result.get("message").toString();
					this.getView().showErrorNotification(message);
				} else {
					// Returns the number of distinct recipients to the caller before closing, for
					// example 2 for the set {5, 7}.
					this.getView().returnDataToParent(Integer.valueOf(selectUserList.size()));
					this.getView().close();
				}
			} catch (Exception e) {
				this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e),
						ResManager.loadKDString("发送云之家消息失败。", "TaskCirculationPlugin_3", "bos-wf-formplugin",
								new Object[0]));
			}

		}
	}

	/**
	 * Checks users first, then the message, and shows one tip for the first failure only; null or
	 * empty users fail before the message is looked at.
	 */
	public boolean showValidateSubmitResult(Set<Long> userIds, ILocaleString circulationMsg) {
		if (userIds != null && !userIds.isEmpty()) {
			if (WfUtils.isEmpty(circulationMsg)) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请输入传阅意见。", "TaskCirculationPlugin_2",
								"bos-wf-formplugin", new Object[0]));
				return false;
			} else {
				return true;
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择人员。", "TaskCirculationPlugin_1",
					"bos-wf-formplugin", new Object[0]));
			return false;
		}
	}
}
