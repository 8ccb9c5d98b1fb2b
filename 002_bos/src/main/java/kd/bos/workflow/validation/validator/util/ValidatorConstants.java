/*
 * Shared string keys for the parameter maps passed between validators, plus the info-type values
 * that tag each validation result as a system error, an error or a warning.
 */
package kd.bos.workflow.validation.validator.util;

public final class ValidatorConstants {
    //参数key
    public static final String ENTITYNUMBER = "entityNumber";
    /**
     * Key under which a BpmnModel is read; WaitTaskValidator uses it to find the main process
     * type.
     */
    public static final String BPMNMODEL = "bpmnModel";
    /**
     * Holds a condition rule's type while that rule's validation data is collected.
     */
    public static final String RULETYPE = "ruleType";
    public static final String PROC = "proc";
    public static final String MODEL = "model";

    //数据校验信息类型
    /**
     * 系统错误
     */
    public static final String INFO_TYPE_SE = "systemError";
    ;
    /**
     * 错误
     */
    public static final String INFO_TYPE_E = "error";
    ;
    /**
     * 警告
     */
    public static final String INFO_TYPE_W = "warning";
    ;

    //错误消息的参数key
    public static final String KEY_DEFAULTDESCRIPTION = "defaultDescription";
    public static final String KEY_TITLE = "title";
    public static final String KEY_SECONDTITLE = "secondTitle";
    public static final String KEY_OBJNAME = "objName";
    public static final String KEY_OBJTYPE = "objType";
    public static final String KEY_INFO = "info";
    public static final String KEY_INFOTYPE = "infoType";
    public static final String KEY_EXTRACTUSERITEMS = "extractUserItems";

    /**
     * Private constructor so the class is never instantiated.
     */
    private ValidatorConstants() {
    }

}
