/*
 * Contract for a workflow role: identifying number and name, organisation and manager references
 * as ids, a description, a use counter, and a collection of member entry rows.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * description: 流程角色 实体类
 *
 */

public interface RoleEntity extends Entity{

	String getNumber();
	
	void setNumber(String number);
	
	String getName();
	
	void setName(String name);
	
	Long getOrgUnit();
	
	void setOrgUnit(Long orgUnit);
	
	Long getManager();
	
	void setManager(Long manager);
	
	String getDescription();
	
	void setDescription(String description);
	
	/**
	 * Member rows of the role; each row carries user, org and alternate-user data read by the role
	 * manager and the persistent-state snapshot.
	 */
	public DynamicObjectCollection getRoleEntry();
	
	public void setRoleEntry(DynamicObjectCollection collection);
	
	Integer getUseCount();
	
	void setUseCount(Integer useCount);

}
