package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.IModelModifyLog;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;
import kd.bos.workflow.engine.impl.util.ModelModifyLogUtils;
import kd.bos.workflow.exception.WFException;

/**
 * The differences between two versions of a designer model json, one modify log per difference
 * (not yet saved; the caller inserts them):
 * <ul>
 * <li>a changed property of the process (element "process") or of a shape, with the value before
 * and after;</li>
 * <li>a shape only in the new version ("insert") or only in the old one ("delete").</li>
 * </ul>
 * Shapes are matched by their resourceId, sub-process contents included. Properties named in
 * ignoredProperties are not compared. Condition rules are shown by their readable text. An empty
 * old version counts as an empty model, so every shape of the new one is an insert.
 */
public class CompareVersionDifferenceCmd implements Command<List<ModelModifyLogEntity>>, Serializable {

    private static final long serialVersionUID = 1L;

    public static final String OP_INSERT = "insert";
    public static final String OP_DELETE = "delete";
    public static final String OP_MODIFY = "modify";

    private static final String PROCESS = "process";
    private static final String PROPERTIES = "properties";
    private static final String CHILD_SHAPES = "childShapes";
    private static final String RESOURCE_ID = "resourceId";
    private static final int MAX_VALUE_LENGTH = 2000;

    private final String after;
    private final String before;
    private final transient IModelModifyLog modifyLog;
    private final Set<String> ignoredProperties;

    public CompareVersionDifferenceCmd(String after, String before, IModelModifyLog modifyLog, Set<String> ignoredProperties) {
        this.after = after;
        this.before = before;
        this.modifyLog = modifyLog;
        this.ignoredProperties = ignoredProperties;
    }

    @Override
    public List<ModelModifyLogEntity> execute(CommandContext commandContext) {
        List<ModelModifyLogEntity> logs = new ArrayList<>();
        // An empty or JSON-null version becomes an empty object. The get calls below then return
        // null, and every shape of the other version counts as an insert or a delete.
        JsonNode afterModel = parse(after);
        JsonNode beforeModel = parse(before);
        // One timestamp is used for every log of this comparison, so all rows of one run share
        // their create and modify dates.
        Date now = new Date();
        // process level
        compareProperties(commandContext, logs, now, PROCESS, PROCESS, getName(afterModel, beforeModel),
                afterModel.get(PROPERTIES), beforeModel.get(PROPERTIES));
        // shapes
        Map<String, JsonNode> afterShapes = new LinkedHashMap<>();
        // Insertion order is kept. A resourceId that appears twice keeps the shape met last.
        Map<String, JsonNode> beforeShapes = new LinkedHashMap<>();
        collectShapes(afterModel.get(CHILD_SHAPES), afterShapes);
        collectShapes(beforeModel.get(CHILD_SHAPES), beforeShapes);
        // The old version's ids come first, then ids found only in the new one. Example: before
        // [A, B], after [B, C] gives A delete, then B compared, then C insert.
        Set<String> ids = new LinkedHashSet<>(beforeShapes.keySet());
        ids.addAll(afterShapes.keySet());
        for (String id : ids) {
            JsonNode a = afterShapes.get(id);
            JsonNode b = beforeShapes.get(id);
            // The type comes from the new version when the shape is there, else from the old one.
            String type = getStencil(a != null ? a : b);
            String name = getName(a, b);
            if (b == null) {
                // Inserts and deletes carry no property name and no values.
                logs.add(createLog(commandContext, now, OP_INSERT, id, type, name, null, null, null));
            } else if (a == null) {
                logs.add(createLog(commandContext, now, OP_DELETE, id, type, name, null, null, null));
            } else {
                compareProperties(commandContext, logs, now, id, type, name, a.get(PROPERTIES), b.get(PROPERTIES));
            }
        }
        return logs;
    }

    private static JsonNode parse(String json) {
        ObjectMapper mapper = new ObjectMapper();
        if (WfUtils.isEmpty(json)) {
            return mapper.createObjectNode();
        }
        try {
            JsonNode node = mapper.readTree(json);
            // readTree can yield null or a NullNode for blank or "null" text; both are treated as
            // an empty model.
            return node == null || node.isNull() ? mapper.createObjectNode() : node;
        } catch (Exception e) {
            // Unparseable JSON aborts the whole comparison with the parser's message, and no logs
            // are returned.
            throw new WFException(String.format(ResManager.loadKDString("模型数据不是有效的JSON：%s", "CompareVersionDifferenceCmd_1",
                    "bos-wf-engine"), e.getMessage()));
        }
    }

