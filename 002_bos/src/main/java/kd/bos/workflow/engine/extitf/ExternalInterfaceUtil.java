/*
 * Handles workflow external-interface settings, which are stored as JSON strings of the form
 * {"type":..., optional "microservice":..., "value":...}. executeExtItf parses such a string and
 * picks an executor by its type. It then runs the hook locally or through a microservice, and
 * turns failures into workflow business exceptions that carry a context found among the arguments.
 * The remaining methods build these strings, pull out their type and value with a regex, and
 * render them as display text. Two wrappers call the validation hook and the custom approval
 * record hook.
 */
package kd.bos.workflow.engine.extitf;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.ws.handler.MessageContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 外部接口工具类
 */
public class ExternalInterfaceUtil {
	private static Log log = LogFactory.getLog(ExternalInterfaceUtil.class);
	/**
	 * Group 1 is the optional microservice part, group 2 is its true/false value, and group 3 is
	 * the raw value up to the last closing brace. "type" must come first, with no spaces around
	 * its colon.
	 */
	public static final String EXTITFVALREGEX = "\\{\"type\":\"[a-zA-Z]+\"(,\\s*\"microservice\":(true|false))?,\\s*\"value\":(.+)\\}";

	/**
	 * An explicit flag wins, and only a Boolean TRUE counts, so the string "true" yields false.
	 * When the flag is absent, the global configuration decides.
	 */
	private static boolean isMicroserviceExecute(Object microService) {
		if (microService != null) {
			return Boolean.TRUE.equals(microService);
		}
		return WfConfigurationUtil.isEnableMicroservice();
	}

