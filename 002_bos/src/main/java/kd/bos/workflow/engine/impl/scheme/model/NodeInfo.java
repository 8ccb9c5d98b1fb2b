package kd.bos.workflow.engine.impl.scheme.model;

import java.io.Serializable;

/**
 * A node (or, when edge, a flow) of a process as compared between schemes: its number and name.
 */
public class NodeInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String number;
    private String name;
    /**
     * False unless setEdge is called; neither constructor sets it.
     */
    private boolean edge;

    /**
     * Leaves number and name null and edge false.
     */
    public NodeInfo() {
    }

    public NodeInfo(String number, String name) {
        this.number = number;
        this.name = name;
    }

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

    public boolean isEdge() {
        return edge;
    }

    public void setEdge(boolean edge) {
        this.edge = edge;
    }
}
