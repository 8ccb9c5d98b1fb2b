/*
 * Applies batch-setting values to a whole stored process model held as one JSON object, which
 * every method changes in place. getModelDataJSON parses the stored text, and the two update
 * methods then work on that same object. updateProcessProperties wraps the model's top-level
 * "properties" in a stand-alone node of type "Diagram", so process settings take the same
 * inherited node path as shapes. updateChildrenProperties sends each entry of "childShapes"
 * through that path, typed by its stencil id. The override at the end is where settings land: on
 * the node's "properties" object.
 */
package kd.bos.workflow.engine.management.batchsetting;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;

/**
 * Sets properties in a whole stored model (the default scheme): the process properties are the
 * model's "properties", the nodes are its "childShapes", each named by "resourceId" and of the kind
 * given by its "stencil" id.
 */
public class ModelPropertiesBatchSetter extends AbstractPropertiesBatchSetter<JSONObject> {

    @Override
    public JSONObject getModelDataJSON(String data) {
        // Null or empty data gives an empty object, not a parse result, so the updates below start
        // from a model with no properties or shapes.
        return WfUtils.isNotEmpty(data) ? JSON.parseObject(data) : new JSONObject();
    }

    @Override
    public void updateProcessProperties(CommandContext commandContext, JSONObject model, ProcessInfoEntity info,
            IBatchSettingProperties batchSetting) {
        // The wrapper's "properties" is the very object put back into the model, so whatever the
        // node update writes through the wrapper ends up in the model; a model with none gets a
        // new object attached.
        JSONObject diagram = new JSONObject();
        diagram.put("resourceId", "node_1");
        diagram.put("properties", model.getJSONObject("properties") == null ? new JSONObject() : model.getJSONObject("properties"));
        model.put("properties", diagram.getJSONObject("properties"));
        updateNodeProperties(model, diagram, info, "Diagram", batchSetting);
    }

    @Override
    public void updateChildrenProperties(JSONObject model, ProcessInfoEntity info, IBatchSettingProperties batchSetting) {
        JSONArray children = model.getJSONArray("childShapes");
        // A model without "childShapes" has no nodes to set, so nothing happens.
        if (children == null) {
            return;
        }
        for (int i = 0; i < children.size(); i++) {
            JSONObject child = children.getJSONObject(i);
            JSONObject stencil = child.getJSONObject("stencil");
            // A shape with no stencil is passed on with a null type.
            String type = stencil == null ? null : stencil.getString("id");
            updateNodeProperties(model, child, info, type, batchSetting);
        }
    }

    @Override
    protected void updateNodeProperties(JSONObject model, JSONObject node, List<BatchSettingProperty> settings) {
        JSONObject properties = node.getJSONObject("properties");
        // A node without "properties" gets a new object attached first, so the settings always
        // have a target that is part of the node.
        if (properties == null) {
            properties = new JSONObject();
            node.put("properties", properties);
        }
        updatePropertySetting(settings, properties);
    }
}
