/*
 * Builds workflow exceptions stamped with the process instance, definition, business key and node
 * of the execution or job they came from, and decides what happens to a failed job. Each create
 * method picks an error code and its format arguments, then passes the exception through
 * withContext, which reads the context only when it is an ExecutionEntity or an ExecuteJob.
 * matchBoundryException hands a business error to an error boundary event on the node or an
 * enclosing one. For failed jobs, getErrorHandleStrategy reads the errorStrategy array from the
 * job's configuration. handleJobStrategy and handleEventJobStrategy keep the job for retry, move
 * it to the dead letter table, or, for an ignored event job, delete it.
 */
package kd.bos.workflow.exception;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.engine.cmd.job.MoveEvtJobToDeadLetterJobCmd;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.ErrorEventDefinition;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.bpmn.helper.ErrorPropagation;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.ErrorHandlerStrategy;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * 异常工具：按运行上下文（执行、作业）构造工作流异常，并决定失败作业的处理（重试或移入异常表）。
 */
public class ExceptionUtil {

	private static final Log logger = LogFactory.getLog(ExceptionUtil.class);

	/** 事件作业的失败策略：忽略，作业删除不再重试 */
	public static final String EVENT_STRATEGY_IGNORE = "ignore";

	private ExceptionUtil() {
	}

	// ---- context ------------------------------------------------------------------------------

	/** 把执行（或变量域）的流程实例、定义、单据与节点记到异常上 */
	private static <T extends WFEngineException> T withContext(T exception, Object context) {
		// Any other context, null included, leaves the exception unchanged; the same instance is
		// returned so callers can build and stamp it in one expression.
		if (context instanceof ExecutionEntity) {
			ExecutionEntity execution = (ExecutionEntity) context;
			exception.setProcessInstanceId(execution.getProcessInstanceId());
			exception.setProcessDefId(execution.getProcessDefinitionId());
			exception.setBusinessKey(execution.getBusinessKey());
			exception.setElementId(execution.getActivityId());
		} else if (context instanceof ExecuteJob) {
			ExecuteJob job = (ExecuteJob) context;
			exception.setProcessInstanceId(job.getProcessInstanceId());
			exception.setProcessDefId(job.getProcessDefinitionId());
			exception.setBusinessKey(job.getBusinessKey());
			exception.setElementId(job.getElementId());
		}
		return exception;
	}

	private static String messageOf(Throwable e) {
		if (e == null) {
			return "";
		}
		// Gives an empty string for null; a throwable without a message falls back to its class
		// name, e.g. a bare NullPointerException gives java.lang.NullPointerException.
		return e.getMessage() == null ? e.getClass().getName() : e.getMessage();
	}

	private static String nameOf(FlowElement element) {
		if (element == null) {
			return "";
		}
		// A named element reads as name[id], e.g. Approve[UserTask_1]; an unnamed one is its bare
		// id, and null is empty.
		return element.getName() == null ? element.getId() : String.format("%s[%s]", element.getName(), element.getId());
	}

	// ---- engine exceptions --------------------------------------------------------------------

	/** 作业执行失败的异常：已是引擎异常的补上作业信息，其他异常包装为引擎异常 */
	public static WFEngineException createContextException(Throwable exception, ExecuteJob job) {
		WFEngineException engineException;
		// An engine exception is reused as is, keeping its own code, arguments and any context set
		// where it was thrown.
		if (exception instanceof WFEngineException) {
			engineException = (WFEngineException) exception;
		} else {
			// Anything else is wrapped with the generic engine error code, and its message becomes
			// the only argument.
			engineException = new WFEngineException(exception, WFErrorCode.engineError(), messageOf(exception));
		}
		// Job context is filled in only when no process instance id is set yet, so context already
		// recorded from an execution is not overwritten.
		if (engineException.getProcessInstanceId() == null) {
			withContext(engineException, job);
		}
		return engineException;
	}

	/** 条件、宏等表达式解析失败 */
	public static WFConditionParseException createWFConditionParseException(String expression, VariableScope variableScope,
			Exception e) {
		// The argument reads "[expression] cause", e.g. "[amount > 100] null value".
		WFConditionParseException exception = new WFConditionParseException(e, WFErrorCode.conditionParseError(),
				String.format("[%s] %s", expression, messageOf(e)));
		return withContext(exception, variableScope);
	}

	/** 节点参与人为空 */
	public static WFNullParticipantException createWFNullParticipantException(VariableScope execution) {
		WFNullParticipantException exception = new WFNullParticipantException(null, WFErrorCode.participantIsNull());
		return withContext(exception, execution);
	}

	/** 参与人为空的异常补上执行的信息 */
	public static WFNullParticipantException createWFNullParticipantException(WFNullParticipantException exception,
			VariableScope variableScope) {
		return withContext(exception, variableScope);
	}

