/*
 * Reads and deletes process-info records, which link workflow process definitions to schemes, and
 * lists the audit-flow definitions that still lack one. The helpers use two access paths.
 * Entity-style lookups and deletes go through the inherited query builder and QFilter helpers and
 * return ProcessInfoEntity objects. Raw SQL reads go against the workflow database route and build
 * lightweight detail entities directly from DataSet rows. Batch and grouping helpers let callers
 * pass long id lists without one oversized query.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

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
import kd.bos.workflow.engine.management.batchsetting.BatchSettingUtil;

/**
 * description: 流程信息管理类
 *
 */
public class ProcessInfoEntityManagerImpl extends AbstractEntityManager<ProcessInfoEntity>
		implements ProcessInfoEntityManager {

	/**
	 * Header columns loaded by the batched lookup in findProcessInfos; unlike getSelectFields it
	 * leaves out orgid and all detail columns.
	 */
	private String fields = String.format("%s,%s,%s,%s", //
			"procdefid", "schemeid", "resourceid", "schemetype");
	/**
	 * Detail (entry) columns, prefixed with the entry name so they load with the header row;
	 * shared by getSelectFields and the scheme-id lookup.
	 */
	private String entryFields = "details.activityid,details.activityname,details.activitynumber,details.activitytype,details.activitytypename,details.activityentityid";

	public ProcessInfoEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends ProcessInfoEntity> getManagedEntityClass() {
		return ProcessInfoEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		return "procdefid,schemeid,schemetype,orgid,resourceid," + entryFields;
	}

	@Override
	public List<Long> findToBeInitializedProcDefIds(boolean includeOngoing) {
		List<Long> procDefIds = new ArrayList<>(32);
		String sql = "SELECT DISTINCT FID FROM T_WF_PROCDEF WHERE FENABLE = 'enable' AND FTYPE = 'AuditFlow' AND FID NOT IN (SELECT FPROCDEFID FROM T_WF_PROCESSINFO);";
		try (DataSet ds = DB.queryDataSet("wf.engine.batchsetting.findToBeInitialized", DBRoute.workflow, sql);) {
			Iterator<Row> iter = ds.iterator();
			Row row = null;
			while (iter.hasNext()) {
				row = iter.next();
				procDefIds.add(row.getLong("FID"));
			}
		}
		// Adds disabled audit flows; the inner join keeps only definitions with execution rows,
		// so this narrows to flows with ongoing executions.
		if (includeOngoing) {
			sql = "SELECT DISTINCT P.FID PFID FROM T_WF_PROCDEF P INNER JOIN T_WF_EXECUTION E ON E.FPROCDEFID = P.FID WHERE P.FENABLE = 'disable' AND P.FTYPE = 'AuditFlow';";
			try (DataSet ds = DB.queryDataSet("wf.engine.batchsetting.findToBeInitializedIncludeOngoing",
					DBRoute.workflow, sql);) {
				Iterator<Row> iter = ds.iterator();
				Row row = null;
				while (iter.hasNext()) {
					row = iter.next();
					procDefIds.add(row.getLong("PFID"));
				}
			}
		}
		// A long argument cannot narrow to int, so this boxes to Long and calls remove(Object),
		// dropping the first element equal to that id rather than removing by index.
		procDefIds.remove(886006942529487872L);
		return procDefIds;
	}

	@Override
	public List<ProcessInfoEntity> findProcessInfoEntities(List<Long> ids) {
		int size = ids.size();
		int batchSize = 200;
		List<ProcessInfoEntity> entities = new ArrayList<>(size);
		int count = size / batchSize;
		int remainder = size % batchSize;
		int index = 0;
		List<Long> batchIds = null;
		for (int i = 0; i < count; i++) {
			batchIds = ids.subList(index, index + batchSize);
			entities.addAll(findProcessInfos(batchIds));
			index += batchSize;
		}
		if (remainder > 0) {
			batchIds = ids.subList(index, index + remainder);
			entities.addAll(findProcessInfos(batchIds));
		}
		return entities;
	}

	/**
	 * One IN query for a single slice. Only the header columns in fields are selected, so returned
	 * entities carry no orgid or details.
	 */
	private List<ProcessInfoEntity> findProcessInfos(List<Long> infoIds) {
		EntityQueryBuilder<ProcessInfoEntity> queryBuilder = createQueryBuilder();
		queryBuilder.addFilter("id", "in", infoIds);
		queryBuilder.setSelectFields(fields);
		return findByQueryBuilder(queryBuilder);
	}

	@Override
	public ProcessInfoEntity findProcessInfoWithDetailsBySchemeId(Long schemeId) {
		QFilter[] filters = new QFilter[] { //
				new QFilter("schemeid", "=", schemeId)//
		};
		List<ProcessInfoEntity> processInfos = findByQueryFilters(filters,
				String.format("id,orgid,%s", entryFields), null);
		if (processInfos != null && !processInfos.isEmpty()) {
			return processInfos.get(0);
		}
		return null;
	}

	@Override
	public List<ProcessInfoDetailEntity> findFilteredProcessInfoDetailEntities(List<Long> detailIds) {
		List<ProcessInfoDetailEntity> entities = new ArrayList<>(detailIds.size());
		String inCondition = BatchSettingUtil.getInCondition(detailIds);
		String sql = String.format("SELECT FID,FACTIVITYID FROM T_WF_PROCESSINFODETAIL WHERE FENTRYID IN %s ;", inCondition);
		ProcessInfoDetailEntity entity = null;
		try (DataSet ds = DB.queryDataSet("wf.engine.batchsetting.findFilteredActivityIds", DBRoute.workflow, sql);) {
			Iterator<Row> iter = ds.iterator();
			Row row = null;
			while (iter.hasNext()) {
				row = iter.next();
				entity = new ProcessInfoDetailEntityImpl();
				entity.setProcessInfoId(row.getLong("FID"));
				entity.setActivityId(row.getString("FACTIVITYID"));
				entities.add(entity);
			}
		}
		return entities;
	}

	@Override
	public Map<Long, List<ProcessInfoDetailEntity>> findCustomSchemeActivities(List<Long> customSchemeInfoIds) {
		Map<Long,List<ProcessInfoDetailEntity>> activitiesMap = new HashMap<>(customSchemeInfoIds.size());
		String inCondition = BatchSettingUtil.getInCondition(customSchemeInfoIds);
		ProcessInfoDetailEntity entity = null;
		List<ProcessInfoDetailEntity> activities = null;
		String sql = String.format("SELECT FID,FACTIVITYID,FACTIVITYTYPE FROM T_WF_PROCESSINFODETAIL WHERE FID IN %s ;", inCondition);
		try (DataSet ds = DB.queryDataSet("wf.engine.batchsetting.findCustomSchemeActivityIds", DBRoute.workflow, sql);) {
			Iterator<Row> iter = ds.iterator();
			Row row = null;
			Long fid = null;
			while (iter.hasNext()) {
				row = iter.next();
				fid = row.getLong("FID");
				// Creates the list lazily on the first row for a given FID; later rows for the
				// same FID append to it.
				activities = activitiesMap.get(fid);
				if (activities == null ) {
					activities = new ArrayList<>(32);
					activitiesMap.put(fid, activities);
				}
				entity = new ProcessInfoDetailEntityImpl();
				entity.setProcessInfoId(fid);
				entity.setActivityId(row.getString("FACTIVITYID"));
				entity.setActivityType(row.getString("FACTIVITYTYPE"));
				activities.add(entity);
			}
		}
		return activitiesMap;
	}

	@Override
	public void deleteProcessInfoByProcDefId(Long procDefId) {
		if (procDefId == null) {
			return;
		}
		QFilter[] filters = new QFilter[] { //
				new QFilter("procdefid", "=", procDefId)//
		};
		deleteByFilters(filters);
	}

	@Override
	public void deleteProcessInfoBySchemeId(Long schemeId) {
		if (schemeId == null) {
			return;
		}
		QFilter[] filters = { //
				new QFilter("schemeid", "=", schemeId)//
		};
		deleteByFilters(filters);
	}

	@Override
	public boolean isInitialized(Long procDefId) {
		if (procDefId == null) {
			return true;
		}
		QFilter[] filters = { //
				new QFilter("procdefid", "=", procDefId)//
		};
		long count = countByFilter("id",filters, false);
		return count > 0;
	}
}
