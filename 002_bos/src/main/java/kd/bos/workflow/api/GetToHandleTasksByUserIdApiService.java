/*
 * Web API that returns the calling user's pending tasks. It checks the engine, turns start and
 * limit into a page index and asks the task service for that page. It then copies each row into a
 * case-insensitive map.
 */
package kd.bos.workflow.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 当前用户的待办任务（移动端流程助手列表）：start 为从 1 起的行号，limit 为每页行数。
 */
public class GetToHandleTasksByUserIdApiService extends AbstractWorkflowApiService {

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		assertInServiceAndLog("getToHandleTasksByUserId", params);
		int limit = toInt(params.get("limit"), 10);
		// start is a 1-based row number, so start 21 with limit 10 gives page index 2. Missing or
		// empty values default to 1 and 10.
		int pageIndex = (toInt(params.get("start"), 1) - 1) / limit;
		List<Map<String, Object>> tasks = ServiceFactory.getService(WorkflowService.class).getTaskService().getTaskForProcessAssistant(
				Long.valueOf(RequestContext.get().getUserId()), pageIndex, limit, (String) params.get("searchbill"),
				(String) params.get("searchvalue"), null, false, null, null);
		// 行的键按列名取，不分大小写（createdate 即 createDate）
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> task : tasks) {
			// Keys that differ only in case share one entry, which keeps the first key spelling
			// and the last value copied.
			Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			row.putAll(task);
			rows.add(row);
		}
		return ApiResult.success(rows);
	}

	private static int toInt(Object value, int empty) {
		// Non-numeric text makes Integer.parseInt throw NumberFormatException.
		return value == null || value.toString().isEmpty() ? empty : Integer.parseInt(value.toString());
	}
}
