/*
 * String values that name listener events: user-task lifecycle events, after-events of transfer
 * and add-sign actions, and the value "all".
 */
package kd.bos.workflow.engine.delegate;

public final class ListenerConstants {
		
	//用户任务生命周期监听
	public static final String EVENTNAME_CREATE = "create";
	public static final String EVENTNAME_ASSIGNMENT = "assignment";
	public static final String EVENTNAME_COMPLETE = "complete";
    public static final String EVENTNAME_DELETE = "delete";
    public static final String EVENTNAME_CANWITHDRAW = "canWithdraw";
    public static final String EVENTNAME_APPROVERMODIFY = "approverModify";
    
    //转交加签生命周期监听
    public static final String EVENTNAME_AFTERCREATE = "afterCreate";
    public static final String EVENTNAME_AFTERTRANSFER = "afterTransfer";
    public static final String EVENTNAME_AFTERCOORDREQ = "afterCoordReq";
    public static final String EVENTNAME_AFTERCOORDREPLY = "afterCoordReply";
    public static final String EVENTNAME_AFTERCOORDCANCEL = "afterCoordCancel";
    public static final String EVENTNAME_ALL_EVENTS = "all";

    /**
     * The private constructor stops instantiation, and the class is final, so it holds constants
     * only.
     */
    private ListenerConstants() {}

}
