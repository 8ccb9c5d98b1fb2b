/*
 * Hands each workflow operation to the default process engine, which is looked up again on every
 * call through the protected getProcessEngine. Task actions such as circulate, coordinate and
 * transfer pass the user from the request context as the acting user. Plugin and expression calls
 * share a reflective invoke that creates an instance of the named class and calls a public method
 * matching by name and argument count; expression calls run it inside an engine command. The
 * remaining methods open the flowchart form, trigger processes and events, and rebuild summary
 * metadata.
 */
package kd.bos.workflow.service.impl;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.service.WorkflowService;

/**
 * 工作流服务的实现：各方法交给默认流程引擎的服务执行。
 */
public class WorkflowServiceImpl implements WorkflowService {

	/**
	 * Used only to log reflective failures in invoke.
	 */
	private static final Log logger = LogFactory.getLog(WorkflowServiceImpl.class);

	/**
	 * Form id of the flowchart page that viewFlowchart opens.
	 */
	private static final String FORM_VIEW_FLOWCHART = "wf_viewflowchart";

	/**
	 * Not cached, so every service getter below reflects the current default engine.
	 */
	protected ProcessEngine getProcessEngine() {
		return ProcessEngines.getDefaultProcessEngine();
	}

	@Override
	public RepositoryService getRepositoryService() {
		return getProcessEngine().getRepositoryService();
	}

	@Override
	public RuntimeService getRuntimeService() {
		return getProcessEngine().getRuntimeService();
	}

	@Override
	public TaskService getTaskService() {
		return getProcessEngine().getTaskService();
	}

	@Override
	public HistoryService getHistoryService() {
		return getProcessEngine().getHistoryService();
	}

	@Override
	public ManagementService getManagementService() {
		return getProcessEngine().getManagementService();
	}

