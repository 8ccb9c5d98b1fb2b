/*
 * Loads page-attribute config rows for one process definition, task node and page. It can narrow
 * them to rows that change the field's default behaviour.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class BillPageAttributeConfigEntityManagerImpl extends AbstractEntityManager<BillPageAttributeConfigEntity> implements BillPageAttributeConfigEntityManager {

    public BillPageAttributeConfigEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_billpageattrcfg";
    }

    @Override
    public Class<? extends BillPageAttributeConfigEntity> getManagedEntityClass() {
        return BillPageAttributeConfigEntityImpl.class;
    }

    @Override
    public List<BillPageAttributeConfigEntity> findEntitysByProcdefidAndTaskdefid(Long procdefId, String taskdefId,
            String pageNumber, boolean onlyConfigured) {
        // All three filters must match: procdefid, taskdefid and pagenumber.
        List<BillPageAttributeConfigEntity> list = findByQueryFilters(new QFilter[] { new QFilter("procdefid", "=", procdefId),
                new QFilter("taskdefid", "=", taskdefId), new QFilter("pagenumber", "=", pageNumber) });
        // With onlyConfigured false, every matching row comes back, including fields that are
        // visible and editable.
        if (!onlyConfigured) {
            return list;
        }
        List<BillPageAttributeConfigEntity> configured = new ArrayList<>();
        for (BillPageAttributeConfigEntity e : list) {
            // A row is kept if hidden or not editable. For example, hide=false and modify=true is
            // dropped, while hide=false and modify=false is kept.
            if (e.isHide() || !e.isModify()) {
                configured.add(e);
            }
        }
        return configured;
    }
}
