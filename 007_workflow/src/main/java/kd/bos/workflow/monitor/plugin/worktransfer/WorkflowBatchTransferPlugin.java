/*
 * Backs an administrator dialog that hands one user's work to chosen receivers in bulk.
 * afterCreateNewData fills the original participant from the transferId parameter. On OK, confirm
 * builds the receiver ID string and rejects it when empty or when any receiver has no name. It
 * then dispatches on the type parameter to the runtime service for tasks, process definitions or
 * roles. For type all it asks for confirmation instead, and confirmCallBack performs the full
 * transfer after Yes. The dialog returns data and closes only when a non-empty result comes back,
 * or after the confirmed full transfer.
 */
package kd.bos.workflow.monitor.plugin.worktransfer;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;

/**
 * 管理员将工作批量移交
 *
 */
public class WorkflowBatchTransferPlugin extends AbstractWorkflowPlugin {

    private static final String ORIGINALPARTICIPATE = "originalparticipate";//工作移交人
    private static final String RESETPARTICIPATE = "resetparticipate";//接收人
    private static final String BTNOK = "btnok";
    private static final String BATCHTRANSFER = "batchtransfer";
    private static final String TASK = "task";//我的待办
    private static final String PROCESS = "process";//我的流程定义
    private static final String ROLE = "role";//我的角色
    private static final String ALL = "all";//全部(包括：待办，流程定义，角色)
    private static final String TRANSFERID = "transferId";//原受让人
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK);

        BasedataEdit bosUserF7 = (BasedataEdit)this.getControl(RESETPARTICIPATE);
        bosUserF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
            parameter.setCustomParam("externalUserType", "all");
        });
    }

    @Override
    public void click(EventObject evt) {
        // The key is lowercased before comparing, so a control key that differs only in case still
        // triggers confirm.
        String key = ((Control)evt.getSource()).getKey().toLowerCase();
        if (BTNOK.equals(key)) {
            confirm();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String original = (String)customParams.get(TRANSFERID);
        // An absent or empty transferId leaves the field blank; a non-numeric one makes
        // Long.valueOf throw.
        if (!WfUtils.isEmpty(original)) {
            // 标准人员选择处理：更新选人控件数据；
            this.getModel().setValue(ORIGINALPARTICIPATE, Long.valueOf(original));
        }
    }

    private void confirm() {

        // 接收人Ids
        String receiverIds = getReceiverIds();
        if(WfUtils.isEmpty(receiverIds)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("接收人不允许为空。",
                            "WorkflowBatchTransferPlugin_0", "bos-wf-formplugin", new Object[0]));
            return;
        }

        // 如果接收人中存在人员的姓名为空，则给出提示无法选择
        String[] receiverIdsArray = receiverIds.split(",");
        // Each receiver's name is looked up by ID. The first receiver whose localized name is null
        // or empty stops the transfer before anything reaches the runtime service.
        if(WfUtils.isNotEmptyForArrays(receiverIdsArray)) {
            for(String receiverId:receiverIdsArray) {
                ILocaleString userName = WfUtils.findUserName(Long.valueOf(receiverId));
                String usr_name_byid = userName == null ? null : userName.getLocaleValue();
                if(WfUtils.isEmpty(usr_name_byid)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("您所选择的人员中存在人员的姓名为空，请重新选择。",
                                    "WorkflowBatchTransferPlugin_1", "bos-wf-formplugin", new Object[0])
                    );
                    return;
                }
            }
        }

        // A null or empty result leaves the dialog open. This covers type all, which is waiting on
        // confirmation, and any unrecognised type.
        Map<String, String> returnData = worksBatchTransfer(receiverIds);

        if(returnData != null && !returnData.isEmpty()) {
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }

    }

    private String getReceiverIds() {
        //获取人员信息
        StringBuilder receiverIds = new StringBuilder();
        // 此处为标准人员选择
        DynamicObjectCollection receivers = (DynamicObjectCollection) this.getModel().getValue(RESETPARTICIPATE);
        if (receivers != null && !receivers.isEmpty()) {
            for (DynamicObject receiver : receivers) {
                // Each row holds the selected user under fbasedataid; rows without one add
                // nothing.
                DynamicObject receiverDynamicObject = receiver.getDynamicObject("fbasedataid");
                if (receiverDynamicObject != null) {
                    receiverIds.append(receiverDynamicObject.getPkValue()).append(',');
                }
            }
        }

        // Strips the trailing comma: users 101 and 102 give "101,102,", which is returned as
        // "101,102". With no receivers the empty string is returned, and confirm rejects it.
        if(receiverIds.length()>1) {
        	return receiverIds.substring(0,receiverIds.length()-1);
		}
        
        return receiverIds.toString();
    }


    private Map<String, String> worksBatchTransfer(String receiverIds) {
    	
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String pkIds = (String)customParams.get("pkIds");
        String transferId = (String)customParams.get(TRANSFERID);
        String type = (String)customParams.get("type");
        ILocaleString suggestion = null;
        // The type parameter selects the service call. Tasks get a fixed localized suggestion plus
        // the flags false and true; process and role transfers take only the three ID strings.
        switch (type) {
            case TASK:
                suggestion = WfUtils.getPromptWordLocaleString("管理员将工作批量移交",
                        "WorkflowBatchTransferPlugin_2", "bos-wf-formplugin");
                
                return getRuntimeService().batchTransferTasks(pkIds,transferId, receiverIds,
                        suggestion,Boolean.FALSE,Boolean.TRUE);
            case PROCESS:
            	return getRuntimeService().batchTransferProcessDefinitions(pkIds,transferId, receiverIds);
            case ROLE:
            	return getRuntimeService().batchTransferWorkflowRoles(pkIds,transferId, receiverIds);
            case ALL:
        		// Nothing is transferred here. The confirm box's callback ID routes the answer to
        		// confirmCallBack, and null is returned so confirm keeps the dialog open
        		// meanwhile.
        		this.getView().showConfirm(ResManager.loadKDString("批量移交后该人员所有的工作将移交给指定的接收人，是否要批量移交？",
        				"WorkflowBatchTransferPlugin_3", "bos-wf-formplugin", new Object[0]), 
        				MessageBoxOptions.YesNo,new ConfirmCallBackListener(BATCHTRANSFER));
            	return null;
            default: return null;
        }
    }

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Only the BATCHTRANSFER callback answered with Yes acts; a No answer or any other
		// callback leaves the dialog as it is.
		if (BATCHTRANSFER.equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
				String transferId = (String)customParams.get(TRANSFERID);
				// Receivers are read again from the model at callback time, and pkIds is not
				// passed, unlike the per-type calls. The result is returned and the dialog closed
				// whatever the map holds.
				Map<String,String> returnData = getRuntimeService().worksBatchTransfer(
						Long.valueOf(transferId), getReceiverIds());
				this.getView().returnDataToParent(returnData);
    			this.getView().close();
			}
		}
	}
}
