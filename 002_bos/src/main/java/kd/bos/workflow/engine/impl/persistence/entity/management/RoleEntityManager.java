/*
 * Manager contract for workflow roles, adding membership checks by role id or role number.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * description: 流程角色 实体类管理
 *
 */

public interface RoleEntityManager extends EntityManager<RoleEntity>{
    
	boolean isUserBelongToRole(Long userId, Long roleId);
	
	boolean isUserBelongToRole(Long userId, String roleNumber);

}
