package kd.bos.workflow.engine.management.batchsetting;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * Helpers of the batch setting of process properties.
 */
public class BatchSettingUtil {

    private static final String CUSTOM = "custom";

    private BatchSettingUtil() {
    }

    /** The setter for the kind of scheme: the patch of a custom scheme, else the whole model. */
    public static IPropertiesBatchSetter getPropertiesBatchSetter(String schemeType) {
        // Case-sensitive. Any other value, null included, gets the whole-model setter.
        return CUSTOM.equals(schemeType) ? new CustomSchemePropertiesBatchSetter() : new ModelPropertiesBatchSetter();
    }

    /** Whether a property value is a condition rule (it has an expression). */
    public static boolean isConditionProperty(Object value) {
        // Either key is enough. A value that is not a Map is never a condition.
        return value instanceof Map && (((Map<?, ?>) value).containsKey("expression")
                || ((Map<?, ?>) value).containsKey("conditionRule"));
    }

    /** "(id1,id2,...)" of the ids for an IN condition; the ids are numbers, "(0)" for none. */
    public static String getInCondition(Collection<Long> ids) {
        StringBuilder sb = new StringBuilder("(");
        // "(0)" instead of "()" when there are no ids.
        if (ids == null || ids.isEmpty()) {
            sb.append('0');
        } else {
            boolean first = true;
            for (Long id : ids) {
                // Null ids are skipped, so a collection holding only nulls gives "()".
                if (id == null) {
                    continue;
                }
                // Example: [3, null, 7] gives "(3,7)".
                sb.append(first ? "" : ",").append(id.longValue());
                first = false;
            }
        }
        return sb.append(')').toString();
    }

    public static String getAdvancedBatchSetBtnName() {
        return ResManager.loadKDString("高级批量设置", "BatchSettingUtil_0", "bos-wf-engine");
    }
}
