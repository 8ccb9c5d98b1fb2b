/*
 * Queries wf_dynconfscheme records through the inherited filter helpers, building each lookup from
 * QFilter conditions on id, processdefinitionid or isdefault. It follows one parent link to
 * resolve a scheme's JSON resource.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class DynamicConfigSchemeEntityManagerImpl extends AbstractEntityManager<DynamicConfigSchemeEntity> implements DynamicConfigSchemeEntityManager {

    public DynamicConfigSchemeEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_dynconfscheme";
    }

    @Override
    public Class<? extends DynamicConfigSchemeEntity> getManagedEntityClass() {
        return DynamicConfigSchemeEntityImpl.class;
    }

    private static final String PROC_DEF_ID = "processdefinitionid";

    @Override
    public List<DynamicConfigSchemeEntity> findSchemesByIds(String fields, List<Long> schemeIds) {
        // fields selects the properties to load, and matching is done on the id column against the
        // given list.
        return findByQueryFilters(new QFilter[] { new QFilter("id", "in", schemeIds) }, fields);
    }

    @Override
    public DynamicConfigSchemeEntity getDefaultSchemeByProcDefId(Long procDefId) {
        List<DynamicConfigSchemeEntity> list = findByQueryFilters(new QFilter[] { new QFilter(PROC_DEF_ID, "=", procDefId),
                new QFilter("isdefault", "=", Boolean.TRUE) });
        // If several schemes for the definition are marked default, the first in query order is
        // returned. If none is, the result is null.
        return list.isEmpty() ? null : list.get(0);
    }

    /** 上级方案的 JSON 资源id；没有上级方案时取本方案的 */
    @Override
    public Long getParentSchemeResourceId(Long schemeId) {
        DynamicConfigSchemeEntity scheme = findById(schemeId);
        if (scheme == null) {
            return null;
        }
        // Only one level is followed. For scheme 10 with parent 5, parent 5's resource id is
        // returned even if 5 has its own parent. If 5 cannot be found, scheme 10's own resource id
        // is used instead.
        if (WfUtils.isNotEmpty(scheme.getParentSchemeId())) {
            DynamicConfigSchemeEntity parent = findById(scheme.getParentSchemeId());
            if (parent != null) {
                return parent.getJsonResourceId();
            }
        }
        return scheme.getJsonResourceId();
    }

    /** 流程定义的方案；onlyDefaultFirst 为真时默认方案排在最前 */
    @Override
    public List<DynamicConfigSchemeEntity> getSchemesByProcDefId(Long procDefId, String fields, boolean defaultFirst) {
        // A descending sort on isdefault is requested only when defaultFirst is true. Otherwise
        // the order is left to the query.
        return findByQueryFilters(new QFilter[] { new QFilter(PROC_DEF_ID, "=", procDefId) }, fields,
                defaultFirst ? "isdefault desc" : null);
    }
}
