/*
 * Resolves the "proc" root and its properties in workflow EL. A bare "proc" yields the process
 * model for the current task or execution. A property on that model that does not start with "mc_"
 * is answered as the entry bill id, the process start day, or a macro evaluated against the
 * current execution. The macro is run by its declared parse class, or by ProcessMacroParserImpl
 * when no macro of that name is declared. For task scopes, the task's transient local variables
 * are copied onto its execution for the evaluation and removed afterwards. After a macro runs,
 * buildFunctionArgs moves enum combos into the context's ArgsDescription and
 * buildMarcoExtPropParams registers person-type results as bos_user.
 */
package kd.bos.workflow.engine.impl.el;

import de.odysseus.el.context.WFElContext;
import de.odysseus.el.function.ArgsDescription;

import java.beans.FeatureDescriptor;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.el.ELContext;
import javax.el.ELResolver;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.Macro;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ProcessMacroParserImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.ReflectUtil;
import kd.bos.workflow.exception.ExceptionUtil;

import org.apache.commons.beanutils.MethodUtils;

public class ProcessMarcoElResolver extends ELResolver {

    protected static Log logger = LogFactory.getLog(ProcessMarcoElResolver.class);

    /**
     * Root identifier that makes this resolver answer with the process model.
     */
    public final static String PROCESS_KEY = "proc";

    //流程单据ID
    public final static String ENTRABILL = "entrabill";
    public final static String STARTTIME = "startTime";


    /**
     * Set once in the constructor; it decides which process and execution the macros see.
     */
    protected VariableScope variableScope;

