/*
 * Serves the mobile process-assistant requests for the current user: task counts, filter options,
 * paged to-do, handled, applied and finished-application lists, and batch quick approval. Every
 * list method returns an empty result object when WfConfigurationUtil.canRunWorkflow() is false.
 * Otherwise it turns the page number into a 1-based start row, converts custom date ranges with
 * getSysZoneDateStr, and fetches rows. The to-do list gets its rows from a web API plugin loaded
 * by excuteMethod; the other lists get theirs from TaskService. Each row map is copied into an
 * item, and getStringVal turns missing values into "". The user id is read from RequestContext on
 * every call, and the logger is the only instance field.
 */
package kd.bos.workflow.task.mobile.api.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.task.mobile.api.IWFService;
import kd.bos.workflow.task.mobile.api.model.ApproveResult;
import kd.bos.workflow.task.mobile.api.model.FilterObject;
import kd.bos.workflow.task.mobile.api.model.GetCountParam;
import kd.bos.workflow.task.mobile.api.model.GetListParam;
import kd.bos.workflow.task.mobile.api.model.ListItemObject;
import kd.bos.workflow.task.mobile.api.model.MyListItemObject;
import kd.bos.workflow.task.mobile.api.model.WfCountObject;
import kd.bos.workflow.task.mobile.api.model.WfListObject;
import kd.bos.workflow.task.mobile.api.model.WfMyListObject;

public class WFIErpHttpApiImpl implements IWFService{
	
	private Log logger = LogFactory.getLog(WFIErpHttpApiImpl.class);
	
	/**
	 * Fixed id given to the single filter that getFilter returns.
	 */
	public static final String BILL_FILTER_ID = "bill";
	/**
	 * Key that getFilter reads from its map argument to choose which page's entity types to list.
	 */
	public static final String GETFILTER_MAP_KEY = "pageKey";

	@Override
	public WfCountObject getCount(GetCountParam getListParam) {
		WfCountObject countObj = new WfCountObject();
		// When workflow cannot run, the counts are never set on the returned object.
		if(!WfConfigurationUtil.canRunWorkflow()){
			return countObj;
		}
		// The four counts are read by fixed keys from the map that TaskService builds for the
		// current user.
		Map<String,Integer> countMap = getTaskService().getTaskCountForProcessAssistant(RequestContext.get().getUserId());
		countObj.setTodoCount(countMap.get("todoCount"));
		countObj.setDoneCount(countMap.get("doneCount"));
		countObj.setMyTodoCount(countMap.get("myTodoCount"));
		countObj.setMyDoneCount(countMap.get("myDoneCount"));
		return countObj;
	}
	
	/**
	 * Protected hook; every TaskService call in this class goes through it.
	 */
	protected TaskService getTaskService() {
		return ServiceFactory.getService(WorkflowService.class).getTaskService();
	}

	@Override
	public WfListObject getList(GetListParam getListParam) {
		WfListObject wfListObject = new WfListObject();
		if(!WfConfigurationUtil.canRunWorkflow()){
			return wfListObject;
		}
		int pageSize = getListParam.getPageSize();
		// Converts the page number into a 1-based first row, e.g. pageNo 3 with pageSize 10 gives
		// start 21; pageNo 1 gives 1.
		int start = ((getListParam.getPageNo() - 1) * pageSize) + 1;
		String SearchTime = getListParam.getSearchTime();
		String searchValue = getListParam.getSearchValue();
		String searchBill = getListParam.getSearchBill();
		
		String beginDate = getListParam.getBeginDate();
		String endDate = getListParam.getEndDate();
		// Only the "timecustom" search time converts the dates; for any other value the raw begin
		// and end dates are passed on unchanged.
		if("timecustom".equals(SearchTime)){
			beginDate = getSysZoneDateStr(getListParam.getBeginDate(),false);
			endDate = getSysZoneDateStr(getListParam.getEndDate(),true);
		}
		
		Map<String, Object> body = new HashMap<>();
		// The page size goes into both "pagesize" and "limit", and every number is sent as a
		// string.
		body.put("pagesize", String.valueOf(pageSize));
		body.put("start", String.valueOf(start));
		body.put("limit", String.valueOf(pageSize));
		body.put("searchvalue", searchValue);
		body.put("searchtime", SearchTime);
		body.put("searchbill", searchBill);
		body.put("begindate", beginDate);
		body.put("enddate", endDate);
		
		// excuteMethod uses the last path segment to pick the plugin class that serves this call.
		String url = "/kapi/app/wf/getToHandleTasksByUserId";
		
		// Null when the plugin reports failure or cannot be loaded, which the check below turns
		// into an empty list.
		List<Map<String, Object>> taskList =(List<Map<String, Object>>)excuteMethod(url, body, getListParam.getVeid());
		
		if (null != taskList && !taskList.isEmpty()) {
			taskList.forEach(m -> {
				ListItemObject item = new ListItemObject();
				item.setBillName(getStringVal(m.get("billName")));
				if (m.get("createDate") != null) {
					String dateString = m.get("createDate").toString();
					// Strips fractional seconds printed as ".0", so "10:15:30.0" becomes
					// "10:15:30".
					dateString = dateString.endsWith(".0")?dateString.replace(".0", ""):dateString;
					item.setDate(dateString);
				} else {
					// To-do rows without a create date get an empty date, while the other lists
					// leave the date unset.
					item.setDate("");
				}
				item.setId(getStringVal(m.get("id")));
				item.setBillId(getStringVal(m.get("businesskey")));
				item.setSender(getStringVal(m.get("startname")));
				item.setSenderId(getStringVal(m.get("initiatorId")));
				item.setPhoteUrl(getStringVal(m.get("userImgUrl")));
				item.setSubject(getStringVal(m.get("subject")));
				item.setText(getStringVal(m.get("text")));
				item.setSourceType(getListParam.getFlag());
				item.setFormId(getStringVal(m.get("processingmobilepage")));
				Object openIdObj = m.get("openId");
				// fxtid is set only when the row carries an openId.
				if(openIdObj != null){
					item.setFxtid(openIdObj.toString());
				}
				item.setBillUrl("");
				item.setVeid(getListParam.getVeid());
				wfListObject.addIlist(item);
			});
		}
		return wfListObject;
	}
	
