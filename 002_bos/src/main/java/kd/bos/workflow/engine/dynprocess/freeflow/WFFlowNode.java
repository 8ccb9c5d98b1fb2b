/*
 * Plain serializable process node as given outside the engine: its identity, localized name and
 * documentation, the flows that enter it and the nodes it leads to. Subclasses add the data of
 * particular node kinds. Incoming flows and next nodes are exposed as live collections with no
 * setters, so callers fill them in place.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A node of the process: its flows in (by flow id) and the nodes it leads to.
 */
public class WFFlowNode implements WFFlowElement, Serializable {

    private static final long serialVersionUID = 1L;
    private String id;
    private String number;
    private ILocaleString name;
    private String type;
    private ILocaleString documentation;
    /**
     * Keyed by flow id. LinkedHashMap keeps the flows in the order they were put, and putting an
     * existing id replaces that flow.
     */
    private Map<String, WFSequenceFlow> incomings = new LinkedHashMap<>();
    /**
     * Successors are held as node objects, not ids.
     */
    private List<WFFlowNode> nextNodes = new ArrayList<>();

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

    public ILocaleString getDocumentation() {
        return documentation;
    }

    public void setDocumentation(ILocaleString documentation) {
        this.documentation = documentation;
    }

    public Map<String, WFSequenceFlow> getIncomings() {
        return incomings;
    }

    @Override
    public List<WFFlowNode> getNextNodes() {
        return nextNodes;
    }
}
