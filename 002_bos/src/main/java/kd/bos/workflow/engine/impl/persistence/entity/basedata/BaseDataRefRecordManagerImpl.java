/*
 * Stores and removes base-data reference records through AbstractEntityManager's create, insert,
 * find and delete-by-filter calls. A single space in both activityid and property separates
 * scheme-level condition-rule references from node-attribute references. clearBaseDataRefRecord
 * deletes only rows where both columns differ from a space, while
 * clearSchemeCondRuleBaseDataRefRecord deletes only rows where both equal it, so each clear leaves
 * the other kind of row in place.
 */
package kd.bos.workflow.engine.impl.persistence.entity.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class BaseDataRefRecordManagerImpl extends AbstractEntityManager<BaseDataRefRecordEntity> implements BaseDataRefRecordManager {

    public BaseDataRefRecordManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends BaseDataRefRecordEntity> getManagedEntityClass() {
        // Concrete class the base manager instantiates for create and for loaded rows.
        return BaseDataRefRecordEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Selects id plus the seven record columns; a column left out here is not among the
        // selected fields.
        return "id," + BaseDataRefRecordConstants.PROCDEFID + "," + BaseDataRefRecordConstants.PROCNUM + ","
                + BaseDataRefRecordConstants.SCHEMEID + "," + BaseDataRefRecordConstants.VALUE + "," + BaseDataRefRecordConstants.TYPE + ","
                + BaseDataRefRecordConstants.ACTIVITYID + "," + BaseDataRefRecordConstants.PROPERTY;

    }

    @Override
    public void clearBaseDataRefRecord(Long procDefId, Long schemeId) {
        QFilter q1 = new QFilter(BaseDataRefRecordConstants.PROCDEFID, "=", procDefId);
        QFilter q2 = new QFilter(BaseDataRefRecordConstants.SCHEMEID, "=", schemeId);
        QFilter q3 = new QFilter(BaseDataRefRecordConstants.ACTIVITYID, "!=", " "); // 首先不能清除条件规则上的资料
        // Both conditions must hold, so a row with an activity id but a single-space property is
        // kept as well.
        QFilter q4 = new QFilter(BaseDataRefRecordConstants.PROPERTY, "!=", " ");
        QFilter[] qFilters = new QFilter[] { q1, q2, q3, q4 };
        deleteByFilters(qFilters);
    }

    @Override
    public void insertBaseDataRefRecord(Long procdefId, Long schemeId, String type, Long value, String activityId, String property, String procnum) {
        // create supplies a fresh entity; insert is called only after every field is set.
        BaseDataRefRecordEntity bdrrentity = create();
        bdrrentity.setProcdefId(procdefId);
        bdrrentity.setSchemeId(schemeId);
        bdrrentity.setType(type);
        bdrrentity.setValue(value);
        bdrrentity.setActivityId(activityId);
        bdrrentity.setProperty(property);
        bdrrentity.setProcnum(procnum);
        insert(bdrrentity);
    }

    @Override
    public List<BaseDataRefRecordEntity> getExistBaseDataRefs(String workflowRole, Long baseDataId) {

        // Filters on value alone, so records of any type sharing the same id are all returned.
        QFilter[] qFilters = new QFilter[] { new QFilter(BaseDataRefRecordConstants.VALUE, "=", baseDataId) };
        return findByQueryFilters(qFilters, BaseDataRefRecordConstants.PROCNUM, null);
    }

    @Override
    public void clearSchemeCondRuleBaseDataRefRecord(Long procDefId, Long schemeId, String type) {
        schemeId = schemeId == null ? 0L : schemeId; // 版本为空时按 0 处理
        QFilter q1 = new QFilter(BaseDataRefRecordConstants.PROCDEFID, "=", procDefId);
        // Example: a null schemeId became 0 above, so only rows stored with schemeid 0 are
        // deleted.
        QFilter q2 = new QFilter(BaseDataRefRecordConstants.SCHEMEID, "=", schemeId);
        // Restricting to one type keeps condition-rule references of other base-data types.
        QFilter q3 = new QFilter(BaseDataRefRecordConstants.TYPE, "=", type);
        QFilter q4 = new QFilter(BaseDataRefRecordConstants.ACTIVITYID, "=", " "); // 只清除条件规则上的资料
        QFilter q5 = new QFilter(BaseDataRefRecordConstants.PROPERTY, "=", " ");
        QFilter[] qFilters = new QFilter[] { q1, q2, q3, q4, q5 };
        deleteByFilters(qFilters);
    }

}
