/*
 * Finds the business key of the bill behind a list or bill view and opens the bill relation
 * display for the process instance linked to that key. In a list, the key comes from a single
 * selected row, or from several rows that all share one primary key. Any other selection shows a
 * tip and stops. A bill view uses its model's primary key, and any other view type throws
 * WFException. The base operation's result is returned on every path that does not throw.
 */
package kd.bos.workflow.form.operate;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class ViewBillRelation extends FormOperate {
	private Log logger = LogFactory.getLog(this.getClass());

	@Override
	protected OperationResult invokeOperation() {
		IFormView view = this.getView();
		String businessKey = null;
		// The base operation runs before any checks, so its result is what gets returned even when
		// a tip ends the operation early.
		OperationResult result = super.invokeOperation();
		if (view instanceof IListView) {
			IListView listView = (IListView) view;
			ListSelectedRowCollection rows = listView.getSelectedRows();
			int size = rows.size();
			if (size == 1) {
				businessKey = String.valueOf(rows.get(0).getPrimaryKeyValue());
			} else {
				// This branch also handles an empty selection: isSelectedSameBill returns false
				// for size 0, so the "select one bill" tip is shown.
				boolean isSameBill = isSelectedSameBill(rows, size);
				if (isSameBill) {
					businessKey = String.valueOf(rows.get(0).getPrimaryKeyValue());
				} else {
					view.showTipNotification(
							ResManager.loadKDString("请只选择一条单据。", "ViewBillRelation_1", "bos-wf-engine", new Object[0]),
							3000);
					return result;
				}
			}
		} else if (view instanceof IBillView) {
			IBillModel billModel = (IBillModel) view.getModel();
			businessKey = String.valueOf(billModel.getPKValue());
		} else {
			throw new WFException(WFErrorCode.viewFlowchartBillIdError(), view);
		}
		if (WfUtils.isNotEmpty(businessKey)) {
			WorkflowService service = ServiceFactory.getService(WorkflowService.class);
			Long procInstId = service.getRuntimeService().getProcInstIdFromBillRelation(businessKey);
			// When no process instance is found through the bill relation lookup, only a no-data
			// tip is shown.
			if (WfUtils.isNotEmpty(procInstId)) {
				BizFlowUtil.showBillRelation(procInstId, this.getView(), businessKey);
			} else {
				view.showTipNotification(
						WFMultiLangConstants.getBillRelationNoDatasTip());
			}
		} else {
			this.logger.info("businessKey is null!");
		}

		return result;
	}

	/**
	 * Returns true only for two or more rows whose primary keys all equal the first row's key. For
	 * example, keys 5,5,5 give true, and 5,5,6 give false at the third row. Sizes 0 and 1 give
	 * false.
	 */
	private boolean isSelectedSameBill(ListSelectedRowCollection rows, int size) {
		if (size > 1) {
			ListSelectedRow first = rows.get(0);
			Object prev = first.getPrimaryKeyValue();
			for (int i = 1; i < size; i++) {
				ListSelectedRow bill = rows.get(i);
				Object curr = bill.getPrimaryKeyValue();
				if (!prev.equals(curr))
					return false;
			}
			return true;
		}
		return false;
	}
}
