/*
 * Cached-entity matcher that keeps a rule-task relation only when its task id, rule type and user
 * id all equal the values stored under those keys in the param map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;
import java.util.Objects;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityImpl;

/**
 * 任务规则关系：任务、规则类型、用户与参数中的值相同
 */
public class RuleTaskRelationsByTaskIdAndTypeMatcher extends CachedEntityMatcherAdapter<RuleTaskRelationEntity> {

    @Override
    @SuppressWarnings("unchecked")
    public boolean isRetained(RuleTaskRelationEntity entity, Object param) {
        Map<String, Object> map = (Map<String, Object>) param;
        // Objects.equals counts two nulls as equal, so a key missing from the map matches only
        // relations whose field is null, and markid and ruleid are never looked at. Example:
        // {TASKID: 7L, RULETYPE: r} with no USERID keeps only relations of task 7 and type r whose
        // userid is null.
        return Objects.equals(entity.getTaskid(), map.get(RuleTaskRelationEntityImpl.TASKID))
                && Objects.equals(entity.getRuletype(), map.get(RuleTaskRelationEntityImpl.RULETYPE))
                && Objects.equals(entity.getUserid(), map.get(RuleTaskRelationEntityImpl.USERID));
    }
}
