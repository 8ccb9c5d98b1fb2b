/*
 * Handles an asynchronous addressing job for a business bill. execute unpacks the job's
 * configuration payload into businessKey, operation, entityNumber and a variables map, drops stale
 * or invalid jobs, then hands over to addressProcess. addressProcess reads the bill's process
 * status and takes one of two paths. It may resolve a process definition and signal a new
 * instance. If a process is waiting, it instead triggers an event subscription, applies a matching
 * bill exception operation, or completes matching user tasks through completeTasks. Other statuses
 * discard the job through removeSameJob or throw, and the variables map is mutated throughout
 * before becoming the start or completion variables.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillExceptionOp;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.ModifyWorkflowBillNoCmd;
import kd.bos.workflow.engine.impl.cmd.execution.DeleteAllRuntimeDatasByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.cmd.management.BillBackOrProcessTerminateCmd;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.AddressProcessUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.exception.AddressingProcessException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFNotFindSubProcessException;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.service.ProcessStatusEnum;

public class AddressProcessJobHandler extends AbstractJobHandler {

	/**
	 * Handler type returned by getType. addressProcess also compares a job's handler type against
	 * it, ignoring case, to decide whether a running-status conflict removes the job or only
	 * throws.
	 */
	public static final String TYPE = "address-process-event";

	private Log logger = LogFactory.getLog(AddressProcessJobHandler.class);

	/**
	 * Keys read from or written into the job's variables map. JOB_ACTION set to
	 * JOB_ACTION_CREATESUBPROCESS relaxes the existence and operation checks in execute, and makes
	 * a missing or disabled target throw instead of only being logged.
	 */
	public static final String JOB_ACTION = "jobAction";
	public static final String JOB_ACTION_CREATESUBPROCESS = "createSubProcess";
	/**
	 * Written by addressProcess when a call activity started the job, then passed to
	 * AddressProcessUtils.address as the parent definition id.
	 */
	public static final String PARENTPROCDEFID = "parentProcDefId";
	/**
	 * When this key is present in variables, execute skips the business-flow mount attempt, and
	 * addressProcess uses the value as the called definition key in bindByProdefId mode.
	 */
	public static final String CALLACTIVITYPROCDEFKEY = "callActivityProcDefKey";
	public static final String CALLACTIVITYADDRESSKEY = "addressKey";
	/**
	 * With the value bindByProdefId, addressProcess looks the target up by definition key instead
	 * of addressing by operation.
	 */
	public static final String CALLACTIVITYCALLEDWAY = "calledWay";

	@Override
	public String getType() {
		return TYPE;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		// Declared outside the try so the catch blocks can include them in the handling event
		// text.
		String businessKey = null;
		String entityNumber = null;
		String operation = null;
		Map<String, Object> variables = null;
		try {
			// A null payload leaves all four values null. Unless an earlier step returns first,
			// the empty-parameter check below then throws AddressingProcessException.
			Map<String, Object> payload = restoreContext(configuration);
			if (payload != null) {
				businessKey = (String) payload.get("businessKey");
				operation = (String) payload.get("operation");
				entityNumber = (String) payload.get("entityNumber");
				variables = (Map<String, Object>) payload.get("variables");
			}
			if (variables == null) {
				// Guarantees a non-null map for the rest of execute and for addressProcess, which
				// read and write it freely.
				variables = new HashMap<>(3);
			}
			logger.info("AddressProcessJobHandler execute with params[businessKey(" + businessKey + "),operation(" + operation + "),entityNumber(" + entityNumber + ")]");
			// 非调用活动发起时，先尝试挂载业务流
			if (variables.get(CALLACTIVITYPROCDEFKEY) == null) {
				// Three-way result. Null means the bill cannot be mounted yet and the job is
				// dropped with only a log line; true means it was mounted on a business flow and
				// no addressing is needed; false falls through to normal addressing.
				Boolean mountedBizFlow = AddressProcessUtils.mountBizFlow(commandContext, entityNumber, businessKey, operation, variables);
				if (mountedBizFlow == null) {
					logger.info(String.format("%s %s 可能还未到达，不能挂载，忽略！", entityNumber, businessKey));
					return;
				} else if (mountedBizFlow) {
					logger.info(String.format("%s %s 挂载业务流成功！", entityNumber, businessKey));
					return;
				}
			}
			// Moves the lowercase key to the camel-case key, so later steps see the value only
			// under dynParticipant; for example {dynparticipant: x} becomes {dynParticipant: x}.
			String dynParticipant = (String) variables.get("dynparticipant");
			if (dynParticipant != null) {
				variables.remove("dynparticipant");
				variables.put("dynParticipant", dynParticipant);
			}
			// 添加寻址判断，若当前作业不存在于数据库中，且非【发起子流程】产生则不继续执行
			DynamicObject bill = WfUtils.findBusinessObject(businessKey, entityNumber);
			// The stale-job check runs only when the job has a backing dynamic object and the
			// bill's entity type has a DB route key, because the database lookup below is routed
			// with that key.
			if (null != job && null != job.getDynamicObject() && null != bill && bill.getDataEntityType() != null
					&& bill.getDataEntityType().getDBRouteKey() != null) {

				// If this job's id, as a string, is in the cached id list, the job is deleted and
				// execution stops before any addressing.
				String[] unSubmitJobs = WfCacheHelper.getWithdrawDeleteBizJobIds();
				if (unSubmitJobs.length > 0 && Arrays.asList(unSubmitJobs).contains(String.valueOf(job.getId()))) {
					logger.info(String.format("寻址失败，job[%s]正在被删除!", job.getId()));
					commandContext.getJobEntityManager().delete(job);
					return;
				}
				JobDAO dao = TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
				// A job missing from the database is treated as already deleted. Jobs that create
				// a subprocess, or whose source JobHandleStrategyFactory reports as from workflow,
				// are still processed even when absent.
				JobEntity jobInDb = dao.findById(job.getId(), bill.getDataEntityType().getDBRouteKey());
				if (null == jobInDb && !JOB_ACTION_CREATESUBPROCESS.equals(variables.get(JOB_ACTION))
						&& !JobHandleStrategyFactory.isFromWF(job.getSource())) {
					logger.info(String.format("寻址失败，job[%s]已经被删除!", job.getId()));
					commandContext.getJobEntityManager().delete(job);
					return;
				}
			}
			WfUtils.checkLicense();
			// && binds tighter than ||, so operation may be empty only when JOB_ACTION is set. For
			// example businessKey=1, entityNumber=bill, operation=null and
			// jobAction=createSubProcess passes, while the same values without jobAction throw.
			if (WfUtils.isEmpty(businessKey) || WfUtils.isEmpty(operation) && WfUtils.isEmptyString(variables.get(JOB_ACTION)) || WfUtils.isEmpty(entityNumber)) {
				throw new AddressingProcessException(WFErrorCode.wrongParameterOnAddressProcess(),
						"[businessKey=" + businessKey + ",operation=" + operation +
								",entityNumber=" + entityNumber + ResManager.loadKDString("]参数存在空值", "AddressProcessJobHandler_1", "bos-wf-engine", new Object[0]));
			}
			// 删除操作时单据可能已不存在，仍继续寻址
			if (!"delete".equals(operation) && !WfUtils.exist(entityNumber, businessKey)) {
				logger.info(String.format("entityNumber:[%s]businessKey[%s]已经不存在", entityNumber, businessKey));
				return;
			}
			// 调用活动按流程寻址时，使用其寻址键作为操作
			if (WfUtils.isNotEmpty(job.getProcessInstanceId()) && WfUtils.isNotEmpty(job.getElementId())) {
				// The model is resolved from the job's own definition and instance ids, and the
				// element id must name the call activity; any other element type keeps the payload
				// operation.
				BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(job.getProcessDefinitionId(), job.getProcessInstanceId());
				FlowElement element = bpmnModel.getFlowElement(job.getElementId());
				if (element instanceof CallActivity) {
					CallActivity callAct = (CallActivity) element;
					if ("processAddress".equalsIgnoreCase(callAct.getCalledWay())) {
						operation = ((CallActivity) element).getAddressKey();
					}
				}
			}
			addressProcess(commandContext, businessKey, operation, entityNumber, variables, job);
		} catch (AddressingProcessException e) {
			// The job's ids are attached so the event is linked to the failing element and
			// instance; the exception itself is not rethrown.
			dispatchHandingEvent(commandContext, String.format(ResManager.loadKDString("流程寻址发送错误:[%s],params:[businesskey(%s),entityNumber(%s),operation(%s),variables(%s)]", "AddressProcessJobHandler_4", "bos-wf-engine", new Object[0]), e.getMessage(), businessKey, entityNumber, operation, variables), job.getElementId(),
					job.getExecutionId(), job.getProcessInstanceId(), job.getProcessDefinitionId(), businessKey,
					job.getId(), entityNumber);
		} catch (WFObjectNotFoundException e) {
			// Only the message is recorded, and the exception is swallowed.
			if (job != null){
				job.setExceptionMessage(e.getMessage());
			}
		} catch (WFEngineException e) {
			// Rethrown unchanged so its engine error code is kept; the generic branch below would
			// otherwise rewrap it.
			throw e;
		} catch (Exception e) {
			throw new WFEngineException(e, WFErrorCode.addressProcessUnknowException(), e.getMessage());
		}
	}

	/**
	 * Used for statuses where this job duplicates work already in progress or stuck. It writes a
	 * handling event and registers a JobFinishNotification as a close listener on the command
	 * context. When the configuration does not delay triggering, it also marks the stored job
	 * exclusive through updateAsyncJob.
	 */
	private void removeSameJob(CommandContext commandContext, JobEntity job, String msg) {
		dispatchHandingEvent(commandContext, msg, job.getElementId(),
				job.getExecutionId(), job.getProcessInstanceId(),
				job.getProcessDefinitionId(), job.getBusinessKey(),
				job.getId(), job.getEntityNumber());
		JobFinishNotification deleteOtherDBJob = new JobFinishNotification(job);
		commandContext.addCloseListener(deleteOtherDBJob);
		if (WfConfigurationUtil.isNotDelayTriggerOperation()) {
			updateAsyncJob(commandContext, job);
		}
	}

	/**
	 * 按单据的流程状态寻址：发起新流程或推进现有流程
	 *
	 * @param commandContext
	 * @param businessKey
	 * @param operation
	 * @param entityNumber
	 * @param variables
	 * @param job
	 */
	private void addressProcess(CommandContext commandContext, String businessKey,
								String operation, String entityNumber, Map<String, Object> variables, JobEntity job) {
		// The status is looked up by businessKey and job id, and it decides the branch.
		// canNewProcessInstance, or a createSubProcess job whatever the status, starts a new
		// instance; every other status falls to the else branch.
		ProcessStatusEnum status =
				commandContext.getProcessEngineConfiguration().getRuntimeService().getProcessStatusByBill(businessKey,job.getId());
		logger.info("the state of business["+businessKey +
				"] in the workflow is:"+ProcessStatusEnum.getDescription(status.getCode()));
		if (status.canNewProcessInstance() ||
				JOB_ACTION_CREATESUBPROCESS.equals(variables.get(JOB_ACTION))) {
			logger.info("[" + businessKey + "] is not in process!");
			Map<String, Object> target = null;
			ProcessDefinitionStartInfo processDefinition = null;
			ProcessDefinitionEntityManager defMgr = commandContext
					.getProcessDefinitionEntityManager();
			// Built before the target is known; filterSchemeByCondition later uses it to pick a
			// scheme against this bill's data.
			BusinessModelVariableScope bizScope = new BusinessModelVariableScope(businessKey, entityNumber);

			// procdefid gives an explicit definition id. callProcDefId and calledWay come from a
			// call activity and may be overwritten below.
			String procDefId = (String) variables.get("procdefid");
			String callProcDefId = (String) variables.get(CALLACTIVITYPROCDEFKEY);
			String calledWay = (String) variables.get(CALLACTIVITYCALLEDWAY);
			Long rootprocInstId = (Long) variables.get("rootProcessInstanceId");
			Long superExecutionId = (Long) variables.get("superExecutionId");
			// Failures while reading the parent call activity are only logged, so addressing
			// continues with the values taken from variables.
			try {
				// 由调用活动发起时，取调用活动的调用方式和被调用流程
				if (WfUtils.isNotEmpty(rootprocInstId) &&
						WfUtils.isNotEmpty(superExecutionId)) {
					kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcInstId(rootprocInstId);
					ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(superExecutionId);
					if (process != null && execution != null) {
						FlowElement e = process.getFlowElement(execution.getActivityId());
						if (e instanceof CallActivity) {
							// The parent execution's definition id is stored under
							// PARENTPROCDEFID, which the addressing branch passes to
							// AddressProcessUtils.address.
							variables.put(PARENTPROCDEFID, execution.getProcessDefinitionId());
							CallActivity c = (CallActivity) e;
							calledWay = c.getCalledWay();
							// Only bindByProdefId replaces callProcDefId with the activity's call
							// process number; other called ways keep the variable value.
							if ("bindByProdefId".equals(calledWay)) {
								callProcDefId = c.getCallProcessNumber();
							}
						}
					}
					// Falls back to the _operation_ variable only for call-activity launches that
					// arrived with no operation.
					if (null == operation) {
						operation = (String) variables.get("_operation_");
					}
				}
			} catch (Exception e) {
				logger.info(e.getMessage());
			}

			// An explicit procdefid wins. Otherwise a bindByProdefId key resolves to the latest
			// enabled definition, and with neither a subprocess exception is thrown.
			if (WfUtils.isNotEmpty(procDefId) || "bindByProdefId".equals(calledWay)) {
				ProcessDefinitionEntity def = null;
				if (WfUtils.isNotEmpty(procDefId)) {
					// Only the listed columns are loaded: the four copied into target below plus
					// enable for the disabled check.
					def = defMgr.findById(Long.valueOf(procDefId), String.format("%s,%s,%s,%s,%s", "id", "key", "version", "type", "enable"));
				} else if (WfUtils.isNotEmpty(callProcDefId)) {
					def = defMgr.findLatestEnableProcessDefinitionByKey(callProcDefId);
				} else {
					throw new WFNotFindSubProcessException(WFErrorCode.subprocessDisabled(),
							variables.values().toArray());
				}
				if (def != null) {
					// A disabled explicit definition is rejected only for createSubProcess jobs;
					// other jobs still start it.
					if (JOB_ACTION_CREATESUBPROCESS.equals(variables.get(JOB_ACTION)) &&
							"disable".equals(def.getEnable())) {
						throw new WFNotFindSubProcessException(WFErrorCode.subprocessDisabled(),
								variables.values().toArray());
					}
					logger.info("找到结果" + def.getKey());
					target = new HashMap<>();
					target.put("id", def.getId());
					target.put("number", def.getKey());
					target.put("version", def.getVersion());
					target.put("processType", def.getType());
				} else {
					// target stays null here and is handled by the shared null check after this
					// if/else.
					logger.info("找不到目标流程");
				}

			} else {
				String logInfo = "[" + businessKey + "] is not in process!";
				logger.info(logInfo);

				DynamicObject businessModel = WfUtils.findBusinessObject(businessKey, entityNumber);
				if (businessModel == null) {
					String msg = String.format(ResManager
									.loadKDString("entityNumber:[%s]businessKey[%s]已经不存在", "AddressProcessJobHandler_45",
											"bos-wf-engine", new Object[0]), entityNumber,
							businessKey);
					logger.info(msg);
					// The executing-job cache entry for this bill is cleared on every early exit
					// in this branch.
					WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(businessKey, entityNumber);
					// 找不到单据时，抛出异常
					throw new WFObjectNotFoundException(msg);
				}
				// 寻找有效流程
				processDefinition = AddressProcessUtils.address(commandContext, businessModel, operation, (Long) variables.get(PARENTPROCDEFID));
				if (processDefinition == null) {
					// For subprocess jobs a miss is an error. For ordinary jobs it is reported as
					// a handling event and the job ends without an exception.
					if (JOB_ACTION_CREATESUBPROCESS.equals(variables.get(JOB_ACTION))) {
						throw new WFNotFindSubProcessException(WFErrorCode.findNotSubProcess(),
								variables.values().toArray());
					}
					String msg = "no suitable process is found for [" + entityNumber + "] and [" + businessKey + "]";

					logger.info(msg);

					dispatchHandingEvent(commandContext, msg, null, null,
							null, null, businessKey, job.getId(), job.getEntityNumber());
					WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(businessKey, entityNumber);
					return;
				}
				target = new HashMap<>();
				target.put("id", processDefinition.getId());
				target.put("number", processDefinition.getNumber());
				target.put("version", processDefinition.getVersion());
				target.put("processType", processDefinition.getProcessType());
			}

			// Null is only possible here from the definition-id path when its lookup found
			// nothing.
			if (target == null) {
				if (JOB_ACTION_CREATESUBPROCESS.equals(variables.get(JOB_ACTION))) {
					throw new WFNotFindSubProcessException(WFErrorCode.findNotSubProcess(),
							variables.values().toArray());
				}
				String msg = String.format(ResManager.loadKDString("单据[%s]单号[%s]操作[%s]未找到匹配的流程 ", "AddressProcessJobHandler_38", "bos-wf-engine", new Object[0]), entityNumber, businessKey, operation);
				logger.info(msg);
				dispatchHandingEvent(commandContext, msg, null, null,
						null, null, businessKey, job.getId(), job.getEntityNumber());
				WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(businessKey, entityNumber);
				return;
			}
			// 流程版本筛选。
			Long schemeId = BpmnModelUtil.filterSchemeByCondition(commandContext, target, bizScope);

			String key = (String) target.get("number");
			String version = (String) target.get("version");
			String processType = (String) target.get("processType");

			logger.info("start new processInstance,key is " + key
					+ ",version is " + version);

			if (variables == null) {
				variables = new HashMap<>();
			}
			Long initiatorId = null;
			// _initiator_ is parsed as a Long string. A non-numeric value is logged and ignored,
			// so the current request user becomes the initiator: "abc" yields RequestContext's
			// user id, while "1001" is kept.
			if (variables.get("_initiator_") != null) {
				try {
					initiatorId = Long.parseLong((String) variables.get("_initiator_"));
				} catch (Exception e) {
					logger.info(e.getMessage());
				}
			}
			// These reserved keys overwrite any payload values of the same name before signalling.
			variables.put("_businessKey_", businessKey);
			variables.put("_entityNumber_", entityNumber);
			variables.put("_initiator_", WfUtils.isEmpty(initiatorId) ?
					RequestContext.get().getUserId() : String.valueOf(initiatorId));
			variables.put("_operation_", operation);
			variables.put("SCHEMEID", schemeId);
			variables.put("processType", processType);

			// 追踪号优先使用变量表
			String bizTraceNo = (String)variables.get("biztraceno");
			// Keeps the trace number consistent between variables and job. A value in variables is
			// copied onto the job; otherwise the job's value fills variables; with both empty
			// nothing changes.
			if(WfUtils.isEmpty(bizTraceNo) && WfUtils.isNotEmpty(job.getBizTraceNo())) {
				variables.put("biztraceno", job.getBizTraceNo());
			}else if(WfUtils.isNotEmpty(bizTraceNo)) {
				job.setBizTraceNo(bizTraceNo);
			}

			// 业务流程的key加上实体编码
			if (ModelType.BizFlow.name().equals(processType)) {
				// For BizFlow processes the signal key becomes number.entityNumber; for example
				// key flow1 with entity bill1 becomes flow1.bill1.
				key = String.format("%s.%s", key, entityNumber);
			}
			// The signal's result is not used, so only a handling event and an operation log are
			// written afterwards.
			commandContext.getProcessEngineConfiguration().getRuntimeService()
					.signalEventReceivedAsync(key, version, variables);
			dispatchHandingEvent(commandContext, ResManager.loadKDString("发起新的流程,key:", "AddressProcessJobHandler_7", "bos-wf-engine", new Object[0]) + key + ",version:" + version,
					null, null, null, null, businessKey, job.getId(), job.getEntityNumber());

			DynamicObject biz = WfUtils.findBusinessObject(businessKey, entityNumber);
			String billno = "";
			// The bill number for the log is best effort: a missing bill gives an empty string,
			// and any failure is only logged.
			try {
				if (biz != null) {
					String entityName = biz.getDataEntityType().getDisplayName().getLocaleValue();
					billno = entityName + ":" + biz.getString("billno");
				}
			} catch (Exception e) {
				logger.info(e.getMessage());
			}
			WfUtils.addLog(businessKey, ResManager.loadKDString("发起流程", "AddressProcessJobHandler_8", "bos-wf-engine",
					new Object[0]), billno);
		} else {
			// Only a waiting process is advanced, and it is tried in order: event subscription,
			// then bill exception operation, then task completion.
			if (status.isWaiting()) {
				boolean triggerEventSubProcess = false;
				// 处理事件子流程
				//根据businessKey查找eventSubscription
				EventSubscriptionEntityManager eventSubscriptionEntityManager = commandContext.getEventSubscriptionEntityManager();
				// Message subscriptions are matched by businessKey and operation, so only
				// subscriptions for this operation can trigger.
				List<EventSubscriptionEntity> eventSubscription = eventSubscriptionEntityManager.findMessageEventSubscriptionsByBusinessKey(businessKey, operation);
				if (eventSubscription != null && eventSubscription.size() > 0) {
					// 只处理第一个事件订阅
					for (EventSubscriptionEntity subscriptionEntity : eventSubscription) {
						//查找事件订阅对应的execution
						ExecutionEntity eventExecution = commandContext.getExecutionEntityManager().findById(subscriptionEntity.getExecutionId());
						// An already active execution means the event subprocess is running, so
						// the event is not delivered again. Either way triggerEventSubProcess
						// becomes true and task completion is skipped.
						if (eventExecution.isActive()) {
							triggerEventSubProcess = true;

							dispatchHandingEvent(commandContext,
									ResManager.loadKDString("已经启动子流程了", "AddressProcessJobHandler_9", "bos-wf-engine", new Object[0]),
									eventExecution.getActivityId(),
									eventExecution.getId(),
									eventExecution.getProcessInstanceId(),
									eventExecution.getProcessDefinitionId(),
									businessKey,
									job.getId(), job.getEntityNumber());
							// 不需要唤醒，就已经处于工作状态
						} else {
							// 触发事件子流程
							eventSubscriptionEntityManager.eventReceived(subscriptionEntity, variables, false);
							triggerEventSubProcess = true;
							dispatchHandingEvent(commandContext,
									ResManager.loadKDString("新启动子流程", "AddressProcessJobHandler_10", "bos-wf-engine", new Object[0]),
									eventExecution.getActivityId(),
									eventExecution.getId(),
									eventExecution.getProcessInstanceId(),
									eventExecution.getProcessDefinitionId(),
									businessKey,
									job.getId(), job.getEntityNumber());
						}
						break;
					}
				}
				if (!triggerEventSubProcess) {
					List<ExecutionEntity> executions =
							commandContext.getExecutionEntityManager().findActiveExecutionsByBusinessKey(businessKey);
					if (executions != null && executions.isEmpty() == false) {
						// 处理单据例外操作
						ExecutionEntity billExeOrProcinst = null;
						// The first execution's root instance id identifies the instance. The loop
						// picks the root execution, but a bill execution, once found, takes
						// precedence and ends the search.
						Long procinstId = executions.get(0).getRootProcessInstanceId();
						for (ExecutionEntity entity : executions) {
							if (procinstId.equals(entity.getId())) {
								billExeOrProcinst = entity;
							}
							if (entity.isBillExecution()) {
								billExeOrProcinst = entity;
								break;
							}
						}
						Long procdefId = billExeOrProcinst.getProcessDefinitionId();
						BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procdefId,procinstId);
						List<BillExceptionOp> exceptionOps =
								bpmnModel.getMainProcess().getBillExceptionOp();
						StringBuilder bf = new StringBuilder();
						// Exception operations are considered only when the main process defines
						// some and the definition info holds a stored operation for this
						// operation; otherwise processing falls through to task completion.
						if (exceptionOps != null && exceptionOps.isEmpty() == false) {
							ProcessDefinitionInfoEntity infoEntity =
									commandContext.getProcessDefinitionInfoEntityManager()
											.findBillExceptionOperation(procdefId, bpmnModel.getMainProcess().getId(), operation);
							String infoEntityOperation = null;
							if (infoEntity != null && WfUtils.isNotEmpty((infoEntityOperation = infoEntity.getOperation()))) {
								// Each configured exception operation is compared with the stored
								// operation. terminate abandons the instance, and processdelete
								// removes its runtime data. procinstiddelete runs only when the
								// bill execution's entity equals the op's bill number.
								for (BillExceptionOp op : exceptionOps) {
									bf.append(op.getOper()).append('-').append(op.getOpername());
									if (op.getOper().equals(infoEntityOperation)
											&& "terminate"
											.equalsIgnoreCase(op.getProcaction())) {
										Map<String, Object> opInfo =
												EntityMetadataCache.getDataEntityOperate(entityNumber,
														op.getOper());
										// The abandon command runs only when the operation
										// metadata has a localized name map. The cause joins the
										// prompt word with that name for simplified Chinese,
										// traditional Chinese and US English.
										if (opInfo != null && opInfo.isEmpty() == false) {
											Map<String, String> name =
													(Map<String, String>) opInfo.get("name");
											if (name != null && name.isEmpty() == false) {
												ILocaleString bill = WfUtils.getPromptWordLocaleString("单据",
														"AddressProcessJobHandler_11",
														"bos-wf-engine");
												ILocaleString cause =
														WfUtils
																.getMultiLangValue(
																		bill.get(Locale.SIMPLIFIED_CHINESE.toString()) +
																				name.get(Locale.SIMPLIFIED_CHINESE
																						.toString()),
																		bill.get(Locale.TRADITIONAL_CHINESE.toString()) +
																				name.get(Locale.TRADITIONAL_CHINESE.toString()),
																		bill.get(Locale.US.toString()) +
																				name.get(Locale.US.toString())
																);
												Map<String, Object> param = new HashMap<>();
												// The matched operation is passed as exceptionEvent
												// to the abandon command.
												param.put("exceptionEvent", op.getOper());
												commandContext.getProcessEngineConfiguration().
														getCommandExecutor()
														.execute(new AbandonProcessCmd(procinstId,
																cause,
																"billExcepAbort",
																param));
											}
											bf.append(String.format(ResManager.loadKDString("匹配例外终止操作[%s]",
													"AddressProcessJobHandler_39",
													"bos-wf-engine",
													new Object[0]), operation));
										}
									} else if (op.getOper().equals(infoEntityOperation)
											&& "processdelete".equalsIgnoreCase(op.getProcaction())) {
										commandContext.getProcessEngineConfiguration()
												.getCommandExecutor().execute(
												new DeleteAllRuntimeDatasByProcessInstanceIdCmd(procinstId));
										bf.append(String.format(ResManager.loadKDString("匹配例外删除操作[%s]",
												"AddressProcessJobHandler_40",
												"bos-wf-engine",
												new Object[0]), operation));
									} else if (billExeOrProcinst.getEntityNumber() != null &&
											billExeOrProcinst.getEntityNumber().equals(op.getBillnumber()) &&
											op.getOper().equals(infoEntityOperation) &&
											"procinstiddelete".equals(op.getProcaction())) {
										commandContext.getProcessEngineConfiguration()
												.getCommandExecutor().execute(
												new BillBackOrProcessTerminateCmd(billExeOrProcinst,
														WfUtils.getPromptWordLocaleString("单据例外",
																"AddressProcessJobHandler_60",
																"bos-wf-engine")));
										bf.append(String.format(ResManager.loadKDString("匹配例外删除流程实例操作[%s]",
												"AddressProcessJobHandler_45",
												"bos-wf-engine",
												new Object[0]), operation));
									}
									else {
										bf.append(String.format(ResManager.loadKDString("不匹配例外操作[%s]",
												"AddressProcessJobHandler_41",
												"bos-wf-engine",
												new Object[0]), operation));
									}
								}
								// Once a stored exception operation was found, the job ends here
								// and tasks are never completed, whether or not any configured
								// operation matched.
								return;
							}
						}
					}
					// 按业务键查找任务并推进
					TaskEntityManager taskMgr = commandContext.getProcessEngineConfiguration().getTaskEntityManager();
					// All tasks found for the businessKey are passed on; completeTasks filters
					// them by node entity and operation.
					List<TaskEntity> tasks = taskMgr.findTasksByBusinessKey(businessKey);

					completeTasks(tasks, commandContext, entityNumber,
							businessKey, operation, variables, job);
					return;
				}
				// Reached when an event subscription was handled above.
				return;// 如果是正在等待中
			} else if (status.isFlowMsgSuspend()) {
				// Suspended and starting-error statuses always discard the job.
				removeSameJob(commandContext, job,
						ResManager.loadKDString("流程已经挂起，消息直接废弃", "AddressProcessJobHandler_13", "bos-wf-engine", new Object[0]));
				return;
			} else if (status.isFowMsgRunning()) {
				// 非寻址作业调用时，不删除作业，只抛异常
				if (!TYPE.equalsIgnoreCase(job.getJobHandlerType())) {
					throw new KDException(WFErrorCode.processIsRunningException(), businessKey);
				}
				removeSameJob(commandContext, job,
						ResManager.loadKDString("流程正在流程中，寻址消息将废弃", "AddressProcessJobHandler_14", "bos-wf-engine", new Object[0]));
				return;
			} else if (status.isStartingMsgSuspend()) {
				removeSameJob(commandContext, job,
						ResManager.loadKDString("流程启动出错，重复的消息丢弃,请人工处理!", "AddressProcessJobHandler_15", "bos-wf-engine", new Object[0]));
				return;
			} else if (status.isStartingMsgRunning()) {
				// 非寻址作业调用时，不删除作业，只抛异常
				if (!TYPE.equalsIgnoreCase(job.getJobHandlerType())) {
					throw new KDException(WFErrorCode.processIsStartingException(), businessKey);
				}
				removeSameJob(commandContext, job,
						ResManager.loadKDString("流程正在启动中，寻址消息将废弃", "AddressProcessJobHandler_16", "bos-wf-engine", new Object[0]));
				return;
			} else {
				// The remaining statuses go to handleAddressMsg, which does nothing for a status
				// it does not match.
				handleAddressMsg(commandContext, status, job, businessKey);
			}
		}
	}

	/**
	 * A suspended address message discards this job as a duplicate, and a running one throws
	 * KDException. Any other status leaves the job untouched.
	 */
	private void handleAddressMsg(CommandContext commandContext, ProcessStatusEnum status, JobEntity job, String businessKey) {
		if (status.isAddressMsgSuspend()) {
			removeSameJob(commandContext, job,
					ResManager.loadKDString("同一个流程同一个操作的前一个流程寻址消息出错,重复的消息丢弃,请人工处理!", "AddressProcessJobHandler_17", "bos-wf-engine", new Object[0]));
		} else if (status.isAddressMsgRunning()) {
			throw new KDException(WFErrorCode.addressMsgAddJobException(), businessKey);
		}
	}

	private void updateAsyncJob(CommandContext commandContext, JobEntity job) {
		// Reloads the job by id and sets exclusive on the stored copy; if the job no longer exists
		// nothing happens.
		JobEntity findedJob = commandContext.getJobEntityManager().findById(job.getId());
		if (findedJob != null) {
			findedJob.setExclusive(true);
			commandContext.getJobEntityManager().update(findedJob);
		}
	}

	/**
	 * 执行现有的流程
	 *
	 * @param tasks
	 * @param commandContext
	 * @param entityNumber
	 * @param businessKey
	 * @param operation
	 * @param variables
	 * @param job
	 */
	private void completeTasks(List<TaskEntity> tasks,
							   CommandContext commandContext, String entityNumber,
							   String businessKey, String operation,
							   Map<String, Object> variables, JobEntity job) {
		// An empty or null list is handled at the end. With non-delay triggering the job is only
		// marked exclusive; otherwise AddressingProcessException is thrown, which execute turns
		// into a handling event.
		if (tasks != null && !tasks.isEmpty()) {
			TaskEntity taskEntity = tasks.get(0);
			// Runs once, with the first task only, before any task is completed.
			new ModifyWorkflowBillNoCmd(taskEntity).execute(commandContext);
			for (TaskEntity task : tasks) {
				BpmnModel bpmnModel =
						ProcessDefinitionUtil.getBpmnModel(
								task.getProcessDefinitionId(), task.getProcessInstanceId());
				UserTask userTask = (UserTask) bpmnModel.getFlowElement(task.getTaskDefinitionKey());
				// Audit tasks are never completed by addressing.
				if (userTask instanceof AuditTask) {
					continue;
				}
				boolean continueFlow = false;
				// A task continues only when its node entity equals entityNumber ignoring case and
				// operation is one of its comma-separated operations. For example operationStr
				// submit,audit with operation audit matches, but submit, audit splits into "
				// audit" and does not.
				if (userTask != null && entityNumber.equalsIgnoreCase(userTask.getEntityNumber())
						&& userTask.getOperationStr() != null) {
					continueFlow = Arrays.asList(userTask.getOperationStr().split(",")).contains(operation);
				}
				logger.info("continueFlow is [" + continueFlow + "],the operation of node[" + (userTask != null ? userTask.getName() : "") + "] is [" + (userTask != null ? userTask.getOperationStr() : "") + "],and operation parameter is [" + operation + "]");
				if (continueFlow) {
					if (variables == null) {
						variables = new HashMap<>();
					}
					// Operation metadata supplies the localized name and key. If it is absent,
					// name stays an empty LocaleString and number stays null.
					Map<String, Object> operate =
							EntityMetadataCache.getDataEntityOperate(
									task.getEntityNumber(), operation);
					String number = null;
					ILocaleString name = new LocaleString();
					if (operate != null && !operate.isEmpty() && operate.get("name") != null) {
						Map<String, String> operateName = (Map<String, String>) operate.get("name");
						for (Map.Entry<String, String> entry : operateName.entrySet()) {
							name.setItem(entry.getKey(), entry.getValue());
						}
						number = (String) operate.get("key");
					}

					// 如果走到第一个节点
					boolean firstNode = BpmnModelUtil.isFirstNodeByModel(userTask);
					// On the first node, a submitter who is not the process starter is recorded as
					// acting for the starter.
					if (firstNode) {
						// 当前用户不是发起人时，按代发起格式记录处理人
						String userId = RequestContext.get().getUserId();
						if (userId != null && !userId.equalsIgnoreCase(String.valueOf(task.getStarterId()))) {
							String userName = null;
							ILocaleString userNameFormat = ParticipantHelper.getParticipantDisplayInfo(task, Long.valueOf(userId));
							userName = RequestContext.get().getUserName();
							String startName = null;
							ILocaleString startNameFormat = task.getStartNameFormat();
							String displayInfo = null;
							// 节点配置了显示信息时，按参与人显示格式取发起人
							ParticipatantModel participantModel = userTask.getParticipant();
							if (participantModel != null) {
								displayInfo = participantModel.getDisplayInfo();
							}
							if (WfUtils.isNotEmpty(displayInfo)) {
								// When the node's participant has display info, the starter's name
								// format is rebuilt from it; otherwise the task's stored start
								// name format is used.
								startNameFormat = ParticipantHelper.getParticipantDisplayInfo(task, task.getStarterId());
							}

							startName = task.getStartName().getLocaleValue();
							// The plain assignee text uses the current request's user name and the
							// starter's name in the current locale.
							variables.put("assignee", String.format(ResManager.loadKDString("%s(代%s)", "AddressProcessJobHandler_18", "bos-wf-engine", new Object[0]), userName, startName));
							ILocaleString assigneeFormat = new LocaleString();
							// assigneeFormat holds one formatted string per supported language,
							// built from each language's user and starter display text.
							for (Lang lang : WfUtils.getSupportLangs()) {
								String userNameLang = userNameFormat.get(lang.toString());
								String startNameLang = startNameFormat.get(lang.toString());
								assigneeFormat.put(lang.toString(), String.format(ResManager.loadKDString("%s(代%s)", "AddressProcessJobHandler_18", "bos-wf-engine", new Object[0]), userNameLang, startNameLang));
							}
							variables.put("assigneeFormat", assigneeFormat);
						}
					}
					// 操作名称
					variables.put("auditName", name);
					variables.put("auditNumber", number);
					Object auditMessageObj = variables.get("auditmessage");
					// A JSON audit message is parsed into a map. An empty JSON object becomes
					// null, so the operation name is used instead, and a parse failure keeps the
					// raw value.
					if (null != auditMessageObj && WfUtils.isJSONFormat(auditMessageObj)) {
						try {
							Map auditMessageMap = SerializationUtils.fromJsonString(auditMessageObj.toString(), Map.class);
							if (auditMessageMap.isEmpty()) {
								auditMessageObj = null;
							} else {
								auditMessageObj = auditMessageMap;
							}
						} catch (Exception e) {
							logger.info(e.getMessage());
						}
					}
					// 若审批意见为空，将操作名称复制给审批意见
					if (WfUtils.isEmptyString(auditMessageObj)) {
						auditMessageObj = name;
					}
					variables.put("auditMessage", auditMessageObj);

					ProcessEngineConfigurationImpl procEngineCfg = commandContext.getProcessEngineConfiguration();
					TaskHelper taskHelper = procEngineCfg.getTaskHelper();
					// Reject-related variables are added to the map before completion, because
					// complete receives this same map.
					taskHelper.wrapBackToRejectVariables(commandContext, task, variables, bpmnModel, userTask);
					// Each matching task is completed with the shared variables map, so values set
					// for one task carry over to the next.
					procEngineCfg.getTaskService().complete(task.getId(), null, variables);
					dispatchHandingEvent(commandContext,
							String.format(ResManager.loadKDString("执行现有任务[%s]", "AddressProcessJobHandler_5", "bos-wf-engine", new Object[0]), task.getId()),
							task.getTaskDefinitionKey(), task.getExecutionId(), task.getProcessInstanceId(),
							task.getProcessDefinitionId(), task
									.getBusinessKey(), job.getId(),
							job.getEntityNumber());
				} else {
					// A non-matching task does not fail the job. Under non-delay triggering the
					// job is only marked exclusive, and the mismatch is reported as a handling
					// event.
					if (WfConfigurationUtil.isNotDelayTriggerOperation()) {
						updateAsyncJob(commandContext, job);
					}
					dispatchHandingEvent(
							commandContext,
							String.format(ResManager.loadKDString("已经有流程在运行，现有任务[%s]不符合条件操作[%s]", "AddressProcessJobHandler_6", "bos-wf-engine", new Object[0]), task.getId(), operation),
							task.getTaskDefinitionKey(), task.getExecutionId(),
							task.getProcessInstanceId(), task.getProcessDefinitionId(),
							task.getBusinessKey(), job.getId(),
							job.getEntityNumber());
				}
			}
		} else {
			logger.info("no task is found,may be the process is in continuing!");
			if (WfConfigurationUtil.isNotDelayTriggerOperation()) {
				updateAsyncJob(commandContext, job);
				return;
			}
			throw new AddressingProcessException(WFErrorCode.processInContinuingFlow(), businessKey);
		}
	}

}
