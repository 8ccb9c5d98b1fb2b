package kd.bos.workflow.engine.impl.cmd.model;

/**
 * An entity that keeps a part of a process model apart from the model JSON (participants,
 * conditions, ...), so the part can change without a new model version.
 */
public interface IDynamicPartialEntity {
}
