/*
 * Workflow role entity backed by a DynamicObject of type wf_role. Plain fields read and write the
 * wrapped object directly. The org-unit and manager getters accept either a loaded reference
 * object or a raw Long id. getPersistentState builds a map of the role's fields, including a
 * per-row copy of the member entries, for the base entity machinery.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * description: 流程角色 实体类
 *
 */

public class RoleEntityImpl extends AbstractEntity implements RoleEntity, Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public RoleEntityImpl() {
		
	}

	public RoleEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}
	
	@Override
	@SimplePropertyAttribute(name = "id")  
	public Long getId() {
		// normalizeId converts the stored long; the ternary returns the same value either way.
		Long ret = normalizeId(dynamicObject.getLong("id"));
		return ret==null?null:ret;
	}

	@Override
	@SimplePropertyAttribute(name = "number")  
	public String getNumber() {
		return dynamicObject.getString("number");
	}
	
	@Override
	public void setNumber(String number) {
		dynamicObject.set("number", number);
	}
	
	@Override
	@SimplePropertyAttribute(name = "name")  
	public String getName() {
		return dynamicObject.getString("name");
	}
	
	@Override
	public void setName(String name) {
		dynamicObject.set("name", name);
	}
	
	@Override
	@SimplePropertyAttribute(name = "orgUnit")  
	public Long getOrgUnit() {
		Object orgUnit = dynamicObject.get("orgUnit");
		if(orgUnit instanceof DynamicObject) {
			return ((DynamicObject) orgUnit).getLong("id");
		}
		if(orgUnit instanceof Long) {
			return (Long)orgUnit;
		}
		return 0L;
	}
	
	@Override
	public void setOrgUnit(Long orgUnit) {
		dynamicObject.set("orgUnit", orgUnit);
	}
	
	
	@Override
	@SimplePropertyAttribute(name = "manager")  
	public Long getManager() {
		Object manager = dynamicObject.get("manager");
		if(manager instanceof DynamicObject) {
			return ((DynamicObject) manager).getLong("id");
		}
		if(manager instanceof Long) {
			return (Long)manager;
		}
		return 0L;
	}

	@Override
	public void setManager(Long manager) {
		dynamicObject.set("manager", manager);
	}
	
	@Override
	@SimplePropertyAttribute(name = "description")  
	public String getDescription() {
		return dynamicObject.getString("description");
	}
	
	@Override
	public void setDescription(String description) {
		dynamicObject.set("description", description);
	}

	@Override
	@SimplePropertyAttribute(name = "useCount")  
	public Integer getUseCount() {
		// getInt returns a primitive that is boxed here, so this getter is not expected to yield
		// null.
		return dynamicObject.getInt("useCount");
	}
	
	@Override
	public void setUseCount(Integer useCount) {
		dynamicObject.set("useCount", useCount);
	}
	
	@Override
	public String getDynObjTypeName() {
		return "wf_role";
	}
	
	@Override
	public Object getPersistentState() {
		super.getPersistentState();
	    
	    Map<String,Object> state = new HashMap<>();
	    state.put("number", getNumber());
	    state.put("name", getName());
	    state.put("orgUnit", getOrgUnit());
	    state.put("manager", getManager());
	    state.put("description", getDescription());
		state.put("roleentry", getRoleEntryState());
		state.put("useCount", getUseCount());
	    return state;
	}
	
	/**
	 * Copies id, user, org, alternateType and alternateUser of each entry row into its own map, in
	 * collection order. Returns null, not an empty list, when the role has no entry collection.
	 */
	private List<Map<String,Object>> getRoleEntryState () {
		List<Map<String,Object>> roleEntryStates = null;
		if (this.getRoleEntry() != null) {
			roleEntryStates = new ArrayList<>();
			for (DynamicObject entry : this.getRoleEntry()) {
				Map<String, Object> state = new HashMap<>();
				state.put("id", entry.get("id"));
				state.put("user", entry.get("user"));
				state.put("org", entry.get("org"));
				state.put("alternateType", entry.get("alternateType"));
				state.put("alternateUser", entry.get("alternateUser"));
				roleEntryStates.add(state);
			}
		}
		return roleEntryStates;
	}
	
    @Override
    @SimplePropertyAttribute(name = "roleentry")
	public DynamicObjectCollection getRoleEntry() {
		return dynamicObject.getDynamicObjectCollection("roleentry");
	}
	
    @Override
    public void setRoleEntry(DynamicObjectCollection collection) {
    	dynamicObject.set("roleentry", collection);
	}

}
