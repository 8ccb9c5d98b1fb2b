/*
 * Holds string constants shared by workflow calculators: macro names, keys into a calculator
 * parameter's extra-parameter map, the participant variable name, and expression strings bound to
 * a participantCalc object.
 */
package kd.bos.workflow.engine.impl.calculator;

public final class CalculatorConstants
{
	//宏值定义
	public static final String MACRO_INITIATOR = "initiator";
	public static final String MACRO_LASTASSIGNEE = "lastAssignee";
	public static final String MACRO_ASSIGNEE = "Assignee";
	public static final String MACRO_AUDITNUMBER = "AuditNumber";
	public static final String MACRO_COMMENT = "Comment";
	public static final String MACRO_SUBPROCESSRESULT = "SubProcessResult";
	public static final String EXECUTION_TYPE = "ExecutionType";
	public static final String FORKRESULT_TYPE = "ForkResult";
	public static final String MACRO_EVENT = "event";

	//CalculatorParameter的extraParams定义
	public static final String EXTRAPARAMS_VARIABLESCOPE = "variableScope";
	public static final String EXTRAPARAMS_PARTICIPANTMODELENTITY = "participantModelEntity";
	public static final String EXTRAPARAMS_ORGIDS = "orgIds";

	//提交人员自定义变量名定义
	public static final String PARTICIPANTVARIABLE = "participant";
	
	//提交人员相关公式
	public static final String GETPARTICIPANTS = "#{participantCalc.getParticpants}";
	public static final String GETPARTICIPANTCOUNT = "#{participantCalc.getParticpantCount}";
	/**
	 * Typed as Object although it holds a string; its value is the bean name used in the
	 * #{participantCalc...} expressions above.
	 */
	public static final Object PARTICIPANTCALC ="participantCalc";
	public static final String COMPLETION="#{participantCalc.hasCompleted}";
}
