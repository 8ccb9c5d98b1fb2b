/*
 * Shared helpers for workflow web API plugins. A subclass calls assertInServiceAndLog first, then
 * queries data through the helpers or calls a workflow service by name through invokeBOSService,
 * which always targets the wf app.
 */
package kd.bos.workflow.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 工作流 Web API 的基类：检查流程引擎在服务中并记录调用，按服务名调用工作流服务。
 */
public abstract class AbstractWorkflowApiService implements IBillWebApiPlugin {

	/**
	 * Created per instance from getClass(), so log lines carry the concrete API class name.
	 */
	protected final Log logger = LogFactory.getLog(getClass());

	private static final String APP_WORKFLOW = "wf";

	/**
	 * 流程引擎未启动时拒绝调用；否则记下调用的操作与参数。
	 */
	protected void assertInServiceAndLog(String operation, Map<String, Object> params) {
		// Fails before any work when the default process engine is not initialized; the error
		// carries the tenant id and the engine name.
		if (!ProcessEngines.isInitialized()) {
			throw new KDBizException(WFErrorCode.workflowEngineNotInService(), RequestContext.get().getTenantId(),
					ProcessEngines.NAME_DEFAULT);
		}
		logger.info(String.format("workflow api %s called by user %s with %s", operation, RequestContext.get().getUserId(),
				params));
	}

	/** 调用服务 serviceName 的方法 methodName */
	protected Object invokeBOSService(String serviceName, String methodName, Object... args) {
		return DispatchServiceHelper.invokeBOSService(APP_WORKFLOW, serviceName, methodName, args);
	}

	/** 编码对应的用户，按编码的顺序；找不到的编码跳过 */
	protected List<Long> getUserIdsByNumbers(List<String> numbers) {
		List<Long> userIds = new ArrayList<>(numbers.size());
		// One query fetches all matching users, and the loops then put the ids in the order of the
		// given numbers. For example, numbers [b, x, a] with users a=1 and b=2 give [2, 1]. A
		// number repeated in the input yields its id twice.
		DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "id,number",
				new QFilter[] { new QFilter("number", "in", numbers) });
		for (String number : numbers) {
			for (DynamicObject user : users) {
				if (number.equals(user.getString("number"))) {
					userIds.add(user.getLong("id"));
					break;
				}
			}
		}
		return userIds;
	}

	/** 任务（待办）是否存在 */
	protected boolean isTaskExist(long taskId) {
		return QueryServiceHelper.exists("wf_task", new QFilter[] { new QFilter("id", "=", taskId) });
	}
}
