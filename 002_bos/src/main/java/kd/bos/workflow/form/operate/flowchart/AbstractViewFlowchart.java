/*
 * Entry point for showing a workflow flowchart from a list or bill view. showFlowchart picks an
 * id: a preset billId, a single distinct selected list row, or the bill model's key. It can map
 * that id to a real bill id through billIdField and hands it to a processor, whose setClientParam
 * turns the id into process instance parameters. BusinessViewFlowchart is the default processor.
 * List forms registered in TaskCenterViewFlowchart get a task-center processor instead. If
 * setClientParam returns false, showFlowchartForm can address a process definition for the bill
 * through the submit operation, or it shows the processor's tip.
 */
package kd.bos.workflow.form.operate.flowchart;

import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class AbstractViewFlowchart implements IViewFlowchart {
	/**
	 * When set, this id goes straight to the processor, skipping the view inspection and the
	 * getRealBillId mapping.
	 */
	protected Object billId;
	protected String entityName;
	/**
	 * Used together with entityName: names the field whose value replaces the selected id.
	 */
	protected String billIdField;
	/**
	 * Written by subclasses inside setClientParam and read by showFlowchartForm on the same
	 * processor instance when no process is found.
	 */
	private String tip;
	

	@Override
	public void showFlowchart(IFormView view) {
		showFlowchart(view, null);
	}
	
	@Override
	public void showFlowchart(IFormView view, OpenStyle openStyle) {
		showFlowchart(view, openStyle, null);
	}
	
	@Override
	public void showFlowchart(IFormView view, OpenStyle openStyle, Long procDefId) {
		Object billId = getBillId();
		// A fresh processor is built on each call, and only entityName is copied onto it.
		AbstractViewFlowchart processor = new BusinessViewFlowchart();
		processor.setEntityName(this.entityName);
		if (billId != null) {
			processor.showFlowchartForm(view, billId, openStyle, procDefId);
			return;
		}
		if (view instanceof IListView) {
			IListView listView = (IListView) view;
			ListSelectedRowCollection rows = listView.getSelectedRows();
			// Duplicate primary keys count once, so two selected rows both keyed 7 count as 1 and
			// pass.
			int size = getSelectedRowSize(rows);
			if (size == 1) {
				ListShowParameter showParameter = (ListShowParameter) listView.getFormShowParameter();
				String formId = showParameter.getBillFormId();
				// Returns null for form ids that are not registered, in which case the
				// BusinessViewFlowchart processor is kept.
				AbstractViewFlowchart tcProcessor = TaskCenterViewFlowchart.getViewFlowchartProcessor(formId);
				if (tcProcessor != null) {
					processor = tcProcessor;
				} 
				processor.showFlowchartForm(listView, getRealBillId(rows.get(0).getPrimaryKeyValue()), openStyle, procDefId);
			} else {
				view.showTipNotification(ResManager.loadKDString("请选择一行数据，您当前选择了[","AbstractViewFlowchart_1","bos-wf-engine",new Object[0]) + size
						+ ResManager.loadKDString("]行。","AbstractViewFlowchart_2","bos-wf-engine",new Object[0]), 3000);
			}
		} else if (view instanceof IBillView) {
			IBillView billView = (IBillView) view;
			IBillModel billModel = (IBillModel) view.getModel();
			processor.showFlowchartForm(billView, getRealBillId(billModel.getPKValue()), openStyle, procDefId);
		} else {
			throw new WFException(WFErrorCode.viewFlowchartBillIdError(), view);
		}
	}

	/**
	 * 根据单据id查询真实的业务单据id
	 */
	private Object getRealBillId(Object id){
		// Loads only billIdField from the entityName record keyed by id and returns that field's
		// value. Without both settings, the id is returned unchanged.
		if(WfUtils.isNotEmpty(billIdField) && WfUtils.isNotEmpty(entityName)){
			DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(id, entityName, billIdField);
			id = dynObj.get(billIdField);
		}
		return id;
	}
	
	/**
	 * Counts distinct primary keys. A null or empty selection counts as 0.
	 */
	private int getSelectedRowSize(ListSelectedRowCollection rows) {
		if (rows == null || rows.isEmpty()) {
			return 0;
		}
		// 1条不需要进行后面的判断
		if (rows.size() == 1) {
			return 1;
		}

		Set<Object> ids = new HashSet<Object>();
		for (ListSelectedRow row : rows) {
			ids.add(row.getPrimaryKeyValue());
		}
		return ids.size();
	}
	
	protected void showFlowchartForm(IFormView view, Object id, OpenStyle openStyle, Long procDefId) {
		FormShowParameter parameter = new FormShowParameter();
		// Runs first because it may fill procInstId params or a tip that the steps below depend
		// on.
		boolean ret = this.setClientParam(parameter, String.valueOf(id));
		// Applied after the processor's params, so a procInstId already carried by the calling
		// view overrides the one the processor resolved.
		if(view.getFormShowParameter().getCustomParam("procInstId") != null) {
			parameter.setClientParam("procInstId", view.getFormShowParameter().getCustomParam("procInstId"));
		}
		if (!ret) {
			DynamicObject billObj = null;
			try {
				// The fallback runs only when no procDefId was passed and the configuration allows
				// viewing a chart without submitting. Otherwise it falls through to the
				// not-in-process tip below.
				if (WfUtils.isEmpty(procDefId) && WfConfigurationUtil.canViewChartWithoutSubmit()) {
					if (view instanceof IListView){
						IListView listView = (IListView) view;
						ListSelectedRowCollection rows = listView.getSelectedRows();
						String entityName = listView.getListModel().getEntityId();
						// Checks that the first selected row still exists in the list's entity
						// before loading it.
						boolean exist = WfUtils.exist(entityName, rows.get(0).getPrimaryKeyValue());
						if(!exist){
							view.showTipNotification(ResManager.loadKDString("未找到相关任务，任务可能已经被处理，请刷新再试。","AbstractViewFlowchart_4","bos-wf-engine",new Object[0]), 3000);
							return;
						}
						billObj = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), listView.getListModel().getEntityId());
					} else if (view instanceof IBillView) {
						billObj=view.getModel().getDataEntity();
					}
					
					if (billObj != null) {
						WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
						// Finds the process definition that the submit operation would start for
						// this bill. A null result ends with a no-match tip.
						procDefId = wfService.getTaskService().addressProcess("submit", billObj);
						if(procDefId == null){
							view.showTipNotification(ResManager.loadKDString("该单据没有匹配的流程，请检查启动条件。","AbstractViewFlowchart_6","bos-wf-engine",new Object[0]));
							return;
						}
					}
				}
			} catch (KDException e) {
				String msg = e.getLocalizedMessage();
				// Strips one trailing '.', so "Not found." becomes "Not found" before the
				// full-width period is appended.
				if (msg != null && msg.length() > 0 && '.' == msg.charAt(msg.length() - 1)) {
					msg = msg.substring(0, msg.length() - 1);
				}
				
				view.showTipNotification(ResManager.loadKDString("查看流程图有误，请联系管理员。原因：","AbstractViewFlowchart_5","bos-wf-engine",new Object[0]) + msg + "。", 3000);
				return;
			}
			
			// A procDefId of null or 0 means nothing can be shown. The processor's tip takes
			// precedence over the default message.
			if (procDefId == null || procDefId == 0) {
				if (WfUtils.isEmpty(getTip())) {
					view.showTipNotification(ResManager.loadKDString("单据不在流程中,无法查看流程图。","AbstractViewFlowchart_3","bos-wf-engine",new Object[0]));
				} else {
					view.showTipNotification(getTip());
				}
				return;
			}
			parameter.setClientParam("procDefId", String.valueOf(procDefId));
			parameter.setCustomParam("procDefId", String.valueOf(procDefId));
			// billObj is set only by the fallback, so a procDefId passed in by the caller opens
			// the chart without entityname and billno.
			if (billObj != null) {
				parameter.setCustomParam("entityname", billObj.getDataEntityType().getName());
				parameter.setCustomParam("billno", billObj.getPkValue());
			}
			ViewFlowchartUtil.showFlowchart(view, parameter, openStyle);
			return;
		}
		ViewFlowchartUtil.showFlowchart(view, parameter, openStyle);
	}
	
	/**
	 * The default accepts any value without adding parameters, so the chart opens with whatever
	 * showFlowchartForm sets.
	 */
	protected boolean setClientParam(FormShowParameter parameter, String value) {
		return true;
	}

	protected String getTip() {
		return tip;
	}

	protected void setTip(String tip) {
		this.tip = tip;
	}

	
	public Object getBillId() {
		return billId;
	}

	public void setBillId(Object billId) {
		this.billId = billId;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
	

	public String getBillIdField() {
		return billIdField;
	}

	public void setBillIdField(String billIdField) {
		this.billIdField = billIdField;
	}
}
