/*
 * Drives an urge dialog for a workflow execution. New data reads executionId and allUserName from
 * the caller, caches the id as text in the page cache, shows the names in a locked field and
 * pre-fills a default urge message. OK checks the message, passes the cached id and the message to
 * ApprovalPluginUtil.showTaskReminderResult with mode "submit", shows the returned showMsg and
 * closes. Cancel marks the model unchanged and closes.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
* 催办
**/
public class TaskReminderPlugin  extends AbstractWorkflowPlugin{
	
	private static final String TASKDEALPERSON = "taskdealperson";
	private static final String REMINDER_MSG = "reminder_msg";
	private static final String BTNOK = "btnok";
	private static final String BTNCANCEL = "btncancel";
	
	public static final String EXECUTIONID = "executionId";
	public static final String ALLUSERNAME = "allUserName";

 	@Override
	public void initialize() {
		super.initialize();	
		this.addClickListeners(new String[] {BTNOK, BTNCANCEL });
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Long executionId = (Long)customParams.get(EXECUTIONID);
		String allUserName = (String)customParams.get(ALLUSERNAME);
		// The id is stored as text and parsed back with Long.valueOf on submit; a missing
		// executionId makes toString throw here.
		this.getPageCache().put(EXECUTIONID, executionId.toString());
		// Drops the last character of the names, so "A,B," becomes "A,B"; an empty string would
		// make substring throw.
		this.getModel().setValue(TASKDEALPERSON, allUserName.substring(0, allUserName.length()-1));
		this.getView().setEnable(Boolean.FALSE, new String[]{TASKDEALPERSON});
		this.getModel().setValue(REMINDER_MSG, ResManager.loadKDString( "你好，事情紧急，请尽快处理，谢谢！", "TaskReminderPlugin_1", "bos-wf-formplugin", new Object[0]));
		
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);	
		String key = ((Control)evt.getSource()).getKey();
		switch (key) {
		case BTNOK:
			this.showSubmitBtn();
			break;
		case BTNCANCEL:
			// Marks the model unchanged before closing, as the submit path also does.
			this.getModel().setDataChanged(false);
			this.getView().close();
			break;
		default:
			break;
		}
	}


	/**
	 * 催办提交
	 */
	private void showSubmitBtn() {
		try {
			ILocaleString reminderMsg = (ILocaleString) this.getModel().getValue(REMINDER_MSG);
			// An empty urge message stops here with an error that names the configured urge term,
			// and nothing is sent.
			if(WfUtils.isEmpty(reminderMsg)){
				this.getView().showErrorNotification(String.format(ResManager.loadKDString( "请输入%s意见！", "TaskReminderPlugin_2", "bos-wf-formplugin", new Object[0]),WfConfigurationUtil.getUrgeName()));
				return;
			}
			
			Map<String, Object> returnInfo = ApprovalPluginUtil.showTaskReminderResult(Long.valueOf(getPageCache().get(EXECUTIONID)),reminderMsg,"submit");
			this.getView().showMessage((String)returnInfo.get("showMsg"));
			this.getModel().setDataChanged(false);
			this.getView().close();
		} catch (Exception e) {
			// Any failure, including an unparsable cached id, is only logged; the dialog stays
			// open and the user sees no notice.
			logger.error(e.getMessage());
		} 

	}
}