	/**
	 * Finds the web API plugin by name, passes it the request body, and returns the plugin's data
	 * only when its result reports success; otherwise it returns null.
	 */
	private Object excuteMethod(String url, Map<String, Object> body, String vid) {
		Object obj = null;
		// 开放接口 /kapi/app/wf/xxx 交给工作流 Web API 插件 kd.bos.workflow.api.XxxApiService
		String name = url.substring(url.lastIndexOf('/') + 1);
		try {
			// For "/kapi/app/wf/getToHandleTasksByUserId" the name is "getToHandleTasksByUserId",
			// so the class loaded is kd.bos.workflow.api.GetToHandleTasksByUserIdApiService,
			// created through its no-argument constructor.
			IBillWebApiPlugin api = (IBillWebApiPlugin) Class.forName("kd.bos.workflow.api." + Character.toUpperCase(name.charAt(0))
					+ name.substring(1) + "ApiService").getDeclaredConstructor().newInstance();
			ApiResult result = api.doCustomService(body);
			obj = result.getSuccess() ? result.getData() : null;
		} catch (ReflectiveOperationException e) {
			// Load or construction failures are logged and yield null rather than an exception.
			logger.error(WfUtils.getExceptionStacktrace(e));
		}
		return obj;
	}
	
	@Override
	public List<FilterObject> getFilter(Map map) {
		// Returns an immutable empty list, so the caller sees no filters at all.
		if(!WfConfigurationUtil.canRunWorkflow()){
			return Collections.emptyList();
		}
		FilterObject filterObject = new FilterObject();
		filterObject.setFilterName(WFMultiLangConstants.getBillFilterNname());
		filterObject.setFilterId(BILL_FILTER_ID);
		String pageKey = (String) map.get(GETFILTER_MAP_KEY);
		// Without a page key the filter still has its name and id but no values.
		if(WfUtils.isNotEmpty(pageKey)){
			List<Map<String, Object>> entityMaps = getTaskService().processAssisantGetEntityNumbers(Long.valueOf(RequestContext.get().getUserId()), pageKey);
			List<Map<String, String>> filterValue = new ArrayList<>(entityMaps.size());
			// Each entity becomes a {"value": entity name, "key": entity number} map, in the order
			// TaskService returned.
			for (Map<String, Object> entityMap : entityMaps) {
				Map<String, String> m = new HashMap<>();
				m.put("value", getStringVal(entityMap.get("entityName")));
				m.put("key", getStringVal(entityMap.get("entityNumber")));
				filterValue.add(m);
			}
			filterObject.setFilterValue(filterValue);
		}
		List<FilterObject> list = new ArrayList<>();
		list.add(filterObject);
		return list;
	}

