package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * A branch will not reach a join: the join nodes affected by the given node (or "all") must expect
 * one branch less.
 */
public class ProcessJoinEventImpl extends ActivitiActivityEventImpl {

    /**
     * Set by createProcessJoinEvent after the common activity fields; null until then.
     */
    protected String affectNodeId;

    public ProcessJoinEventImpl(ActivitiEventType type) {
        super(type);
    }

    public String getAffectNodeId() {
        return affectNodeId;
    }

    public void setAffectNodeId(String affectNodeId) {
        this.affectNodeId = affectNodeId;
    }
}
