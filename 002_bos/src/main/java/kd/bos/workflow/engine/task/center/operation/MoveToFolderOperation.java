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
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

/**
 * Task-center operation that files the task into one of the user's folders: a rule-task relation
 * of type "folder" whose rule id is the folder, read from the JSON string under "params".
 */
public class MoveToFolderOperation implements ITaskCenterOperation {

    public static final String VALUENUMBER = "folderId";

    @Override
    @SuppressWarnings("unchecked")
    public void execute(OperationContext context, Map<String, Object> params) {
        Object param = params == null ? null : params.get("params");
        Map<String, Object> paramMap = WfUtils.isNotEmptyString(param) ? SerializationUtils.fromJsonString(param.toString(), Map.class) : null;
        if (paramMap == null || WfUtils.isEmptyString(paramMap.get(VALUENUMBER))) {
            return;
        }
        RuleTaskRelationEntity relation = Context.getCommandContext().getRuleTaskRelationEntityManager().create();
        relation.setTaskid(context.getTaskId());
        relation.setUserid(Long.valueOf(params.get("userId").toString()));
        relation.setRuletype("folder");
        relation.setRuleid(Long.valueOf(paramMap.get(VALUENUMBER).toString()));
        Context.getCommandContext().getRuleTaskRelationEntityManager().insert(relation);
    }

    @Override
    public Map<String, Object> getOperationMeta() {
        Map<String, Object> operation = new HashMap<>();
        operation.put("fieldCaption", ResManager.loadKDString("将任务移动到", "MoveToFolderOperation_1", "bos-wf-engine", new Object[0]));
        operation.put("fieldName", OperationKeys.MOVETOFOLDER_PERATION);
        List<Map<String, Object>> values = new ArrayList<>();
        Map<String, Object> folder = new HashMap<>();
        folder.put("number", VALUENUMBER);
        folder.put("type", "folder");
        values.add(folder);
        operation.put("value", values);
        return operation;
    }
}
