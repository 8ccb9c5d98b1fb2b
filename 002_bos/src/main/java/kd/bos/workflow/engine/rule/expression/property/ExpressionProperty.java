/*
 * Serializable, mutable node of the expression editor's property tree; ExpressionPropUtils fills
 * it and reads controlType, entityNumber, path and structurenumber back to decide how a node
 * expands.
 */
package kd.bos.workflow.engine.rule.expression.property;

import java.io.Serializable;

/**
 * A property of the expression editor: one segment of an expression path (a bill field, a process macro, an extension or a function) with the whole expression up to it and what kind of value it gives.
 */
public class ExpressionProperty implements Serializable, IExpressionProperty {

    private static final long serialVersionUID = 1L;
    /**
     * One path segment, matched case-insensitively when an expression is resolved.
     */
    private String number;
    private String name;
    /**
     * Set to the same text as name when the node is built by ExpressionPropUtils.
     */
    private String fullName;
    /**
     * The whole dotted path up to here, e.g. "model.a"; for functions it holds the expression
     * template instead.
     */
    private String expression;
    /**
     * Used for entries: the entry's name, by which its row type is found.
     */
    private String path;
    /**
     * The parent's expression, e.g. "model" for "model.a".
     */
    private String prefix;
    /**
     * Nodes of type "entity", "F7" and "entry" expand; a plain field holds its value type here and
     * is a leaf.
     */
    private String controlType;
    private String entityNumber;
    private String valuetype;
    /**
     * When non-empty, the node's children are read from wf_expressionext by this path, ahead of
     * any entity lookup.
     */
    private String structurenumber;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getValuetype() {
        return valuetype;
    }

    public void setValuetype(String valuetype) {
        this.valuetype = valuetype;
    }

    public String getStructurenumber() {
        return structurenumber;
    }

    public void setStructurenumber(String structurenumber) {
        this.structurenumber = structurenumber;
    }
}
