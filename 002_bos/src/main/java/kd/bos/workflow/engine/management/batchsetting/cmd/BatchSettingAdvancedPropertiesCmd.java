/*
 * Advanced batch setting over selected nodes: it holds a stencil type, a map from process info ID
 * to chosen detail row IDs, and one list of properties. getProcessInfoEntities loads the infos for
 * the map's keys and turns the chosen detail rows into a set of activity IDs per info. isMatched
 * then accepts a node only if it is node_1 or in that info's set. batchSettingModelProperties
 * applies either the process-level path or the node-level path, never both, and
 * getBatchSettingProperties returns the same list whatever type is asked.
 */
package kd.bos.workflow.engine.management.batchsetting.cmd;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoDetailEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntityManager;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingProperty;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingUtil;
import kd.bos.workflow.engine.management.batchsetting.IPropertiesBatchSetter;
import kd.bos.workflow.engine.management.batchsetting.task.AbstractBatchSettingTask;

/**
 * 批量设置属性(高级)
 **/
public class BatchSettingAdvancedPropertiesCmd extends AbstractBatchSettingPropertiesCmd {

    /**
     * The value Diagram selects the process-level path; any other value selects the node path.
     */
    private String stencilType;

    /**
     * 流程信息ID -> 节点明细ID
     **/
    private Map<Long, List<Long>> idsMap;

    /**
     * 批量设置的属性
     **/
    private List<BatchSettingProperty> properties;

    /**
     * 流程信息ID -> 选中的节点ID（由节点明细得出）
     **/
    private transient Map<Long, Set<String>> filteredActivityIds = new HashMap<>();

    public BatchSettingAdvancedPropertiesCmd(String stencilType, Map<Long, List<Long>> idsMap,
                                             List<BatchSettingProperty> properties, AbstractBatchSettingTask task) {
        super(task);
        this.idsMap = idsMap;
        this.properties = properties;
        this.stencilType = stencilType;
    }

    @Override
    protected List<ProcessInfoEntity> getProcessInfoEntities(CommandContext commandContext) {
        ProcessInfoEntityManager manager = commandContext.getProcessInfoEntityManager();
        Set<Long> keys = this.idsMap.keySet();
        List<Long> ids = new ArrayList<>(keys);
        List<ProcessInfoEntity> infos = manager.findProcessInfoEntities(ids);
        if (filteredActivityIds == null) {
            filteredActivityIds = new HashMap<>();
        }
        // 此处大小只是预估, 因此乘以2
        int size = infos.size() * 2;
        List<Long> detailIds = new ArrayList<>(size);
        // All detail IDs are flattened into one list regardless of their info, and grouping is
        // restored below from each row's process info ID.
        for (Map.Entry<Long, List<Long>> entry : this.idsMap.entrySet()) {
            List<Long> values = entry.getValue();
            for (Long detailId : values) {
                detailIds.add(detailId);
            }
        }
        Map<Long, ProcessInfoEntity> infoMap = new HashMap<>(infos.size());
        for (ProcessInfoEntity info : infos) {
            infoMap.put(info.getId(), info);
        }
        List<ProcessInfoDetailEntity> details = manager.findFilteredProcessInfoDetailEntities(detailIds);
        for (ProcessInfoDetailEntity detail : details) {
            // Example: detail rows for info 5 with activity IDs UserTask1 and UserTask2 give the
            // entry 5 -> {UserTask1, UserTask2}.
            filteredActivityIds.computeIfAbsent(infoMap.get(detail.getProcessInfoId()).getId(), k -> new HashSet<>())
                    .add(detail.getActivityId());
        }
        return infos;
    }

    @Override
    public List<BatchSettingProperty> getBatchSettingProperties(String type) {
        // The type argument is ignored, so every node type gets the same settings, and isMatched
        // narrows which nodes apply them.
        return this.properties;
    }

    /**
     * 批量设置某一经过过滤的流程的属性
     * 
     * @param info 流程
     **/
    @Override
    protected void batchSettingModelProperties(CommandContext commandContext, IPropertiesBatchSetter batchSetter,
                                               ProcessInfoEntity info, JSONObject model) {
        // Only one path runs here, unlike the base class, which runs both process-level and
        // node-level updates.
        if ("Diagram".equals(this.stencilType)) {
            super.updateProcessProperties(commandContext, batchSetter, model, info);
        } else {
            super.updateChildrenProperties(batchSetter, model, info);
        }
    }

    /**
     * node 可以是detail表实体或JSON节点
     **/
    @Override
    public boolean isMatched(Object node, ProcessInfoEntity info) {
        String resourceId = "";
        if (node instanceof JSONObject) {
            resourceId = ((JSONObject) node).getString("resourceId");
        } else if (node instanceof ProcessInfoDetailEntity) {
            resourceId = ((ProcessInfoDetailEntity) node).getActivityId();
        }
        // node_1 always matches, so the synthetic Diagram node used for process-level settings
        // passes without being selected.
        if ("node_1".equals(resourceId)) {
            return true;
        }
        // A node matches only when its ID is in the selected set of its own info; an info with no
        // selected rows matches no regular node.
        Set<String> selected = filteredActivityIds == null ? null : filteredActivityIds.get(info.getId());
        return selected != null && selected.contains(resourceId);
    }

    @Override
    protected String getOperationName() {
        return BatchSettingUtil.getAdvancedBatchSetBtnName();
    }
}
