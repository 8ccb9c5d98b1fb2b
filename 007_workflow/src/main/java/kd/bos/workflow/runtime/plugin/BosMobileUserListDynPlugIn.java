/*
 * Checks the people chosen in a mobile person picker before the page is allowed to close. In list
 * mode the "confirm" button's click runs the checks, and in form mode a selection listener on
 * "userlist" runs them in endSelect. Each path stores a cancel flag and a tip text in the page
 * cache. It closes the page only when no tip was produced. beforeClosed reads the flag and, when
 * it is "true", shows the cached tip and cancels the close, while a back press resets the flag so
 * that it always closes.
 */
package kd.bos.workflow.runtime.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.UserList;
import kd.bos.list.events.BackPressedEvent;
import kd.bos.list.events.EndSelectEvent;
import kd.bos.list.events.ListSelectedListener;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.ParticipantStrategy;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 移动端选择人员插件，在返回选择值时校验人员
 */
public class BosMobileUserListDynPlugIn extends AbstractMobListPlugin
		implements ListSelectedListener, ClickListener {

	/**
	 * Page cache key for the tip shown when a close is cancelled.
	 */
	private static final String TIPS_FOR_REQUIRED_LIST = "tipsForRequiredList";
	/**
	 * Page cache key for the "true"/"false" flag that beforeClosed uses to decide whether to
	 * cancel.
	 */
	private static final String CANCLE_CLOSE = "cancleClose" ;

	@Override
	public void registerListener(EventObject e) {
		FormShowParameter formParameter = this.getView().getFormShowParameter();
		// MobileListShowParameter is tested first, so list mode wires the confirm button and only
		// other mobile form parameters wire the user list.
		if (formParameter instanceof MobileListShowParameter) {
			super.addClickListeners(new String[] { "confirm" });
		} else {
			if (formParameter instanceof MobileFormShowParameter) {
				UserList userList = this.getView().getControl("userlist");
				if (userList != null) {
					userList.addListSelectedListener(this);
				}
			}
		}
	}
	
	@Override
	public void backPressed(final BackPressedEvent evt) {
		// Writing "false" first stops a tip stored by an earlier failed check from blocking the
		// back navigation.
		this.getView().getPageCache().put(CANCLE_CLOSE, "false");
		getView().close();
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		boolean cancel = false;
		// No cached value means the close goes ahead.
		String cancleClose = getPageCache().get(CANCLE_CLOSE);
		if(null != cancleClose)
			cancel = Boolean.parseBoolean(cancleClose);
        if (cancel) {
        	this.getView().showTipNotification(getPageCache().get(TIPS_FOR_REQUIRED_LIST));
        }
        e.setCancel(cancel);
    }  

	public void endSelect(EndSelectEvent endSelectEvent) {
		Object endSelectData = endSelectEvent.getData();
		if(null != endSelectData){
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			// When the required-persons parameter is present and the data is a row collection, a
			// non-empty computed tip keeps the page open and is cached. close() is not called on
			// that path.
			if (null != customParams && 0 != customParams.size()) {
				Object requiredUsersStr = customParams.get("selectedPersonValueForRequired");
				if(null != requiredUsersStr && endSelectEvent.getData() instanceof ListSelectedRowCollection) {
					// The tip is built from the required-persons value as text and the selected
					// rows; an empty tip means the selection is accepted.
					String tipsForRequiredList = ParticipantRangeUtil.getTipsForRequiredList(requiredUsersStr.toString(), (ListSelectedRowCollection)endSelectEvent.getData());
					if (WfUtils.isNotEmpty(tipsForRequiredList)) {
						this.getView().getPageCache().put(CANCLE_CLOSE, "true");
						this.getView().getPageCache().put(TIPS_FOR_REQUIRED_LIST, tipsForRequiredList);
						return;
					}
				}
			}
		}
		this.getView().getPageCache().put(CANCLE_CLOSE, "false");
		getView().close();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object sourceObj = evt.getSource();
		if (sourceObj instanceof Button
				&& "confirm".equals(((Button) sourceObj).getKey())) {
			ListSelectedRowCollection collection = null;
			// Without a "billlistap" control the collection stays null, which skips the
			// empty-participant check below.
			BillList billList = (BillList) this.getControl("billlistap");
			if (null != billList) {
				collection = billList.getSelectedRows();
			}
			String tipsForRequiredList = null;
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			if (customParams != null && customParams.size() > 0) {
	            Object requiredUsersStr = customParams.get("selectedPersonValueForRequired");
	            if(null != requiredUsersStr){
		            tipsForRequiredList = ParticipantRangeUtil.getTipsForRequiredList(requiredUsersStr.toString(), collection);
	            }
	            Long processDefinitionId = (Long) customParams.get("procdefid");//流程模板id
	            Long processInstanceId = (Long) customParams.get("procinstid");//流程实例id
				String currentNodeId = (String) customParams.get("taskdefinitionkey");//当前节点id
				WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
				BpmnModel bpmnModel = null;
				Long schemeId = (Long) customParams.get("schemeid");
				if(schemeId != null){
					bpmnModel = wfService.getRepositoryService().getBpmnModel(processDefinitionId,schemeId,processInstanceId);
				}else{
					bpmnModel = wfService.getRepositoryService().getBpmnModel(processDefinitionId,processInstanceId);
				}
				// The current node is cast to UserTask; only AuditTask or YunzhijiaTask types are
				// cast further to AuditTask.
				UserTask userTask = (UserTask)bpmnModel.getFlowElement(currentNodeId);
				String taskType = userTask.getType();
				if("AuditTask".equalsIgnoreCase(taskType) || "YunzhijiaTask".equalsIgnoreCase(taskType)){  
                    AuditTask auditTask = (AuditTask)userTask;
                    ParticipantStrategy participantStrategy = auditTask.getParticipantStrategy();
                    if(WfUtils.isNotEmptyForCollection(collection)){
	                    if(participantStrategy != null){
							Boolean isSinglePersonAssign = participantStrategy.isSingleParticipant();
							// 校验人员选择组件返回的值（如果配置了单人审批）
							if(collection!=null && isSinglePersonAssign != null && isSinglePersonAssign && (collection.size() > 1) ){
								tipsForRequiredList = "["+userTask.getName()+"]"+ResManager.loadKDString("仅允许单人审批，请重新指定审批人。", "BosMobileUserListDynPlugIn_1",
										"bos-wf-formplugin", new Object[0]);
							}
						}
	                }else{
	                	Boolean configCenterFlag = Boolean.TRUE;
	                	String nodeType = (String) customParams.get("nodetype");
	                	// The configuration-center rule applies only before a process instance
	                	// exists or when the node type parameter is "UserTask". If the form stops
	                	// submission on an empty next participant, the tip is set and the
	                	// empty-participant strategy check is skipped.
	                	if (processInstanceId == null || "UserTask".equals(nodeType)) {
							String formNum = (String)customParams.get("formnum");
	                		if (formNum != null && WfConfigurationUtil.isStopSubmitWhenNextPersonEmpty(formNum)) {
								tipsForRequiredList = String.format(ResManager.loadKDString("下一步节点参与人为空，不允许进入流程，请联系流程管理员。详细信息：流程编码[%s]，节点名称[%s]。",
									"WFErrorCode_123", "bos-wf-engine", new Object[]{}),auditTask.getNumber(),auditTask.getName());
								configCenterFlag = Boolean.FALSE;
	                		}
	                	}
	                	if(participantStrategy != null && configCenterFlag){
							Boolean isEmptyParticipant = participantStrategy.isEmptyParticipant();
							// 校验人员选择组件返回的值（如果配置了审批人为空）
							if(collection!=null && isEmptyParticipant != null && configCenterFlag && isEmptyParticipant && (collection.size() ==0)){
								tipsForRequiredList = "["+userTask.getName()+"]"+ResManager.loadKDString("参与人为空时不允许提交，请重新指定审批人。", "ApprovalPluginNew_54",
										"bos-wf-formplugin", new Object[0]);
							}
						}
	                }
				}
			}
			// A non-empty tip keeps the page open and caches the flag and message for
			// beforeClosed; otherwise the flag is reset and the page closes.
			if (WfUtils.isNotEmpty(tipsForRequiredList)) {
				this.getView().getPageCache().put(CANCLE_CLOSE, "true");
				this.getView().getPageCache().put(TIPS_FOR_REQUIRED_LIST, tipsForRequiredList);
				return;
			}
			this.getView().getPageCache().put(CANCLE_CLOSE, "false");
			getView().close();
		}
	}
}
