package kd.bos.workflow.engine.extitf;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.relservice.BusinessLogicServiceHelper;

/**
 * Runs a configured business operation as an extension interface. The value is a map from
 * operation keys to operation numbers, looked up by the method name of the caller type; an empty
 * entry means nothing runs. Arguments come in two shapes. One is an entity number followed by
 * operation arguments, a context and the execution; the other is a task entity followed by
 * variables. Each shape is forwarded to BusinessLogicServiceHelper.invokeOperationService.
 */
public class ExtItfOperationExecutor implements IExternalInterfaceExecutor {
    protected Log log = LogFactory.getLog(this.getClass());

    @Override
    public Object execute(ExtItfCallerType type, Object value, Object... args) {
        String operType = ExternalInterfaceUtil.getMethodName(type);
        // The cast is unchecked, so value must be a Map or a ClassCastException follows.
        Map<String, Object> data = (Map<String, Object>) value;
        String operation = (String) data.get(operType);
        if (WfUtils.isEmpty(operation)) {
            return null;
        }
        // entityNumber, opArgs, operationResult, execution
        // opArgs, operationResult, execution
        int len = args.length;
        // With fewer than three arguments the method returns null without running any operation.
        if (len < 3) {
            return null;
        }
        Object param = args[0];
        if (param instanceof String) {
            String entityNumber = (String) args[0];

            DelegateExecution execution = (DelegateExecution) args[len - 1];
            Object context = args[len - 2];
            // The middle arguments become the operation arguments; for example, five arguments
            // (number, a, b, context, execution) give {a, b}, and with exactly three the range is
            // empty.
            Object[] params = Arrays.copyOfRange(args, 1, len - 2);
            log.info(String.format("--执行 %s %s", entityNumber, operation));
            return BusinessLogicServiceHelper.invokeOperationService(operation, entityNumber, params, context, execution);
        } else if (param instanceof TaskEntityImpl) {
            // The argument is tested as TaskEntityImpl but used through AgentTask, and the last
            // argument is taken as the variable map.
            AgentTask task = (AgentTask) param;
            String entityNumber = task.getEntityNumber();
            Map<String, Object> variables = (Map<String, Object>) args[len - 1];
            Map<String, String> tp = new HashMap<>();
            if (variables != null && !variables.isEmpty()) {
                Set<Map.Entry<String, Object>> set = variables.entrySet();
                for (Iterator<Map.Entry<String, Object>> it = set.iterator(); it.hasNext(); ) {
                    Map.Entry<String, Object> entry = it.next();
                    try {
                        // Strings are kept, Longs go through String.valueOf and other values are
                        // serialized to JSON. A value that fails serialization is logged and left
                        // out, while the rest are still converted.
                        if (entry.getValue() instanceof String) {
                            tp.put(entry.getKey(), (String) entry.getValue());
                        } else if (entry.getValue() instanceof Long) {
                            tp.put(entry.getKey(), String.valueOf(entry.getValue()));
                        } else {
                            tp.put(entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
                        }
                    }catch (Exception e){
                        log.error(String.format("wrong data type:%s", e.getMessage()));
                    }
                }
            }
            log.info(String.format("--执行 %s %s", entityNumber, operation));
            // In this shape the business key is the only operation argument.
            return BusinessLogicServiceHelper.invokeOperationService(operation, entityNumber, new Object[]{task.getBusinessKey()}, tp, task, task.getExecution());
        } else {
            // Any other kind of first argument is logged and the method returns null.
            log.error(String.format("--error params[%s]", value));
            return null;
        }
    }
}
