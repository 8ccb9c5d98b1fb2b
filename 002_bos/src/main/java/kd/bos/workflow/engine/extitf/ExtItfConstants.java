package kd.bos.workflow.engine.extitf;

/**
 * Holds the string constants of extension-interface configuration: property and operation keys,
 * JSON templates filled with String.format, plugin method names and the kinds of implementation.
 */
public final class ExtItfConstants {
	private ExtItfConstants() {
	}

	// abbreviation
	public static final String ABBREVIATION = "extitf";

	// property
	public static final String ID = "id";
	public static final String TYPE = "type";
	public static final String VALUE = "value";
	public static final String NUMBER = "number";
	public static final String CLAZZ = "class";
	public static final String MICROSERVICE = "microservice";
	// operation
	public static final String OPERATION_FORWARD = "forward";
	public static final String OPERATION_FORWARD_NAME = "forward_name";
	public static final String OPERATION_WITHDRAW = "withdraw";
	public static final String OPERATION_WITHDRAW_NAME = "withdraw_name";

	// template
	public static final String TEMPLATE_COMMON = "{\"type\":\"%s\", \"value\":%s}";
	public static final String TEMPLATE_PLUGIN_MICROSERVICE = "{\"type\":\"%s\", \"microservice\":%s, \"value\":%s}";
	private static final String OPERATION_SUFFIX = "\":\"%s\", ";
	/**
	 * This expands to {"forward":"%s", "forward_name":"%s", "withdraw":"%s", "withdraw_name":"%s"}
	 * and takes four arguments in that order.
	 */
	public static final String TEMPLATE_OPERATION_VALUE = "{\"" + OPERATION_FORWARD + OPERATION_SUFFIX + "\"" + OPERATION_FORWARD_NAME + OPERATION_SUFFIX
			+ "\"" + OPERATION_WITHDRAW + OPERATION_SUFFIX + "\"" + OPERATION_WITHDRAW_NAME + "\":\"%s\"}";

	// method
	public static final String METHOD_PARTICIPANT_PARSER = "calcUserIds";
	public static final String METHOD_CALCULATE_PARTICIPANT = "calcParticipant";
	public static final String METHOD_CONDITION_PARSER = "hasTrueCondition";
	/**
	 * notify and notifyByWithdraw are the only methods AbstractExtItfExecutor allows to run under
	 * its idempotent guard.
	 */
	public static final String METHOD_LISTENER = "notify";
	public static final String METHOD_LISTENER_WITHDRAW = "notifyByWithdraw";
	public static final String METHOD_FORMAT_FLOWRECORD = "formatFlowRecord";
	public static final String METHOD_FORMAT_FLOWRECORDS = "formatFlowRecords";
	public static final String METHOD_FORMAT_TRD_PRINTRECORDS = "formatTrdPrintRecords";
	public static final String METHOD_SUBJECT_PARSE = "parseBillSubject";
	public static final String METHOD_TIME_CONTROL = "getExpireTime";
	public static final String METHOD_LISTENER_CANWITHDRAW = "canWithdraw";
	public static final String METHOD_LISTENER_AFTERTASK="afterHandleTask";
	public static final String METHOD_CUSTOMAPPROVALRECORD="getCustomApprovalRecordGroup";
	public static final String METHOD_GETPUSHSTATUS = "getPushStatusInfo";


	// classify
	public static final String PLUGIN = "class";
	public static final String SCRIPT = "script";
	public static final String OPERATION = "operation";
	public static final String FUNCTION = "function";

	public static final String METHOD_VALIDATE = "validate";

}
