/*
 * Accessors of a link record that ties a task to a rule, together with a rule type, a mark id, a
 * user id and a priority; the implementation keeps each value in a dynamic object field.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 规则与任务的关联实体信息
 */
public interface RuleTaskRelationEntity extends Entity {
	
    public Long getTaskid();

    public void setTaskid(Long taskid);

    public Long getRuleid();

    public void setRuleid(Long ruleid);

    public String getRuletype();

    public void setRuletype(String ruletype);

    public Long getMarkid();

    public void setMarkid(Long markid);

    public Long getUserid();

    public void setUserid(Long userid);

    public Integer getPriority();

    public void setPriority(Integer priority);
}
