// Stand-in for the host platform: writes a DynamicObject as JSON (fields, texts, entries) and reads it back.
package kd.bos.dataentity.serialization;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;
    private boolean localeValueFull;
    private boolean serializeComplexProperty;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public void setIsLocaleValueFull(boolean full) {
        this.localeValueFull = full;
    }

    public void setSerializeComplexProperty(boolean b) {
        this.serializeComplexProperty = b;
    }

    public String serializeToString(Object dataEntity, Object base) {
        return write((DynamicObject) dataEntity).toJSONString();
    }

    /** A DynamicObject as JSON naming its type in "_type" (every language of its texts, references by id). */
    public static String toJson(DynamicObject o) {
        DcJsonSerializer s = new DcJsonSerializer(new DynamicObjectSerializationBinder(o.getDynamicObjectType()));
        s.setIsLocaleValueFull(true);
        return s.write(o).toJSONString();
    }

    /** Reads what toJson wrote: the type comes from the entity metadata named in "_type", else a plain type. */
    public static DynamicObject fromJson(String text) {
        JSONObject json = JSON.parseObject(text);
        String type = json.getString("_type");
        if (type != null && kd.bos.entity.EntityMetadataCache.exists(type)) {
            return new DcJsonSerializer(null).read(json, kd.bos.entity.EntityMetadataCache.getDataEntityType(type));
        }
        DynamicObject o = new DynamicObject(new DynamicObjectType(type == null ? "PlainObject" : type));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if (!"_type".equals(e.getKey())) {
                o.set(e.getKey(), e.getValue());
            }
        }
        return o;
    }

    private JSONObject write(DynamicObject o) {
        JSONObject json = new JSONObject(true);
        json.put("_type", o.getDynamicObjectType().getName());
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            Object v = o.get(p);
            if (p instanceof DynamicCollectionProperty) {
                JSONArray rows = new JSONArray();
                if (v instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        rows.add(write(row));
                    }
                }
                json.put(p.getName(), rows);
            } else if (p instanceof DynamicComplexProperty) {
                if (serializeComplexProperty && v instanceof DynamicObject) {
                    json.put(p.getName(), write((DynamicObject) v));
                } else {
                    json.put(p.getName() + "_id", o.get(p.getName() + "_id"));
                }
            } else if (v instanceof ILocaleString) {
                json.put(p.getName(), localeValueFull ? new JSONObject((Map<String, Object>) (Map) v)
                        : ((ILocaleString) v).getLocaleValue());
            } else if (v instanceof java.util.Date) {
                json.put(p.getName(), ((java.util.Date) v).getTime());
            } else {
                json.put(p.getName(), v);
            }
        }
        return json;
    }

    public Object deserializeFromString(String text, Object base) {
        return read(JSON.parseObject(text), binder.getType());
    }

    private DynamicObject read(JSONObject json, DynamicObjectType type) {
        DynamicObject o = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                JSONArray rows = json.getJSONArray(p.getName());
                DynamicObjectCollection col = o.getDynamicObjectCollection(p);
                if (rows != null) {
                    for (int i = 0; i < rows.size(); i++) {
                        col.add(read(rows.getJSONObject(i), ((DynamicCollectionProperty) p).getItemType()));
                    }
                }
            } else if (p instanceof DynamicComplexProperty) {
                Object v = json.get(p.getName());
                if (v instanceof JSONObject) {
                    o.set(p, read((JSONObject) v, ((DynamicComplexProperty) p).getComplexType()));
                } else if (json.containsKey(p.getName() + "_id")) {
                    o.set(p, json.get(p.getName() + "_id"));
                }
            } else if (json.containsKey(p.getName())) {
                Object v = json.get(p.getName());
                String ft = p instanceof DynamicSimpleProperty ? ((DynamicSimpleProperty) p).getFieldType() : null;
                if ("date".equals(ft) && v instanceof Number) {
                    v = new java.sql.Timestamp(((Number) v).longValue());
                } else if ("long".equals(ft) && v instanceof Number) {
                    v = ((Number) v).longValue();
                } else if ("decimal".equals(ft) && v != null) {
                    v = new java.math.BigDecimal(v.toString());
                } else if (v instanceof JSONObject && !(p instanceof ISimpleProperty && ((ISimpleProperty) p).isLocalizable())) {
                    v = v.toString();
                }
                o.set(p, v);
            }
        }
        return o;
    }
}
