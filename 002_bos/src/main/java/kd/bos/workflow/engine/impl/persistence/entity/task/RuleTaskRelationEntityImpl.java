/*
 * Backs the rule-task link with a dynamic object of type wf_ruletaskrelation. Each accessor reads
 * or writes the field named by one of the constants, and each getter carries a
 * SimplePropertyAttribute with that same name. getPersistentState turns the values that are set
 * into a map keyed by those names.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class RuleTaskRelationEntityImpl extends AbstractEntity implements RuleTaskRelationEntity {

	/**
	 * Field names shared by the accessors, the persistent-state map and the manager's query
	 * filters, so renaming one changes all three.
	 */
	public static final String TASKID = "taskid";
	public static final String RULEID = "ruleid";
	public static final String MARKID = "markid";
	public static final String USERID = "userid";
	public static final String RULETYPE = "ruletype";
	public static final String PRIORITY = "priority"; 

	public RuleTaskRelationEntityImpl(DynamicObject dataEntity) {
		super(dataEntity);
	}
	
	public RuleTaskRelationEntityImpl() {
	}

	@Override
    public String getDynObjTypeName() {
        return "wf_ruletaskrelation";
    }

    @SimplePropertyAttribute(name = TASKID)
	@Override
	public Long getTaskid() {
		return dynamicObject.getLong(TASKID);
	}
	
	@Override
	public void setTaskid(Long taskId) {
		dynamicObject.set(TASKID, taskId);		
	}
	@SimplePropertyAttribute(name = RULEID)
	@Override
	public Long getRuleid() {
		return dynamicObject.getLong(RULEID);
	}

	@Override
	public void setRuleid(Long ruleid) {
		dynamicObject.set(RULEID, ruleid);
	}
	@SimplePropertyAttribute(name = RULETYPE)
	@Override
	public String getRuletype() {
		return dynamicObject.getString(RULETYPE);
	}

	@Override
	public void setRuletype(String ruletype) {
		dynamicObject.set(RULETYPE, ruletype);
	}
	@SimplePropertyAttribute(name = MARKID)
	@Override
	public Long getMarkid() {
		return dynamicObject.getLong(MARKID);
	}

	@Override
	public void setMarkid(Long markid) {
		dynamicObject.set(MARKID, markid);
	}
	@SimplePropertyAttribute(name = USERID)
	@Override
	public Long getUserid() {
		return dynamicObject.getLong(USERID);
	}

	@Override
	public void setUserid(Long userid) {
		dynamicObject.set(USERID, userid);
	}

	@SimplePropertyAttribute(name = PRIORITY)
	@Override
	public Integer getPriority() {
		return dynamicObject.getInt(PRIORITY);
	}

	@Override
	public void setPriority(Integer priority) {
		dynamicObject.set(PRIORITY, priority);
	}
	
    /**
     * Always holds id; every other field is added only when set, using WfUtils.isNotEmpty for the
     * ids and rule type but a plain null check for priority, so a priority of 0 is kept. Example:
     * a link with taskid 100 and a ruletype whose markid does not pass isNotEmpty yields a map
     * without markid.
     */
    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("id", getId());
        Long taskid = getTaskid();
    	if (WfUtils.isNotEmpty(taskid)) {
    		persistentState.put(TASKID, taskid); 
    	}
    	Long ruleid = getRuleid();
    	if (WfUtils.isNotEmpty(ruleid)) {
    		persistentState.put(RULEID, ruleid); 
    	}
    	String ruletype = getRuletype();
    	if (WfUtils.isNotEmpty(ruletype)) {
    		persistentState.put(RULETYPE, ruletype); 
    	}
    	
    	Long markid = getMarkid();
    	if (WfUtils.isNotEmpty(markid)) {
    		persistentState.put(MARKID, markid); 
    	}
    	Long userid = getUserid();
    	if (WfUtils.isNotEmpty(userid)) {
    		persistentState.put(USERID, userid); 
    	}
    	Integer priority = getPriority();
    	if (priority != null) {
    		persistentState.put(PRIORITY, priority); 
    	}
    	
        return persistentState;
    }
}
