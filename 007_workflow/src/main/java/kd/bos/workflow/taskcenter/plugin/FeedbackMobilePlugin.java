/*
 * Mobile form for sending feedback on a to-do task. The text entered in feedbackmsg is added to
 * the form's custom parameters, handed to the task service's saveFeedbackInfo, and the form then
 * closes. Sending starts either from a click on mbaritemap_send or from a context menu item whose
 * key is sendinfo in any letter case, and both paths reach setFeedbackInfo.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.workflow.engine.WfUtils;

/* 待办反馈 */
public class FeedbackMobilePlugin extends ApprovalPluginNew {

	private static final String FEEDBACKMSG = "feedbackmsg";
	private static final String MBARITEMAP_SEND = "mbaritemap_send";
	
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter p = (FormShowParameter)e.getSource();
        // The app id is set to wf only when the caller left it unset.
        if (p.getAppId() == null) {
        	p.setAppId("wf");
        }
    }
    
    @Override
    public void initialize() {
    	super.initialize();
    	this.addClickListeners(new String[]{MBARITEMAP_SEND });
    }
    
    @Override
    public void afterCreateNewData(EventObject evt) {
		getView().getFormShowParameter().getCustomParams();
    }
    
    public void contextMenuClick(ContextMenuClickEvent e) {
    	logger.info("---sendInfo-----log云之家MenuKey：enter");
    	logger.error("---sendInfo-----log云之家MenuKey：enter");
    	logger.info("---sendInfo-----log云之家ItemKey："+e.getItemKey());
    	logger.error("---sendInfo-----log云之家ItemKey："+e.getItemKey());
    	// The item key is lower-cased first, so SendInfo and SENDINFO also trigger sending.
    	if (e.getItemKey().toLowerCase().equals("sendinfo")) {
        	logger.info("---sendInfo-----云之家enter：back");
        	logger.error("---sendInfo-----云之家enter：back");
			setFeedbackInfo();
		}
    }
    
    /* 设置反馈信息 */
	private void setFeedbackInfo() {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		ILocaleString feedbackMsg = (ILocaleString) getModel().getValue(FEEDBACKMSG);
		// An empty message shows an error, and the form stays open with nothing saved.
		if (WfUtils.isEmpty(feedbackMsg)) {
			getView().showErrorNotification(ResManager.loadKDString("请输入反馈内容。", "FeedbackMobilePlugin_1", "bos-wf-formplugin", new Object[0]));
			return;
		}
		
		// The ILocaleString itself is stored under feedbackMsg, next to the parameters the form
		// was opened with.
		customParams.put("feedbackMsg", feedbackMsg);
		getTaskService().saveFeedbackInfo(customParams);
    	getModel().setDataChanged(false);
    	this.getView().close();
	}

	@Override
    public void click(EventObject evt) {
        Button btn = (Button)evt.getSource();
        // The key is lower-cased before matching, and the constant is already lower case, so the
        // match ignores letter case.
        switch (btn.getKey().toLowerCase()) {
            case MBARITEMAP_SEND:
            	setFeedbackInfo();
                break;
            default:
                break;
        }
    }
}
