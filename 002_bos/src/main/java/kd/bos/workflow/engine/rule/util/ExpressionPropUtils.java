/*
 * Builds and walks the expression editor's property tree. getDefaultProps makes the roots and
 * stores the bill's entity number in the form's page cache. getNextProps expands one node: it
 * reads process-structure children from wf_expressionext by structure number, and reads bill
 * children from entity metadata through toProp, which turns base data into F7 nodes and entries
 * into entry nodes. The two getPropByExpression methods resolve a saved expression back to a node;
 * the bill case calls getNextProps once per path segment, so both rely on the same expansion
 * rules.
 */
package kd.bos.workflow.engine.rule.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;
import kd.bos.workflow.engine.rule.expression.property.ProcessMarcoExpressionProp;

/**
 * The property tree of the expression editor. Its roots are the bill ("model", the fields of the
 * bill's entity, following base data into their entities and entries into their rows) and the
 * process ("proc", the process macros and the expression extensions of wf_expressionext, whose
 * structure number is their path, e.g. "proc.initiator"). Functions are extensions of type
 * "function".
 */
public class ExpressionPropUtils {

    private static final String MODEL = "model";
    private static final String PROC = "proc";
    private static final String EXT_ENTITY = "wf_expressionext";
    /**
     * Every column that toStructureProp and getFunctionProps read; type is also used to tell
     * functions apart.
     */
    private static final String EXT_FIELDS = "number,name,structurenumber,parseclass,entitynumber,controltype,valuetype,expressiontemplate,type,order";
    private static final String CACHE_ENTITY = "expressionprop_entitynumber";

    private ExpressionPropUtils() {
    }

    /** The roots offered first: the bill (when an entity is given) and the process. */
    public static List<ExpressionProperty> getDefaultProps(Map<String, Object> params, AbstractFormPlugin plugin) {
        List<ExpressionProperty> ret = new ArrayList<>();
        // Null params or a missing entityNumber gives no bill root, only the process root.
        String entityNumber = params == null || params.get("entityNumber") == null ? null : params.get("entityNumber").toString();
        if (WfUtils.isNotEmpty(entityNumber)) {
            // plugin is used only here, so it must be non-null when an entity number is given.
            plugin.getPageCache().put(CACHE_ENTITY, entityNumber);
            ExpressionProperty model = newProp(MODEL, ResManager.loadKDString("单据", "ExpressionPropUtils_0", "bos-wf-engine"), MODEL);
            model.setEntityNumber(entityNumber);
            model.setControlType("entity");
            ret.add(model);
        }
        // The process root is built in code, not queried; its structure number "proc" sends
        // getNextProps to the wf_expressionext branch.
        ProcessMarcoExpressionProp proc = new ProcessMarcoExpressionProp();
        fill(proc, PROC, ResManager.loadKDString("流程", "ExpressionPropUtils_1", "bos-wf-engine"), PROC);
        proc.setStructurenumber(PROC);
        ret.add(proc);
        return ret;
    }