	/** 出口线计算：只允许一条出口却有多条满足条件 */
	public static WFOutSetException createWFOutSetException(FlowNode flowNode, List<SequenceFlow> outgoingSequenceFlows,
			ExecutionEntity execution) {
		// The node's display name is the code's argument; the ids of the given flows go
		// comma-joined into the context message, e.g. flow1,flow2, and a null list leaves it
		// empty.
		WFOutSetException exception = new WFOutSetException(null, WFErrorCode.outSetError(), nameOf(flowNode));
		StringBuilder flows = new StringBuilder();
		if (outgoingSequenceFlows != null) {
			for (SequenceFlow flow : outgoingSequenceFlows) {
				flows.append(flows.length() > 0 ? "," : "").append(flow.getId());
			}
		}
		exception.setContextMsg(flows.toString());
		return withContext(exception, execution);
	}

	/** 消息发送异常：引擎异常保留其错误码 */
	public static WFMessageServiceException createWFMessageServiceException(Object context, Throwable e) {
		WFMessageServiceException exception;
		// A platform exception that carries its own error code keeps that code and its arguments;
		// anything else gets the send-message code with its message text.
		if (e instanceof KDException && ((KDException) e).getErrorCode() != null) {
			exception = new WFMessageServiceException(e, ((KDException) e).getErrorCode(), ((KDException) e).getArgs());
		} else {
			exception = new WFMessageServiceException(e, WFErrorCode.sendWorkflowMsgError(), messageOf(e));
		}
		return withContext(exception, context);
	}

	public static WFMessageServiceException createWFMessageServiceException(Object context, Throwable e, ErrorCode errorCode) {
		WFMessageServiceException exception = new WFMessageServiceException(e, errorCode, messageOf(e));
		return withContext(exception, context);
	}

	/** 调用业务（外部接口、业务插件）失败 */
	public static WFBizException createBusinessException(Object context, Throwable e, String json) {
		return createBusinessException(context, e, json, WFErrorCode.businessBizOperationError());
	}

	public static WFBizException createBusinessException(Object context, Throwable e, String json, ErrorCode errorCode) {
		WFBizException exception = new WFBizException(e, errorCode, messageOf(e));
		exception.setContextMsg(json);
		return withContext(exception, context);
	}

	/**
	 * 单据转换计算失败：转换类型、源单、目标单、源节点、目标节点与原因。
	 */
	public static WFBillCalcException createBillCalcExeption(Exception e, ExecutionEntity execution,
			BillCalculatorResult result, FlowElement targetElement) {
		// The argument order must match the error code's pattern: conversion type, entity number,
		// business key, target bills, source node, target node, reason. A null result or target
		// leaves its slot null.
		Object[] args = { result == null ? null : result.getConversionType(), execution.getEntityNumber(),
				execution.getBusinessKey(), result == null ? null : result.getTargetBills(), execution.getActivityId(),
				targetElement == null ? null : targetElement.getId(), messageOf(e) };
		WFBillCalcException exception = new WFBillCalcException(e, WFErrorCode.billCalcExcpetion(), args);
		return withContext(exception, execution);
	}

	/** BOTP 转换失败 */
	public static WFBotpCalcExecption createBotpCalcExeption(RuntimeException e, ExecutionEntity execution,
			BillCalculatorCtx context) {
		FlowElement target = context == null ? null : context.getTargetFlowElement();
		// A null context leaves type, source entity, source ids, target entity and target node
		// null, so the argument positions stay fixed.
		Object[] args = { context == null ? null : context.getType(), context == null ? null : context.getSrcEntityNumber(),
				context == null ? null : context.getSrcPkIds(), context == null ? null : context.getTagEntityNumber(),
				execution.getActivityId(), target == null ? null : target.getId(), messageOf(e) };
		WFBotpCalcExecption exception = new WFBotpCalcExecption(WFErrorCode.botpCalcExcpetion(), args);
		// The constructor used takes no cause, so the BOTP failure is attached afterwards.
		exception.initCause(e);
		return withContext(exception, execution);
	}

	// ---- boundary errors ----------------------------------------------------------------------

	/**
	 * 当前节点（或其外层）有能捕获该业务异常错误码的错误边界事件时，按边界事件继续流转并返回 true。
	 */
	public static boolean matchBoundryException(KDBizException exception, ExecutionEntity execution) {
		// An exception without an error code is matched with a null code, which only a boundary
		// event with an empty code catches.
		String errorCode = exception.getErrorCode() == null ? null : exception.getErrorCode().getCode();
		// Walks from the execution up through its parents, so a boundary event on an enclosing
		// scope also catches the error; the first level that matches wins.
		for (DelegateExecution current = execution; current != null; current = current.getParent()) {
			if (hasErrorBoundary(current.getCurrentFlowElement(), errorCode)) {
				// Propagation starts from the original execution, not from the level where the
				// boundary event was found.
				ErrorPropagation.propagateError(errorCode, execution);
				return true;
			}
		}
		return false;
	}

