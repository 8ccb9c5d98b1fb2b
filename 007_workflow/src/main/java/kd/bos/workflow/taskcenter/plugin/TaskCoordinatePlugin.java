/*
 * Drives a dialog that asks chosen users to coordinate on a workflow task, or hands the task to
 * exactly one user when the caller passes is_taskcoordinate as "true". Setup wires OK and Cancel
 * and adds custom parameters to the user field. New data fills a default message and, in the
 * hand-over mode, hides the public switch and retitles the user field. OK runs validation against
 * the task and its coordination records, then rechecks the record or the current user's
 * participation. It then sends the request to the task service, logs it, and returns the service's
 * message and the mode to the caller.
 */
package kd.bos.workflow.taskcenter.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.monitor.plugin.WorkflowUserUtil;

public class TaskCoordinatePlugin extends AbstractWorkflowPlugin {
	
	private static final String TASKCOORDINATE_MSG = "taskcoordinate_msg";
	private static final String COORDINATER = "coordinater";
	private static final String BTNOK = "btnok";
	private static final String BTNCANCEL = "btncancel";
	private static final String TASKID = "taskid";
	private static final String ISTASKCOORDINATE = "is_taskcoordinate";
	private static final String ISPBULIC = "ispublic";
	
	@Override
	public void initialize() {
		super.initialize();
		addClickListeners(new String[] {BTNOK, BTNCANCEL });
		WorkflowUserUtil.showUsersAddCustomParam(getView(), new String[] {COORDINATER});

	}
	
	 @Override
	public void afterCreateNewData(EventObject e) {
		 super.afterCreateNewData(e);
		 this.getModel().setValue(TASKCOORDINATE_MSG, WFMultiLangConstants.getCoordinateMsgDefaultTip());
		 // The flag arrives as a String, and Boolean.parseBoolean accepts only "true" in any
		 // letter case; null or any other text keeps the default layout.
		 String isTaskCoodinate = (String) getView().getFormShowParameter().getCustomParams().get(ISTASKCOORDINATE);
		 if (Boolean.parseBoolean(isTaskCoodinate)) {
			 getView().setVisible(Boolean.FALSE, new String[]{ISPBULIC});
			 MulBasedataEdit coordinater = (MulBasedataEdit) getView().getControl(COORDINATER);
			 // The caption is the localized pattern with the configured transfer name put into its
			 // %s.
			 coordinater.setCaption(new LocaleString(String.format(ResManager.loadKDString("%s至", "TaskCoordinatePlugin_15", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getTransferName())));
		 }
		
		
	 }

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (BTNOK.equals(key)) {
			showSubmitBtn();
		} else if (BTNCANCEL.equals(key)) {
			showClosePage();
		}

	}

	private void showClosePage() {	
		this.getView().close();
	}

