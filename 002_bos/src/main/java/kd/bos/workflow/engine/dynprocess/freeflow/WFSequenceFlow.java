/*
 * Serializable flow between two nodes as given outside the engine. Unlike WFFlowNode, it names its
 * ends by id in sourceRef and targetRef instead of holding node objects. Its getNextNodes returns
 * an empty list, so code that walks WFFlowElement successors stops at a flow. It also carries its
 * condition as an unevaluated string and a flag marking it as a default flow.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A flow between two nodes, with its condition and whether it is its target's default flow.
 */
public class WFSequenceFlow implements WFFlowElement, Serializable {

    private static final long serialVersionUID = 1L;
    private String id;
    private String number;
    private ILocaleString name;
    private String type;
    /**
     * Id of the node the flow leaves; it is not resolved to a node here.
     */
    private String sourceRef;
    private String targetRef;
    /**
     * Kept as text. Nothing in this class evaluates it, and null is allowed.
     */
    private String conditionExpression;
    private boolean defaultflow;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSourceRef() {
        return sourceRef;
    }

    public void setSourceRef(String sourceRef) {
        this.sourceRef = sourceRef;
    }

    public String getTargetRef() {
        return targetRef;
    }

    public void setTargetRef(String targetRef) {
        this.targetRef = targetRef;
    }

    public String getConditionExpression() {
        return conditionExpression;
    }

    public void setConditionExpression(String conditionExpression) {
        this.conditionExpression = conditionExpression;
    }

    public boolean isDefaultflow() {
        return defaultflow;
    }

    public void setDefaultflow(boolean defaultflow) {
        this.defaultflow = defaultflow;
    }

    /** A flow leads to no node of its own; its target is named by targetRef. */
    @Override
    public List<WFFlowNode> getNextNodes() {
        // Collections.emptyList is immutable, so adding to the returned list throws
        // UnsupportedOperationException.
        return Collections.emptyList();
    }
}
