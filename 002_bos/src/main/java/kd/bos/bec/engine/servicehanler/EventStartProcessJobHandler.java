/*
 * Starts a workflow process from a business event through
 * WorkflowServiceImpl.tryTriggerProcessByEvent. The entity number and business key come from the
 * action's extension JSON when that JSON parses. Otherwise, for entity events, they come from the
 * event itself. Both must be non-empty. The remaining JSON entries become process variables, and
 * any exception is logged with its stack trace and rethrown.
 */
package kd.bos.bec.engine.servicehanler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.BECEngineException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.service.impl.WorkflowServiceImpl;

/**
 * 通过事件-触发流程服务
 */
public class EventStartProcessJobHandler extends AbstractEventServiceJobHandler {

	/**
	 * 事件触发流程服务
	 */
	public static final String TYPE = "event-start-process";

	/**
	 * 类型
	 */
	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * 执行事件json定义的操作
	 *
	 * @param job
	 * @param configuration
	 * @param execution
	 * @param commandContext
	 */
	@Override
	public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution,
			CommandContext commandContext) {
		EventDispatchContext edContext = null;
		try {
			// Restoring the context inside the try sends its failures through the same
			// log-and-rethrow path.
			edContext = restoreEventContext(configuration);
			WorkflowServiceImpl service =
					(WorkflowServiceImpl)ServiceFactory.getService(WorkflowService.class);
			String json = edContext.getJson(); // 事件动作的配置扩展数据json
			JSONObject jsonParam = JSON.parseObject(json);
			String businessKey = null;
			String entityNumber = null;
			if (jsonParam != null) {
				// These keys are removed so the loop below does not copy them into the variables a
				// second time.
				entityNumber = (String)jsonParam.remove("entityNumber");
				businessKey = (String)jsonParam.remove("businessKey");
			} else {

				// 默认时取自身业务对象
				if (edContext.getEvent() instanceof EntityEvent) {
					// 获得实体编码
					EntityEvent entityEvent = (EntityEvent)edContext.getEvent();
					entityNumber = entityEvent.getEntityNumber();
					List<String> businessKeys = entityEvent.getBusinesskeys();
					if (businessKeys != null && !businessKeys.isEmpty()) {
						// Only the first business key is used; a null or empty key list leaves
						// businessKey null.
						businessKey = businessKeys.get(0);// 源单主键
					}
				}
			}
			// When the JSON is present but lacks either key, there is no fallback to the event, so
			// this check fails.
			if (WfUtils.isEmpty(entityNumber) || WfUtils.isEmpty(businessKey)) {
				throw new BECEngineException("entityNumber is empty or businessKey is empty,cannot be null.",
						null);
			}
			Map<String, Object> variables = new HashMap<>(); // 流程业务参数
			variables.put("entityNumber", entityNumber);
			variables.put("businessKey", businessKey);
			if (jsonParam != null && !jsonParam.isEmpty()) {// 有参数则初始化默认数据，隔离不符合命名规范的参数意外入库隐患
				// The trace number and target entity are removed from jsonParam so the copy loop
				// skips them.
				variables.put("biztraceno", jsonParam.remove("biztraceno")); // 业务跟踪号
				variables.put("targetProcEntityNumber",
						jsonParam.remove("targetProcEntityNumber")); // 目标流程实体
				variables.put("processInstanceId", jsonParam.getLong("processInstanceId")); // 原流程实例id

				// 触发后其他参数
				Iterator<String> iter = jsonParam.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					variables.put(key, jsonParam.get(key));
				}
			}

			// The trigger gets a single-key array and the event's number along with the variables.
			service.tryTriggerProcessByEvent(entityNumber, new String[] {businessKey},
					edContext.getEvent().getEventNumber(), variables);
		} catch (Exception e) {

			// The trace is logged at info level, and the exception is rethrown unchanged.
			log.info(WfUtils.getExceptionStacktrace(e));
			throw e;
		}
	}
}
