package kd.bos.workflow.engine.impl.calculator;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * A macro whose value is the process variable of the same name; specific macros extend this.
 */
public class DefaultMacroParserImpl implements MacroParser {

    /**
     * Protected so that subclasses can read the macro name.
     */
    protected String macro;

    public DefaultMacroParserImpl(String macro) {
        this.macro = macro;
    }

    public String getMacro() {
        return macro;
    }

    @Override
    public Object parseMacro(ExecutionEntity execution) {
        // A null macro gives null without reading the execution's variables.
        return macro == null ? null : execution.getVariable(macro);
    }
}
