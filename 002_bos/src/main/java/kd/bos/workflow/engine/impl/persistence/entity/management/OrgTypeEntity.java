/*
 * Contract for an org type record: a code, a localized name and description, an enable flag, and a
 * list of entries, each naming an org.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 
 * 组织类型实体
 */
public interface OrgTypeEntity extends Entity {

	String getNumber();
	
	void setNumber(String number);
	
	ILocaleString getName();
	
	void setName(ILocaleString name);
	
	ILocaleString getDescription();
	
	void setDescription(ILocaleString description);
	
	Boolean isEnable();
	
	void setEnable(Boolean enable);
	
	/**
	 * 获取组织类型分录
	 */
	List<OrgTypeEntryEntity> getOrgTypeEntryEntities();
	
	/**
	 * In OrgTypeEntityImpl this replaces all existing entries, and a null list leaves none.
	 */
	void setOrgTypeEntryEntities(List<OrgTypeEntryEntity> orgTypeEntryEntities);
}
