/*
 * Holds the string keys shared by the base-data reference record entity, its implementation and
 * its manager: table column names, the base-data type key, and names grouped under business, node,
 * message-copy and expiry attribute headings.
 */
package kd.bos.workflow.engine.impl.persistence.entity.basedata;

/**
 * 基础资料引用记录表字段常量
 * 
 *
 */
public final class BaseDataRefRecordConstants {
    // workflowRole 就是 基础资料类型
    public static final String WORKFLOW_ROLE = "workflowRole";
    // 表字段名
    public static final String PROCDEFID = "procdefid";
    public static final String PROCNUM = "procnum";
    public static final String SCHEMEID = "schemeid";
    public static final String VALUE = "value";
    public static final String TYPE = "type";
    public static final String ACTIVITYID = "activityid";
    /**
     * Every column name above is concatenated into BaseDataRefRecordManagerImpl.getSelectFields,
     * so changing a value changes both the stored property and the selected column.
     */
    public static final String PROPERTY = "property";

    // 业务属性
    public static final String PARTICIPANT = "participant";
    public static final String CONDITION_RULE = "conditionRule";
    public static final String CIRCULATE = "circulate";
    public static final String AUTO_COORDINATE = "autoCoordinate";

    // 节点属性
    public static final String MESSAGE_SEND = "messageSend";
    // 消息抄送属性
    public static final String PARTICIPANT_RANGE = "participantRange";
    // 到期属性
    public static final String EXPIRE_OPERATION = "expireOperation";

    /**
     * Private constructor so the class is used only for its constants.
     */
    private BaseDataRefRecordConstants() {
    }
}
