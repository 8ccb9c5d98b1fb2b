/*
 * Declares the lookups and bulk deletes for rule-task links on top of the generic entity manager,
 * each keyed by task id combined with rule type, user id, mark id or rule id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 规则与任务的关联实体信息操作
 */
public interface RuleTaskRelationEntityManager extends EntityManager<RuleTaskRelationEntity> {

	
	/**
	 * 根据taskId、类型和用户id查询
	 * @param taskId
	 * @param type
	 * @param userId
	 * @return
	 */
	public RuleTaskRelationEntity getRelationEntityByTaskIdAndType(Long taskId,String type,Long userId);
	
	/**
	 * Argument order is rule type first, then task, mark, user and rule id, unlike the field order
	 * used elsewhere.
	 */
	public List<RuleTaskRelationEntity> getRelationEntityByParams(String ruletype,Long taskid,Long markid,Long userid,Long ruleid);
	
	void deleteEntitiesByTaskIdAndType(Long taskId, String type);
	
	/**
	 * User ids come in as strings here but as a list of Long in deleteEntitiesByTaskIdAndUid.
	 */
	void deleteEntitiesByTaskIdAndUserId(Long taskId, String userId);
	
	void deleteEntitiesByTaskIdAndTypeAndUserId(Long taskId, String type, String userId);
	
	void deleteEntitiesByTaskIdAndUid(Long taskId, List<Long> userIds);
	
}