    private void compareProperties(CommandContext commandContext, List<ModelModifyLogEntity> logs, Date now, String elementId,
            String elementType, String elementName, JsonNode afterProps, JsonNode beforeProps) {
        // The old version's property names come first, then names that are new, which sets the
        // order of the modify logs.
        Set<String> names = new LinkedHashSet<>();
        addFieldNames(names, beforeProps);
        addFieldNames(names, afterProps);
        for (String name : names) {
            if (ignoredProperties != null && ignoredProperties.contains(name)) {
                continue;
            }
            JsonNode a = afterProps == null ? null : afterProps.get(name);
            JsonNode b = beforeProps == null ? null : beforeProps.get(name);
            // null, missing, "" and an empty array or object count as the same value. Example: a
            // property going from null to "" logs nothing.
            if (isEmpty(a) && isEmpty(b)) {
                continue;
            }
            // This uses Jackson's structural equality. A missing new value with a non-empty old
            // one falls through and is logged with an after value of "".
            if (a != null && a.equals(b)) {
                continue;
            }
            // The old value goes to before and the new value to after.
            logs.add(createLog(commandContext, now, OP_MODIFY, elementId, elementType, elementName, name, display(b), display(a)));
        }
    }

    private static void addFieldNames(Set<String> names, JsonNode props) {
        if (props == null || !props.isObject()) {
            return;
        }
        Iterator<String> it = props.fieldNames();
        while (it.hasNext()) {
            names.add(it.next());
        }
    }

    private static boolean isEmpty(JsonNode node) {
        return node == null || node.isNull() || (node.isTextual() && node.asText().isEmpty())
                || (node.isContainerNode() && node.size() == 0);
    }

    private static void collectShapes(JsonNode shapes, Map<String, JsonNode> result) {
        if (shapes == null || !shapes.isArray()) {
            return;
        }
        for (JsonNode shape : shapes) {
            JsonNode id = shape.get(RESOURCE_ID);
            // A shape without a resourceId is not compared itself, but its child shapes still are.
            if (id != null && !id.asText().isEmpty()) {
                result.put(id.asText(), shape);
            }
            // Child shapes of sub-processes go into the same flat map, so an id matches across
            // nesting levels.
            collectShapes(shape.get(CHILD_SHAPES), result);
        }
    }

    private static String getStencil(JsonNode shape) {
        if (shape == null || shape.get("stencil") == null) {
            return null;
        }
        JsonNode id = shape.get("stencil").get("id");
        return id == null ? null : id.asText();
    }

    /** The name of the element, from the new version when it has one. */
    private static String getName(JsonNode a, JsonNode b) {
        String name = nameOf(a);
        return WfUtils.isNotEmpty(name) ? name : nameOf(b);
    }

    private static String nameOf(JsonNode element) {
        if (element == null || element.get(PROPERTIES) == null) {
            return null;
        }
        JsonNode name = element.get(PROPERTIES).get("name");
        if (name == null || name.isNull()) {
            return null;
        }
        if (name.isObject()) {
            // A multilingual name is read for the current language first. Failing that, the first
            // language present is used; example: {"zh_CN": ..., "en_US": ...}.
            JsonNode local = name.get(RequestContext.get().getLang().name());
            if (local == null && name.elements().hasNext()) {
                local = name.elements().next();
            }
            return local == null ? null : local.asText();
        }
        return name.asText();
    }

    /** Readable value: the text of a condition rule, the text of a value, else the json. */
    private static String display(JsonNode value) {
        if (value == null || value.isNull()) {
            return "";
        }
        String text;
        // Any object holding an expression or showtext is taken to be a condition rule.
        if (value.isObject() && (value.has("expression") || value.has("showtext"))) {
            text = ModelModifyLogUtils.getRuleExpression(value);
        } else if (value.isValueNode()) {
            text = value.asText();
        } else {
            text = value.toString();
        }
        // Values are cut to 2000 characters. Example: a 2500-character JSON keeps its first 2000.
        return text.length() > MAX_VALUE_LENGTH ? text.substring(0, MAX_VALUE_LENGTH) : text;
    }

    private ModelModifyLogEntity createLog(CommandContext commandContext, Date now, String operation, String elementId,
            String elementType, String elementName, String property, String beforeValue, String afterValue) {
        ModelModifyLogEntity log = commandContext.getModifyLogEntityManager().create();
        DynamicObject row = log.getDynamicObject();
        set(row, "schemeId", modifyLog == null ? null : modifyLog.getSchemeId());
        set(row, "operation", operation);
        set(row, "elementId", elementId);
        set(row, "elementType", elementType);
        set(row, "elementName", elementName);
        set(row, "propertyName", property);
        set(row, "beforeValue", beforeValue);
        set(row, "afterValue", afterValue);
        set(row, "modifierId", Long.valueOf(RequestContext.get().getUserId()));
        set(row, "createDate", now);
        set(row, "modifyDate", now);
        return log;
    }

    /** Values the log's entity type has no field for are left out. */
    private static void set(DynamicObject row, String property, Object value) {
        // A null row is tolerated and is simply not filled.
        if (row != null && row.containsProperty(property)) {
            row.set(property, value);
        }
    }
}
