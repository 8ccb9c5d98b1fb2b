/*
 * Loads a user's navigation nodes in one query and links them into a forest in memory, with no
 * further lookups per node.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class TaskCenterNavigationEntityManagerImpl extends AbstractEntityManager<TaskCenterNavigationEntity> implements TaskCenterNavigationEntityManager {

    public TaskCenterNavigationEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_tasknavigation";
    }

    @Override
    public Class<? extends TaskCenterNavigationEntity> getManagedEntityClass() {
        return TaskCenterNavigationEntityImpl.class;
    }

    /** 用户自定义的导航节点，按父子关系组装成树，返回顶层节点 */
    @Override
    public List<TaskCenterNavigationEntity> getNavigationByUserid(Long userId) {
        // Ordering by seq means roots and every child list keep seq order, since nodes are
        // appended in query order.
        List<TaskCenterNavigationEntity> all = findByQueryFilters(new QFilter[] { new QFilter("userId", "=", userId) },
                getSelectFields(), "seq");
        Map<Long, TaskCenterNavigationEntity> byId = new HashMap<>();
        // The first pass indexes every node by id, so a child can find its parent even when the
        // parent comes later in seq order.
        for (TaskCenterNavigationEntity e : all) {
            byId.put(e.getId(), e);
            if (e.getChildren() == null) {
                e.setChildren(new ArrayList<>());
            }
        }
        List<TaskCenterNavigationEntity> roots = new ArrayList<>();
        for (TaskCenterNavigationEntity e : all) {
            // A node whose parent id is empty or points outside this user's nodes becomes a root;
            // for ids 1, 2 (parent 1) and 3 (parent 9), the roots are 1 and 3 and node 1 gets
            // child 2.
            TaskCenterNavigationEntity parent = WfUtils.isEmpty(e.getParentid()) ? null : byId.get(e.getParentid());
            if (parent == null) {
                roots.add(e);
            } else {
                parent.getChildren().add(e);
            }
        }
        return roots;
    }
}
