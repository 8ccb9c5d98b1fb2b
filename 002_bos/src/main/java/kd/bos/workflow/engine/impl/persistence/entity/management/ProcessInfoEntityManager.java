/*
 * Declares lookups and deletions for process info records. It covers definitions still to be
 * initialized, records by id, a record with details by scheme, filtered and custom-scheme
 * activities, removal by definition or by scheme, and a check for whether a definition is
 * initialized.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public interface ProcessInfoEntityManager extends EntityManager<ProcessInfoEntity> {
    List<Long> findToBeInitializedProcDefIds(boolean includeOngoing);
    List<ProcessInfoEntity> findProcessInfoEntities(List<Long> ids);
    ProcessInfoEntity findProcessInfoWithDetailsBySchemeId(Long schemeId);
    List<ProcessInfoDetailEntity> findFilteredProcessInfoDetailEntities(List<Long> detailIds);
    Map<Long, List<ProcessInfoDetailEntity>> findCustomSchemeActivities(List<Long> customSchemeInfoIds);
    void deleteProcessInfoByProcDefId(Long procDefId);
    void deleteProcessInfoBySchemeId(Long schemeId);
    boolean isInitialized(Long procDefId);
}
