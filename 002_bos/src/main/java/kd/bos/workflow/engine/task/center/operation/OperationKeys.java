/*
 * String keys that name task-center operations; OperationsRegister maps each key to an
 * implementation class, and the operations also use some of them as field names and JSON keys.
 */
package kd.bos.workflow.engine.task.center.operation;

public class OperationKeys {

	public static final String SENDYZJMESSAGEO_PERATION = "sendYzjMessage";
	
	public static final String MOVETOFOLDER_PERATION = "moveToFolder";
	
	public static final String SETTASKLEVEL_PERATION = "setTaskLevel";
	
	public static final String CIRCULATED_PERATION = "circulated";
	
	/**
	 * Also the field name and JSON key for the transferee list in TransferOperation.
	 */
	public static final String TRANSFER_PERATION = "Transfer";
	
	/**
	 * The four expire keys are registered to classes in the expire package.
	 */
	public static final String SENDMESSAGEEXPIRE = "sendMessageExpire";//过期发送消息
	
	public static final String AUTOAUDITEXPIRE = "autoAuditExpire";//过期自动审批
	
	public static final String SKIPEXPIRE = "skipExpire";//过期跳过
	
	public static final String TRANSFEREXPIRE = "transferExpire";//过期移交
}
