// Stand-in for the host platform: a data object whose properties come from its DynamicObjectType.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** Ids of references whose object is not loaded yet (or not stored). */
    private final Map<String, Object> refIds = new LinkedHashMap<>();
    private transient Object parent;
    private final DataEntityState state = new DataEntityState();
    /** The properties a caller set (not the defaults a new object starts with). */
    private final java.util.Set<String> setNames = new java.util.HashSet<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("PlainObject") : type;
        for (IDataEntityProperty p : this.type.getProperties()) {
            Object v = ((DynamicProperty) p).createDefaultValue(this);
            if (v != null) {
                values.put(p.getName(), v);
            }
        }
    }

    public DynamicObject(DynamicObjectType type, boolean plain) {
        this(type);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean isFromDatabase() {
        return state.getFromDatabase();
    }

    public void setFromDatabase(boolean fromDatabase) {
        state.setFromDatabase(fromDatabase);
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    private IDataEntityProperty prop(String name, boolean forWrite) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            return p;
        }
        if (isPlainType() && forWrite) {
            DynamicSimpleProperty sp = new DynamicSimpleProperty(name, Object.class, null);
            return type.addProperty(sp);
        }
        return null;
    }

    private boolean isPlainType() {
        return !(type instanceof kd.bos.entity.EntityType);
    }

    private RuntimeException noProperty(String name) {
        return new IllegalArgumentException("property " + name + " is not in " + type.getName());
    }

    // ---- read

    public Object get(String name) {
        IDataEntityProperty p = prop(name, false);
        if (p != null) {
            return get(p);
        }
        if (name != null && name.endsWith("_id")) {
            IDataEntityProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                return getRefId(ref.getName());
            }
        }
        if (name != null && name.contains(".")) {
            int dot = name.indexOf('.');
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if (head == null) {
                return null;
            }
        }
        if (isPlainType()) {
            return values.get(name);
        }
        throw noProperty(name);
    }

    public Object get(IDataEntityProperty p) {
        String key = p.getName();
        if (p instanceof DynamicComplexProperty) {
            Object v = values.get(key);
            if (v == null && refIds.get(key) != null) {
                DynamicObject loaded = ((DynamicComplexProperty) p).loadReference(refIds.get(key));
                if (loaded != null) {
                    values.put(key, loaded);
                }
                return loaded;
            }
            return v;
        }
        if (p instanceof DynamicCollectionProperty && values.get(key) == null) {
            Object v = ((DynamicCollectionProperty) p).createDefaultValue(this);
            values.put(key, v);
            return v;
        }
        return values.get(key);
    }

    public Object get(int index) {
        return get(type.getProperties().get(index));
    }

    private Object getRefId(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        Object id = refIds.get(name);
        return id == null ? 0L : id;
    }

    public Object getPkValue() {
        ISimpleProperty pk = type.getPrimaryKey();
        if (pk != null) {
            return values.get(pk.getName());
        }
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        ISimpleProperty key = type.getPrimaryKey();
        set(key != null ? key.getName() : "id", pk);
    }

    public String getString(String name) {
        return toStr(get(name));
    }

    public String getString(IDataEntityProperty p) {
        return toStr(get(p));
    }

    static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public long getLong(IDataEntityProperty p) {
        return toLong(get(p));
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public int getInt(IDataEntityProperty p) {
        return (int) toLong(get(p));
    }

    public boolean getBoolean(String name) {
        return toBool(get(name));
    }

    public boolean getBoolean(IDataEntityProperty p) {
        return toBool(get(p));
    }

    static boolean toBool(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public Date getDate(IDataEntityProperty p) {
        return toDate(get(p));
    }

    static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        return java.sql.Timestamp.valueOf(v.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public BigDecimal getBigDecimal(IDataEntityProperty p) {
        return toDecimal(get(p));
    }

    static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(IDataEntityProperty p) {
        Object v = get(p);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty p) {
        Object v = get(p);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        if (v instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, ?> m = (Map<String, ?>) v;
            return LocaleString.fromMap(m);
        }
        return new LocaleString(v.toString());
    }

    // ---- write

    public void set(String name, Object value) {
        IDataEntityProperty p = prop(name, false);
        if (p == null && name != null && name.endsWith("_id")) {
            IDataEntityProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                setRef(ref.getName(), value);
                return;
            }
        }
        if (p == null) {
            p = prop(name, true);
        }
        if (p == null) {
            throw noProperty(name);
        }
        set(p, value);
    }

    public void set(IDataEntityProperty p, Object value) {
        String key = p.getName();
        setNames.add(key);
        if (p instanceof DynamicComplexProperty && !(value instanceof DynamicObject)) {
            setRef(key, value);
            return;
        }
        if (p instanceof ISimpleProperty && ((ISimpleProperty) p).isLocalizable() && value != null
                && !(value instanceof ILocaleString)) {
            Object old = values.get(key);
            if (old instanceof ILocaleString && !(value instanceof Map)) {
                // a plain text sets the current language and keeps the others
                ((ILocaleString) old).setLocaleValue(value.toString());
                state.setDirty(true);
                return;
            }
            OrmLocaleValue lv = new OrmLocaleValue();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    lv.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
                }
            } else {
                lv.setLocaleValue(value.toString());
            }
            value = lv;
        }
        if (value instanceof DynamicObject && p instanceof DynamicComplexProperty) {
            refIds.remove(key);
        }
        values.put(key, value);
        state.setDirty(true);
    }

    /** True when a caller set the property (an object not loaded whole is stored with only these). */
    public boolean isSet(String name) {
        return setNames.contains(name);
    }

    private void setRef(String key, Object id) {
        setNames.add(key);
        values.remove(key);
        if (id == null || (id instanceof Number && ((Number) id).longValue() == 0L)
                || (id instanceof String && ((String) id).isEmpty())) {
            refIds.remove(key);
        } else {
            refIds.put(key, id);
        }
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index), value);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
