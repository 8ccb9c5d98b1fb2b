package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;


public class ConditionalRuleEntityImpl extends AbstractEntity implements ConditionalRuleEntity, BaseConditionalRuleEntity {

    private static final long serialVersionUID = 1L;
    private transient List<ConditionalEntity> entryentity;

    public ConditionalRuleEntityImpl() {
    }

    public ConditionalRuleEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_conditionalrule";
    }

    @Override
    public String getConditionRule() {
        return dynamicObject.getString("conditionRule");
    }

    @Override
    public String getElementid() {
        return dynamicObject.getString("elementid");
    }

    @Override
    public List<ConditionalEntity> getEntryentity() {
        return this.entryentity;
    }

    @Override
    public String getExpression() {
        return dynamicObject.getString("expression");
    }

    @Override
    public String getPlugin() {
        return dynamicObject.getString("plugin");
    }

    @Override
    public long getProcdefid() {
        return dynamicObject.getLong("procdefid");
    }

    @Override
    public ILocaleString getShowtext() {
        return dynamicObject.getLocaleString("showtext");
    }

    @Override
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public void setDescription(ILocaleString description) {
        dynamicObject.set("description", description);
    }

    @Override
    public void setElementid(String elementid) {
        dynamicObject.set("elementid", elementid);
    }

    @Override
    public void setEntryentity(List<ConditionalEntity> entryentity) {
        this.entryentity = entryentity;
    }

    @Override
    public void setExpression(String expression) {
        dynamicObject.set("expression", expression);
    }

    @Override
    public void setPlugin(String plugin) {
        dynamicObject.set("plugin", plugin);
    }

    @Override
    public void setProcdefid(Long procdefid) {
        dynamicObject.set("procdefid", procdefid);
    }

    @Override
    public void setProperty(String property) {
        dynamicObject.set("property", property);
    }

    @Override
    public void setShowtext(ILocaleString showtext) {
        dynamicObject.set("showtext", showtext);
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    public void setValidtime(Date validtime) {
        dynamicObject.set("validtime", validtime);
    }

    @Override
    public void setVersion(String version) {
        dynamicObject.set("version", version);
    }
}
