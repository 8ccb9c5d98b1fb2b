/*
 * Loads a job from evt_job by id and returns the json entry stored in its handler configuration.
 */
package kd.bos.bec.engine.servicehanler;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EventJobHandlerUtil {
    /**
     * 通过 jobId 获取 SOURCEJSON 事件的 json
     */
    public static String getJsonEventSrcByJobId(Long srcJobId) {
        // Returns an empty string when no job loads for that id; a configuration without a json
        // key gives null.
        String json = "";
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(srcJobId, "evt_job");
        if (obj != null) {
            String cfg = obj.getString("jobhandlerconfiguration");
            Map<String, Object> payload = SerializationUtils.fromJsonString(cfg, Map.class);
            json = (String)payload.get("json");
        }

        return json;
    }
}
