/*
 * Declares a task-center navigation node: display fields such as name, number, count and two image
 * sources, a parent id, a child list and a linked rule entity, which has only a getter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface TaskCenterNavigationEntity extends Entity {

    List<TaskCenterNavigationEntity> getChildren();

    Integer getCount();

    String getHoverImgSrc();

    String getImgSrc();

    ILocaleString getName();

    String getNumber();

    Long getParentid();

    TaskCenterRuleEntity getTaskCenterRuleEntity();

    void setChildren(List<TaskCenterNavigationEntity> children);

    void setCount(Integer count);

    void setHoverImgSrc(String hoverImgSrc);

    void setImgSrc(String imgSrc);

    void setName(ILocaleString name);

    void setNumber(String number);

    void setParentid(Long parentid);
}
