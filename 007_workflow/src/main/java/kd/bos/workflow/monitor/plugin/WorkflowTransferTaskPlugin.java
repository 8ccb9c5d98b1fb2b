/*
 * Backs a dialog that reassigns workflow tasks to new participants. registerListener hooks the
 * confirm and cancel buttons and lets both user pickers include external users. afterCreateNewData
 * prefills the receiver from the comma-separated userId parameter; for a YunzhijiaTask node it
 * swaps in the single-select picker and remembers the node in the page cache. On confirm, that
 * cached node decides which picker is read and the chosen IDs and names are joined. The tasks in
 * the taskId parameter then go to the task service, a log entry is written and the service's
 * result map is returned to the parent view. beforeClosed clears the cached entries.
 */
package kd.bos.workflow.monitor.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFErrorCode;

public class WorkflowTransferTaskPlugin extends AbstractWorkflowPlugin{

	private final static String SUGGESTION = "suggestion";
	private final static String SUBSCRIBE = "subscribe";
	private final static String BTN_CONFIRM = "confirmbtn";
	private final static String BTN_CANCEL = "cancelbtn";
	private final static String PAGEID = "pageId";
	private final static String USERID = "userId";
	private final static String TOUSER = "touser";//接收人
	private final static String YUNZHIJIATOUSER = "yunzhijiatouser";//云之家接收人
	private final static String TASKID = "taskId";
	private final static String CURRENTNODE = "currentNode";//当前待审节点
	/**
	 * Permission item checked in confirm, only when the dialog is opened from the task monitoring
	 * entrance.
	 */
	private static final String RESETPARTICIPANT = "018KHLXC/8=R";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTN_CANCEL, BTN_CONFIRM);
		
		showUsersAddCustomParam();
	}
	
	/**
	 * Both receiver pickers get the same BeforeF7Select hook. Each time a selection form is about
	 * to open, the hook passes externalUserType=all to that form's parameters.
	 */
	private void showUsersAddCustomParam(){
		MulBasedataEdit bosUserF7 = (MulBasedataEdit)this.getControl(TOUSER);
		bosUserF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
			parameter.setCustomParam("externalUserType", "all");
		});
		
		//针对云之家接收人F7，选择的人员中增加外部用户
		BasedataEdit yunzhijiaBosUserF7 = (BasedataEdit)this.getControl(YUNZHIJIATOUSER);
		yunzhijiaBosUserF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
			parameter.setCustomParam("externalUserType", "all");
		});
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 设置默认显示标准人员选人
		this.getView().setVisible(Boolean.TRUE, TOUSER);
		this.getView().setVisible(Boolean.FALSE, YUNZHIJIATOUSER);
		
		// The node goes into the page cache because confirm reads it from there, not from the show
		// parameter; beforeClosed removes it again.
		String currentNode = (String) this.getView().getFormShowParameter().getCustomParam(CURRENTNODE);
		if (!WfUtils.isEmpty(currentNode)) {
			this.getPageCache().put(CURRENTNODE, currentNode);
		}
		
		String userIds = (String) this.getView().getFormShowParameter().getCustomParam(USERID);
		if (!WfUtils.isEmpty(userIds)) {
			// For userId "101,102" this yields [101L, 102L] as the multi-select value; a
			// non-numeric element makes Long.parseLong throw NumberFormatException.
			String[] userIdsArray = userIds.split(",");
			if (userIdsArray.length>0) {
				Object[] userIdz = new Object[userIdsArray.length];
				// 标准人员选择处理：更新选人控件数据；
				for (int i = 0;i<userIdsArray.length;i++) {
					userIdz[i] = Long.parseLong(userIdsArray[i]); 
				}
				this.getModel().setValue(TOUSER, userIdz);
			}
			
			// The Yunzhijia picker holds one user, so only the first element is used: for
			// "101,102" it receives "101". The multi-select value set above stays in the model but
			// is hidden.
			if ("YunzhijiaTask".equals(currentNode)) {
				this.getView().setVisible(Boolean.FALSE, TOUSER);
				this.getView().setVisible(Boolean.TRUE, YUNZHIJIATOUSER);
				this.getModel().setValue(YUNZHIJIATOUSER, userIdsArray[0]);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctl = (Control) evt.getSource();
		if (BTN_CANCEL.equals(ctl.getKey())) {
			this.getView().close();
		} else if (BTN_CONFIRM.equals(ctl.getKey())) {
			confirm();
		}
	}

	private void confirm() {
		String entrance = (String) this.getView().getFormShowParameter().getCustomParam("entrance");

		//从任务监控进入时，校验是否有重新设置参与人的权限
		if ("wf_taskmonitoring".equals(entrance)) {
			// The current user's ID is parsed from the request context. Without the permission a
			// tip is shown and nothing is transferred or logged.
			if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
					"a479ec06000000ac", "wf_taskmonitoring", RESETPARTICIPANT)) {
				this.getView().showTipNotification(ResManager.loadKDString("您没有重新设置参与人的权限。",
						"WorkflowTaskMonitoringPlugin_1", "bos-wf-formplugin", new Object[0]));
				return;
			}
		}

		//获取意见和是否订阅的值
		ILocaleString suggestion = (ILocaleString) this.getModel().getValue(SUGGESTION);
		Object subscribe = this.getModel().getValue(SUBSCRIBE);
		//获取人员信息
		StringBuilder transferIds = new StringBuilder();
		StringBuilder names = new StringBuilder();
		// Reads the node cached in afterCreateNewData, so the branch matches whichever picker was
		// made visible.
		if ("YunzhijiaTask".equals(this.getPageCache().get(CURRENTNODE))) {
			// 若为云之家审批节点，此处为单选接收人
			DynamicObject yunZhiJiaToUser = (DynamicObject)this.getModel().getValue(YUNZHIJIATOUSER);
			if (yunZhiJiaToUser == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择人员！", "WorkflowTransferTaskPlugin_1", "bos-wf-formplugin", new Object[0]));
				return;
			}
			Long transferId = (Long) yunZhiJiaToUser.getPkValue();
			// This branch leaves a trailing comma on the ID string but none on the name: user 101
			// gives "101,".
			transferIds = transferIds.append(transferId).append(',');
			names = names.append(yunZhiJiaToUser.get("name"));// 更新姓名属性
		} else {
			// 此处为标准人员选择
			DynamicObjectCollection toUsers = (DynamicObjectCollection) this.getModel().getValue(TOUSER);
			if (toUsers == null || toUsers.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择人员！", "WorkflowTransferTaskPlugin_1", "bos-wf-formplugin", new Object[0]));
				return;
			}
			// Each collection row wraps the selected user under fbasedataid; rows without one are
			// skipped. Users 101 and 102 give "101,102,", and the names string also ends in a
			// comma.
			for (DynamicObject toUser : toUsers) {
				DynamicObject toUserDynamicObject = toUser.getDynamicObject("fbasedataid");
				if(toUserDynamicObject != null){
					String transferId = String.valueOf(toUserDynamicObject.getPkValue());
					String name = toUserDynamicObject.getString("name");
					transferIds.append(transferId).append(',');
					names.append(name).append(',');
				}
			}
		}
		
		// Only the unknown-operation business error is swallowed inside transferTasks; any other
		// error propagates, so no log entry is written and the dialog stays open.
		Map<String, String>  result = transferTasks(transferIds, suggestion, subscribe);
		
		// The parent view receives either the service's map or, for the handled error, the title
		// and details built in transferTasks. That map is empty if the error carried no process
		// instance ID or no tasks were found.
		addLog(transferIds.toString(), names.toString());
		this.getView().returnDataToParent(result);

		this.getView().close();
	}

	/**
	 * 单据转交
	 *
	 * @param transferIds	转交人ID串
	 * @param suggestion	意见
	 * @param subscribe		是否订阅
	 * @return Map<String, String>
	 */
	private Map<String, String> transferTasks(StringBuilder transferIds, ILocaleString suggestion, Object subscribe){
		// Starts empty so that a handled error which yields no tasks still returns a non-null map.
		Map<String, String>  result = new HashMap<>();;
		try {
			// The cast accepts a Boolean or null; any other value type of the subscribe field
			// throws ClassCastException.
			result = transferTasks(transferIds.toString(), suggestion, (Boolean)subscribe);
		} catch(Exception e) {
			// Only an unknown-operation business error carrying a process instance ID produces a
			// partial-success message; every other failure is rethrown.
			if(e.getCause() instanceof WFBizException &&
				WFErrorCode.businessUnknowOperationError().equals(((WFBizException)e.getCause()).getErrorCode()) ) {
				WFBizException wfBizException = (WFBizException)e.getCause();
				Long processInstanceId = wfBizException.getProcessInstanceId();
				if(!WfUtils.isEmpty(processInstanceId)) {
					List<TaskEntity> tasks = getTaskService().getTasksByProcessInstanceId(processInstanceId);
					if(tasks!=null && !tasks.isEmpty()) {
						result.put("title", ResManager.loadKDString("重新设置参与人成功。",
								"WorkflowTransferTaskPlugin_4", "bos-wf-formplugin", new Object[0]));
						// Only the first task's bill number is placed in the template, followed by
						// the exception message, even when the instance has several tasks.
						String details = String.format(ResManager.loadKDString("其中单据编号为：[%s]的任务在%s",
								"WorkflowTransferTaskPlugin_5", "bos-wf-formplugin", new Object[0]),tasks.get(0).getBillNo(), wfBizException.getMessage());
						result.put("details", details);
					}
				}
			} else {
				throw e;
			}
			// Reached only in the handled case, because the other branch rethrows; the full stack
			// trace is logged at info level.
			logger.info(String.format("重新设置参与人出错，%s", WfUtils.getExceptionStacktrace(e)));
		}
		
		return result;
	}
	
	/**
	 * 将任务转交给 指定人
	 * @param transferIds 要转交的人的IDs,以","分隔
	 * @param suggestion 转交或停办意见
	 * @param subscribe 是否订阅
	 * @return Map: key为title时，表示需要显示的标题；key为details时，表示需要显示异常的详细描述
	 */
	private Map<String, String>  transferTasks(String transferIds, 
							ILocaleString suggestion, Boolean subscribe) {
		//任务id
		String taskIds = (String) this.getView().getFormShowParameter().getCustomParam(TASKID);
		// The taskId show parameter is passed unchanged, together with the receiver ID string
		// exactly as built in confirm.
		return getTaskService().adminTransferTasks(taskIds, transferIds, suggestion, subscribe);
	}
	
	/**
	 * 添加重新设置参与人的操作日志
	 * @param transferIds 转交人ID串
	 * @param names 转交人姓名串
	 */
	private void addLog(String transferIds, String names) {

		//任务id
		String taskIds = (String) this.getView().getFormShowParameter().getCustomParam(TASKID);
		// The template receives the task IDs, names and receiver IDs in that order, each exactly
		// as built in confirm, including any trailing comma.
		WfUtils.addLog("wf_taskmonitoring", ResManager.loadKDString("重新设置参与人",
				"WorkflowTransferTaskPlugin_2", "bos-wf-formplugin", new Object[0]),
				String.format(ResManager.loadKDString("将任务 [%s] 的参与人重新设置为：%s [%s]",
						"WorkflowTransferTaskPlugin_3", "bos-wf-formplugin", new Object[0]),taskIds, names, transferIds));
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// 关闭时清理页面缓存
		this.getPageCache().remove(PAGEID);
		// Removing the node keeps a stale value from steering confirm if the page cache outlives
		// this dialog.
		this.getPageCache().remove(CURRENTNODE);
	}
}
