package kd.bos.workflow.engine.impl;

import java.io.Serializable;

import kd.bos.workflow.api.WorkflowElement;
import kd.bos.workflow.bpmn.model.FlowElement;

/**
 * Plain copy of a flow element's id, name and type, handed to plug-ins instead of the model
 * element itself.
 */
public class WorkflowElementImpl implements WorkflowElement, Serializable {

    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String type;

    /**
     * Leaves id, name and type null until set.
     */
    public WorkflowElementImpl() {
    }

    /**
     * A null element gives an empty copy with all three values null instead of failing.
     */
    public WorkflowElementImpl(FlowElement element) {
        if (element != null) {
            this.id = element.getId();
            this.name = element.getName();
            this.type = element.getType();
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
