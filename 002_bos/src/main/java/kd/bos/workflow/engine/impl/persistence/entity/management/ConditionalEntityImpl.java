/*
 * Plain serializable holder for one condition line. It is not backed by a data object: every value
 * lives in its own field, and it is built through the constructors or set field by field. Getters
 * return exactly what was last stored, and setters accept any value, null included. No accessor
 * checks brackets, operators or logic, so any check on the expression is left to whoever reads
 * these values.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.io.Serializable;

public class ConditionalEntityImpl implements ConditionalEntity, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null on any object built by the nine-argument constructor until setId is called.
     */
    private String id;
    /**
     * Links the line to its owning rule by that rule's Long id.
     */
    private Long ruleId;
    private String leftbracket;
    private String paramnumber;
    private String operation;
    private String value;
    private String rightbracket;
    private String logic;
    private String valuetype;
    private String entitynumber;

    /**
     * Leaves every field null, for filling through the setters.
     */
    public ConditionalEntityImpl() {
    }

    /** 新条件，尚无id */
    public ConditionalEntityImpl(Long ruleId, String leftbracket, String paramnumber, String operation, String value,
            String rightbracket, String logic, String valuetype, String entitynumber) {
        // Delegates to the full constructor with a null id, so both constructors assign fields in
        // one place.
        this(null, ruleId, leftbracket, paramnumber, operation, value, rightbracket, logic, valuetype, entitynumber);
    }

    /**
     * Assigns each argument to its field in order. Passing the arguments in the wrong order goes
     * unnoticed, since all but ruleId are Strings.
     */
    public ConditionalEntityImpl(String id, Long ruleId, String leftbracket, String paramnumber, String operation,
            String value, String rightbracket, String logic, String valuetype, String entitynumber) {
        this.id = id;
        this.ruleId = ruleId;
        this.leftbracket = leftbracket;
        this.paramnumber = paramnumber;
        this.operation = operation;
        this.value = value;
        this.rightbracket = rightbracket;
        this.logic = logic;
        this.valuetype = valuetype;
        this.entitynumber = entitynumber;
    }

    /**
     * Returns the stored id, which is null for a line built without one.
     */
    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public Long getRuleId() {
        return ruleId;
    }

    @Override
    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    @Override
    public String getLeftbracket() {
        return leftbracket;
    }

    @Override
    public void setLeftbracket(String leftbracket) {
        this.leftbracket = leftbracket;
    }

    @Override
    public String getParamnumber() {
        return paramnumber;
    }

    @Override
    public void setParamnumber(String paramnumber) {
        this.paramnumber = paramnumber;
    }

    @Override
    public String getOperation() {
        return operation;
    }

    @Override
    public void setOperation(String operation) {
        this.operation = operation;
    }

    @Override
    public String getValue() {
        return value;
    }

    /**
     * Stores the value text as given, whatever the valuetype field says.
     */
    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getRightbracket() {
        return rightbracket;
    }

    @Override
    public void setRightbracket(String rightbracket) {
        this.rightbracket = rightbracket;
    }

    @Override
    public String getLogic() {
        return logic;
    }

    @Override
    public void setLogic(String logic) {
        this.logic = logic;
    }

    @Override
    public String getValuetype() {
        return valuetype;
    }

    /**
     * Records the type as a string alone. The stored value text is left as it is.
     */
    @Override
    public void setValuetype(String valuetype) {
        this.valuetype = valuetype;
    }

    @Override
    public String getEntitynumber() {
        return entitynumber;
    }

    /**
     * Like every setter here, it overwrites the field with no check, so null or blank are stored
     * too.
     */
    @Override
    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }
}
