/*
 * Collects the fixed keys, marker values and patterns used when diffing workflow model JSON:
 * attribute names, the childShapes and resourceId nodes, underscore-wrapped marker keys, action
 * values, unique-key building parts and the names of nested item collections. It holds only static
 * constants and cannot be instantiated.
 */
package kd.bos.workflow.bpmn.diff;

/**
 * Diff相关常量
 */
public final class DiffConstants {

    /** 属性带"@"的正则判断 */
    public static final String REGEX_ATTR = ".+@\\w+?$";

    /** 标识ID */
    public static final String ATTRIBUTE_ID = "id";
    /** 标识所属作者 */
    public static final String ATTRIBUTE_AS = "as";

    /**
     * A plain key such as name does not match REGEX_ATTR, while name@x does: the pattern needs one
     * or more characters, an @, then only word characters up to the end.
     */
    public static final String ATTRIBUTE_NAME = "name";

    /** json根节点包含元素的标识 */
    public static final String CHILD_SHAPES = "childShapes";
    /** 实体标识 */
    public static final String RESOURCE_ID = "resourceId";

    /**
     * Has the same underscore-wrapped shape that UNIQUE_KEY_TPL gives: String.format with action
     * yields _action_.
     */
    public static final String ACTION = "_action_";
    /**
     * A marker key like ACTION and INDEPENDENT. The underscores keep it visibly apart from plain
     * attribute names such as id, as and name.
     */
    public static final String INHERIT = "_inherit_";
    /** 是否独立element */
    public static final String INDEPENDENT = "_independent_";
    /** 执行删除操作的标识 */
    public static final String ACTION_REMOVE = "remove";
    /** 执行清空后再添加操作的标识 */
    public static final String ACTION_CLEAR_ADD = "clear-add";

    /** 特殊属性唯一键的模板 */
    public static final String UNIQUE_KEY_TPL = "_%s_";
    /** 唯一键的连接符 */
    public static final char KEY_SEPARATOR = '-';

    /**
     * Also equals UNIQUE_KEY_TPL applied to hashcode, just as KEY_VALUE below equals it applied to
     * value.
     */
    public static final String KEY_HASHCODE = "_hashcode_";
    public static final String KEY_VALUE = "_value_";
    /**
     * 特殊属性值，简写
     */
    public static final String VALUE_TRUE = "true";

    // 特殊item属性
    public static final String ITEM_CONDITION_ENTRY = "entryentity";
    /* item中的嵌套json节点，根json中将拆分为单独的element */
    public static final String ITEM_CHILDSHAPES = CHILD_SHAPES;
    /* BPMN中连线在item中的标识 */
    public static final String ITEM_OUTGOING = "outgoing";
    /* 投票选项 */
    public static final String ITEM_DECISIONOPTIONS = "decisionOptions";
    /* 驳回选项 */
    public static final String ITEM_REJECTOPTIONS = "rejectOptions";
    /* 参与人分群节点参与人类型 */
    public static final String ITEM_PARTICIPANT = "participant";
    /* 流程监听集合 */
    public static final String ITEM_EXECUTIONLISTENERS = "executionListeners";
    /* 节点监听集合 */
    public static final String ITEM_TASKLISTENERS = "taskListeners";
    /* 流程变量 */
    public static final String ITEM_VARIABLES = "variables";
    /* 发起赋值 */
    public static final String ITEM_STARTITEMS = "startItems";
    /* 联动赋值 */
    public static final String ITEM_EVTSTARTITEMS = "evtStartItems";
    /* 外发消息字段映射 */
    public static final String ITEM_OUTMSG = "outMsg";
    /* 外发消息回调参数映射 */
    public static final String ITEM_INMSG = "inMsg";
    /* 人工任务监听接收人 */
    public static final String ITEM_RECEIVER = "receiver";
    /* 时间控制规则 */
    public static final String ITEM_TIMECONTROLS = "timeControls";
    /* 流程入参 */
    public static final String ITEM_INPARAMETERS = "inParameters";
    /* 扩展按钮 */
    public static final String ITEM_EXTENDBTNS = "extendBtns";
    /* 检查前后必录 */
    public static final String ITEM_AUDITPOINTS = "auditPoints";
    /* 单据主题 */
    public static final String ITEM_BILLSUBJECT = "subject";
    /* 继续提交 */
    public static final String ITEM_AUDITCOMMENTS = "auditComments";
    /* 业务单据激活 */
    public static final String ITEM_BILLEXCEPTIONOP = "billExceptionOp";
    /* 页面属性设置 */
    public static final String ITEM_PAGEATTRCONFIG = "pageAttrConfig";
    /* 移动端页面属性设置 */
    public static final String ITEM_MOBILEPAGEATTRCONFIG = "mobilePageAttrConfig";
    /* 允许操作人集合 */
    public static final String ITEM_PARTICIPANTALLOW = "participantAllow";
    /* 黑名单集合 */
    public static final String ITEM_PARTICIPANTBLACKLIST = "participantBlackList";
    /* 节点页面参数 */
    public static final String ITEM_PAGEPARAMETER = "pageParameter";
    /* 高级应用方案 */
    public static final String ITEM_ADVAPPSCHEMES = "advAppSchemes";

    /**
     * Together with the final class modifier, the private constructor keeps this a pure constant
     * holder that cannot be instantiated or subclassed.
     */
    private DiffConstants() {}

}