	public static Object executeExtItf(ExtItfCallerType type, String json, Object... args) {
		// 第一步：解析参数
		if (WfUtils.isEmpty(json)) {
			// An empty setting means no hook is configured, so null is returned before any
			// executor lookup.
			return null;
		}
		HashMap<String, Object> map = ExternalInterfaceUtil.castJSONToMap(json);
		// The executor is chosen before the value is checked, so the lookup also runs for settings
		// whose value is empty.
		IExternalInterfaceExecutor executor = ExtItfExecutorFactory.getExecutor((String) map.get("type"));
		Object value = map.get("value");
		
		// A null or empty-string value counts as unconfigured and yields null. A map or object
		// value passes through.
		if (value == null || (value instanceof String && WfUtils.isEmpty(value.toString()))) {
			return null;
		}
		// 第二步：执行外部调用
		try {
			log.info("--execute external interface: " + value);
			Object microService = map.get("microservice");
			if (isMicroserviceExecute(microService)) {
				return executor.executeByMicroService(type, value, args);
			}
			return executor.execute(type, value, args);
		} catch (KDBizException e) {
			Object ctx = findExecutionContext(args);
			ErrorCode code = e.getErrorCode();
			if (code == null) {
				code = WFErrorCode.businessBizOperationError();
			}
			throw ExceptionUtil.createBusinessException(ctx, e, json, code);
		} catch (Exception e) {
			// 第三步：异常处理
			Object ctx = findExecutionContext(args);
			// A reflective call wraps the hook's error in an InvocationTargetException. The target
			// error is taken out so that business and workflow exceptions are handled like direct
			// ones.
			Throwable t = e;
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				t = ite.getTargetException();
			}
			if (t instanceof KDBizException) {
				ErrorCode code = ((KDBizException) t).getErrorCode();
				if (code == null) {
					code = WFErrorCode.businessBizOperationError();
				}
				throw ExceptionUtil.createBusinessException(ctx, t, json, code);
			} else if (t instanceof WFBizException) {
				// Workflow exceptions already carry their own details and are rethrown as they
				// are.
				throw (WFBizException) t;
			}
			// Any other failure is wrapped without an explicit error code.
			throw ExceptionUtil.createBusinessException(ctx, t, json);
		}
	}
	
	/**
	 * Returns the first argument that is a variable scope, a job entity or a message context, or
	 * null if there is none. The order of the arguments decides which one wins.
	 */
	private static Object findExecutionContext(Object[] args) {
		if (args != null && args.length > 0) {
			for (Object obj : args) {
				if (obj instanceof VariableScope || obj instanceof AbstractJobEntity || obj instanceof MessageContext) {
					return obj;
				}
			}
		}
		return null;
	}
	
	/**
	 * Maps each caller type to the plugin method that is invoked. The script executor calls
	 * "plugin." plus this name, and these names match the methods of WorkflowPlugin. Other types
	 * give null, and a null type throws NullPointerException from the switch.
	 */
	public static String getMethodName(ExtItfCallerType type) {
		switch (type) {
		case PARTICIPANT:
			return "calcUserIds";
		case CONDITIONALRULE:
			return "hasTrueCondition";
		case LISTENER:
			return "notify";
		case LISTENER_WITHDRAW:
			return "notifyByWithdraw";
		case OPERATION:
			return "forward";
		case OPERATION_WITHDRAW:
			return "withdraw";
		case FORMATFLOWRECORD:
			return "formatFlowRecord";
		case FORMATFLOWRECORDS:
			return "formatFlowRecords";
		case BILLSUBJECT:
			return "parseBillSubject";
		case TIMECONTROL:
			return "getExpireTime";
		case LISTENER_CANWITHDRAW:
			return "canWithdraw";
		case AFTERHANDLETASK:
			return "afterHandleTask";
		case TRDPRINTFORMATRECORDS:
			return "formatTrdPrintRecords";
		case VALIDATION:
			return "validate";
		case GETPUSHSTATUS:
			return "getPushStatusInfo";
		case CUSTOMAPPROVALRECORD:
			return "getCustomApprovalRecordGroup";
		case CALCULATEPARTICIPANT:
			return "calcParticipant";
		default:
			return null;
		}
	}
	
	/**
	 * JSON字符串转Map
	 */
	public static HashMap<String, Object> castJSONToMap(Object jsonStr) {
		// The empty map is returned when the input fails the non-empty check or when parsing
		// throws, so callers never get null.
		HashMap<String, Object> valMap = new HashMap<>();
		try {
			if (WfUtils.isNotEmptyString(jsonStr)) {
				valMap = JSONUtils.cast((String) jsonStr, HashMap.class);
			}
		} catch (IOException e) {
			log.error(String.format("%s %s %s", "JSON字符串转Map出错！", WfUtils.getExceptionStacktrace(e),
					e.getStackTrace()));
		}
		return valMap;
	}
	
	/**
	 * Object转JSON字符串
	 */
	public static String castObjectToJSON(Object value) {
		// On a serialization failure, "{}" is returned.
		String json = "{}";
		try {
			json = JSONUtils.toString(value);
		} catch (IOException e) {
			log.error(String.format("%s %s %s", "Object转JSON字符串出错！", WfUtils.getExceptionStacktrace(e),
					e.getStackTrace()));
		}
		return json;
	}
	
	/**
	 * Builds one "%s" for each argument, joined by commas. For example, ("a","b","c") gives
	 * "%s,%s,%s", which formats to "a,b,c". A single type is returned unchanged.
	 */
	public static String getTypes(String... types) {
		int len = types.length;
		if (len == 1) {
			return types[0];
		}
		StringBuilder sb = new StringBuilder();
		while (len-- > 1) {
			sb.append("%s,");
		}
		sb.append("%s");
		return String.format(sb.toString(), types);
	}
	
	public static String getExtItfTypeName(String value) {
		String type = ExternalInterfaceUtil.getExtItfType(value);
		return ExternalInterfaceType.getTypeName(type);
	}
	
	/**
	 * Returns the word after "type" only when the whole string is valid and a comma directly
	 * follows the type. Otherwise it returns "".
	 */
	public static String getExtItfType(String value) {
		if (ExternalInterfaceUtil.isValidValue(value)) {
			Pattern pattern = Pattern.compile("\\{\"type\":\"(\\w+)\",");
			Matcher matcher = pattern.matcher(value);
			if (matcher.find()) {
				return matcher.group(1);
			}
		}
		return "";
	}
	
	public static boolean isValidValue(String value) {
		if (value == null) {
			return false;
		}
		return value.matches(EXTITFVALREGEX);
	}
	
	/**
	 * Object values (starting with "{") come back verbatim, and other values lose every double
	 * quote. For example, {"type":"class", "value":"a.b.C"} gives a.b.C. Invalid strings are
	 * returned unchanged.
	 */
	public static String getExtItfValue(String value) {
		if (!isValidValue(value)) {
			return value;
		}
		Pattern pattern = Pattern.compile(EXTITFVALREGEX);
		Matcher matcher = pattern.matcher(value);
		if (matcher.find()) {
			String val = matcher.group(3);
			if (val.startsWith("{")) {
				return val;
			}
			return val.replaceAll("\"", "");
		}
		return value;
	}
	
	public static String getFormattedValue(String type, String value) {
		// A null value becomes "", and any other value is trimmed. A value that is not an object
		// is then quoted. For example, ("class","a.B") gives {"type":"class", "value":"a.B"}.
		value = value == null ? "" : value.trim();
		if (!value.startsWith("{")) {
			value = String.format("\"%s\"", value);
		}
		return String.format("{\"type\":\"%s\", \"value\":%s}", type, value);
	}
	
	public static String getFormattedPluginValue(String type, Boolean microService, String value) {
		// With the microservice flag set, the value is always quoted, even an object. A false or
		// null flag leaves out the microservice key entirely.
		if (Boolean.TRUE.equals(microService)) {
			value = String.format("\"%s\"", value == null ? "" : value.trim());
			return String.format("{\"type\":\"%s\", \"microservice\":%s, \"value\":%s}", type, microService, value);
		}
		return getFormattedValue(type, value);
	}
	
	public static String getFormattedShowValue(String value) {
		String type = ExternalInterfaceUtil.getExtItfType(value);
		String fmtVal = ExternalInterfaceUtil.getExtItfValue(value);
		// A missing or blank value shows as "". An invalid string has type "" and falls to the
		// default branch, which shows the raw text.
		if (fmtVal == null || fmtVal.trim().length() < 1) {
			return "";
		}
		HashMap<String, Object> data = null;
		switch (type) {
		case "class":
			// Class settings show only the simple name after the last dot, so "a.b.C" shows as
			// "C".
			fmtVal = fmtVal.substring(fmtVal.lastIndexOf('.') + 1);
			break;
		case "script":
			data = ExternalInterfaceUtil.castJSONToMap(fmtVal);
			fmtVal = (String) data.get("number");
			break;
		case "operation":
			data = ExternalInterfaceUtil.castJSONToMap(fmtVal);
			fmtVal = ExternalInterfaceUtil.getOperationFormattedShowValue(data);
			break;
		default:
			break;
		}
		return fmtVal;
	}
	
	/**
	 * Each name falls back to its number. Both sides set gives the combined text, an empty
	 * withdraw side gives the forward text only, and otherwise only the withdraw text is shown.
	 * The texts are localized through ResManager keys.
	 */
	private static String getOperationFormattedShowValue(Map<String, Object> data) {
		Object number = data.get("forward");
		Object name = data.get("forward_name");
		Object withdrawNumber = data.get("withdraw");
		Object withdrawName = data.get("withdraw_name");
		name = name != null ? name : number;
		withdrawName = withdrawName != null ? withdrawName : withdrawNumber;
		if (WfUtils.isNotEmptyString(number) && WfUtils.isNotEmptyString(withdrawNumber)) {
			return String.format(ResManager.loadKDString("正向流转时: %s(%s), 反向撤回时: %s(%s)", "ExternalInterfaceUtil_1", "bos-wf-engine", new Object[0]), name, number, withdrawName,
					withdrawNumber);
		} else if (WfUtils.isEmptyString(withdrawNumber)) {
			return String.format(ResManager.loadKDString("正向流转时: %s(%s)", "ExternalInterfaceUtil_2", "bos-wf-engine", new Object[0]), name, number);
		} else {
			return String.format(ResManager.loadKDString("反向撤回时: %s(%s)", "ExternalInterfaceUtil_3",
					"bos-wf-engine", new Object[0]), withdrawName, withdrawNumber);
		}
	}
	
	public static String buildExtItfOperation(String forward, String forwardName, String withdraw, String withdrawName) {
		// When both operations are null, there is nothing to build. A missing side becomes empty
		// strings, and a missing name falls back to its number. For example, ("op1", null, null,
		// null) gives {"forward":"op1", "forward_name":"op1", "withdraw":"", "withdraw_name":""}.
		if (forward == null && withdraw == null) {
			return null;
		}
		if (forward == null) {
			forwardName = "";
			forward = "";
		} else if (forwardName == null) {
			forwardName = forward;
		}
		if (withdraw == null) {
			withdrawName = "";
			withdraw = "";
		} else if (withdrawName == null) {
			withdrawName = withdraw;
		}
		return String.format("{\"forward\":\"%s\", \"forward_name\":\"%s\", \"withdraw\":\"%s\", \"withdraw_name\":\"%s\"}", forward, forwardName, withdraw, withdrawName);
	}
	
	public static String buildExtItfOperationValue(String forward, String forwardName, String withdraw, String withdrawName) {
		String operation = ExternalInterfaceUtil.buildExtItfOperation(forward, forwardName, withdraw, withdrawName);
		if (operation == null) {
			return null;
		}
		// The result starts with "{", so getFormattedValue embeds it unquoted under the type
		// "operation".
		return ExternalInterfaceUtil.getFormattedValue("operation", operation);
	}
	
	/**
	 * 动态校验单据是否满足流程条件
	 */
	public static boolean invokeValidateExtItf(DynamicObject billInfo, String extItfValue) {
		Map<String, Object> params = new HashMap<>();
		// The bill and an empty parameter map become the hook's arguments, in that order.
		Object ret = executeExtItf(ExtItfCallerType.VALIDATION, extItfValue, billInfo, params);
		// A null result, including the null returned for an unconfigured setting, counts as false.
		// Any other result is true only when its text is "true", ignoring case.
		return ret != null && Boolean.parseBoolean(String.valueOf(ret));
	}

	/**
	 * 构建自定义审批记录
	 */
	public static List<IApprovalRecordGroup> invokeCustomApprovalRecordExtItf(String extItfValue, String businesskey) {
		Map<String, Object> params = new HashMap<>();
		QFilter qFilter = new QFilter("businesskey", "=", businesskey);
		String field = "entitynumber";
		// Loads the historical process instances for this business key, sorted by creatorid in
		// descending order. The first non-empty entity number among them is used.
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("wf_hiprocinst", field, new QFilter[] { qFilter }, "creatorid desc");
		String entityNumber = null;
		if (dynamicObjects.length > 0) {
			for (DynamicObject dynamicObject : dynamicObjects) {
				if (WfUtils.isNotEmpty(dynamicObject.getString(field))) {
					entityNumber = dynamicObject.getString(field);
					break;
				}
			}
		}
		// Without a business key or an entity number, the hook is skipped and an empty list is
		// returned.
		if (WfUtils.isEmpty(businesskey) || WfUtils.isEmpty(entityNumber)) {
			return new ArrayList<>();
		}
		List<IApprovalRecordGroup> ret = (List<IApprovalRecordGroup>) executeExtItf(ExtItfCallerType.CUSTOMAPPROVALRECORD, extItfValue, businesskey, entityNumber, params);
		// A null result from the hook is turned into an empty list, so callers never get null.
		return ret != null ? ret : new ArrayList<>();
	}
}