    /** The properties under a property; empty for a leaf. */
    public static List<ExpressionProperty> getNextProps(ExpressionProperty prop, AbstractFormPlugin plugin, String nodeId) {
        List<ExpressionProperty> ret = new ArrayList<>();
        if (prop == null) {
            return ret;
        }
        // The structure number is tested first, so a structure node is never expanded from entity
        // metadata, even if it names an entity.
        if (WfUtils.isNotEmpty(prop.getStructurenumber())) {
            ret.addAll(getStructureChildren(prop));
            return ret;
        }
        // Only entity, F7 and entry nodes have children; a text, number, date or boolean field
        // gives an empty list.
        if (WfUtils.isNotEmpty(prop.getEntityNumber()) && ("entity".equals(prop.getControlType())
                || "F7".equals(prop.getControlType()) || "entry".equals(prop.getControlType()))) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(prop.getEntityNumber());
            if ("entry".equals(prop.getControlType())) {
                // Entry nodes carry their parent's entity number, not a row type, so the row type
                // is searched for by the entry name in path, at any depth.
                type = findEntryType(type, prop.getPath());
            }
            // An unknown entity or entry name yields an empty list.
            if (type != null) {
                for (IDataEntityProperty p : type.getProperties()) {
                    ret.add(toProp(prop, p));
                }
            }
        }
        return ret;
    }

    /** All functions of the expression editor. */
    public static List<ExpressionProperty> getFunctionProps() {
        List<ExpressionProperty> ret = new ArrayList<>();
        // Rows come sorted by the order column; each function's expression is its template, not a
        // dotted path.
        DynamicObjectCollection rows = QueryServiceHelper.query(EXT_ENTITY, EXT_FIELDS,
                new QFilter[] { new QFilter("type", "=", "function") }, "order");
        for (DynamicObject row : rows) {
            ExpressionProperty prop = newProp(row.getString("number"), row.getString("name"), row.getString("expressiontemplate"));
            prop.setControlType(row.getString("controltype"));
            prop.setValuetype(row.getString("valuetype"));
            prop.setEntityNumber(row.getString("entitynumber"));
            ret.add(prop);
        }
        return ret;
    }

    /** The process-structure property whose path is the expression; null when there is none. */
    public static ProcessMarcoExpressionProp getPropByExpression(String expression, AbstractFormPlugin plugin) {
        if (WfUtils.isEmpty(expression)) {
            return null;
        }
        if (PROC.equals(expression)) {
            // With null params, getDefaultProps builds only the process root, so element 0 is that
            // root and the cast holds; plugin is not used then.
            return (ProcessMarcoExpressionProp) getDefaultProps(null, plugin).get(0);
        }
        DynamicObject row = QueryServiceHelper.queryOne(EXT_ENTITY, EXT_FIELDS,
                new QFilter[] { new QFilter("structurenumber", "=", expression) });
        return row == null ? null : toStructureProp(row);
    }

    /**
     * The property a condition expression ("model.a.b" or a process path) ends at, for checking
     * the condition; the bill's entity comes from keyMap "entityNumber".
     */
    public static ExpressionProperty getPropByExpression(String expression, Object metadata, Process mainProcess,
            Map<String, Object> keyMap) {
        if (WfUtils.isEmpty(expression)) {
            return null;
        }
        String[] parts = expression.split("\\.");
        // Any expression whose first segment is not "model" is looked up as a whole structure
        // path.
        if (!MODEL.equals(parts[0])) {
            DynamicObject row = QueryServiceHelper.queryOne(EXT_ENTITY, EXT_FIELDS,
                    new QFilter[] { new QFilter("structurenumber", "=", expression) });
            return row == null ? null : toStructureProp(row);
        }
        ExpressionProperty current = newProp(MODEL, MODEL, MODEL);
        // Without keyMap the entity is null, so "model" alone still returns the root, but any
        // longer path finds no children and returns null.
        current.setEntityNumber(keyMap == null ? null : (String) keyMap.get("entityNumber"));
        current.setControlType("entity");
        for (int i = 1; i < parts.length; i++) {
            // A trailing "id" ends the walk at the property before it: "model.org.id" returns the
            // org node, while "id" in the middle of a path is matched like any other segment.
            if ("id".equals(parts[i]) && i == parts.length - 1) {
                break;
            }
            ExpressionProperty next = null;
            // getNextProps reads neither plugin nor nodeId, so nulls are accepted; each step
            // rebuilds the list of children.
            for (ExpressionProperty child : getNextProps(current, null, null)) {
                // The match is case-insensitive, and the first child that matches wins.
                if (child.getNumber().equalsIgnoreCase(parts[i])) {
                    next = child;
                    break;
                }
            }
            // One unknown segment makes the whole expression resolve to null.
            if (next == null) {
                return null;
            }
            current = next;
        }
        return current;
    }

    private static List<ExpressionProperty> getStructureChildren(ExpressionProperty parent) {
        List<ExpressionProperty> ret = new ArrayList<>();
        String path = parent.getStructurenumber();
        DynamicObjectCollection rows = QueryServiceHelper.query(EXT_ENTITY, EXT_FIELDS,
                new QFilter[] { new QFilter("structurenumber", "like", path + ".%") }, "order");
        for (DynamicObject row : rows) {
            String structure = row.getString("structurenumber");
            // Keeps direct children only: the text after "proc." must hold no dot, so
            // "initiator.name" is dropped; functions are dropped too.
            if (structure.substring(path.length() + 1).contains(".") || "function".equals(row.getString("type"))) {
                continue;
            }
            ret.add(toStructureProp(row));
        }
        return ret;
    }

    private static ProcessMarcoExpressionProp toStructureProp(DynamicObject row) {
        ProcessMarcoExpressionProp prop = new ProcessMarcoExpressionProp();
        String structure = row.getString("structurenumber");
        // The node's expression is its structure path, so a later getPropByExpression on it finds
        // this row again.
        fill(prop, row.getString("number"), row.getString("name"), structure);
        prop.setStructurenumber(structure);
        prop.setControlType(row.getString("controltype"));
        prop.setValuetype(row.getString("valuetype"));
        prop.setEntityNumber(row.getString("entitynumber"));
        prop.setParseClass(row.getString("parseclass"));
        return prop;
    }

    private static ExpressionProperty toProp(ExpressionProperty parent, IDataEntityProperty p) {
        // Falls back to the property name when there is no display name.
        String name = p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue();
        // The child's expression extends the parent's: "model" and field a give "model.a", and
        // under an F7 node "model.org" a field name gives "model.org.name".
        ExpressionProperty prop = newProp(p.getName(), name, parent.getExpression() + "." + p.getName());
        prop.setPrefix(parent.getExpression());
        // Base data is checked before entries; switching entityNumber to the base entity makes the
        // next expansion list that entity's fields.
        if (p instanceof BasedataProp) {
            prop.setControlType("F7");
            prop.setEntityNumber(((BasedataProp) p).getBaseEntityId());
        } else if (p instanceof EntryProp) {
            prop.setControlType("entry");
            // An entry keeps the parent's entity and records only its own name in path, which is
            // why findEntryType searches nested entries.
            prop.setEntityNumber(parent.getEntityNumber());
            prop.setPath(p.getName());
        } else {
            Class<?> type = p.getPropertyType();
            // Value type: a null type is text; Date or a subclass is date; Number subclasses, int
            // and long are number; Boolean and boolean are boolean; anything else, such as String,
            // is text.
            String valueType = type == null ? "text" : (Date.class.isAssignableFrom(type) ? "date"
                    : (Number.class.isAssignableFrom(type) || type == BigDecimal.class || type == int.class || type == long.class) ? "number"
                    : (type == Boolean.class || type == boolean.class) ? "boolean" : "text");
            // controlType equals the value type, so getNextProps treats the field as a leaf.
            prop.setControlType(valueType);
            prop.setValuetype(valueType);
        }
        return prop;
    }

    /**
     * Depth-first over entry properties; the first entry with the name wins and its row type is
     * returned, or null if there is none.
     */
    private static DynamicObjectType findEntryType(DynamicObjectType type, String entryName) {
        if (type == null || entryName == null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && entryName.equals(p.getName())) {
                return ((EntryProp) p).getItemType();
            }
            if (p instanceof EntryProp) {
                DynamicObjectType found = findEntryType(((EntryProp) p).getItemType(), entryName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static ExpressionProperty newProp(String number, String name, String expression) {
        ExpressionProperty prop = new ExpressionProperty();
        fill(prop, number, name, expression);
        return prop;
    }

    private static void fill(ExpressionProperty prop, String number, String name, String expression) {
        prop.setNumber(number);
        prop.setName(name);
        prop.setFullName(name);
        prop.setExpression(expression);
    }
}
