package kd.bos.workflow.engine.impl.cmd.task;

/**
 * Where the dimension value of a custom report relation comes from: a constant id, a business
 * field of the bill, or an expression. The value is the "selectType" the designer stores.
 */
public enum CRRDimenTypeConstant {

    CONSTANT("constant"), BUSINESSFIELD("businessfield"), EXPRESSION("expression");

    private final String value;

    CRRDimenTypeConstant(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type of a stored value, or null when it names none. */
    public static CRRDimenTypeConstant fromValue(String value) {
        for (CRRDimenTypeConstant type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
