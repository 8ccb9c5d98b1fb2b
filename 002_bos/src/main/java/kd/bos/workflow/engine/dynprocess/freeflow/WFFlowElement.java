package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * An element of a process as handed to callers outside the engine (e.g. to build a free flow):
 * a plain copy of the model element with the nodes that follow it.
 */
public interface WFFlowElement {

    String getId();

    String getNumber();

    ILocaleString getName();

    String getType();

    /**
     * Flows return an empty list; nodes return the nodes they lead to.
     */
    List<WFFlowNode> getNextNodes();
}
