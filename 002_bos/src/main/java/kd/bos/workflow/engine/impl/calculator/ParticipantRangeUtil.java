package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * The range of people a user may choose as the next handlers of a node.
 */
public class ParticipantRangeUtil {

    private ParticipantRangeUtil() {
    }

    /**
     * The people-handled node of an instance (or, without one, of a scheme or definition); null
     * when the node is no such node.
     */
    public static UserTask getFlowElement(Long processDefinitionId, Long processInstanceId, String nodeId, Long schemeId) {
        BpmnModel model;
        // The scheme is used only when there is no instance. When an instance is given, the scheme
        // id is ignored.
        if (processInstanceId == null && schemeId != null) {
            model = ProcessDefinitionUtil.getBpmnModelBySchemeId(schemeId);
        } else {
            model = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, processInstanceId);
        }
        // A missing model gives null, the same result as a node that is not a user task.
        FlowElement element = model == null ? null : model.getFlowElement(nodeId);
        return element instanceof UserTask ? (UserTask) element : null;
    }

    /**
     * A tip naming the required people (comma-separated user ids) missing from the selection;
     * null when all are chosen.
     */
    public static String getTipsForRequiredList(String requiredUsers, ListSelectedRowCollection selected) {
        if (WfUtils.isEmpty(requiredUsers)) {
            return null;
        }
        Set<Long> chosen = new HashSet<>();
        if (selected != null) {
            for (ListSelectedRow row : selected) {
                // Rows without a primary key are skipped. A key whose text is not a number throws
                // NumberFormatException.
                if (row.getPrimaryKeyValue() != null) {
                    chosen.add(Long.valueOf(row.getPrimaryKeyValue().toString()));
                }
            }
        }
        List<Long> missing = new ArrayList<>();
        // Brackets are stripped, so "[1, 2]" and "1,2" both give ids 1 and 2. Blank parts are
        // skipped, and a part that is not a number throws NumberFormatException.
        for (String id : requiredUsers.replace("[", "").replace("]", "").split(",")) {
            if (WfUtils.isNotEmpty(id.trim())) {
                Long userId = Long.valueOf(id.trim());
                if (!chosen.contains(userId)) {
                    missing.add(userId);
                }
            }
        }
        if (missing.isEmpty()) {
            return null;
        }
        StringBuilder names = new StringBuilder();
        // Names are joined with "、" in query order. A required id with no user row adds no name,
        // so the tip can end with the prefix alone.
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "id,name", new QFilter[] { new QFilter("id", "in", missing) })) {
            names.append(names.length() == 0 ? "" : "、").append(user.getString("name"));
        }
        return ResManager.loadKDString("以下人员必须选择：", "ParticipantRangeUtil_0", "bos-wf-engine") + names;
    }
}
