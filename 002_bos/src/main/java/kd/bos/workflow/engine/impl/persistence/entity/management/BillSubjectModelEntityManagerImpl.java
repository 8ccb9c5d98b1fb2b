/*
 * Binds the generic entity manager to wf_billsubjectmodel and finds a bill's subject settings by
 * entity number.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class BillSubjectModelEntityManagerImpl extends AbstractEntityManager<BillSubjectModelEntity> implements BillSubjectModelEntityManager {

    public BillSubjectModelEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_billsubjectmodel";
    }

    @Override
    public Class<? extends BillSubjectModelEntity> getManagedEntityClass() {
        return BillSubjectModelEntityImpl.class;
    }

    @Override
    public BillSubjectModelEntity findBillSubjectByEntityNumber(String entityNumber) {
        // Filters on entityNumber alone.
        List<BillSubjectModelEntity> list = findByQueryFilters(new QFilter[] { new QFilter("entityNumber", "=", entityNumber) });
        // Gives null when nothing matches. If several rows match, only the first in the returned
        // list is used.
        return list.isEmpty() ? null : list.get(0);
    }
}
