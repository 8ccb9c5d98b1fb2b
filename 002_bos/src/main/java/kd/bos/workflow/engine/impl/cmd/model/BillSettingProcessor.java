/*
 * Moves the PC and mobile field settings of user-task bill settings between the model and the
 * wf_billpageattrcfg entity. Saving goes through either process overload, and both end in save.
 * save stamps each row with its node id, its terminal and its owner (the model id, or the
 * definition id plus the scheme id), then updates or inserts the row. Loading runs the other way
 * in updateBpmnModel: stored rows are grouped by terminal and node id, and each group replaces the
 * matching list on that node's bill setting. The terminal value written on save is what splits the
 * rows apart again on load.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.dynamicpartial.DynamicModelPartial;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntityImpl;

/**
 * The field settings of a node's bill page (which fields are hidden or may be changed, for the PC
 * and the mobile page) kept apart from the model (wf_billpageattrcfg): saved per node, and put back
 * onto the nodes' bill settings when the model is loaded.
 */
public class BillSettingProcessor extends AbstractProcessor {

    /**
     * Column names of a stored row; save writes them and updateBpmnModel reads them, so the two
     * must stay in step.
     */
    private static final String ACTIVITYID = "activityid";
    private static final String TERMINAL = "terminal";
    private static final String MOBILE = "mobile";

    @Override
    public void process(Long modelId, DynamicModelPartial partial) {
        // Rows saved for a model are owned through the modelid column and carry no scheme id.
        save(partial, "modelid", modelId, null);
    }

    @Override
    public void process(DynamicModelPartial partial, Long procDefId, Long schemeId) {
        // The definition's column name comes from AbstractProcessor; schemeid is written only when
        // a scheme id is given.
        save(partial, getProcessDefinitionField(), procDefId, schemeId);
    }

    private void save(DynamicModelPartial partial, String ownerField, Long ownerId, Long schemeId) {
        // Partials of any other kind are ignored, so any partial can be handed to this processor.
        if (!(partial.getPartial() instanceof BillSetting)) {
            return;
        }
        BillSetting setting = (BillSetting) partial.getPartial();
        String activityId = partial.getFlowElement().getId();
        CommandContext commandContext = Context.getCommandContext();
        // Both lists are saved under the same node id; only the terminal tag ("pc" or "mobile")
        // tells them apart when they are read back.
        saveRows(commandContext, setting.getPageAttrConfig(), activityId, "pc", ownerField, ownerId, schemeId);
        saveRows(commandContext, setting.getMobilePageAttrConfig(), activityId, MOBILE, ownerField, ownerId, schemeId);
    }

    private void saveRows(CommandContext commandContext, List<BillPageAttributeConfigEntity> rows, String activityId,
            String terminal, String ownerField, Long ownerId, Long schemeId) {
        // A null list means there is nothing to save for that terminal, and rows already stored
        // for it are left untouched.
        if (rows == null) {
            return;
        }
        for (BillPageAttributeConfigEntity row : rows) {
            // The node, terminal and owner columns are set on the row's backing DynamicObject, so
            // the entity handed to update or insert already carries them.
            DynamicObject data = ((AbstractEntity) row).getDynamicObject();
            data.set(ACTIVITYID, activityId);
            data.set(TERMINAL, terminal);
            data.set(ownerField, ownerId);
            if (schemeId != null) {
                data.set("schemeid", schemeId);
            }
            // A row whose id is found is updated; a row with a null id, or an id not found, is
            // inserted. For example, id 1001 present gives an update, and a null id gives an
            // insert.
            if (row.getId() != null && commandContext.getBillPageAttributeConfigEntityManager().exist(row.getId())) {
                commandContext.getBillPageAttributeConfigEntityManager().update(row);
            } else {
                commandContext.getBillPageAttributeConfigEntityManager().insert(row);
            }
        }
    }

    @Override
    public void updateBpmnModel(BpmnModel bpmnModel, List<AbstractEntity> entities) {
        Map<String, List<BillPageAttributeConfigEntity>> pc = new HashMap<>();
        Map<String, List<BillPageAttributeConfigEntity>> mobile = new HashMap<>();
        for (AbstractEntity entity : entities) {
            DynamicObject data = entity.getDynamicObject();
            String activityId = data.getString(ACTIVITYID);
            // Any terminal other than "mobile", including null, goes into the PC group.
            Map<String, List<BillPageAttributeConfigEntity>> target = MOBILE.equals(data.getString(TERMINAL)) ? mobile : pc;
            // Each row is wrapped in a new entity over the same DynamicObject, and rows keep their
            // load order within a node.
            target.computeIfAbsent(activityId, k -> new ArrayList<>()).add(new BillPageAttributeConfigEntityImpl(data));
        }
        for (Map.Entry<String, List<BillPageAttributeConfigEntity>> entry : pc.entrySet()) {
            BillSetting setting = billSetting(bpmnModel, entry.getKey());
            // Rows for a node that is missing, or that is not a user task, are dropped without
            // notice.
            if (setting != null) {
                setting.setPageAttrConfig(entry.getValue());
            }
        }
        for (Map.Entry<String, List<BillPageAttributeConfigEntity>> entry : mobile.entrySet()) {
            BillSetting setting = billSetting(bpmnModel, entry.getKey());
            if (setting != null) {
                setting.setMobilePageAttrConfig(entry.getValue());
            }
        }
    }

    private static BillSetting billSetting(BpmnModel bpmnModel, String activityId) {
        // A null node id is not looked up, and no bill setting is returned for it.
        FlowElement element = activityId == null ? null : bpmnModel.getFlowElement(activityId);
        return element instanceof UserTask ? ((UserTask) element).getBillSetting() : null;
    }

    @Override
    public String getEntityNumber() {
        return "wf_billpageattrcfg";
    }
}
