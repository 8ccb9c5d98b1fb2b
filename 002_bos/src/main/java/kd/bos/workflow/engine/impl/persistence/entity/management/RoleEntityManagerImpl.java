/*
 * Manages wf_role entities and answers whether a user is a member of a role. Both public
 * membership checks first load the role, by id or by number, with the select fields that include
 * the entry user reference. They then delegate to one private scan over the role's entry rows,
 * comparing each row's user id with the given user.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * description: 流程角色 实体类管理
 *
 */

public class RoleEntityManagerImpl extends AbstractEntityManager<RoleEntity> implements RoleEntityManager {
    
	public RoleEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public RoleEntity create() {
		return new RoleEntityImpl();
	}

	@Override
	public RoleEntity create(DynamicObject dynamicObject) {
		return new RoleEntityImpl(dynamicObject);
	}

	@Override
	public Class<? extends RoleEntity> getManagedEntityClass() {
		return RoleEntityImpl.class;
	}
	
	@Override
	public String getSelectFields() {
		// The roleentry.* columns must be loaded for membership checks; the entry user is read
		// back as a reference object with an id.
		return "id, number, name, orgUnit, usecount,  manager, description, roleentry.org, roleentry.user, roleentry.alternatetype, roleentry.alternateuser,roleentry.userposition";
	}

	@Override
	public String getEntityName() {
		return "wf_role";
	}

	@Override
	public boolean isUserBelongToRole(Long userId, Long roleId) {
		RoleEntity roleEntity = this.findById(roleId);
		return this.isUserBelongToRole(userId, roleEntity);
	}

	@Override
	public boolean isUserBelongToRole(Long userId, String roleNumber) {
		// An empty user id or blank role number returns false without querying.
		if(WfUtils.isEmpty(userId) || WfUtils.isEmptyString(roleNumber)) {
			return false;
		}
        EntityQueryBuilder<RoleEntity> queryBuilder = new EntityQueryBuilder<RoleEntity>(getEntityName(), getSelectFields());
        queryBuilder.addFilter("number", roleNumber);
        // Takes a single role matching the number; when none is found the scan below receives null
        // and returns false.
        RoleEntity roleEntity = this.findOneByCondition(queryBuilder);
        return this.isUserBelongToRole(userId, roleEntity);
	}
	
	/**
	 * Returns true on the first entry whose user reference has a non-empty id equal to userId.
	 * Entries with no user are skipped, and a null role returns false. equals compares Long
	 * values, so a null userId never matches.
	 */
	private boolean isUserBelongToRole(Long userId, RoleEntity roleEntity) {
		if(roleEntity != null) {
			Long roleUserId;
			DynamicObjectCollection col = roleEntity.getRoleEntry();
			for(DynamicObject obj : col) {
				DynamicObject user = (DynamicObject) obj.get("user");
				if(user != null) {
					roleUserId = user.getLong("id");
					if(WfUtils.isNotEmpty(roleUserId) && roleUserId.equals(userId)) {
						return true;
					}
				}
			}
		}
		return false;
	}

}
