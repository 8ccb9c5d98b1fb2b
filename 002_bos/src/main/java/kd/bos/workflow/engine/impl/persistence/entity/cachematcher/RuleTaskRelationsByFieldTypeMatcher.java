/*
 * Cached-entity matcher that compares a rule-task relation field by field against the values in a
 * map keyed by the RuleTaskRelationEntityImpl field constants, skipping each key that is absent or
 * mapped to null.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityImpl;

/**
 * 任务规则关系：参数中给出的每个字段都与实体相同（未给出的不比较）
 */
public class RuleTaskRelationsByFieldTypeMatcher extends CachedEntityMatcherAdapter<RuleTaskRelationEntity> {

    @Override
    @SuppressWarnings("unchecked")
    public boolean isRetained(RuleTaskRelationEntity entity, Object param) {
        // param must be a non-null Map; any other type fails here with ClassCastException, and a
        // null passes the cast but fails at the first map.get.
        Map<String, Object> map = (Map<String, Object>) param;
        // Checks run in the order task, rule type, mark, user, rule and stop at the first
        // mismatch. Example: the map {TASKID: 7L, USERID: 3L} keeps a relation with taskid 7 and
        // userid 3, whatever its rule type, mark or rule; an empty map keeps every relation.
        return matches(map, RuleTaskRelationEntityImpl.TASKID, entity.getTaskid())
                && matches(map, RuleTaskRelationEntityImpl.RULETYPE, entity.getRuletype())
                && matches(map, RuleTaskRelationEntityImpl.MARKID, entity.getMarkid())
                && matches(map, RuleTaskRelationEntityImpl.USERID, entity.getUserid())
                && matches(map, RuleTaskRelationEntityImpl.RULEID, entity.getRuleid());
    }

    private static boolean matches(Map<String, Object> map, String key, Object value) {
        // The given value's equals decides, so an entity field that is null never matches a value
        // that was given.
        Object expected = map.get(key);
        return expected == null || expected.equals(value);
    }
}
