/*
 * Reads, inserts and deletes rule-task links in the wf_ruletaskrelation entity. Each finder pairs
 * an EntityQueryBuilder with a parameter map of the same field values and hands both to getList
 * with its own cache matcher. insert runs the five-field finder first and skips the write when a
 * match exists, so inserting the same link twice stores one row. The delete methods pass QFilter
 * arrays to deleteByFilters and remove every matching row in one call.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.RuleTaskRelationsByFieldTypeMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.RuleTaskRelationsByTaskIdAndTypeMatcher;

public class RuleTaskRelationEntityManagerImpl extends AbstractEntityManager<RuleTaskRelationEntity> implements RuleTaskRelationEntityManager {

	/**
	 * Matcher for the task, type and user lookup in getRelationEntityByTaskIdAndType.
	 */
	protected CachedEntityMatcher<RuleTaskRelationEntity> cachedEntityMatcher = new RuleTaskRelationsByTaskIdAndTypeMatcher();
	/**
	 * Matcher for the five-field lookup in getRelationEntityByParams, and therefore for the
	 * duplicate check in insert.
	 */
	protected CachedEntityMatcher<RuleTaskRelationEntity> insertCachedEntityMatcher = new RuleTaskRelationsByFieldTypeMatcher();

	public RuleTaskRelationEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends RuleTaskRelationEntity> getManagedEntityClass() {
		return RuleTaskRelationEntityImpl.class;
	}

	/**
	 * Lists the six link fields; id is not among them.
	 */
	@Override
	public String getSelectFields() {
		return new StringBuilder(256).append("taskid,").append("ruleid,").append("ruletype,").append("markid,")
				.append("userid,").append("priority").toString();
	}

	@Override
	public String getEntityName() {
		return "wf_ruletaskrelation";
	}

	/**
	 * Returns the first matching link, or null when getList returns null or an empty list; when
	 * several links match, the one returned depends on the order getList yields.
	 */
	@Override
	public RuleTaskRelationEntity getRelationEntityByTaskIdAndType(Long taskId, String type, Long userId) {

		EntityQueryBuilder<RuleTaskRelationEntity> eb =

				createQueryBuilder().addFilter(RuleTaskRelationEntityImpl.TASKID, "=", taskId)
						.addFilter(RuleTaskRelationEntityImpl.RULETYPE, "=", type)
						.addFilter(RuleTaskRelationEntityImpl.USERID, userId);

		Map<String, Object> map = new HashMap<>();

		map.put(RuleTaskRelationEntityImpl.TASKID, taskId);
		map.put(RuleTaskRelationEntityImpl.RULETYPE, type);
		map.put(RuleTaskRelationEntityImpl.USERID, userId);

		List<RuleTaskRelationEntity> entitys = getList(eb, cachedEntityMatcher, map, true);

		if (entitys != null && entitys.size() > 0) {
			return entitys.get(0);
		}

		return null;
	}

	/**
	 * All five values are used as equality filters and are also put in the map for
	 * insertCachedEntityMatcher.
	 */
	@Override
	public List<RuleTaskRelationEntity> getRelationEntityByParams(String type, Long taskId, Long markid, Long userid,
			Long ruleid) {
		EntityQueryBuilder<RuleTaskRelationEntity> eb =

				createQueryBuilder().addFilter(RuleTaskRelationEntityImpl.TASKID, "=", taskId)
						.addFilter(RuleTaskRelationEntityImpl.USERID, "=", userid)
						.addFilter(RuleTaskRelationEntityImpl.RULEID, "=", ruleid)
						.addFilter(RuleTaskRelationEntityImpl.RULETYPE, "=", type)
						.addFilter(RuleTaskRelationEntityImpl.MARKID, "=", markid);

		Map<String, Object> map = new HashMap<>();

		map.put(RuleTaskRelationEntityImpl.TASKID, taskId);
		map.put(RuleTaskRelationEntityImpl.RULETYPE, type);
		map.put(RuleTaskRelationEntityImpl.MARKID, markid);
		map.put(RuleTaskRelationEntityImpl.USERID, userid);
		map.put(RuleTaskRelationEntityImpl.RULEID, ruleid);

		return getList(eb, insertCachedEntityMatcher, map, true);

	}

	/**
	 * Duplicate guard: when an existing link has the same rule type, task, mark, user and rule id,
	 * the method returns without writing. A difference in any one of the five lets super.insert
	 * run; priority is not part of the check, so a link differing only by priority is skipped.
	 */
	@Override
	public void insert(RuleTaskRelationEntity entity) {

		List<RuleTaskRelationEntity> entitys=this.getRelationEntityByParams(entity.getRuletype(), entity.getTaskid(), entity.getMarkid(),entity.getUserid(),entity.getRuleid());
		if(entitys==null||entitys.isEmpty()) {
			super.insert(entity);
		}
	}

	/**
	 * Removes every link of the task with that rule type, for all users.
	 */
	@Override
	public void deleteEntitiesByTaskIdAndType(Long taskId, String type) {

		QFilter q1 = new QFilter(RuleTaskRelationEntityImpl.TASKID, "=", taskId);
		QFilter q2 = new QFilter(RuleTaskRelationEntityImpl.RULETYPE, "=", type);
		QFilter[] qFilters = { q1, q2 };
		super.deleteByFilters(qFilters);

	}
	/**
	 * uids feeds an "in" filter, so one call clears the task's links for all listed users,
	 * whatever their rule type.
	 */
	@Override
	public void deleteEntitiesByTaskIdAndUid(Long taskId, List<Long>uids) {

		QFilter q1 = new QFilter(RuleTaskRelationEntityImpl.TASKID, "=", taskId);
		QFilter q2 = new QFilter(RuleTaskRelationEntityImpl.USERID, "in", uids);
		QFilter[] qFilters = { q1, q2 };
		super.deleteByFilters(qFilters);

	}

	/**
	 * userId is parsed with Long.valueOf, so a null or non-numeric string throws
	 * NumberFormatException before anything is deleted.
	 */
	@Override
	public void deleteEntitiesByTaskIdAndTypeAndUserId(Long taskId, String type, String userId) {

		QFilter q1 = new QFilter(RuleTaskRelationEntityImpl.TASKID, "=", taskId);
		QFilter q2 = new QFilter(RuleTaskRelationEntityImpl.RULETYPE, "=", type);
		QFilter q3 = new QFilter(RuleTaskRelationEntityImpl.USERID, "=", Long.valueOf(userId));
		QFilter[] qFilters = { q1, q2, q3 };
		super.deleteByFilters(qFilters);

	}

	/**
	 * Same parsing as above; removes the user's links on the task across all rule types.
	 */
	@Override
	public void deleteEntitiesByTaskIdAndUserId(Long taskId, String userId) {

		QFilter q1 = new QFilter(RuleTaskRelationEntityImpl.TASKID, "=", taskId);
		QFilter q3 = new QFilter(RuleTaskRelationEntityImpl.USERID, "=", Long.valueOf(userId));
		QFilter[] qFilters = { q1, q3 };
		super.deleteByFilters(qFilters);

	}

}
