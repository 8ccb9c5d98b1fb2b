package kd.bos.workflow.engine.extitf;

/**
 * Names the kinds of extension-interface calls. Executors map each kind to the method to invoke
 * through ExternalInterfaceUtil.getMethodName, and the idempotency and remote-execution checks
 * branch on them.
 */
public enum ExtItfCallerType
{
    CONDITIONALRULE,
    PARTICIPANT,
    CALCULATEPARTICIPANT,
    LISTENER,
    LISTENER_WITHDRAW,
    OPERATION,
    OPERATION_WITHDRAW,
    FUNCTION,
    FUNCTION_WITHDRAW,
    FORMATFLOWRECORD,
    FORMATFLOWRECORDS,
    TRDPRINTFORMATRECORDS,	
    BILLSUBJECT,
    HANDLEEVENT,
    TIMECONTROL,
    LISTENER_CANWITHDRAW,
    AFTERHANDLETASK,
    VALIDATION,
    GETPUSHSTATUS,
	CUSTOMAPPROVALRECORD
}
