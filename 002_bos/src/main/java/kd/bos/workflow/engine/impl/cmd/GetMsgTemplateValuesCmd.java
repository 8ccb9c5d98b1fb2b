/*
 * Evaluates a message template expression against a business object and a variable scope, and
 * returns the resulting text. One constructor takes the business object directly, along with extra
 * parameters, and turns on user formatting. The other takes a business key and an entity number,
 * so the object is loaded when the command runs.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetMsgTemplateValuesCmd implements Command<String>, Serializable {

    private static final long serialVersionUID = -507224618120671233L;

    private String expression;
    private DynamicObject dynamicObject;
    /**
     * scope and param are transient, so Java serialization does not carry them.
     */
    private transient VariableScope scope;
    private transient Map<String, Object> param;
    private boolean userFormat;
    private String businessKey;
    private String entityNumber;

    public GetMsgTemplateValuesCmd(String expression, DynamicObject dynamicObject, VariableScope scope, Map<String, Object> param) {
        super();
        this.expression = expression;
        this.dynamicObject = dynamicObject;
        this.scope = scope;
        this.param = param;
        this.userFormat = true;
    }

    public GetMsgTemplateValuesCmd(String businessKey, String entityNumber, String expression, VariableScope scope) {
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
        this.expression = expression;
        this.scope = scope;
    }

    @Override
    public String execute(CommandContext commandContext) {
        // The scope is flagged with isfrommsg before either evaluation path runs.
        this.scope.setTransientVariable("isfrommsg", Boolean.TRUE);
        if (this.dynamicObject == null) {
            // The loaded object is stored in the field, so a later execute on the same instance
            // skips the lookup and takes the second path.
            this.dynamicObject = WfUtils.findBusinessObject(this.businessKey, this.entityNumber);
            // This path passes no extra parameter map and always passes true as the final flag.
            return ExpressionCalculatorUtil.contentParser(this.expression, this.dynamicObject, this.scope, true);
        }
        return ExpressionCalculatorUtil.contentParser(this.expression, this.dynamicObject, this.scope, this.param, this.userFormat);
    }

}
