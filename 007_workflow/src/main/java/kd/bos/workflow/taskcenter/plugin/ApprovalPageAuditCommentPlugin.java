/*
 * Fills the approval-opinion field msg_approval from the decision picked in combo_decision, and
 * offers a tips popup of configured comment texts. When the custom after-create-data event fires
 * or the decision combo changes, initAuditComment parses the decision value. It looks up the
 * decision's localized text and the comments configured for it, shows or hides the comment icon
 * and label, and chooses which message to write. The page cache holds the shared state: serialized
 * decision options, process instance and node ids, a first-visit marker, and the opinion last
 * typed for each decision value. Tips on the icon or label pass the comments to a popup whose
 * close callback writes the picked comment back.
 */
package kd.bos.workflow.taskcenter.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.workflow.bpmn.model.AuditComment;
import kd.bos.workflow.bpmn.model.AuditCommentModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;

public class ApprovalPageAuditCommentPlugin extends ApprovalPluginNew implements RowClickEventListener, TabSelectListener, TipsListener, ProgresssListener{
	/**
	 * Page-cache key of the JSON decision-option list; its entries are read for number, auditType,
	 * id and name.
	 */
	private static final String DECISION_OPTIONS = "decisionOptions";
	private static final String MSG_APPROVAL = "msg_approval";
	private static final String ICON_COMAUDITCOMMENTLIST = "icon_comauditcommentlist";
	private static final String LABEL_COMAUDITCOMMENTLIST = "label_comauditcommentlist";
	/**
	 * Action id that routes the comment popup's close result to setCloseAuditCommentPageData.
	 */
	private static final String CLOSECALLBACK_COMMONAUDITCOMMENTLIST = "closecallback_commonauditcommentlist";
	protected static final String TABAP = "tabap";
	public static final String COMBO_DECISION = "combo_decision";
	/**
	 * Page-cache key, also stored as its own value, marking that the first initialisation pass has
	 * already run.
	 */
	public static final String FIRSTVISIT = "firstVisit";
	@Override
	public void registerListener(EventObject e) {
		Vector icon = this.getControl(ICON_COMAUDITCOMMENTLIST);
		if (icon != null) {
			icon.addTipsListener(this);
		}
		Label label = this.getControl(LABEL_COMAUDITCOMMENTLIST);
		if (label != null) {
			label.addTipsListener(this);
		}
	}
	
