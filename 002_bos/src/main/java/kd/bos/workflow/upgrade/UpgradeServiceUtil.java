package kd.bos.workflow.upgrade;

import java.util.HashMap;
import java.util.Map;

/**
 * The result map every upgrade step gives back: "success", "log", "el" and "errorInfo".
 */
public class UpgradeServiceUtil {

    private UpgradeServiceUtil() {
    }

    /**
     * Fills the four keys of an upgrade result; the same map is returned.
     */
    public static Map<String, Object> wrapResultMap(Map<String, Object> resultMap, boolean success, String log, String el,
            String errorInfo) {
        // Entries under these four keys are overwritten and other keys are kept; resultMap must
        // not be null.
        resultMap.put("success", success);
        resultMap.put("log", log);
        resultMap.put("el", el);
        resultMap.put("errorInfo", errorInfo);
        return resultMap;
    }

    /**
     * The result of a step that has nothing to do after the SQL file: success, with the given log
     * (none when null).
     */
    public static Map<String, Object> afterExecuteSql(String log) {
        // errorInfo holds "success" even on success, and el is empty.
        return wrapResultMap(new HashMap<>(), true, log == null ? "" : log, "", "success");
    }
}
