/*
 * One line of a rule's condition, kept as strings apart from the owning rule's id. The bracket,
 * logic and value strings are stored as given, with no check here that they form a valid
 * expression.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

/**
 * 条件规则中的一行条件：左括号、参数、比较符、值、右括号、逻辑连接。
 */
public interface ConditionalEntity {

    /**
     * The line id is a String, while the rule it belongs to is a Long.
     */
    String getId();

    void setId(String id);

    Long getRuleId();

    void setRuleId(Long ruleId);

    String getLeftbracket();

    void setLeftbracket(String leftbracket);

    String getParamnumber();

    void setParamnumber(String paramnumber);

    String getOperation();

    void setOperation(String operation);

    String getValue();

    void setValue(String value);

    String getRightbracket();

    void setRightbracket(String rightbracket);

    String getLogic();

    void setLogic(String logic);

    String getValuetype();

    void setValuetype(String valuetype);

    String getEntitynumber();

    void setEntitynumber(String entitynumber);
}