	@Override
	public void beforeShowTips(BeforeShowTipsEvent evt) {
		String key = ((Control) evt.getSource()).getKey();
		FormShowParameter para = evt.getFormshowParameter();
		// A show parameter is created when the event carries none, so the custom params below have
		// somewhere to go.
		if (para == null){
			para = new FormShowParameter();
		    evt.setFormshowParameter(para);
		}
		if (ICON_COMAUDITCOMMENTLIST.equals(key) || 
				LABEL_COMAUDITCOMMENTLIST.equals(key)) {
			AuditTask auditTask = this.getAuditTaskElements();
			String decisionSelectValue = (String) this.getModel().getValue(COMBO_DECISION);
			// The decision value is split on "_and_": for "x_and_N1_and_approve", index 1 gives
			// auditNumber "N1", and a literal "null" segment becomes null.
			String auditNumber = decisionSelectValue.split("_and_")[1].equals("null") ? null : decisionSelectValue.split("_and_")[1];
			List<AuditComment> auditComments = null;
			if (auditTask != null) {
				AuditCommentModel auditComment = auditTask.getAuditCommentModel();
				// Popup params are filled only when the model's match flag is on; otherwise the
				// tip opens with no comments or callback.
				if (auditComment != null && auditComment.isAuditCommentWhenMatch()) {
					auditComments = auditComment.getAuditComments();
					para.setCustomParam("auditComments", auditComments);
					para.setCustomParam("auditNumber", auditNumber);
					String content = this.getPageCache().get(DECISION_OPTIONS);
					para.setCustomParam("content", content);
					// Without this callback, the popup's choice would never reach closedCallBack.
					para.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_COMMONAUDITCOMMENTLIST));
				} 
			} 
		}
	}
	
	/**
	 * The tips, tab and progress handlers below are empty bodies that satisfy the listener
	 * interfaces.
	 */
	@Override
	public void afterShowTips(AfterShowTipsEvent event) {
		
	}

	@Override
	public void tabSelected(TabSelectEvent event) {
		
	}

	@Override
	public void onProgress(ProgressEvent event) {
		
	}
	
	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		// Only the after-create-data event triggers initialisation, and an empty decision value
		// leaves the opinion field untouched.
		if (e instanceof AfterCreatNewDataForApprovalCustomEvent) {

			String decisionSelectValue = (String) this.getModel().getValue(COMBO_DECISION);
			
			if (WfUtils.isEmpty(decisionSelectValue)) {
				return;
			}

			AfterCreatNewDataForApprovalCustomEvent evt = (AfterCreatNewDataForApprovalCustomEvent)e;
			// Stores the event's context in the inherited field so that getTaskHandleContext
			// returns it for the call below.
			this.context = (TaskHandleContext)evt.getContext();
			initAuditComment(decisionSelectValue, getTaskHandleContext());
		}
	}
	
	/**
	 * Works out which opinion text belongs in msg_approval for the selected decision, weighing
	 * configured comments, the decision's own text, text already typed and opinions saved per
	 * decision.
	 */
	private void initAuditComment(String decisionSelectValue, TaskHandleContext context) {
		AuditTask auditTask;
		ILocaleString approvalMsg;
		ILocaleString inputApprovalMSg;
		ILocaleString decisionVal;
		
		// The placeholder "choosedesicionresult" and empty values skip all lookups and only hide
		// the icon and label.
		if (!"choosedesicionresult".equals(decisionSelectValue) && WfUtils.isNotEmpty(decisionSelectValue)) {
    		//auditNumber行为编号，auditType审批、驳回等类型，不会有多语言集
    		String auditNumber = decisionSelectValue.split("_and_")[1].equals("null") ? null : decisionSelectValue.split("_and_")[1];
    		// Index 2 is the decision type; for "x_and_N1_and_reject" it is "reject", and only
    		// terminate, approve and reject get special handling below.
    		String auditType = decisionSelectValue.split("_and_")[2].equals("null") ? null : decisionSelectValue.split("_and_")[2];
    		
    		String processInstanceId = this.getPageCache().get("processInstanceId");
    		String nodeId = this.getPageCache().get("taskdefinitionkey");
    		// Long.parseLong needs a numeric processInstanceId in the cache; a null or non-numeric
    		// value throws NumberFormatException.
    		JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(Long.parseLong(processInstanceId));
    		
    		//找出对应行为（auditNumber）对应的文案
    		ILocaleString auditText = getAuditText(multiLangDatas, null == auditNumber ? "" : auditNumber, nodeId);
			approvalMsg = null;
            
    		auditTask = null;
    		AuditCommentModel auditComment = null;
			// propertyChanged passes null, so a local context is built around the page's own audit
			// task to supply the comment model.
			if (context != null) {
				auditTask = (AuditTask)context.getFlowElement();
			} else {
				context = new TaskHandleContext();
				auditTask = this.getAuditTaskElements();
				context.setFlowElement(auditTask);
			}
			if (auditTask != null) {
				auditComment = auditTask.getAuditCommentModel();
			}
			
			// Hidden first, so the icon and label show only if getApprovalMsg finds comments
			// matching this decision.
			this.getView().setVisible(Boolean.FALSE, new String[]{ICON_COMAUDITCOMMENTLIST});
			this.getView().setVisible(Boolean.FALSE, new String[]{LABEL_COMAUDITCOMMENTLIST});
			approvalMsg = getApprovalMsg(auditNumber, auditText, auditComment, nodeId, multiLangDatas);
			
			//当行为为终止
			if("terminate".equals(auditType)){
				// For terminate, approve and reject, a missing message falls back to the
				// decision's own text; other types keep null.
				if(approvalMsg == null){
					approvalMsg = auditText; //直接取行为对应的文本
				}
			}else{
				if(approvalMsg == null){
					if("approve".equals(auditType)){
						approvalMsg = auditText; //没有取到审批意见时，直接取行为对应的文本
					} else if("reject".equals(auditType)){
						//针对驳回的行为，设置审批人意见为行为对应的文本
						 approvalMsg = auditText;
					} 
					
				}
			}
			// A blank marker means the first pass since the page opened or since beforeClosed
			// cleared it; the marker is set at once, so later passes take the other branches.
			String firstVisit = this.getPageCache().get(FIRSTVISIT);
			inputApprovalMSg =null;
			if(StringUtils.isBlank(firstVisit)){
				//首次访问时记录标记，并读取已输入的审批意见
				this.getPageCache().put(FIRSTVISIT, FIRSTVISIT);
				// Only the first pass reads what the field already holds, and a blank locale value
				// counts as no input.
				inputApprovalMSg =(ILocaleString)this.getModel().getValue(MSG_APPROVAL);
				if(inputApprovalMSg !=null && StringUtils.isBlank(inputApprovalMSg.getLocaleValue())){
					inputApprovalMSg =null;
				}
			}
			Boolean ignoreNextNode = WfConfigurationUtil.ignoreNextNode("ignoredefaultadvice");
			// Opinion saved by propertyChanged for this decision value, stored as a JSON map from
			// locale to text and rebuilt into a LocaleString.
			String decisionStrVal = this.getPageCache().get(decisionSelectValue);
			
			decisionVal = null;
			if(decisionStrVal!=null){
				Map<String,String> decisionMapVal =(Map<String,String>)SerializationUtils.fromJsonString(decisionStrVal, Object.class);
				decisionVal = LocaleString.fromMap(decisionMapVal);
			}
			
			// With the ignoredefaultadvice switch on, the first pass keeps existing input and
			// later passes restore the saved opinion, leaving the cache entry in place.
			if(ignoreNextNode !=null && ignoreNextNode){
				//启用忽略默认审批意见参数时，优先使用该行为上次的审批意见
				if(StringUtils.isBlank(firstVisit)){
					if(StringUtils.isNotBlank(inputApprovalMSg)){
						this.getModel().setValue(MSG_APPROVAL, inputApprovalMSg);
					}else{
						this.getModel().setValue(MSG_APPROVAL, approvalMsg);
					}
				}else{
				    if(decisionVal!=null){
					  this.getModel().setValue(MSG_APPROVAL, decisionVal);	
				    }else{
				      this.getModel().setValue(MSG_APPROVAL, approvalMsg);
				    }
				}
			}else{
				//approve是批准，
				if(decisionSelectValue.endsWith("approve")){
					// For approve decisions, the first pass prefers existing input over the
					// default, and later passes restore the saved opinion once and then drop it
					// from the cache.
					if(StringUtils.isBlank(firstVisit)){
						//第一次打开的时候，优先使用前端自定义的审批意见
						if(StringUtils.isNotBlank(inputApprovalMSg)){
							this.getModel().setValue(MSG_APPROVAL, inputApprovalMSg);
						}else{
							this.getModel().setValue(MSG_APPROVAL, approvalMsg);
						}
						
					}else{
						if(decisionStrVal!=null){
							this.getModel().setValue(MSG_APPROVAL, decisionVal);	
						    this.getPageCache().remove(decisionSelectValue);
						}else{
							this.getModel().setValue(MSG_APPROVAL,approvalMsg);
						}
					}
				
				}else if(StringUtils.isBlank(firstVisit) && StringUtils.isNotBlank(inputApprovalMSg)){
					//第一次打开的时候，优先使用前端自定义的审批意见
					this.getModel().setValue(MSG_APPROVAL,inputApprovalMSg);
				}else{
				    // Other decisions use the saved opinion if there is one, else the default, and
				    // removing the entry means it is restored only once.
				    this.getModel().setValue(MSG_APPROVAL,decisionVal!=null ? decisionVal : approvalMsg);	
				    this.getPageCache().remove(decisionSelectValue);
				}
				
			}
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[]{ICON_COMAUDITCOMMENTLIST});
			this.getView().setVisible(Boolean.FALSE, new String[]{LABEL_COMAUDITCOMMENTLIST});
		}
	}
	
	/**
	 * 获取将要设置到审批意见字段的内容
	 * @param auditNumber 行为编码
	 * @param auditText 与行为编码对应的文本
	 * @param auditComment 配置的文案内容
	 * @param nodeId 当前节点activityId
	 * @param multiLangDatas 流程多语言数据
	 * @return ILocaleString 审批意见内容
	 */
	private ILocaleString getApprovalMsg(String auditNumber, ILocaleString auditText, AuditCommentModel auditComment, String nodeId, JSONObject multiLangDatas) {
		// Starts from the decision text, which is replaced only when the match flag is on and at
		// least one comment is configured.
		ILocaleString approvalMsg = auditText;
		ILocaleString approvalMsgDefaudit = null;
		
		if(auditComment != null && auditComment.isAuditCommentWhenMatch()){
			String content = this.getPageCache().get(DECISION_OPTIONS);
			List<JSONObject> decisionOptions = SerializationUtils.fromJsonStringToList(content, JSONObject.class);
			List<AuditComment> auditComments = auditComment.getAuditComments();
			if(auditComments != null && auditComments.size() > 0){
				//展示弹窗配置按钮
				this.getView().setVisible(Boolean.TRUE, new String[]{ICON_COMAUDITCOMMENTLIST});
	            this.getView().setVisible(Boolean.TRUE, new String[]{LABEL_COMAUDITCOMMENTLIST});
				
				List<ILocaleString> approvalMsgList = new ArrayList<>(auditComments.size());
				StringBuilder decisionsSB = null;
				String decisions = null;
				String decision = null;
				
				for(AuditComment audit : auditComments){
					decision = audit.getDecision();
					// A comment with no decision applies to every approve-type option, so their
					// numbers are joined, as in "N1,N2,"; split drops the trailing empty piece.
					if (WfUtils.isEmpty(decision)){
						decisionsSB = new StringBuilder();
						for (JSONObject decisionOption : decisionOptions) {
							if("approve".equals(decisionOption.get("auditType"))) {
								decisionsSB.append(decisionOption.get("number")).append(',');
							}
						}
						decisions = decisionsSB.toString();
					} else {
						decisions = audit.getDecision();
					}
	                
	                String[] decisionArray = decisions.split(",");	
	                for (int i = 0; i< decisionArray.length; i++){
	                	// A null auditNumber never equals a piece, so no comment matches it.
	                	if (decisionArray[i].equals(auditNumber)) {
	                		//有所选行为对应的建议文本，从配置中获取，无建议文本回退为行为文本
		            		String multiKey = getAuditCommentsNameMultiKey(nodeId, audit.getId());
		            		ILocaleString approvalMessage = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, multiKey, audit.getContent());
		            		approvalMsgList.add(approvalMessage);
	            		} 
	                }
	                // Only a default comment with no decision is kept as the fallback; if several
	                // qualify, the last one wins.
	                if (audit.isDefaudit() && WfUtils.isEmpty(audit.getDecision())){
	                	//当前意见是默认意见，且没有配置对应的行为，用来当最后的备用选项，放到默认值中备用
	               		String multiKey = getAuditCommentsNameMultiKey(nodeId, audit.getId());
	               		approvalMsgDefaudit = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, multiKey, audit.getContent());
	                }
				}
				// If no comment matches, the popup controls are hidden and the decision text
				// stays; otherwise the default comment wins over the first match.
				if (approvalMsgList == null || approvalMsgList.isEmpty()){
					//当前选中的行为没有选择对应的意见，自动取消选择意见按钮的显示
					this.getView().setVisible(Boolean.FALSE, new String[]{ICON_COMAUDITCOMMENTLIST});
					this.getView().setVisible(Boolean.FALSE, new String[]{LABEL_COMAUDITCOMMENTLIST});
				} else if(WfUtils.isNotEmpty(approvalMsgDefaudit)){
					//如果当前有配置默认建议的，取该默认建议
					approvalMsg = approvalMsgDefaudit;
				} else {
					//没有配置默认建议，取配置的第一条建议的值
					approvalMsg = approvalMsgList.get(0);
				}
            	// Reached when the chosen entry resolved to null; the first configured comment is
            	// then used.
            	if(approvalMsg == null){
            		//上面没有查到审批意见，则取第一个配置的审批意见
            		String multiKey = getAuditCommentsNameMultiKey(nodeId, auditComments.get(0).getId());
            		approvalMsg = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, multiKey, auditComments.get(0).getContent());
            	}
			}
		} 
		return approvalMsg;
	}
	
	private String getAuditCommentsNameMultiKey(String activityId, String decisionItemId){
		// For node "node1" and comment id "c7", this gives
		// "node1.auditCommentModel.auditComments.[c7].content".
		return String.format("%s.auditCommentModel.auditComments.[%s].content", activityId, decisionItemId);
	}
	
    /**
     * Scans the cached options for the first one whose number equals auditNumber and returns its
     * localized name; with no match, it returns an empty LocaleString.
     */
    private ILocaleString getAuditText(JSONObject multiLangDatas, String auditNumber, String nodeId){
        String decisionOptions = this.getPageCache().get(DECISION_OPTIONS);
        List<DecisionOption> decisionOptionsList = SerializationUtils.fromJsonStringToList(decisionOptions, DecisionOption.class);
        String decisionId = "";
        DecisionOption decisionOption = null;
        for(int i = 0; i < decisionOptionsList.size(); i++){
        	decisionOption = decisionOptionsList.get(i);
        	if(auditNumber.equals(decisionOption.getNumber())){
        		decisionId = decisionOption.getId();
        		String multiKey = BpmnModelUtil.getDecisionNameMultiKey(nodeId, decisionId);
        		return BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, multiKey, decisionOption.getName());
        	}
        }
		return new LocaleString("");
    }
    
    @Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();

		if(COMBO_DECISION.equals(propName)){
			ChangeData[] changeData = e.getChangeSet();
			// Only the first change row is read, since the combo holds a single value.
			Object newValue = changeData[0].getNewValue();
			Object oldValue = changeData[0].getOldValue();
			Object msgValue = this.getModel().getValue(MSG_APPROVAL);
			// The opinion for the old decision is saved under the old value before
			// re-initialising, so switching back can restore it.
			if( oldValue != null && msgValue!=null ){
			   this.getPageCache().put(oldValue.toString(),SerializationUtils.toJsonString(msgValue));
			}
			initAuditComment((String)newValue,null);
		}
	}
    
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    	// A null result means the popup closed without a pick, so the field is left alone.
    	if (e.getReturnData() != null) {
			Object returnData = e.getReturnData();
			if (CLOSECALLBACK_COMMONAUDITCOMMENTLIST.equals(e.getActionId())) {
				setCloseAuditCommentPageData(returnData);
			}
		}
    }
    
    private void setCloseAuditCommentPageData(Object returnData) {
		String processInstanceId;
		String nodeId;
		String contentId ;
		String cotent;
		if (returnData instanceof Map) {
			processInstanceId = this.getPageCache().get("processInstanceId");
			nodeId = this.getPageCache().get("taskdefinitionkey");
			JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(Long.parseLong(processInstanceId));
			contentId = null;
			cotent = null;
			Map<String, String> returnContentInfo = (Map)returnData;
			// Each entry maps a comment id to its content; the loop keeps the last one, which for
			// the popup's single-entry map is the pick.
			for ( Map.Entry<String, String> contentInfo : returnContentInfo.entrySet()) {  
				contentId = contentInfo.getKey();
				cotent = contentInfo.getValue();
	        } 
			
			String multiKey = getAuditCommentsNameMultiKey(nodeId, contentId);
			ILocaleString approvalMessage = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, multiKey, cotent);
			this.getModel().setValue(MSG_APPROVAL, approvalMessage);
        }
	}
    
    @Override
	public void beforeClosed(BeforeClosedEvent e) {
    	// Clearing the marker makes the next initialisation treat the page as a first visit again.
    	this.getPageCache().remove(FIRSTVISIT);
	}
}
