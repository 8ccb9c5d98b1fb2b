package kd.bos.workflow.task.mobile.api;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.task.mobile.api.model.ApproveResult;
import kd.bos.workflow.task.mobile.api.model.FilterObject;
import kd.bos.workflow.task.mobile.api.model.GetCountParam;
import kd.bos.workflow.task.mobile.api.model.GetListParam;
import kd.bos.workflow.task.mobile.api.model.WfCountObject;
import kd.bos.workflow.task.mobile.api.model.WfListObject;
import kd.bos.workflow.task.mobile.api.model.WfMyListObject;

/**
 * What the mobile process assistant asks of the workflow for the current user: the task counts,
 * the to-do and done tasks, his own applications (running and finished), the bill filter, batch
 * approval and the approval page.
 */
public interface IWFService {

	/**
	 * The four counts of the current user; the parameter carries no fields.
	 */
	WfCountObject getCount(GetCountParam getCountParam);

	/** The tasks to handle, one page. */
	WfListObject getList(GetListParam getListParam);

	/** The bills the user's tasks belong to, as one filter; map holds the page key under "pageKey". */
	List<FilterObject> getFilter(Map map);

	/** Approves the tasks whose ids map holds under "assignIds". */
	ApproveResult quickApprove(Map map);

	/** The tasks already handled, one page. */
	WfListObject getOverList(GetListParam getListParam);

	/** The user's running applications, one page. */
	WfMyListObject getMyList(GetListParam getListParam);

	/** The user's finished applications, one page. */
	WfMyListObject getMyOverList(GetListParam getListParam);

	/**
	 * The address of the approval page the mobile side opens.
	 */
	String getApproveUrl();

	/**
	 * The form id of that approval page.
	 */
	String getApproveFormId();
}
