package kd.bos.workflow.engine.management.batchsetting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.engine.impl.cmd.management.scheme.CompareVersionDifferenceCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.IModelModifyLog;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;

/**
 * The common steps of setting properties in a stored model: a node the batch applies to gets the
 * properties meant for its kind, each written under its path (dots go into nested objects), and
 * the changes are logged per scheme.
 *
 * @param <T> how a node is given (a process info detail, a JSON node, ...)
 */
public abstract class AbstractPropertiesBatchSetter<T> implements IPropertiesBatchSetter {

    /**
     * A node gets only the settings whose type is null or equals the node's kind.
     */
    protected void updateNodeProperties(JSONObject model, T node, ProcessInfoEntity info, String type,
            IBatchSettingProperties batchSetting) {
        // Nodes the batch does not match are left untouched.
        if (!batchSetting.isMatched(node, info)) {
            return;
        }
        List<BatchSettingProperty> settings = new ArrayList<>();
        List<BatchSettingProperty> all = batchSetting.getBatchSettingProperties(type);
        if (all != null) {
            for (BatchSettingProperty setting : all) {
                // A setting with no type applies to every kind of node. A node whose kind is null
                // gets only untyped settings.
                if (setting.getType() == null || setting.getType().equals(type)) {
                    settings.add(setting);
                }
            }
        }
        // Nothing is written when no setting applies, so a node without properties does not get an
        // empty "properties" object added.
        if (!settings.isEmpty()) {
            updateNodeProperties(model, node, settings);
        }
    }

    /**
     * Called only with a non-empty list of settings that apply to the node.
     */
    protected abstract void updateNodeProperties(JSONObject model, T node, List<BatchSettingProperty> settings);

    protected void updatePropertySetting(List<BatchSettingProperty> settings, JSONObject properties) {
        // With no properties object, nothing is written.
        if (properties == null) {
            return;
        }
        for (BatchSettingProperty setting : settings) {
            updateProperty(properties, setting.getProperty(), setting.getValue());
        }
    }

    /** Writes the value under the path, creating the nested objects a dotted path needs. */
    protected void updateProperty(JSONObject properties, String prop, Object value) {
        // Example: path "a.b.c" with value 5 gives properties.a.b.c = 5, and a and b are created
        // if absent. A path with no dot is written directly.
        String[] parts = prop.split("\\.");
        JSONObject target = properties;
        for (int i = 0; i < parts.length - 1; i++) {
            // An existing nested object is reused, so its other keys are kept.
            JSONObject next = target.getJSONObject(parts[i]);
            if (next == null) {
                next = new JSONObject();
                target.put(parts[i], next);
            }
            target = next;
        }
        target.put(parts[parts.length - 1], value);
    }

    @Override
    public void recordBatchSettingLogs(CommandContext commandContext, ProcessInfoEntity info, String before, String after) {
        // Only an info that carries modify-log data gets logs.
        if (!(info instanceof IModelModifyLog)) {
            return;
        }
        List<ModelModifyLogEntity> logs = getModelModifyLogEntities(commandContext, (IModelModifyLog) info, before, after);
        // A null list means nothing is logged.
        if (logs == null) {
            return;
        }
        for (ModelModifyLogEntity log : logs) {
            commandContext.getModifyLogEntityManager().insert(log);
        }
    }

    protected List<ModelModifyLogEntity> getModelModifyLogEntities(CommandContext commandContext, IModelModifyLog modifyLog,
            String before, String after) {
        // The command is given the new text first, then the old one.
        return new CompareVersionDifferenceCmd(after, before, modifyLog, new HashSet<>()).execute(commandContext);
    }
}
