/*
 * Tests whether a cached historic activity instance matches a lookup by execution id and activity
 * id, both read from a map parameter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

public class HistoricActivityInstByExecutionIdAndActivityIdMatcher extends CachedEntityMatcherAdapter<HistoricActivityInstanceEntity> {

    @Override
    public boolean isRetained(HistoricActivityInstanceEntity historicActivityInstanceEntity, Object param) {
        // instanceof is false for null, so a null or non-Map parameter yields false instead of an
        // exception.
        if (param instanceof Map) {
            Map<String, Object> paramMap = (Map<String, Object>) param;
            Object executionId = paramMap.get("executionId");
            Object activityId = paramMap.get("activityId");

            // equals is called on the map values, so a missing key gives null and no match, while
            // a null entity field simply fails the comparison.
            return executionId != null && executionId.equals(historicActivityInstanceEntity.getExecutionId()) && activityId != null
                    && activityId.equals(historicActivityInstanceEntity.getActivityId());
        }

        return false;
    }
}
