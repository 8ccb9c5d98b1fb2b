/*
 * Declares no fields, only a fixed serialVersionUID for serialized compatibility.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.io.Serializable;

/**
 * 参与人的协同参数（参与人模型中以列表保存）。
 */
public class CollaborationParam implements Serializable {

    private static final long serialVersionUID = 1L;
}
