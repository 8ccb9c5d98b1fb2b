// Stand-in for the host platform: entity metadata, read from classpath files metadata/<number>.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDException;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, String> IDS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Map<String, Object>>> OPERATIONS = new ConcurrentHashMap<>();
    private static final Map<String, java.util.List<String>> LINKS = new ConcurrentHashMap<>();
    /** The standard operations and their names (zh_CN, zh_TW, en_US). */
    private static final Map<String, String[]> STANDARD_OPS = Map.of(
            "save", new String[] {"保存", "保存", "Save"}, "submit", new String[] {"提交", "提交", "Submit"},
            "unsubmit", new String[] {"撤销", "撤銷", "Unsubmit"}, "audit", new String[] {"审核", "審核", "Audit"},
            "unaudit", new String[] {"反审核", "反審核", "Unaudit"}, "delete", new String[] {"删除", "刪除", "Delete"});

    public static MainEntityType getDataEntityType(String number) {
        if (number == null) {
            throw new IllegalArgumentException("entity number is null");
        }
        return TYPES.computeIfAbsent(number, EntityMetadataCache::load);
    }

    /** The entity with this id: the metadata's "id", or else its number. */
    public static MainEntityType getDataEntityTypeById(String id) {
        for (MainEntityType t : TYPES.values()) {
            if (id != null && id.equals(IDS.get(t.getName()))) {
                return t;
            }
        }
        return getDataEntityType(id);
    }

    /** The operation of an entity: declared in the metadata's "operations", else the standard ones with their names. */
    public static Map<String, Object> getDataEntityOperate(String number, String operationKey) {
        getDataEntityType(number);
        Map<String, Map<String, Object>> ops = OPERATIONS.get(number);
        if (ops != null && ops.containsKey(operationKey)) {
            return ops.get(operationKey);
        }
        if (operationKey != null && STANDARD_OPS.containsKey(operationKey)) {
            Map<String, Object> op = new java.util.HashMap<>();
            op.put("key", operationKey);
            op.put("type", operationKey);
            String[] name = STANDARD_OPS.get(operationKey);
            op.put("name", Map.of("zh_CN", name[0], "zh_TW", name[1], "en_US", name[2]));
            return op;
        }
        return null;
    }

    public static kd.bos.entity.operate.Operations getDataEntityOperations(String number) {
        getDataEntityType(number);
        return new kd.bos.entity.operate.Operations();
    }

    /** Where an entity keeps its source-bill links: the entries named in the metadata's "linkEntries". */
    public static LinkSetElement getLinkSet(String number) {
        getDataEntityType(number);
        LinkSetElement set = new LinkSetElement();
        for (String key : LINKS.getOrDefault(number, java.util.Collections.emptyList())) {
            set.getItems().add(new LinkSetItemElement(key));
        }
        return set;
    }

    /** True when a metadata file exists for the number. */
    public static boolean exists(String number) {
        return number != null && EntityMetadataCache.class.getClassLoader().getResource("metadata/" + number + ".json") != null;
    }

    private static MainEntityType load(String number) {
        String path = "metadata/" + number + ".json";
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new KDException(new kd.bos.exception.ErrorCode("bos.metadata.notFound",
                        "entity metadata %s not found"), number);
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return parseMain(json);
        } catch (IOException e) {
            throw new KDException(e, new kd.bos.exception.ErrorCode("bos.metadata.read", "cannot read %s"), path);
        }
    }

    /** Builds a main entity type from one metadata document. */
    public static MainEntityType parseMain(JSONObject json) {
        String number = json.getString("number");
        String kind = json.getString("kind");
        MainEntityType type = "bill".equals(kind) ? new BillEntityType(number)
                : "basedata".equals(kind) ? new BasedataEntityType(number) : new MainEntityType(number);
        if (json.getString("dbRoute") != null) {
            type.setDBRouteKey(json.getString("dbRoute"));
        }
        fill(type, json.getString("table"), json.getJSONArray("fields"), 0);
        type.setAppId(json.getString("app"));
        if (json.getString("caption") != null) {
            type.setDisplayName(new kd.bos.dataentity.entity.LocaleString(json.getString("caption")));
        }
        if (json.getString("id") != null) {
            IDS.put(number, json.getString("id"));
        }
        type.setBillNo(json.containsKey("billNo") ? json.getString("billNo")
                : type.getProperties().containsKey("billno") ? "billno" : null);
        if (type instanceof BillEntityType) {
            BillEntityType bill = (BillEntityType) type;
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
                if (p instanceof kd.bos.entity.property.MainOrgProp) {
                    bill.setMainOrg(p.getName());
                }
            }
        }
        JSONArray ops = json.getJSONArray("operations");
        if (ops != null) {
            Map<String, Map<String, Object>> byKey = new java.util.LinkedHashMap<>();
            for (int i = 0; i < ops.size(); i++) {
                JSONObject op = ops.getJSONObject(i);
                byKey.put(op.getString("key"), op);
            }
            OPERATIONS.put(number, byKey);
        }
        JSONArray links = json.getJSONArray("linkEntries");
        if (links != null) {
            LINKS.put(number, links.toJavaList(String.class));
        }
        return type;
    }

    /** The field types of a form's own fields (same shape as an entity's), not kept as an entity. */
    public static MainEntityType parseFields(JSONObject json) {
        MainEntityType type = new MainEntityType(json.getString("number"));
        fill(type, null, json.getJSONArray("fields"), 0);
        return type;
    }

    private static void fill(EntityType type, String table, JSONArray fields, int depth) {
        type.setAlias(table);
        if (fields == null) {
            return;
        }
        for (int i = 0; i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            String name = f.getString("name");
            String ft = f.getString("type");
            DynamicProperty p;
            if ("entry".equals(ft)) {
                EntryType et = depth == 0 ? new EntryType(name) : new SubEntryType(name);
                et.setParent(type);
                et.setDBRouteKey(type.getDBRouteKey());
                fill(et, f.getString("table"), f.getJSONArray("fields"), depth + 1);
                type.addProperty(new EntryProp(name, et));
                continue;
            }
            if ("mulbasedata".equals(ft)) {
                // Each row of the child table wraps one base data object in fbasedataid.
                EntryType et = new EntryType(name);
                et.setParent(type);
                et.setDBRouteKey(type.getDBRouteKey());
                JSONArray rowFields = JSON.parseArray("[{\"name\":\"pkid\",\"column\":\"fpkid\",\"type\":\"long\"},"
                        + "{\"name\":\"fbasedataid\",\"column\":\"fbasedataid\",\"type\":\"basedata\",\"ref\":\""
                        + f.getString("ref") + "\"}]");
                fill(et, f.getString("table"), rowFields, depth + 1);
                type.addProperty(new kd.bos.entity.property.MulBasedataProp(name, et, f.getString("ref")));
                continue;
            }
            if ("combo".equals(ft) || "mulcombo".equals(ft)) {
                kd.bos.entity.property.ComboProp combo = new kd.bos.entity.property.ComboProp(name);
                JSONArray items = f.getJSONArray("items");
                for (int j = 0; items != null && j < items.size(); j++) {
                    combo.getComboItems().add(new kd.bos.entity.ValueMapItem(null, items.getJSONObject(j).getString("value"),
                            new kd.bos.dataentity.entity.LocaleString(items.getJSONObject(j).getString("name"))));
                }
                p = combo;
            } else if ("basedata".equals(ft) && f.getBooleanValue("mainorg")) {
                kd.bos.entity.property.MainOrgProp org = new kd.bos.entity.property.MainOrgProp(name, f.getString("ref"));
                org.setOrgFunc(f.getString("orgFunc"));
                p = org;
            } else if ("basedata".equals(ft)) {
                p = new BasedataProp(name, f.getString("ref"));
            } else {
                p = simple(name, ft, f.getBooleanValue("multilang"), i == 0);
            }
            p.setAlias(f.getString("column"));
            if (f.getString("caption") != null) {
                p.setDisplayName(new kd.bos.dataentity.entity.LocaleString(f.getString("caption")));
            }
            if (p instanceof DynamicSimpleProperty && f.containsKey("default")) {
                ((DynamicSimpleProperty) p).setDefaultValue(f.get("default"));
            }
            if (p instanceof DecimalProp && f.containsKey("scale")) {
                ((DecimalProp) p).setScale(f.getIntValue("scale"));
            }
            type.addProperty(p);
        }
    }

    private static DynamicSimpleProperty simple(String name, String ft, boolean multilang, boolean pk) {
        DynamicSimpleProperty p;
        switch (ft == null ? "string" : ft) {
            case "long":
                p = pk ? new PKFieldProp(name) : new LongProp(name);
                break;
            case "int":
                p = new IntegerProp(name);
                break;
            case "decimal":
                p = new DecimalProp(name);
                break;
            case "text":
                p = new TextAreaProp(name);
                break;
            case "boolean":
                p = new BooleanProp(name);
                break;
            case "date":
                p = new DateTimeProp(name);
                break;
            default:
                p = multilang ? new MuliLangTextProp(name) : new TextProp(name);
                break;
        }
        if (multilang) {
            p.setLocalizable(true);
        }
        p.setPrimaryKey(pk);
        return p;
    }
}
