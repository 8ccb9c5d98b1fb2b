/*
 * Builds the result map that custom task calls return. All three keys are always present, with
 * null as the value where nothing was given.
 */
package kd.bos.message.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 自定义任务接口的返回结果
 */
public class CustomTaskUtils {

    public static Map<String, Object> getResult(Boolean success, String description) {
        return getResult(success, description, null);
    }

    /** {result, description, data} */
    public static Map<String, Object> getResult(Boolean success, String description, String data) {
        Map<String, Object> ret = new HashMap<>();
        ret.put("result", success);
        ret.put("description", description);
        ret.put("data", data);
        return ret;
    }
}