	private static boolean hasErrorBoundary(FlowElement element, String errorCode) {
		// Only activities carry boundary events; other elements, and activities without any
		// boundary events, never match.
		if (!(element instanceof Activity) || ((Activity) element).getBoundaryEvents() == null) {
			return false;
		}
		for (BoundaryEvent boundaryEvent : ((Activity) element).getBoundaryEvents()) {
			if (boundaryEvent.getEventDefinitions() == null) {
				continue;
			}
			for (EventDefinition definition : boundaryEvent.getEventDefinitions()) {
				if (definition instanceof ErrorEventDefinition) {
					String code = ((ErrorEventDefinition) definition).getErrorCode();
					// An error boundary event with an empty code catches every error code;
					// otherwise the two codes must be equal.
					if (WfUtils.isEmptyString(code) || code.equals(errorCode)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	// ---- failed jobs ----------------------------------------------------------------------------

	/**
	 * 作业的失败处理策略：作业配置 errorStrategy 中错误码与异常相同的一项，没有时取错误码为空的一项。
	 */
	public static ErrorHandlerStrategy getErrorHandleStrategy(ExecuteJob job, Throwable exception) {
		String configuration = job == null ? null : job.getJobHandlerConfiguration();
		// Only a JSON object configuration can hold strategies; null, non-JSON text or a JSON
		// array gives null, meaning no strategy.
		if (!WfUtils.isJSONFormat(configuration) || !configuration.trim().startsWith("{")) {
			return null;
		}
		Object strategies = JSON.parseObject(configuration).get("errorStrategy");
		// A missing errorStrategy, or one that is not an array, also gives null.
		if (!(strategies instanceof JSONArray)) {
			return null;
		}
		String errorCode = errorCodeOf(exception);
		ErrorHandlerStrategy fallback = null;
		// The first entry whose code equals the exception's code is returned at once, and the
		// first entry with an empty code is kept as the fallback. E.g. for the entries [{empty
		// code}, {code E1}], error E1 returns the second entry and error E2 the first.
		for (Object item : (JSONArray) strategies) {
			if (!(item instanceof JSONObject)) {
				continue;
			}
			ErrorHandlerStrategy strategy = ((JSONObject) item).toJavaObject(ErrorHandlerStrategy.class);
			if (WfUtils.isEmptyString(strategy.getErrorCode())) {
				fallback = fallback == null ? strategy : fallback;
			} else if (strategy.getErrorCode().equals(errorCode)) {
				return strategy;
			}
		}
		return fallback;
	}

	private static String errorCodeOf(Throwable exception) {
		// Uses the code of the first platform exception in the cause chain that has one.
		for (Throwable t = exception; t != null; t = t.getCause()) {
			if (t instanceof KDException && ((KDException) t).getErrorCode() != null) {
				return ((KDException) t).getErrorCode().getCode();
			}
			// Stops at a throwable that reports itself as its own cause, which would otherwise
			// loop forever.
			if (t.getCause() == t) {
				break;
			}
		}
		return null;
	}

	/** 不需要重试的异常，或重试次数已用完 */
	private static boolean noMoreRetry(ExecuteJob job, Throwable exception) {
		// An engine exception that declares it needs no retry stops retrying, whatever the count.
		if (exception instanceof WFEngineException && !((WFEngineException) exception).needsRetry()) {
			return true;
		}
		// At one retry left or fewer, this failure used up the last attempt; e.g. retries 3 keeps
		// the job, retries 1 ends it.
		return job.getRetries() <= 1;
	}

	/**
	 * 流程作业失败：不再重试时移入异常表；否则保留作业待重试（调用方随后设定重试次数与到期时间）。
	 */
	public static AbstractJobEntity handleJobStrategy(CommandContext commandContext, JobEntity job, Throwable exception) {
		if (noMoreRetry(job, exception)) {
			logger.info(String.format("job %s will not be retried, it is moved to the dead letter jobs", job.getId()));
			return commandContext.getJobManager().moveJobToDeadLetterJob(job, exception);
		}
		// The full stack trace, not just the message, is stored on the job before the update.
		job.setExceptionMessage(WfUtils.getExceptionStacktrace(exception));
		return commandContext.getJobEntityManager().update(job);
	}

	/**
	 * 事件作业失败：策略为忽略时删除作业；不再重试时移入事件异常表；否则保留作业待重试。
	 */
	public static AbstractJobEntity handleEventJobStrategy(CommandContext commandContext, EvtJobEntity job,
			Throwable exception, String errorStrategy) {
		// "Ignore" is matched case-insensitively and wins over any retry count: the job is deleted
		// and null is returned, so callers must allow a null result.
		if (EVENT_STRATEGY_IGNORE.equalsIgnoreCase(errorStrategy)) {
			logger.info(String.format("event job %s failed and is ignored: %s", job.getId(), messageOf(exception)));
			commandContext.getEvtJobEntityManager().delete(job);
			return null;
		}
		// Uses the same retry rule as process jobs; the move to the event dead letter table runs
		// as a command in the current command context.
		if (noMoreRetry(job, exception)) {
			return new MoveEvtJobToDeadLetterJobCmd(job, exception).execute(commandContext);
		}
		job.setExceptionMessage(WfUtils.getExceptionStacktrace(exception));
		return commandContext.getEvtJobEntityManager().update(job);
	}
}
