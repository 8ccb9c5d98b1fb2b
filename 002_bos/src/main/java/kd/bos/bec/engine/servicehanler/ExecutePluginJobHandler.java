/*
 * Runs an event-subscription job that hands a business event to a configured plugin, either a
 * stored script or a Java class reached through a service call. execute restores the dispatch
 * context from the configuration and reads the subscription config JSON, taking the script path
 * when its "type" is "script" and the service-call path otherwise. Progress text builds up in one
 * StringBuilder that is logged in finally and saved to the event log once one has been built, on
 * success or failure. Failures trigger an error message and are rethrown wrapped in KDException.
 */
package kd.bos.bec.engine.servicehanler;

import java.util.Map;

import kd.bos.bec.api.IEventService;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.script.ScriptExecutor;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;

public class ExecutePluginJobHandler extends AbstractEventServiceJobHandler {
	private static final String HANDLE_EVENT = "handleEvent";

	private static final String INVOKE_EVENT_PLUGIN = "invokeEventPlugin";

	/**
	 * 类型
	 */
	public static final String CFG_TYPE = "type";

	/**
	 * 执行的源
	 */
	public static final String CFG_VALUE = "value";

	/**
	 * java插件类
	 */
	public static final String CLASS = "class";

	/**
	 * 脚本类型
	 */
	public static final String TYPE_SCRIPT = "script";

	public static final String TYPE = "event-execute-plugin";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getName() {
		return "execute java plugin";
	}

