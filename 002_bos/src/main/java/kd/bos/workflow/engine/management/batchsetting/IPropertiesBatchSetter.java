package kd.bos.workflow.engine.management.batchsetting;

import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;

/**
 * Sets properties in the stored model of one kind of scheme (a whole model, or the patch of a
 * custom scheme) and logs the changes.
 */
public interface IPropertiesBatchSetter {

    /**
     * In the whole-model setter, empty text gives an empty object.
     */
    JSONObject getModelDataJSON(String data);

    void updateProcessProperties(CommandContext commandContext, JSONObject model, ProcessInfoEntity info,
            IBatchSettingProperties batchSetting);

    void updateChildrenProperties(JSONObject model, ProcessInfoEntity info, IBatchSettingProperties batchSetting);

    /**
     * before and after are the model texts. The common implementation logs only for infos that
     * carry modify-log data.
     */
    void recordBatchSettingLogs(CommandContext commandContext, ProcessInfoEntity info, String before, String after);
}
