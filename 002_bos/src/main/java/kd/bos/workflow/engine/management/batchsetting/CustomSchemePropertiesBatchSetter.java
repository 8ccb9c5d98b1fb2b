/*
 * Applies batch property settings to the JSON model of a custom process scheme, a model that
 * getModelModifyLogEntities treats as a patch over the parent scheme's resource data.
 * Process-level settings go through a synthetic Diagram node with ID node_1 and land in the
 * model's top-level properties. Each activity of the process info is matched to a childShapes
 * entry by resourceId, and a child marked _inherit_ is created when none matches. Values are
 * written with markers: a condition map is copied and marked independent, and a non-empty map,
 * like each map item of a non-empty list, gets _action_ set to clear-add.
 */
package kd.bos.workflow.engine.management.batchsetting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.scheme.CompareVersionDifferenceCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoDetailEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoDetailEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.IModelModifyLog;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;

/**
 * 自定义流程方案批量设置属性
 **/
public class CustomSchemePropertiesBatchSetter extends AbstractPropertiesBatchSetter<ProcessInfoDetailEntity> {

    @Override
    public JSONObject getModelDataJSON(String data) {
        // When WfUtils.isNotEmpty rejects the data, an empty model is started, so later steps can
        // add properties and childShapes to it instead of working on null.
        JSONObject model = null;
        if (WfUtils.isNotEmpty(data)) {
            model = JSON.parseObject(data);
        } else {
            model = new JSONObject();
        }
        return model;
    }

    @Override
    public void updateProcessProperties(CommandContext commandContext, JSONObject model,
                                        ProcessInfoEntity info, IBatchSettingProperties batchSetting) {
        // The process itself has no detail row, so a transient detail entity with ID node_1 and
        // type Diagram stands in for it; that type makes the updateNodeProperties override below
        // write into the model's top-level properties.
        ProcessInfoDetailEntity activity = new ProcessInfoDetailEntityImpl();
        activity.setActivityId("node_1");
        activity.setActivityType("Diagram");
        //流程属性以Diagram节点的形式更新
        updateNodeProperties(model, activity, info, activity.getActivityType(), batchSetting);
    }

    @Override
    public void updateChildrenProperties(JSONObject model, ProcessInfoEntity info, IBatchSettingProperties batchSetting) {
        // The list may also hold custom-scheme detail rows, which the command appends to the
        // info's activities before calling this method.
        List<ProcessInfoDetailEntity> activities = info.getActivities();
        for (ProcessInfoDetailEntity activity : activities) {
            updateNodeProperties(model, activity, info, activity.getActivityType(), batchSetting);
        }
    }

    @Override
    protected void updateNodeProperties(JSONObject model, ProcessInfoDetailEntity node, List<BatchSettingProperty> settings) {
        JSONObject properties = null;
        if ("Diagram".equals(node.getActivityType())) {
            // Top-level properties are created and attached when missing, so process-level
            // settings are not dropped on an empty model.
            properties = model.getJSONObject("properties");
            if (properties == null) {
                properties = new JSONObject();
                model.put("properties", properties);
            }
        } else {
            properties = getNodeProperties(model, node);
        }
        updatePropertySetting(settings, properties);
    }

    @Override
    protected void updateProperty(JSONObject properties, String prop, Object value) {
        // A condition value is cast to a Map in updateConditionRule, so this check has to come
        // first; otherwise the condition would fall into the Map branch and get the clear-add
        // marker instead.
        if (BatchSettingUtil.isConditionProperty(value)) {
            updateConditionRule(properties, prop, value);
        } else if (value instanceof Map) {
            updateMapProperty(properties, prop, value);
        } else if (value instanceof List) {
            updateListProperty(properties, prop, value);
        } else {
            super.updateProperty(properties, prop, value);
        }
    }

    /**
     * 将条件标记为独立后更新
     **/
    private void updateConditionRule(JSONObject properties, String prop, Object value) {
        // The shallow copy means markAsIndependent adds its marks to the copy's top-level entries
        // rather than to the caller's setting value.
        Map<String, Object> condition = new HashMap<>((Map<String, Object>) value);
        BpmnDiffUtil.markAsIndependent(condition);
        super.updateProperty(properties, prop, condition);
    }

    /**
     * Map属性的批量更新
     **/
    private void updateMapProperty(JSONObject properties, String prop, Object value) {
        Map<String, Object> map = (Map<String, Object>) value;
        // An empty map is skipped entirely, so it leaves the existing property untouched rather
        // than clearing it.
        if (map.isEmpty()) {
            return;
        }
        // The marker is put on the given map itself before it is handed on for writing.
        map.put("_action_", "clear-add");
        super.updateProperty(properties, prop, map);
    }

    /**
     * List属性的批量更新
     **/
    private void updateListProperty(JSONObject properties, String prop, Object value) {
        List<Object> items = (List<Object>) value;
        if (items.isEmpty()) {
            return;
        }
        // Only Map items receive the marker, and scalar items pass through unchanged; an empty
        // list returns early above, so it writes nothing.
        for (Object item : items) {
            if (item instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) item;
                map.put("_action_", "clear-add");
            }
        }
        super.updateProperty(properties, prop, items);
    }

    private JSONObject getNodeProperties(JSONObject model, ProcessInfoDetailEntity node) {
        // Finds the child whose resourceId equals the activity ID and returns its properties
        // object, and the first match wins. Example: when activity UserTask1 is absent, a child
        // {_inherit_: true, resourceId: UserTask1, properties: {}} is appended and its empty
        // properties object is returned for filling.
        JSONArray childShapes = model.getJSONArray("childShapes");
        if (childShapes == null) {
            childShapes = new JSONArray();
            model.put("childShapes", childShapes);
            return createAndAddChild(childShapes, node.getActivityId());
        }
        JSONObject child = null;
        int size = childShapes.size();
        for (int i = 0; i < size; i++) {
            child = childShapes.getJSONObject(i);
            String resourceId = child.getString("resourceId");
            if (resourceId.equals(node.getActivityId())) {
                return child.getJSONObject("properties");
            }
        }
        return createAndAddChild(childShapes, node.getActivityId());
    }

    /**
     * The returned properties object is the same instance stored in the child, so settings written
     * to it end up in the model.
     */
    private JSONObject createAndAddChild(JSONArray childShapes, String resourceId) {
        JSONObject child = new JSONObject();
        child.put("_inherit_", true);
        child.put("resourceId", resourceId);
        JSONObject properties = new JSONObject();
        child.put("properties", properties);
        childShapes.add(child);
        return properties;
    }

    @Override
    protected List<ModelModifyLogEntity> getModelModifyLogEntities(CommandContext commandContext, IModelModifyLog modifyLog, String before, String after) {
        // The diff is taken against the parent scheme's resource data: an empty before string
        // means the parent data itself, and the after string is always applied as a patch onto
        // that data.
        Long resId = commandContext.getDynamicConfigSchemeEntityManager().getParentSchemeResourceId(modifyLog.getSchemeId());
        ResourceEntity resource = commandContext.getResourceEntityManager().findById(resId, "data");
        String data = resource.getData();
        String beforeData = WfUtils.isNotEmpty(before) ? String.valueOf(BpmnDiffUtil.applyPatch(data, before)) : data;
        String afterData = String.valueOf(BpmnDiffUtil.applyPatch(data, after));
        // After data is passed first and before data second, with an empty set as the last
        // argument.
        return new CompareVersionDifferenceCmd(afterData, beforeData, modifyLog, new HashSet<>()).execute(commandContext);
    }
}