	private void showSubmitBtn() {
		Boolean isValidateSuccess = showValidateSubmitResult();
		if (isValidateSuccess) {
			List<Long> userIds = new ArrayList<Long>();	
			DynamicObjectCollection userObjects = (DynamicObjectCollection) this.getModel()
					.getValue(COORDINATER);
			for(DynamicObject userObject : userObjects){
				// Reads each selected user's id through the row's fbasedataid_id property.
				userIds.add(userObject.getLong("fbasedataid_id"));
			}
			
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			Long taskId = (Long) customParams.get(TASKID);
			//是否是任务协调
			Boolean isTaskCoodinate = Boolean.valueOf((String) customParams.get(ISTASKCOORDINATE));
			// In hand-over mode a coordination record for the task must still exist; otherwise the
			// current user must still be a participant. If either check fails, a tip is shown and
			// no request is sent.
			if(isTaskCoodinate) {
				boolean exists = CoordinateRecordUtil.coordinateRecoredIsExist(taskId);
				if (!exists) {
					this.getView()
							 .showTipNotification(ResManager.loadKDString("该任务不存在，可能已经被处理！", "TaskCoordinatePlugin_6", "bos-wf-formplugin", new Object[0])); 
					return;
				}
			}else {
				boolean isParticipant = CoordinateRecordUtil.isParticipant(taskId, RequestContext.get().getUserId(), "participant");
				if(!isParticipant) {
					this.getView()
					 .showTipNotification(ResManager.loadKDString("您已不是节点参与人，可能已经被处理！", "TaskCoordinatePlugin_12", "bos-wf-formplugin", new Object[0])); 
					return;
				}
			}
		 
			try {
				ILocaleString coordinateMsg = (ILocaleString)this.getModel().getValue(TASKCOORDINATE_MSG);
				Boolean isPublic = (Boolean) this.getModel().getValue(ISPBULIC);
				// Passes the task id, mode, user ids, message, current user and the ispublic value
				// read straight from the model; the service's returned text is kept for the
				// caller.
				String retMsg = getTaskService().taskCoordinateRequest(taskId, isTaskCoodinate, userIds, coordinateMsg,Long.valueOf(RequestContext.get().getUserId()),isPublic);
				
				// Logs against wf_task with a title and a detail that lists the requested user ids
				// and the task id, both built around the configured coordination name.
				WfUtils.addLog("wf_task",
						String.format(ResManager.loadKDString("请求%s", "TaskCoordinatePlugin_9",
								"bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCoordinateName())
						, String.format(ResManager.loadKDString("请求%s用户id：", "TaskCoordinatePlugin_10",
								"bos-wf-formplugin", new Object[0]),WfConfigurationUtil.getCoordinateName()) 
						+ userIds + ResManager.loadKDString(";任务id：", "TaskCoordinatePlugin_11", "bos-wf-formplugin", new Object[0]) + taskId);
			
				// The caller receives retmsg and is_taskcoordinate as one JSON object, then the
				// dialog closes.
				JSONObject ret = new JSONObject();
				ret.put("retmsg", retMsg);
				ret.put(ISTASKCOORDINATE, isTaskCoodinate);
				this.getView().returnDataToParent(ret);
				this.getView().close();	
			} catch (Exception e) {
                // Engine exceptions show only their message, and anything else shows the full
                // stack trace under a generic system-error title; the dialog stays open in both
                // cases.
                if (e instanceof WFEngineException) {
                    this.getView().showErrorNotification(e.getMessage());
                }else {
                    this.getView()
                    .showErrMessage(WfUtils.getExceptionStacktrace(e), ResManager.loadKDString("系统异常！", "TaskCoordinatePlugin_3", "bos-wf-formplugin", new Object[0]));
                }
			} 
		}
	}

	/**
	 * 显示提交结果校验
	 */
	public Boolean showValidateSubmitResult() {
		//验证任务是否存在
		Long taskId = (Long) getView().getFormShowParameter().getCustomParam(TASKID);
		 
		// Checks run in order: the task still exists, at least one user is picked, hand-over mode
		// has at most one user, no picked user already appears in the coordination records, and
		// the message is not empty. The first failure shows its notice and returns FALSE.
		boolean exists = QueryServiceHelper.exists("wf_task", taskId);
		if(!exists) {
			this.getView()
			 .showTipNotification(ResManager.loadKDString("该任务不存在，可能已经被处理！", "TaskCoordinatePlugin_6", "bos-wf-formplugin", new Object[0])); 
			return Boolean.FALSE;
		}
		
		DynamicObjectCollection userObjects = (DynamicObjectCollection) this.getModel()
				.getValue(COORDINATER);
		if (userObjects == null || userObjects.isEmpty()) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择人员！", "TaskCoordinatePlugin_4", "bos-wf-formplugin", new Object[0]));
			return Boolean.FALSE;
		}
		
		//如果是协调,最多只能选择一个人
        Boolean isTaskCoodinate = Boolean.valueOf((String) getView().getFormShowParameter().getCustomParams().get(ISTASKCOORDINATE));
        // For example, two picked users fail here in hand-over mode, while the same two users pass
        // this check in plain coordination mode.
        if(isTaskCoodinate && userObjects.size() > 1) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s%s只能选择一个人。",
                    "TaskCoordinatePlugin_16", "bos-wf-formplugin", new Object[0]),
                    WfConfigurationUtil.getCoordinateName(),
                    WfConfigurationUtil.getTransferName()));
            
            return Boolean.FALSE;
        }
        
		//判断用户是否已经在协调记录表中；如果在的话就不继续添加
		Map<Long, String> userInfos = CoordinateRecordUtil.getParticipantsByTaskId(taskId);
		// Roles come from the records keyed by user id. Users with "participant" and users with
		// "coordinate" are collected separately by display name, and any other role value is
		// ignored.
		List<String> existPartipanters = new ArrayList<String>();
		List<String> existCoordinaters = new ArrayList<String>();
		for(DynamicObject userObject : userObjects){
			DynamicObject dynamicObject = userObject.getDynamicObject("fbasedataid");
			Long userId = (Long) dynamicObject.getPkValue();
			if (userInfos.get(userId) != null) {
				ILocaleString userName = WfUtils.findUserName(userId);
				if ("participant".equals(userInfos.get(userId))) {
					existPartipanters.add(userName.getLocaleValue());
				}else if ("coordinate".equals(userInfos.get(userId))) {
					existCoordinaters.add(userName.getLocaleValue());
				}
			} 
		}
		// Both groups can appear in one message, each list followed by its own localized
		// explanation after a shared lead-in.
		if (!existPartipanters.isEmpty() || !existCoordinaters.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append(ResManager.loadKDString("其中：", "TaskCoordinatePlugin_7", "bos-wf-formplugin", new Object[0]));
			if (!existPartipanters.isEmpty()) {
				sb.append(existPartipanters).append(String.format(ResManager.loadKDString(" 为任务的参与人,不能邀请%s！", "TaskCoordinatePlugin_13", "bos-wf-formplugin", new Object[0]),WfConfigurationUtil.getCoordinateName()));
			}
			if (!existCoordinaters.isEmpty()) {
				sb.append(existCoordinaters).append(String.format(ResManager.loadKDString(" 为节点的%s人,且还未处理%s,不能再次邀请%s！", "TaskCoordinatePlugin_14", "bos-wf-formplugin", new Object[0]),WfConfigurationUtil.getCoordinateName(),WfConfigurationUtil.getCoordinateName(),WfConfigurationUtil.getCoordinateName()));
			}

			this.getView()
					.showErrorNotification(sb.toString());
			return Boolean.FALSE;
		}
		
		ILocaleString circulationMsg = (ILocaleString) this.getModel()
				.getValue(TASKCOORDINATE_MSG);
		// Checked last, so an empty message is reported only after every user check has passed.
		if (WfUtils.isEmpty(circulationMsg)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请输入内容！", "TaskCoordinatePlugin_5", "bos-wf-formplugin", new Object[0]));
			return Boolean.FALSE;
		}

		return Boolean.TRUE;
	}
}