	@Override
	public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution,
			CommandContext commandContext) {
		long begin = System.currentTimeMillis();
		log.info(String.format("执行ExecutePluginJobHandler：%s", begin));
		StringBuilder sb = new StringBuilder();
		String plugin = "";
		EventLogEntity evtLog = null;
		// Restored before the try so the catch block can pass it to formatExecptionMsg and
		// sendEventErrorMsg; an exception here escapes with no event log written.
		EventDispatchContext edContext = restoreEventContext(configuration);
		try {
			transferEvtLine(job, commandContext, sb);
			if (WfUtils.isNotEmpty(configuration)) {
				// Applied only when a configuration string is present.
				changeContext(configuration, edContext);
			}
			sb.append(ResManager.loadKDString("开始执行调用执行插件服务：", "ExecutePluginJobHandler_2", "bos-wf-engine"));
			// If any earlier step in the try throws, evtLog stays null and the finally block logs
			// the text but saves no event log.
			evtLog = buildEventLog(edContext, job);
			String serviceCfg = edContext.getSubscriptionConfig();
			// The subscription config is parsed as a flat string map: "type" chooses the branch
			// and "value" holds the script id or the plugin reference.
			Map<String, String> cfg = SerializationUtils.fromJsonString(serviceCfg, Map.class);
			if (TYPE_SCRIPT.equals(cfg.get(CFG_TYPE))) {
				plugin = cfg.get(CFG_VALUE);
				sb.append(ResManager.loadKDString("执行脚本插件：", "ExecutePluginJobHandler_3", "bos-wf-engine")).append(plugin);
				String content = getScriptContent(plugin);
				ScriptExecutor executor = ScriptExecutor.getOrCreate();
				// The workflow script module must be required before begin so the script can use
				// it.
				executor.init(ctx -> {
					ctx.require("/WorkflowScriptModule.conf");
				});
				try {
					executor.begin();

					executor.exec(content);
					// The script must define plugin.handleEvent, which receives the business
					// event.
					executor.call("plugin.handleEvent", edContext.getEvent());

				} catch (Exception e) {
					log.error(String.format("外部接口(脚本)执行出错！ %s %s", e.getMessage(), e.getStackTrace()));
					throw e;
				} finally {
					// end runs even when exec or call throws, pairing every begin with an end
					// before the error is rethrown.
					executor.end();
				}
			} else {
				plugin = cfg.get(CFG_VALUE);
				Map<String, String> plugincfg = null;
				String appId = "wf";

				long beginExecutePlugin = System.currentTimeMillis();
				log.info(String.format("执行调用插件：%s", beginExecutePlugin));
				
				// A value containing "appid" and ending in "}" is read as JSON, e.g.
				// {"appid":"a1","class":"p.Q"} invokes class p.Q in app a1.
				if (plugin.contains("appid") && plugin.endsWith("}")) {
					plugincfg = SerializationUtils.fromJsonString(plugin, Map.class);
					sb.append(ResManager.loadKDString("执行java插件：", "ExecutePluginJobHandler_4", "bos-wf-engine"))
							.append(plugincfg.get(CLASS));
					// An empty or missing appid keeps the default app "wf".
					if (!WfUtils.isEmpty(plugincfg.get("appid"))) {
						appId = plugincfg.get("appid");
					}
					DispatchServiceHelper.invokeBOSServiceByAppId(appId, IEventService.class.getSimpleName(), INVOKE_EVENT_PLUGIN,
							new Object[] { plugincfg.get(CLASS), HANDLE_EVENT, new Object[] { edContext.getEvent() } });
				} else {
					sb.append(ResManager.loadKDString("执行java插件：",
                            "ExecutePluginJobHandler_4", "bos-wf-engine")).append(plugin);
					// A plain class name is routed to the app that owns the event's entity when it
					// is an EntityEvent, and to "wf" otherwise.
					KDBizEvent event = edContext.getEvent();
					if(event instanceof EntityEvent) {
						String entityNumber = ((EntityEvent) event).getEntityNumber();
						MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
						appId = dt.getAppId();
						DispatchServiceHelper.invokeBOSServiceByAppId(appId, IEventService.class.getSimpleName(), INVOKE_EVENT_PLUGIN,
								new Object[] { plugin, HANDLE_EVENT, new Object[] { edContext.getEvent() } });
					} else {
						DispatchServiceHelper.invokeBOSServiceByAppId(appId, IEventService.class.getSimpleName(), INVOKE_EVENT_PLUGIN,
								new Object[] { plugin, HANDLE_EVENT, new Object[] { edContext.getEvent() } });
					}
				}
				
				long endExecutePlugin = System.currentTimeMillis();
				log.info(String.format("调用插件执行完成：%s", endExecutePlugin));
				// This elapsed time covers only the remote plugin call, not the script branch.
				sb.append(ResManager.loadKDString("执行微服务调用插件耗时", "ExecutePluginJobHandler_8", "bos-wf-engine")).append(endExecutePlugin - beginExecutePlugin);
			}
			sb.append(ResManager.loadKDString("执行成功完毕！", "ExecutePluginJobHandler_5", "bos-wf-engine"));

		} catch (Exception e) {
			// Formatted from the original exception before anything is sent, so the message
			// reflects the plugin failure.
			String errorMsg = this.formatExecptionMsg(job, edContext, e);
			sb.append(ResManager.loadKDString("事件【执行插件[", "ExecutePluginJobHandler_0", "bos-wf-engine"));
			sb.append(plugin);
			sb.append("]（");
			sb.append(job.getId());
			sb.append(ResManager.loadKDString("）】执行失败，原因：", "ExecutePluginJobHandler_1", "bos-wf-engine"));
			sb.append(WfUtils.getExceptionStacktrace(e));

			// A failure to send the error message is only appended to the log text, so the
			// original exception is still the one rethrown below.
			try {
				this.sendEventErrorMsg(edContext, errorMsg, job);
			} catch (Exception se) {
				sb.append(ResManager.loadKDString("发送异常消息失败！详细信息：", "ExecutePluginJobHandler_6", "bos-wf-engine"))
						.append(WfUtils.getExceptionStacktrace(se));
			}
			throw new KDException(e, WFErrorCode.bizEventError(),
					new Object[] { String.format(ResManager.loadKDString("执行插件失败：%s",
							"ExecutePluginJobHandler_7", "bos-wf-engine"), e.getMessage()) });

		} finally {
			long end = System.currentTimeMillis();
			log.info(String.format("ExecutePluginJobHandler执行完毕：%s", end));
			// Total time is measured from the start of execute and is recorded on both success and
			// failure.
			sb.append(ResManager.loadKDString("ExecutePluginJobHandler耗时：", "ExecutePluginJobHandler_9", "bos-wf-engine")).append(end - begin).append("ms。");
			log.info(sb.toString());
			if (evtLog != null) {
				evtLog.setContent(sb.toString());
				EvtLogUtils.saveEvtLog(evtLog);
			}
		}
	}

	/**
	 * Loads the ide_pluginscript record whose id is scriptId and returns its script text field,
	 * which the script branch executes.
	 */
	private String getScriptContent(String scriptId) {
		// 查询
		DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(scriptId, "ide_pluginscript",
				"id,txt_scriptcontext_tag");

		return dynObj.getString("txt_scriptcontext_tag");
	}
}