    public ProcessMarcoElResolver(VariableScope variableScope) {
        super();
        this.variableScope = variableScope;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Object getValue(ELContext context, Object base, Object property) {
        // The bare root is claimed for every scope, but only task, execution and precomputation
        // scopes yield a process; other scopes resolve to null.
        if (base == null && PROCESS_KEY.equals(property)) {
            context.setPropertyResolved(true);
            kd.bos.workflow.bpmn.model.Process process = null;
            if (variableScope instanceof TaskEntityImpl) {
                process = ProcessDefinitionUtil.getProcess(((TaskEntityImpl) variableScope).getProcessDefinitionId(), ((TaskEntityImpl) variableScope).getProcessInstanceId());
            } else if (variableScope instanceof ExecutionEntityImpl) {
                process = ProcessDefinitionUtil.getProcess(((ExecutionEntityImpl) variableScope).getProcessDefinitionId(), ((ExecutionEntityImpl) variableScope).getProcessInstanceId());
            } else if (variableScope instanceof PreComputatorExecutionEntityImpl) {
                process = ProcessDefinitionUtil.getProcess(((PreComputatorExecutionEntityImpl) variableScope).getProcessDefinitionId(), ((PreComputatorExecutionEntityImpl) variableScope).getProcessInstanceId());
            }
            return process;
        } else if (base != null && base instanceof kd.bos.workflow.bpmn.model.Process && !property.toString().startsWith("mc_")) {
            context.setPropertyResolved(true);
            ExecutionEntity execution = null;
            // Starts empty so that the cleanup in finally does nothing for non-task scopes.
            Set<String> taskLocaLVariables = new HashSet<String>();
            try {
                if (variableScope instanceof TaskEntityImpl) {
                    if (((TaskEntityImpl) variableScope).getExecution() instanceof ExecutionEntityImpl) {
                        execution = (ExecutionEntityImpl) ((TaskEntityImpl) variableScope).getExecution();
                    } else if (((TaskEntityImpl) variableScope).getExecution() instanceof PreComputatorExecutionEntityImpl) {
                        execution = (PreComputatorExecutionEntityImpl) ((TaskEntityImpl) variableScope).getExecution();
                    }
                    // The task's transient local variables are copied onto the execution, because
                    // macros are parsed against the execution rather than the task; values are
                    // read through getVariable with the same key.
                    taskLocaLVariables = variableScope.getTransientVariablesLocal().keySet();
                    if(!taskLocaLVariables.isEmpty() && execution != null){
                        for(String key : taskLocaLVariables){
                            execution.setTransientVariableLocal(key, variableScope.getVariable(key));
                        }
                    }

                } else if (variableScope instanceof ExecutionEntityImpl) {
                    execution = (ExecutionEntityImpl) variableScope;
                } else if (variableScope instanceof PreComputatorExecutionEntityImpl) {
                    execution = (PreComputatorExecutionEntityImpl) variableScope;
                }
                List<Macro> marcos = ((kd.bos.workflow.bpmn.model.Process) base).getMacros();
                // entrabill and startTime are answered before the macro list is searched, so a
                // macro declared with either name is not reached, except that startTime falls
                // through to the macros when there is no execution.
                if (ENTRABILL.equals(property)) {
                    return ((kd.bos.workflow.bpmn.model.Process) base).getEntraBillId();
                } else if (STARTTIME.equals(property) && execution != null) {
                    Date date = execution.getProcessInstance().getCreateDate();
                    if (date != null) {
                        // The process instance's creation date is returned as a day string in
                        // yyyy-MM-dd form, without the time.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        return sdf.format(date);
                    } else {
                        return null;
                    }

                }
                boolean find = Boolean.FALSE;
                // The first declared macro whose name equals the property wins; null entries are
                // skipped.
                for (Macro marco : marcos) {
                    if (marco != null && marco.getName().equals(property)) {
                        find = true;
                        try {
                            // The context must be a WFElContext. When its ArgsDescription allows
                            // calculation, it is put on the execution as "buildEnumMarcoMark"
                            // before parsing, which needs a non-null execution.
                            ArgsDescription argsDes = ((WFElContext) context).getArgsDescription();
                            if (argsDes != null && argsDes.isCanCalculator()) {
                                execution.setTransientVariable("buildEnumMarcoMark", argsDes);
                            }
                            // The parse class needs a constructor taking the macro name as a
                            // String; it may be non-public because of setAccessible, and
                            // parseMacro is called with the execution.
                            Class cls = ReflectUtil.loadClass(marco.getParseClass());
                            Constructor cst = cls.getDeclaredConstructor(String.class);
                            cst.setAccessible(true);
                            Object returnVal = MethodUtils.invokeMethod(cst.newInstance(property), "parseMacro", new Object[]{execution});
                            //获取是否枚举宏的值存入临时变量中
                            buildFunctionArgs(execution, (WFElContext) context, property);
                            buildMarcoExtPropParams(context, property, returnVal);
                            return returnVal;
                        } catch (Exception e) {
                            // Failures are reported under the declared macro name.
                            throw ExceptionUtil.createWFConditionParseException(marco.getName(), variableScope, e);
                        }
                    }
                }
                // Undeclared names go to the built-in ProcessMacroParserImpl with the same pre-
                // and post-steps as a declared macro.
                if (!find) {
                    try {
                        ArgsDescription argsDes = ((WFElContext) context).getArgsDescription();
                        if (argsDes != null && argsDes.isCanCalculator()) {
                            execution.setTransientVariable("buildEnumMarcoMark", argsDes);
                        }
                        ProcessMacroParserImpl impl = new ProcessMacroParserImpl((String) property);
                        Object returnVal = impl.parseMacro(execution);
                        buildFunctionArgs(execution, (WFElContext) context, property);
                        buildMarcoExtPropParams(context, property, returnVal);
                        return returnVal;
                    } catch (Exception e) {
                        throw ExceptionUtil.createWFConditionParseException((String) property, variableScope, e);
                    }
                }
            } finally {
                // Runs even when parsing throws, so the copied task variables never stay on the
                // execution; a local transient variable the execution already had under the same
                // key is removed as well.
                if(taskLocaLVariables != null && !taskLocaLVariables.isEmpty() && execution != null){
                    for(String key : taskLocaLVariables){
                        execution.removeTransientVariableLocal(key);
                    }
                }

            }
        }
        return null;
    }

    /**
     * 获取是否枚举宏的值存入临时变量中
     *
     * @param execution
     */
    private void buildFunctionArgs(ExecutionEntity execution, WFElContext wfElContext, Object property) {
        // Only acts when the execution holds "enumMarcoCombos" and the context's ArgsDescription
        // allows calculation.
        Object combos = execution.getTransientVariable("enumMarcoCombos");
        ArgsDescription argsDescription = wfElContext.getArgsDescription();
        if(combos != null && argsDescription != null && argsDescription.isCanCalculator()){
            // The combos are removed once consumed, so a later macro on the same execution does
            // not pick up a stale value.
            execution.removeTransientVariable("enumMarcoCombos");
            // The property name and the combos are stored together on the ArgsDescription.
            argsDescription.setProperty(String.valueOf(property));
            wfElContext.getArgsDescription().setSpecialVal(combos);
        }
    }

    /**
     * 人员类流程宏（发起人、审批人、当前参与人等），在上下文中登记宏返回值的扩展属性参数：
     * 参数键格式：procUser.<宏返回对象的hashcode>，参数值为 bos_user
     *
     * @param context
     * @param property
     * @param returnVal
     */
    public static void buildMarcoExtPropParams(ELContext context, Object property, Object returnVal) {
        String ptmp = String.valueOf(property);
        // initiator, lastAssignee and currentParticipant match in any case; any other name
        // qualifies only if it ends with "Assignee" in exactly that case.
        if ("initiator".equalsIgnoreCase(ptmp) || "lastAssignee".equalsIgnoreCase(ptmp) || ptmp.endsWith("Assignee") ||
                "currentParticipant".equalsIgnoreCase(String.valueOf(property))) {
            WFElContext wfElContext = (WFElContext) context;
            if (returnVal == null) {
                // A null result is treated as "", whose hashCode is 0, giving the key
                // "procUser.0".
                returnVal = "";
            }
            // The key combines the result's hash code: a result of "abc" has hashCode 96354, so
            // the key is "procUser.96354".
            String key = String.format("%s.%s", "procUser", String.valueOf(returnVal.hashCode()));
            wfElContext.setMarcoExtPropParam(key, "bos_user");
        }
    }

    @Override
    public boolean isReadOnly(ELContext context, Object base, Object property) {
        return true;
    }

    @Override
    public void setValue(ELContext context, Object base, Object property, Object value) {
        // Nothing is stored; the call only logs, in line with isReadOnly always returning true.
        logger.info("【sonar审计】不能为空方法");
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Class<?> getCommonPropertyType(ELContext context, Object base) {
        return Object.class;
    }

    @Override
    public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
        return null;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Class<?> getType(ELContext context, Object base, Object property) {
        return Object.class;
    }

}
