/*
 * Wraps a participant display-value lookup in an engine Command, storing all seven inputs at
 * construction so the lookup runs when the command is executed.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetParticipantDisplayValue implements Command<Object> {
    private DynamicObject user;
    private VariableScope execution;
    private String lang;
    private String displayInfo;
    private String entityNumber;
    private String businessKey;
    private boolean isDisplaySetting;

    public GetParticipantDisplayValue(DynamicObject user, VariableScope execution, String lang, String displayInfo, String entityNumber, String businessKey, boolean isDisplaySetting) {
        this.user = user;
        this.execution = execution;
        this.lang = lang;
        this.displayInfo = displayInfo;
        this.entityNumber = entityNumber;
        this.businessKey = businessKey;
        this.isDisplaySetting = isDisplaySetting;
    }

    @Override
    public Object execute(CommandContext commandContext) {
        // The command context is not used; the result comes from ExpressionCalculatorUtil and
        // depends only on the values given to the constructor.
        return ExpressionCalculatorUtil.getParticipantDisplayValue(this.user, this.execution, this.lang, this.displayInfo, this.entityNumber, this.businessKey, this.isDisplaySetting);
    }
}
