package kd.bos.workflow.engine.management.batchsetting;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;

/**
 * A batch setting of process properties: which properties to set on a kind of node, and which
 * nodes of a process it applies to.
 */
public interface IBatchSettingProperties {

    /**
     * May return null. The setter still checks each setting's own type against the node's kind.
     */
    List<BatchSettingProperty> getBatchSettingProperties(String type);

    /** Whether the node (a process info detail or a model JSON node) is one to set. */
    boolean isMatched(Object node, ProcessInfoEntity info);
}
