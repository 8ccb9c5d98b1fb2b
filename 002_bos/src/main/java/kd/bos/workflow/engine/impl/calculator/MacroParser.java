package kd.bos.workflow.engine.impl.calculator;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Works out the value of a process macro (the "xxx" of "proc.xxx") for a running execution.
 */
public interface MacroParser {

    /**
     * Returns the macro's value for this execution; the type of the value depends on the macro.
     */
    Object parseMacro(ExecutionEntity execution);
}
