/*
 * Backs a conditional rule with a wf_conditionalrule dynamic object, where each scalar getter and
 * setter reads or writes one named key directly. The condition rows live in the object's
 * entryentity collection and are mirrored by a cached list of ConditionalEntity objects.
 * getEntryentity builds that cache from the rows on its first call, and setEntryentity replaces
 * both the cache and the rows, so the two stay in step only when changes go through
 * setEntryentity. clone copies the stored properties except id, plus the cached list.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import java.util.ArrayList;

import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ConditionalRuleEntityImpl extends AbstractEntity implements ConditionalRuleEntity, BaseConditionalRuleEntity {

    private static final long serialVersionUID = 1L;
    /**
     * Key of the row collection that getEntryentity reads and setEntryentity rewrites.
     */
    private static final String ENTRY = "entryentity";
    /**
     * Transient cache of the condition rows. Java serialization skips it, so after deserialization
     * it is null and getEntryentity rebuilds it from the rows.
     */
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

    /** 规则的条件（流程配置按此保存启动条件）：表达式，无表达式时为插件 */
    @Override
    public String getConditionRule() {
        return WfUtils.isNotEmpty(getExpression()) ? getExpression() : getPlugin();
    }

    @Override
    public String getElementid() {
        return dynamicObject.getString("elementid");
    }

    /** 条件分录：首次访问时由规则的分录行生成 */
    @Override
    public List<ConditionalEntity> getEntryentity() {
        // The list is built only once. Later reads return the same list even if the rows are
        // changed directly on the dynamic object, and a missing collection caches an empty list.
        if (entryentity == null) {
            entryentity = new ArrayList<>();
            DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection(ENTRY);
            if (rows != null) {
                for (DynamicObject row : rows) {
                    // Each entry takes its id from its row and gets this rule's id as its second
                    // argument. Two rows give two entries, in row order.
                    entryentity.add(new ConditionalEntityImpl(row.getString("id"), getId(), row.getString("leftbracket"),
                            row.getString("paramnumber"), row.getString("operation"), row.getString("value"),
                            row.getString("rightbracket"), row.getString("logic"), row.getString("valueType"),
                            row.getString("entitynumber")));
                }
            }
        }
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
    public Long getProcdefid() {
        return normalizeId(dynamicObject.getLong("procdefid"));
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

    /** 整体替换条件分录，同时改写规则的分录行 */
    @Override
    public void setEntryentity(List<ConditionalEntity> entryentity) {
        // The caller's own list is cached, so later edits to it show in getEntryentity but do not
        // reach the rows until this setter runs again.
        this.entryentity = entryentity;
        DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection(ENTRY);
        // With no row collection, the cache is still replaced but nothing is written.
        if (rows == null) {
            return;
        }
        // Clearing first makes the rows match the list exactly, and a null list leaves no rows.
        rows.clear();
        if (entryentity != null) {
            for (ConditionalEntity c : entryentity) {
                // The entry's id is not written to the new row. getValuetype is stored under the
                // key valueType, the same key getEntryentity reads back.
                DynamicObject row = rows.addNew();
                row.set("leftbracket", c.getLeftbracket());
                row.set("paramnumber", c.getParamnumber());
                row.set("operation", c.getOperation());
                row.set("value", c.getValue());
                row.set("rightbracket", c.getRightbracket());
                row.set("logic", c.getLogic());
                row.set("valueType", c.getValuetype());
                row.set("entitynumber", c.getEntitynumber());
            }
        }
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

    @Override
    public ILocaleString getDescription() {
        return dynamicObject.getLocaleString("description");
    }

    @Override
    public String getProperty() {
        return dynamicObject.getString("property");
    }

    @Override
    public Date getValidtime() {
        return dynamicObject.getDate("validtime");
    }

    @Override
    public String getVersion() {
        return dynamicObject.getString("version");
    }

    /** 复制规则本身及其条件分录，得到一个未入库的新规则 */
    @Override
    public Object clone() {
        ConditionalRuleEntityImpl copy = new ConditionalRuleEntityImpl();
        for (IDataEntityProperty property : dynamicObject.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            // The id property is skipped, and only names that the copy's own object declares are
            // set, so the copy keeps its own id rather than the original's.
            if (!"id".equals(name) && copy.dynamicObject.containsProperty(name)) {
                copy.dynamicObject.set(name, dynamicObject.get(name));
            }
        }
        // The copy is shallow: the clone gets a new list holding the same ConditionalEntity
        // objects. A null cache stays null, so the clone builds its list from its own rows on
        // first access.
        copy.entryentity = entryentity == null ? null : new ArrayList<>(entryentity);
        return copy;
    }
}
