/*
 * Runs timed jobs of the expire operation type. The job configuration is restored into a payload
 * map, and the operation registered under its operationNumber is looked up. An OperationContext is
 * built from the payload's task id and the job's process data, and the optional JSON config is
 * parsed into the operation's parameters. A missing payload, number or registered operation only
 * logs at info level and returns.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.DefaultJobManager;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.task.center.operation.IOperation;
import kd.bos.workflow.engine.task.center.operation.OperationsRegister;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

/**
 * 任务到期处理：到期的定时作业按节点到期设置中的操作（自动审批、跳过、转交、发消息）处理该任务，
 * 操作的设置（JSON）作为参数交给操作。
 */
public class ExpireOperationJobHandler extends AbstractJobHandler {

    /**
     * Shares the job manager's constant, so jobs created with that type are routed to this
     * handler.
     */
    public static final String TYPE = DefaultJobManager.EXPIRE_OPERATION_TYPE;

    private static final Log logger = LogFactory.getLog(ExpireOperationJobHandler.class);

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        Map<String, Object> payload = restoreContext(configuration);
        String number = payload == null ? null : (String)payload.get("operationNumber");
        OperationsRegister register = OperationsRegister.getInstance();
        // The class is checked first, so getOperation is only asked for numbers that are
        // registered.
        IOperation operation = WfUtils.isEmpty(number) || register.getOperationClass(number) == null ? null
            : register.getOperation(number);
        if (operation == null) {
            logger.info(String.format("job[%s]: no expire operation [%s]", job.getId(), number));
            return;
        }
        OperationContext context = new OperationContext();
        // Here payload is non-null: a non-null operation implies a non-empty number, which could
        // only come from a payload.
        context.setTaskId(WfUtils.normalizeId(payload.get("taskId")));
        context.setProcessInstanceId(job.getProcessInstanceId());
        context.setProcessDefinitionId(job.getProcessDefinitionId());
        context.setBusinessKey(job.getBusinessKey());
        context.setElementId(job.getElementId());
        Object config = payload.get("config");
        // Only a non-blank String is parsed as JSON. A missing, blank (for example "  ") or
        // non-String config gives an empty, mutable map, so the operation always receives a
        // non-null params map.
        Map<String, Object> params = config instanceof String && !((String)config).trim().isEmpty()
            ? SerializationUtils.fromJsonString((String)config, Map.class) : new HashMap<>();
        operation.execute(context, params);
    }
}
