/*
 * Backs the org type contract with a dynamic object of type "wf_orgtype". Scalar getters and
 * setters go straight to its "number", "name", "description" and "status" properties, while entry
 * rows live in its "entryentity" collection. getOrgTypeEntryEntities copies each row into a fresh
 * OrgTypeEntryEntity and caches the collection reference on first use. setOrgTypeEntryEntities
 * works the other way, clearing the collection and writing one row per entry. getPersistentState
 * gathers the non-null values into a map and refreshes that cache first.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 组织类型 实现类
 * 
 */
public class OrgTypeEntityImpl extends AbstractEntity implements OrgTypeEntity, Serializable {

	private static final long serialVersionUID = 1L;

  	/**
  	 * Snapshot of the "entryentity" rows, filled by getPersistentState or, if still empty,
  	 * by the first call to getOrgTypeEntryEntities.
  	 */
  	private DynamicObjectCollection dynamicObjectCollection;
	
	public OrgTypeEntityImpl() {
		
	}
	
	/**
	 * Wraps an existing dynamic object; every accessor reads and writes through it.
	 */
	public OrgTypeEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}
	
	/**
	 * Leaves null values out of the map, so an unset field is absent rather than mapped to null;
	 * the enable flag goes in under "status", the property it is stored in.
	 */
	@Override
	public Object getPersistentState() {
		Map<String, Object> persistentState = new HashMap<String, Object>();
		
		String number = getNumber();
		if (null != number) {
			persistentState.put("number", number);
		}
		
		ILocaleString name = getName();
		if (null != name) {
			persistentState.put("name", name);
		}
		
		ILocaleString description = getDescription();
		if (null != description) {
			persistentState.put("description", description);
		}

		Boolean enable = isEnable();
		if (null != enable) {
			persistentState.put("status", enable);
		}
		
		// 缓存分录集合，供 getOrgTypeEntryEntities 读取
		Object doc = dynamicObject.get("entryentity");
		// A non-collection value leaves the cache unchanged.
		if (null != doc && DynamicObjectCollection.class.isInstance(doc)) {
			// Replacing the cache here makes the entry list below reflect the object's current
			// collection rather than one read earlier.
			dynamicObjectCollection = (DynamicObjectCollection) doc;
		}
		
		// Entries are put only when at least one exists; an empty or null list adds no
		// "entryentity" key.
		List<OrgTypeEntryEntity> orgTypeEntryEntities = getOrgTypeEntryEntities();
		if(null != orgTypeEntryEntities && 0 !=orgTypeEntryEntities.size()){
			persistentState.put("entryentity", orgTypeEntryEntities);
		}
		
		return persistentState;
	}

	@Override
	public String getDynObjTypeName() {
	    // Same type name that OrgTypeEntityManagerImpl returns from getEntityName.
	    return "wf_orgtype";
	}

	@Override
	@SimplePropertyAttribute(name = "number")
	public String getNumber() {
		return dynamicObject.getString("number");
	}
	
	@Override
	public void setNumber(String number) {
		this.dynamicObject.set("number", number);
	}

	@Override
	@SimplePropertyAttribute(name = "name")
	public ILocaleString getName() {
		return dynamicObject.getLocaleString("name");
	}

	@Override
	public void setName(ILocaleString name) {
		this.dynamicObject.set("name", name);
		
	}

	@Override
	@SimplePropertyAttribute(name = "description")
	public ILocaleString getDescription() {
		return dynamicObject.getLocaleString("description");
	}

	@Override
	public void setDescription(ILocaleString description) {
		this.dynamicObject.set("description", description);
	}

	@Override
	@SimplePropertyAttribute(name = "status")
	public Boolean isEnable() {
		// The enable flag has no property of its own; it is the "status" property, which
		// getPersistentState also uses.
		return dynamicObject.getBoolean("status");
	}

	@Override
	public void setEnable(Boolean enable) {
		this.dynamicObject.set("status", enable);
	}

	@Override
	@SimplePropertyAttribute(name = "entryentity")
	public List<OrgTypeEntryEntity> getOrgTypeEntryEntities() {
		List<OrgTypeEntryEntity> entities = new ArrayList<OrgTypeEntryEntity>();
		
		// Reads the collection only while no cache exists, and after that reuses the cached
		// reference; a non-collection value leaves the cache null, so the next call tries again.
		if (null == dynamicObjectCollection) {
			Object doc = dynamicObject.get("entryentity");
			if (DynamicObjectCollection.class.isInstance(doc)) {
				dynamicObjectCollection = (DynamicObjectCollection) doc;
			}
		}
		
		// Returns an empty list, never null, when there are no rows.
		if(null == dynamicObjectCollection || 0 == dynamicObjectCollection.size()){
			return entities;
		}
			
		OrgTypeEntryEntity entity = null;
		// Builds new objects on each call, one per row and in row order; for example, two rows
		// with orgids 10 and 20 yield a two-element list with those ids, and edits to the returned
		// objects do not touch the rows.
		for(DynamicObject obj : dynamicObjectCollection){
			entity =  new OrgTypeEntryEntity();
			// The org id is read from the "orgid_id" property, the same one
			// setOrgTypeEntryEntities writes.
			entity.setOrgid(obj.getLong("orgid_id"));
			entity.setOrgnumber(obj.getString("orgnumber"));
			entity.setIncludesubordinate(obj.getBoolean("includesubordinate"));
			entities.add(entity);
		}
		
		return entities;
	}

	@Override
	public void setOrgTypeEntryEntities(List<OrgTypeEntryEntity> orgTypeEntryEntities) {
		// Clears first so the call replaces the rows rather than adding to them; a null argument
		// leaves the collection empty.
		DynamicObjectCollection rows = this.dynamicObject.getDynamicObjectCollection("entryentity");
		rows.clear();
		if (null != orgTypeEntryEntities) {
			for (OrgTypeEntryEntity entity : orgTypeEntryEntities) {
				DynamicObject row = rows.addNew();
				row.set("orgid_id", entity.getOrgid());
				row.set("orgnumber", entity.getOrgnumber());
				row.set("includesubordinate", entity.isIncludesubordinate());
			}
		}
	}

	@Override
	public String toString() {
		return "OrgTypeEntity [id=" + getId() + "]";
	}
}
