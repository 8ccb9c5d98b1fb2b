/*
 * Runs each external interface configured on an automatic task against the current execution. The
 * caller type comes from the interface's type and from whether the call is a withdrawal. Operation
 * interfaces are resolved to an entity number and business key first; listener and unrecognised
 * types are passed straight to ExternalInterfaceUtil. Interfaces run in list order, nothing is
 * caught in the loop, so an exception from one stops the rest.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class AutoTaskUtil {

    /**
     * 执行外部服务
     * @param autoTask
     * @param execution
     * @param withdraw 是否为撤回调用
     * @return
     */
    public static Object executeExternalInterface(AutoTask autoTask, DelegateExecution execution, boolean withdraw) {
        // A null or empty list means nothing runs and the method just returns null.
        List<String> extItfs = autoTask.getExtItf();
        if (extItfs != null && extItfs.size() > 0) {
            for (String extItf : extItfs ) {
                String entityId = autoTask.getEntityId();
                String type = ExternalInterfaceUtil.getExtItfType(extItf);
                ExtItfCallerType callerType = null;
                // Switching on a String throws a NullPointerException if getExtItfType returns
                // null.
                switch (type) {
                    case "operation":
                        // Each branch picks the withdraw variant of its caller type when withdraw
                        // is true, e.g. OPERATION_WITHDRAW instead of OPERATION.
                        callerType = withdraw ? ExtItfCallerType.OPERATION_WITHDRAW : ExtItfCallerType.OPERATION;
                        handleOperation(extItf, entityId, execution, callerType);
                        break;
                    case "function":
                        callerType = withdraw ? ExtItfCallerType.FUNCTION_WITHDRAW : ExtItfCallerType.FUNCTION;
                        handleFunction(extItf, execution, callerType);
                        break;
                    default:
                        callerType = withdraw ? ExtItfCallerType.LISTENER_WITHDRAW : ExtItfCallerType.LISTENER;
                        // Any type other than operation or function is treated as a listener.
                        ExternalInterfaceUtil.executeExtItf(callerType, extItf, execution);
                }
            }
        }
        // Results of the individual calls are discarded, so callers always get null.
        return null;
    }

    private static Object handleOperation(String extItf, String entityId, DelegateExecution execution, ExtItfCallerType callerType) {
        try {
            // The entity number comes from the task's entity metadata; if it is missing or has an
            // empty name, the execution's own entity number is used.
            MainEntityType entity = EntityMetadataCache.getDataEntityTypeById(entityId);
            String entityNumber = null;
            if (entity != null && WfUtils.isNotEmpty(entity.getName())) {
                entityNumber = entity.getName();
            } else {
                // The casts here assume the execution is an ExecutionEntity; any other
                // DelegateExecution throws a ClassCastException.
                entityNumber = ((ExecutionEntity)execution).getEntityNumber();
            }
            String businessKey = ((ExecutionEntity)execution).getBusinessKey();
            return ExternalInterfaceUtil.executeExtItf(callerType, extItf, entityNumber, businessKey, execution, execution);
        } catch (Exception e) {
            throw e;
        }

    }

    private static Object handleFunction(String extItf, DelegateExecution execution, ExtItfCallerType callerType) {
        return null;
    }
}