	/**
	 * 以模态窗口打开流程图；流程实例取打开页面的参数 procInstId，没有时按单据查找。
	 */
	@Override
	public void viewFlowchart(String pageId, Object businessKey) {
		// The page must already be open in the current session; an unknown pageId raises an
		// illegal-argument error that carries the id.
		IFormView view = SessionManager.getCurrent().getView(pageId);
		if (view == null) {
			throw new WFException(WFErrorCode.illegAlargumentException(), "pageId:" + pageId);
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(FORM_VIEW_FLOWCHART);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// The bill id is passed as text, e.g. a Long 1001 becomes "1001"; a null key stays null.
		parameter.setCustomParam("billId", businessKey == null ? null : String.valueOf(businessKey));
		// The process instance id is reused from the calling page's own show parameters; when it
		// is absent or empty, the flowchart page receives only billId.
		Object procInstId = view.getFormShowParameter() == null ? null : view.getFormShowParameter().getCustomParam("procInstId");
		if (WfUtils.isNotEmptyString(procInstId)) {
			parameter.setCustomParam("procInstId", procInstId);
		}
		view.showForm(parameter);
	}

	private Long currentUserId() {
		return Long.valueOf(RequestContext.get().getUserId());
	}

	@Override
	public TaskInfo findTaskById(Long taskId) {
		// Searches with the fixed task type "toHandle".
		return getTaskService().findTaskByIdAndType(taskId, "toHandle");
	}

	@Override
	public Map<String, Object> taskCirculate(Long taskId, List<Long> userIds, ILocaleString circulationMsg) {
		// The current user is recorded as the one who circulates.
		return getTaskService().taskCirculation(taskId, userIds, circulationMsg, currentUserId());
	}

	/** 当前用户发起协办；isPublic 为协办意见是否公开 */
	@Override
	public String taskCoordinate(Long taskId, List<Long> userIds, ILocaleString coordinateMsg, boolean isPublic) {
		// The second argument is fixed at FALSE for every request made through this service.
		return getTaskService().taskCoordinateRequest(taskId, Boolean.FALSE, userIds, coordinateMsg, currentUserId(),
				isPublic);
	}

	@Override
	public void taskCoordinateReply(Long taskId, ILocaleString opinion, Map<String, Object> ext) {
		getTaskService().taskCoordinateReply(taskId, opinion, ext);
	}

	@Override
	public String taskCoordinateRequestWithdraw(Long taskId, List<Long> coordinaterIds) {
		return getTaskService().taskCoordinateRequestWithdraw(taskId, coordinaterIds);
	}

	/**
	 * 当前用户把任务转交给 transfererId；transferSubscribe 为转交后是否允许传阅（继续关注）。
	 */
	@Override
	public void taskTransferNew(Long taskId, Long transfererId, String transferOpinion, Boolean transferSubscribe) {
		// The plain-text opinion is wrapped into a multi-language value, and transferSubscribe is
		// passed through unchanged.
		getTaskService().taskTransfer(taskId, transfererId, WfUtils.getMultiLangValue(transferOpinion), Boolean.FALSE,
				currentUserId(), transferSubscribe);
	}

	@Override
	public void updateTaskInfoAndParticipant(TaskInfo taskInfo, List<Long> participantList) {
		getTaskService().updateTaskInfoAndParticipant(taskInfo, participantList);
	}

	@Override
	public Object invokeBizPlugin(String pluginClass, String method, Object[] params) {
		// Runs directly in the caller's thread, outside any engine command, unlike
		// invokeParseExpression.
		return invoke(pluginClass, method, params);
	}

	/**
	 * The cast requires the default engine's configuration to be a ProcessEngineConfigurationImpl;
	 * any other kind throws ClassCastException.
	 */
	@Override
	public Object invokeParseExpression(String parseClass, String method, Object[] params) {
		// 在引擎命令中执行：比较符解析器（如 BT、BXWF）取命令上下文
		return ((ProcessEngineConfigurationImpl) getProcessEngine().getProcessEngineConfiguration()).getCommandExecutor()
				.execute(commandContext -> invoke(parseClass, method, params));
	}

	/** 新建类的实例，调用名称与参数个数相符的方法 */
	private Object invoke(String className, String method, Object[] params) {
		// Null params means a method with no arguments is looked for.
		Object[] args = params == null ? new Object[0] : params;
		Object instance = TypesContainer.createInstance(className);
		// Only public methods are searched, inherited ones included. The first one with a matching
		// name and parameter count wins, so among overloads with the same count the choice follows
		// getMethods order.
		for (Method m : instance.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				try {
					return m.invoke(instance, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					Throwable t = e.getTargetException();
					throw t instanceof RuntimeException ? (RuntimeException) t : new WFException(t.getMessage(), t);
				} catch (ReflectiveOperationException | IllegalArgumentException e) {
					logger.error(String.format("invoke %s.%s failed: %s", className, method, e.getMessage()));
					throw new WFException(e.getMessage(), e);
				}
			}
		}
		// Reached when nothing matches, e.g. "parse" called with two params when only a
		// one-argument parse exists.
		throw new WFException(WFErrorCode.illegAlargumentException(), className + "." + method);
	}

	/** 单据的事件触发流程（按事件寻找要启动的流程） */
	public List<JobEntity> tryTriggerProcessByEvent(String entityNumber, String[] businessKeys, String eventName,
			Map<String, Object> variables) {
		// The bill keys and variables go to the runtime service unchanged, and its list of job
		// entities is returned.
		return getRuntimeService().tryTriggerProcessByEvent(entityNumber, businessKeys, eventName, variables);
	}

	/** 触发业务事件 eventNumber，由业务事件中心的事件服务执行其订阅 */
	public Object triggerEventSubscribe(String eventNumber, String data) {
		// Dispatched as a BOS service call to the "wf" app's IEventService, and its result is
		// returned as it is.
		return DispatchServiceHelper.invokeBOSService("wf", "IEventService", "triggerEventSubscribe", eventNumber, data);
	}

	/** 移动单据摘要配置的模板（没有时为配置编码）重建运行时元数据 */
	@Override
	public void rebuildBillSummaryConfigRuntimeMeta(DynamicObject billSummaryConfig) {
		// A null config is ignored without error.
		if (billSummaryConfig == null) {
			return;
		}
		// The property is checked first, so a config whose type lacks summarytplnum falls back to
		// number without reading it.
		String number = billSummaryConfig.getDataEntityType().getProperty("summarytplnum") == null ? null
				: billSummaryConfig.getString("summarytplnum");
		// A blank template number falls back to the config's own number; if that is also empty,
		// nothing is rebuilt.
		if (WfUtils.isEmptyString(number)) {
			number = billSummaryConfig.getString("number");
		}
		if (WfUtils.isNotEmptyString(number)) {
			MetadataDao.rebuildRuntimeMetaByNumber(number);
		}
	}
}
