/*
 * Drives the feedback tab of an approval page. After each of the three new-data events, the tab's
 * visibility follows the configuration flag from WfConfigurationUtil.getShowTabFeedback(). The
 * feedback list is loaded in two ways: for the handled case it loads at once, and for the other
 * cases it loads on the first selection of the tab. showFeedbackInfo reads "isTaskExist" and
 * "processInstanceId" from the page cache, asks the task service for the feedback maps and
 * rebuilds the entry grid from them. The submit and recall buttons save or delete one feedback
 * through the same service, then reload the list by the same path.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.management.plugin.ApprovalPageTpl;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForCoordinateCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForHandledCustomEvent;

public class WorkflowApprovalPageFeedBackPlugin extends ApprovalPageTpl implements TabSelectListener {
	
	/**
	 * Keys of controls and entry fields on the approval form that this plugin reads, fills or
	 * shows.
	 */
	protected static final String ENTRYENTITY_FEEDBACK = "entryentity_feedback";
    protected static final String PICTUREFIELD_FEEDBACK = "picturefield_feedback";
    protected static final String TEXTFIELD_FEEDBACKID = "textfield_feedbackid";
    protected static final String TEXTFIELD_FEEDBACKNAME = "textfield_feedbackname";
    protected static final String TEXTFIELD_FEEDBACKTIME = "textfield_feedbacktime";
    protected static final String TEXTFIELD_FEEDBACKCONTENT = "textfield_feedbackcontent";
    protected static final String TEXTFIELD_ISSHOWRECALL = "textfield_isshowrecall";
    protected static final String BTN_FEEDBACKRECALL = "btn_feedbackrecall";
    protected static final String MSG_FEEDBACK = "msg_feedback";
    protected static final String BTNSUBMIT_FEEDBACK = "btnsubmit_feedback";
    protected static final String FLEXPANELAP_FEEDBACKNOMSG = "flexpanelap_feedbacknomsg";
    protected static final String TABPAGEAP_FEEDBACK = "tabpageap_feedback";

    /**
     * Keys of each map returned by getFeedbackInfosByProcessInstanceId, read row by row in
     * setEntryEntityForFeedback.
     */
    protected static final String FEEDBACK_CREATEDATE = "createdate";
    protected static final String FEEDBACK_AVATAR = "avatar";
    protected static final String FEEDBACK_USERNAME = "username";
    protected static final String FEEDBACK_MSG = "feedbackmsg";
    protected static final String FEEDBACK_ID = "id";
    protected static final String FEEDBACK_CREATORID = "creatorid";
    
    /**
     * Page cache key holding a "true"/"false" string; Boolean.parseBoolean treats a missing entry
     * as false.
     */
    protected static final String ISTASKEXIST = "isTaskExist";
    
    @Override
    public void afterCreatNewDataForApprovalCustomEvent(AfterCreatNewDataForApprovalCustomEvent e) {
        // Only sets the tab's visibility here; for approval and coordinate pages the list is
        // loaded later, in tabSelected.
        getView().setVisible(WfConfigurationUtil.getShowTabFeedback(), TABPAGEAP_FEEDBACK);
    }
    
    @Override
    public void afterCreatNewDataForCoordinateCustomEvent(AfterCreatNewDataForCoordinateCustomEvent e) {
        getView().setVisible(WfConfigurationUtil.getShowTabFeedback(), TABPAGEAP_FEEDBACK);
    }

    @Override
    public void afterCreatNewDataForHandledApprovalCustomEvent(AfterCreatNewDataForHandledCustomEvent e) {
        getView().setVisible(WfConfigurationUtil.getShowTabFeedback(), TABPAGEAP_FEEDBACK);
        // The handled page fills the list right away rather than waiting for the tab to be
        // selected.
        showFeedbackInfo();
    }

    @Override
    public void initialize() {
        // Registers this plugin on the "tabap" container so that tabSelected receives tab
        // switches.
        Tab tab = (Tab)this.getControl("tabap");
        tab.addTabSelectListener(this);

        // Routes both feedback buttons to click.
        super.addClickListeners(new String[]{BTN_FEEDBACKRECALL, BTNSUBMIT_FEEDBACK});
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String key = evt.getTabKey();
        IPageCache pageCache = getPageCache();
        // The page cache records each tab key after its first selection, so this block runs only
        // once per tab and page; later switches to the feedback tab don't refresh the list, and
        // only submit or recall do.
        if (null == pageCache.get(key)) {
            if (TABPAGEAP_FEEDBACK.equals(key) && WfConfigurationUtil.getShowTabFeedback()) {
                showFeedbackInfo();
            }
            // The mark is stored for every tab, and also when the configuration hides the feedback
            // tab, so turning the flag on later has no effect on a tab already visited.
            pageCache.put(key, "true");
        }
    }

    protected void showFeedbackInfo() {
    	boolean isTaskExist = Boolean.parseBoolean(getPageCache().get(ISTASKEXIST));
    	// Without a task, the whole tab is hidden and the service is never called.
    	if(!isTaskExist) {
    		this.getView().setVisible(Boolean.FALSE, TABPAGEAP_FEEDBACK);
    		return;
    	}
    	
        String processInstanceId = getPageCache().get("processInstanceId");

        TaskService taskService = ApprovalPageUDUtil.getTaskService();
        List<Map<String, Object>> feedbackInfos = taskService.getFeedbackInfosByProcessInstanceId(processInstanceId);
        
        this.setEntryEntityForFeedback(feedbackInfos);
    }

    private void setEntryEntityForFeedback(List<Map<String, Object>> entryData){
        IDataModel model = this.getModel();
        String entryName = ENTRYENTITY_FEEDBACK;
        // Clears the old rows first, so a reload after submit or recall replaces the list instead
        // of appending to it.
        model.deleteEntryData(entryName);

        // A missing "onlyView" entry parses to false.
        Boolean onlyView = Boolean.parseBoolean(getPageCache().get("onlyView"));
        Boolean isShowFeedBack = Boolean.FALSE;

        if (!entryData.isEmpty()) {
        	isShowFeedBack = Boolean.TRUE;
        	String createdatetext = null;
        	Date createdate = null;
        	// Formats each create date with a 24-hour pattern, so a feedback created at 3 pm shows
        	// "15" in the hour field.
        	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        	// The current user's id is compared with each feedback's creator id to fill the recall
        	// flag.
        	String userid = RequestContext.get().getUserId();
        	
            // Creates all rows in one call, then fills them by index, so row i always holds
            // entryData element i.
            model.batchCreateNewEntryRow(entryName, entryData.size());
            for (int i = 0; i < entryData.size(); i++) {
                Map<String, Object> data = entryData.get(i);
                
                createdate = (Date)data.get(FEEDBACK_CREATEDATE);
                if (null != createdate) {
                	createdatetext = dateFormat.format(createdate);
                }
                
                model.setValue(PICTUREFIELD_FEEDBACK, (String)data.get(FEEDBACK_AVATAR), i);
                model.setValue(TEXTFIELD_FEEDBACKNAME, (String)data.get(FEEDBACK_USERNAME), i);
                model.setValue(TEXTFIELD_FEEDBACKTIME, createdatetext, i);
                // The message comes back as an ILocaleString and is stored in the text field via
                // toString().
                model.setValue(TEXTFIELD_FEEDBACKCONTENT, ((ILocaleString)data.get(FEEDBACK_MSG)).toString(), i);
                model.setValue(TEXTFIELD_FEEDBACKID, data.get(FEEDBACK_ID), i);
                // Stores "1" when the feedback's creator id, as a string, equals the current user
                // id, and "0" otherwise. For example, user "100" sees "1" only on the rows whose
                // creatorid is 100.
                if (userid.equals(data.get(FEEDBACK_CREATORID).toString())) {
                	model.setValue(TEXTFIELD_ISSHOWRECALL, "1", i);
                }
                else {
                	model.setValue(TEXTFIELD_ISSHOWRECALL, "0", i);
                }
            }
        }
        // The grid is shown only when at least one feedback exists.
        getView().setVisible(isShowFeedBack, entryName);
        // The empty-state panel shows only when there are no feedbacks and the page is view-only.
        // With an empty list and onlyView false, both the grid and the panel are hidden.
        getView().setVisible(!isShowFeedBack && onlyView, FLEXPANELAP_FEEDBACKNOMSG);
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches on the key of the control that raised the click.
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_FEEDBACKRECALL.equals(key)) {
            showFeedbackRecallFunc();
        } else if (BTNSUBMIT_FEEDBACK.equals(key)) {
            showSubmitFeedbackFunc();
        }
    }

    protected void showSubmitFeedbackFunc() {
        ILocaleString feedbackMsg = (ILocaleString)this.getModel().getValue(MSG_FEEDBACK);
        // Rejects a null message or one that is only whitespace. It shows a prompt, and the model
        // and service stay untouched.
        if (WfUtils.isEmpty(feedbackMsg) || WfUtils.isEmpty(feedbackMsg.getLocaleValue().trim())) {
            this.getView().showMessage(ResManager.loadKDString("请输入反馈意见。", "ApprovalPagePluginNew_6",
                    "bos-wf-formplugin", new Object[0]));
            return;
        }

        Map<String, Object> customParam = new HashMap<>();
        // The lowercase "businesskey" cache entry is passed on under "businessKey"; the process
        // instance id is sent as a Long rather than a string.
        customParam.put("businessKey", getPageCache().get("businesskey"));
        customParam.put("processInstanceId", Long.parseLong(getPageCache().get("processInstanceId")));
        customParam.put("feedbackMsg", feedbackMsg);
        ApprovalPageUDUtil.getTaskService().saveFeedbackInfo(customParam);

        // Reloads the list so the new feedback appears; the input box is cleared only after that.
        showFeedbackInfo();

        this.getModel().setValue(MSG_FEEDBACK, "");
    }

    protected void showFeedbackRecallFunc() {
        // Takes the row that currently has focus in the feedback grid.
        DynamicObject object = this.getSelectRowData(ENTRYENTITY_FEEDBACK);
        // The id comes from the id column that setEntryEntityForFeedback filled from the feedback
        // map's "id".
        String feedbackId = (String)object.get(TEXTFIELD_FEEDBACKID);

        ApprovalPageUDUtil.getTaskService().deleteFeedbackInfoById(feedbackId);
        
        showFeedbackInfo();
    }
    
    /**
     * Returns the entity of the focused row, or null when the grid reports no focus row (-1). The
     * focus index is used directly as the position in the entry collection.
     */
    protected DynamicObject getSelectRowData(String entryEntityName) {
        AbstractGrid grid = (AbstractGrid) this.getView().getControl(entryEntityName);
        int row = grid.getEntryState().getFocusRow();
        logger.info("getSelectRowData -- row:" + row);
        if (row > -1) {
            IDataModel model = this.getModel();
            DynamicObject dataEntity = model.getDataEntity(true);
            DynamicObjectCollection entrys = (DynamicObjectCollection)dataEntity.get(entryEntityName);
            logger.info("getSelectRowData -- entrys:" + entrys);
            return entrys.get(row);
        } else {
            return null;
        }
    }

    @Override
    public String getApprovalPageId() {
        // The approval page id is the page id of this view itself.
        return getView().getPageId();
    }

    @Override
    public String getBillPageId() {
        // The bill's page id is read from the "billPageId" page cache entry.
        return getPageCache().get("billPageId");
    }

    @Override
    public boolean isPCShow() {
        return true;
    }
}
