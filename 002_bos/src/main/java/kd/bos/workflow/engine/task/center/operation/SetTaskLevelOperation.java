package kd.bos.workflow.engine.task.center.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

/**
 * Task-center operation that sets the user's priority of the task: the rule-task relation of type
 * "priority" with the level read from the JSON string under "params".
 */
public class SetTaskLevelOperation implements ITaskCenterOperation {

    public static final String VALUENUMBER = "priority";

    @Override
    @SuppressWarnings("unchecked")
    public void execute(OperationContext context, Map<String, Object> params) {
        Object param = params == null ? null : params.get("params");
        Map<String, Object> paramMap = WfUtils.isNotEmptyString(param) ? SerializationUtils.fromJsonString(param.toString(), Map.class) : null;
        if (paramMap == null || WfUtils.isEmptyString(paramMap.get(VALUENUMBER))) {
            return;
        }
        String userId = params.get("userId").toString();
        RuleTaskRelationEntityManager manager = Context.getCommandContext().getRuleTaskRelationEntityManager();
        manager.deleteEntitiesByTaskIdAndTypeAndUserId(context.getTaskId(), VALUENUMBER, userId);
        RuleTaskRelationEntity relation = manager.create();
        relation.setTaskid(context.getTaskId());
        relation.setUserid(Long.valueOf(userId));
        relation.setRuletype(VALUENUMBER);
        relation.setPriority(Integer.valueOf(paramMap.get(VALUENUMBER).toString()));
        manager.insert(relation);
    }

    @Override
    public Map<String, Object> getOperationMeta() {
        Map<String, Object> operation = new HashMap<>();
        operation.put("fieldCaption", ResManager.loadKDString("设置优先级为", "SetTaskLevelOperation_1", "bos-wf-engine", new Object[0]));
        operation.put("fieldName", OperationKeys.SETTASKLEVEL_PERATION);
        List<Map<String, Object>> values = new ArrayList<>();
        Map<String, Object> level = new HashMap<>();
        level.put("number", VALUENUMBER);
        level.put("type", "int");
        values.add(level);
        operation.put("value", values);
        return operation;
    }
}
