/*
 * A BPM flowchart viewer built on the ordinary flowchart viewer, with a side panel showing a
 * node's bill summary and approval records. The panel starts hidden.
 * updateBillSummaryAndApprovalRecored shows it for a historic activity instance, and the icon_hide
 * control hides it again. getDesignerInitData adds float-layer cell ids to the parent's init data
 * when a process instance id is present.
 */
package kd.bos.workflow.design.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.impl.util.ViewBizFlowChartUtil;

public class WorkflowViewBPMFlowchartPlugin extends WorkflowViewFlowchartPlugin implements IWorkflowDesigner {
	public static final String SUMMARYANDAPPROVAL = "summaryandapproval";
	private static final String ICONHIDE = "icon_hide";
	private static final String BILLSUMMARY = "billsummary";

	@Override
	public void initialize() {
		super.initialize();
		this.addClickListeners(new String[]{ICONHIDE});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The panel stays hidden until a node is selected through
		// updateBillSummaryAndApprovalRecored.
		this.getView().setVisible(Boolean.FALSE, new String[]{SUMMARYANDAPPROVAL});
	}

	@Override
	public Map<String, Object> getDesignerInitData(Map<String, Object> params) {
		Map<String, Object> data = super.getDesignerInitData(params);
		// Cell ids are added only when the parent's data carries procinstid.
		if (data != null && data.get("procinstid") != null) {
			Long procInstId = (Long) data.get("procinstid");
			ViewBizFlowChartUtil.initFloatLayerCellIds(data, procInstId);// 解析出了流程实例和单据内嵌节点应有的单元格id
		}
		return data;
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		// super.click is not called, so among clicks only icon_hide is acted on here.
		if (ICONHIDE.equals(key)) {
			hideSummaryAndApproval();
		}
	}

	private void hideSummaryAndApproval() {
		this.getView().setVisible(Boolean.FALSE, new String[]{SUMMARYANDAPPROVAL});
	}

	public void updateBillSummaryAndApprovalRecored(String historicActivityInstanceId) {
		this.getView().setVisible(Boolean.TRUE, new String[]{SUMMARYANDAPPROVAL});
		// The wf_hiactinst record supplies businessKey, which identifies the bill whose approval
		// records are listed.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(historicActivityInstanceId,
				"wf_hiactinst");
		String businessKey = dynamicObject.getString("businessKey");
		this.updateBillSummary(historicActivityInstanceId);
		this.updateApprovalRecord(businessKey);
	}

	private void updateBillSummary(String historicActivityInstanceId) {
		// A new show parameter is built on each call and targets the billsummary container, so
		// each selected node's summary page loads into that same container.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setCustomParam("historicActivityInstanceId", historicActivityInstanceId);
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey(BILLSUMMARY);
		formShowParameter.setFormId("bpm_nodebillinfo");
		this.getView().showForm(formShowParameter);
	}

	private void updateApprovalRecord(String businessKey) {
		// Records are queried by business key alone, with a null first argument.
		List<IApprovalRecordGroup> allApprovalRecord = this.getTaskService().queryApprovalRecord(null, businessKey);
		ApprovalRecord approvalRecord = (ApprovalRecord) this.getControl("approvalrecordap");
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("hideMoreChat", "");
		parameters.put("hideChat", "");
		parameters.put("isPC", "true");
		parameters.put("approvalIsNew", Boolean.FALSE);
		approvalRecord.setParameters(parameters);
		approvalRecord.setArData(allApprovalRecord);
	}
}
