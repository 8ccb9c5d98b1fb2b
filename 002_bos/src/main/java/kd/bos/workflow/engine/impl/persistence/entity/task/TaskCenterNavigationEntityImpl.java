/*
 * Implements a navigation node over a wf_tasknavigation dynamic object, while the child list and
 * the rule entity live in transient fields outside it. Children are never loaded here; they stay
 * null until setChildren is called, which the navigation manager does while building the tree. The
 * rule is fetched lazily through the current command context and then kept on the instance.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TaskCenterNavigationEntityImpl extends AbstractEntity implements TaskCenterNavigationEntity {

    private static final long serialVersionUID = 1L;
    /**
     * Not a property of the dynamic object and skipped by serialization, so a deserialized node
     * comes back with null children.
     */
    private transient List<TaskCenterNavigationEntity> children;
    /**
     * Cache for getTaskCenterRuleEntity; transient like children, so after deserialization the
     * rule is looked up again.
     */
    private transient TaskCenterRuleEntity taskCenterRuleEntity;

    public TaskCenterNavigationEntityImpl() {
    }

    public TaskCenterNavigationEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_tasknavigation";
    }

    @Override
    public List<TaskCenterNavigationEntity> getChildren() {
        return this.children;
    }

    @Override
    public Integer getCount() {
        return dynamicObject.getInt("count");
    }

    @Override
    public String getHoverImgSrc() {
        return dynamicObject.getString("hoverImgSrc");
    }

    @Override
    public String getImgSrc() {
        return dynamicObject.getString("imgSrc");
    }

    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    public Long getParentid() {
        Object v = dynamicObject.get("parentid");
        // Checks the raw value first so an unset parent comes back as null instead of whatever
        // getLong yields for a missing value.
        return v == null ? null : dynamicObject.getLong("parentid");
    }

    @Override
    public TaskCenterRuleEntity getTaskCenterRuleEntity() {
        // the folder's rule, read once by its id
        Object ruleId = dynamicObject.get("taskcenterruleid");
        // Needs an active command context, and the raw id must be a Long for the cast. A lookup
        // that returns null leaves the cache empty, so the next call queries again.
        if (taskCenterRuleEntity == null && WfUtils.isNotEmpty(ruleId)) {
            taskCenterRuleEntity = (TaskCenterRuleEntity) Context.getCommandContext().getEntityManagerByEntityNumber("wf_taskcenterrule")
                    .findById((Long) ruleId);
        }
        return this.taskCenterRuleEntity;
    }

    @Override
    public void setChildren(List<TaskCenterNavigationEntity> children) {
        this.children = children;
    }

    @Override
    public void setCount(Integer count) {
        dynamicObject.set("count", count);
    }

    @Override
    public void setHoverImgSrc(String hoverImgSrc) {
        dynamicObject.set("hoverImgSrc", hoverImgSrc);
    }

    @Override
    public void setImgSrc(String imgSrc) {
        dynamicObject.set("imgSrc", imgSrc);
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set("number", number);
    }

    @Override
    public void setParentid(Long parentid) {
        dynamicObject.set("parentid", parentid);
    }
}