	@Override
	public ApproveResult quickApprove(Map map) {
		// The assignIds string is passed as-is to the batch completion call.
		String taskIds = (String) map.get("assignIds");
		ApproveResult approveResult = new ApproveResult();		
		// Any failure, including an unparsable result, is logged, and the ApproveResult is
		// returned with whatever fields were set before the failure.
		try {			
			String resultJson = getTaskService().updateBillAndCompleteForBatch(taskIds, null);
			
			// The batch call returns JSON whose success, counts, result and message fields are
			// copied one by one.
			JSONObject resultObject = (JSONObject) JSON.parse(resultJson);
			approveResult.setSuccess(resultObject.getBoolean("success"));
			approveResult.setFailCount(resultObject.getIntValue("failedCount"));
			approveResult.setSuccessCount(resultObject.getIntValue("successCount"));
			approveResult.setResult(resultObject.getString("result"));
			approveResult.setMessage(resultObject.getString("message"));	

		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
		return approveResult;
	}

	@Override
	public WfListObject getOverList(GetListParam getListParam) {
		WfListObject wfListObject = new WfListObject();
		if(!WfConfigurationUtil.canRunWorkflow()){
			return wfListObject;
		}
		
		int pageSize = getListParam.getPageSize();
		int start = ((getListParam.getPageNo() - 1) * pageSize) + 1;
		String SearchTime = getListParam.getSearchTime();
		String searchValue = getListParam.getSearchValue();
		String searchBill = getListParam.getSearchBill();
		String beginDate = getListParam.getBeginDate();
		String endDate = getListParam.getEndDate();
		
		if("timecustom".equals(SearchTime)){
			beginDate = getSysZoneDateStr(getListParam.getBeginDate(),false);
			endDate = getSysZoneDateStr(getListParam.getEndDate(),true);
		}
		
		// Handled tasks come straight from TaskService, and their rows use different keys
		// (endTime, taskId, billId, initiator) from the to-do rows.
		List<Map<String, Object>> taskList = getTaskService().getHandledTaskForProcessAssistant(Long.parseLong(RequestContext.get().getUserId()), start, pageSize, searchValue, SearchTime, searchBill, beginDate, endDate);
		taskList.forEach(m -> {
			ListItemObject item = new ListItemObject();
			item.setBillName(getStringVal(m.get("billName")));
			// The date shown is the task end time; rows without one leave the date unset.
			if (m.get("endTime") != null) {
				String dateString = m.get("endTime").toString();
				dateString = dateString.endsWith(".0")?dateString.replace(".0", ""):dateString;
				item.setDate(dateString);
			}
			item.setId(getStringVal(m.get("taskId")));
			item.setBillId(getStringVal(m.get("billId")));
			item.setSender(getStringVal(m.get("initiator")));
			item.setSenderId(getStringVal(m.get("initiatorId")));
			item.setPhoteUrl(getStringVal(m.get("userImgUrl")));
			item.setSubject(getStringVal(m.get("subject")));
			// The handled-task rows carry the handle state already as text ("text").
			item.setText(getStringVal(m.get("text")));
			Object openIdObj = m.get("openId");
			if(openIdObj != null){
				item.setFxtid(openIdObj.toString());
			}
			item.setFormId(getStringVal(m.get("formId")));
			item.setSourceType(getListParam.getFlag());
			item.setVeid(getListParam.getVeid());
			wfListObject.addIlist(item);
		});
		return wfListObject;
	}

	@Override
	public WfMyListObject getMyList(GetListParam getListParam) {
		// Queried before the workflow check; the current user's image is used as the photo on
		// every row, since these rows are the user's own applications.
		Map<String, Object> userInfo = ProcessAssistantUtil.queryUserInfo(Long.valueOf(RequestContext.get().getUserId()));
		WfMyListObject wfMyListObject = new WfMyListObject();
		if(!WfConfigurationUtil.canRunWorkflow()){
			return wfMyListObject;
		}
		
		int pageSize = getListParam.getPageSize();
		int start = ((getListParam.getPageNo() - 1) * pageSize) + 1;
		String SearchTime = getListParam.getSearchTime();
		String searchValue = getListParam.getSearchValue();
		String searchBill = getListParam.getSearchBill();
		String beginDate = getListParam.getBeginDate();
		String endDate = getListParam.getEndDate();
		
		if("timecustom".equals(SearchTime)){
			beginDate = getSysZoneDateStr(getListParam.getBeginDate(),false);
			endDate = getSysZoneDateStr(getListParam.getEndDate(),true);
		}
		
		// Applied processes for the current user, with the same paging and date arguments as the
		// other lists.
		List<Map<String, Object>> taskList = getTaskService().getApplyTaskForProcessAssistant(Long.parseLong(RequestContext.get().getUserId()), start, pageSize, searchValue, SearchTime, searchBill, beginDate, endDate);
		

		taskList.forEach(m -> {
			MyListItemObject item = new MyListItemObject();
			item.setBillName(getStringVal(m.get("billName")));
			if (m.get("createDate") != null) {
				String dateString = m.get("createDate").toString();
				dateString = dateString.endsWith(".0")?dateString.replace(".0", ""):dateString;
				item.setDate(dateString);
			}
			// The item id here is the process instance id, not a task id.
			item.setId(getStringVal(m.get("procinstid")));
			item.setBillId(getStringVal(m.get("businessKey")));
			item.setSender(getStringVal(m.get("initiator")));
			item.setSenderId(getStringVal(m.get("initiatorId")));
			item.setPhoteUrl(getStringVal(userInfo.get("imgUrl")));
			item.setSubject(getStringVal(m.get("subject")));
			item.setText(getStringVal(m.get("text")));
			// The form id is the fixed "wf_approvalbillmob" for every row; getStringVal returns
			// the literal unchanged.
			item.setFormId(getStringVal("wf_approvalbillmob"));
			item.setSourceType(getListParam.getFlag());
			item.setVeid(getListParam.getVeid());
			wfMyListObject.addIlist(item);
		});
		
		return wfMyListObject;
	}

	@Override
	public WfMyListObject getMyOverList(GetListParam getListParam) {
		WfMyListObject wfMyListObject = new WfMyListObject();
		if(!WfConfigurationUtil.canRunWorkflow()){
			return wfMyListObject;
		}
		
		int pageSize = getListParam.getPageSize();
		int start = ((getListParam.getPageNo() - 1) * pageSize) + 1;
		String SearchTime = getListParam.getSearchTime();
		String searchValue = getListParam.getSearchValue();
		String searchBill = getListParam.getSearchBill();
		String beginDate = getListParam.getBeginDate();
		String endDate = getListParam.getEndDate();
		
		if("timecustom".equals(SearchTime)){
			beginDate = getSysZoneDateStr(getListParam.getBeginDate(),false);
			endDate = getSysZoneDateStr(getListParam.getEndDate(),true);
		}
		// Finished applications; this TaskService call takes one more argument than the others,
		// passed here as null.
		List<Map<String, Object>> taskList = getTaskService().getApplyedTaskForProcessAssistant(Long.parseLong(RequestContext.get().getUserId()), start, pageSize, searchValue, SearchTime, searchBill, beginDate, endDate,null);

		taskList.forEach(m -> {
			MyListItemObject item = new MyListItemObject();
			item.setBillName(getStringVal(m.get("billName")));
			// The end time of the application is shown, unset when absent.
			if (m.get("endTime") != null) {
				String dateString = m.get("endTime").toString();
				dateString = dateString.endsWith(".0")?dateString.replace(".0", ""):dateString;
				item.setDate(dateString);
			}
			item.setId(getStringVal(m.get("procinstid")));
			item.setBillId(getStringVal(m.get("businessKey")));
			item.setSender(getStringVal(m.get("initiator")));
			item.setSenderId(getStringVal(m.get("initiatorId")));
			item.setPhoteUrl(getStringVal(m.get("userImgUrl")));
			item.setSubject(getStringVal(m.get("subject")));
			item.setText(getStringVal(m.get("text")));
			item.setFormId(getStringVal(m.get("formId")));
			item.setSourceType(getListParam.getFlag());
			item.setVeid(getListParam.getVeid());
			wfMyListObject.addIlist(item);
		});
		return wfMyListObject;
	}

	@Override
	public String getApproveUrl() {
		// This service returns no approve URL.
		return null;
	}

	@Override
	public String getApproveFormId() {
		// Fixed mobile form id for the approval page.
		return "wf_approvalpagemobile_bac";
	}

	/**
	 * Returns "" for null and otherwise the value's toString(), so items never receive null
	 * strings.
	 */
	public String getStringVal(Object o) {
		if (o == null) {
			return "";
		}
		return o.toString();
	}
	
	/**
	 * Turns a "yyyy-MM-dd" day into a date-time string. Begin dates get " 00:00:00" and end dates
	 * get " 23:59:59", so the range covers whole days. The string is then read in the user's zone
	 * and formatted in the default date-time format. Empty input is returned unchanged.
	 */
	private String getSysZoneDateStr(String dateStr,boolean isEndDate) {
		if(WfUtils.isEmpty(dateStr))
			return dateStr;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// The parsed value is discarded; this only checks the input, and a mismatch throws and
			// skips the conversion.
			sdf.parseObject(dateStr);
			if(isEndDate)
				dateStr = dateStr + " 23:59:59";
			else
				dateStr = dateStr + " 00:00:00";
			// The day boundaries are read in the user's time zone, and
			// DateFormat.getDateTimeInstance() then formats the instant with the JVM's default
			// locale and zone.
			java.text.DateFormat userZoneDateFormat = KDDateFormatUtils.getUserZoneDateFormat();
			Date dateParse;
			dateParse = userZoneDateFormat.parse(dateStr); 
			return java.text.DateFormat.getDateTimeInstance().format(dateParse);
		} catch (Exception e) {
			// On failure the current dateStr is returned, which still carries the appended time if
			// parsing failed after that step.
			logger.info("Date Parser Error!Reason:" + e.getMessage());
			return dateStr;
		}
	}
}
