package kd.bos.workflow.taskcenter.plugin.data;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;

/**
 * The task centre's running applications (wf_execution_tc): the running processes the signed-in user started, as
 * the navigation counts them, of the bill when one is given.
 */
public class WorkflowTCToApplyPlugin extends WorkflowTCDataPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> filters = e.getQFilters();
		// Only top-level processes (parentId 0, no superExecutionId) that are still active and
		// that the user created are listed.
		filters.add(new QFilter("creatorId", "=", RequestContext.get().getCurrUserId()));
		filters.add(new QFilter("parentId", "=", 0L));
		filters.add(new QFilter("superExecutionId", "=", 0L));
		filters.add(new QFilter("active", "=", Boolean.TRUE));
		String entityNumber = getPageCache().get("entityNumber");
		// Without a cached entityNumber, processes of every bill are listed.
		if (WfUtils.isNotEmpty(entityNumber)) {
			filters.add(new QFilter("entityNumber", "=", entityNumber));
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		switch (evt.getItemKey()) {
		case "btnrefresh":
			refreshData();
			break;
		case "btnbill":
			showBill("toApply");
			break;
		default:
			break;
		}
	}
}
