// Stand-in for the host platform: loads, queries, saves and deletes entities on their tables.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class EntityStore {

    // ---------------------------------------------------------------- query

    private static final class Select {
        final List<String> names = new ArrayList<>();
        final List<IDataEntityProperty> props = new ArrayList<>();
        final StringBuilder sql = new StringBuilder();
    }

    private static Select select(SqlBuilder b, String fields) {
        Select s = new Select();
        for (String item : splitFields(fields)) {
            String[] p = alias(item);
            String path = p[0];
            String name = p[1];
            SqlBuilder.Col c = b.resolve(path);
            s.sql.append(s.names.isEmpty() ? "" : ", ").append(c.sql).append(" AS \"").append(name).append('"');
            s.names.add(name);
            s.props.add(c.prop);
        }
        return s;
    }

    /** "path", "path as alias" or "path alias" to {path, name}. */
    public static String[] alias(String item) {
        String[] p = item.trim().split("\\s+");
        if (p.length == 3 && p[1].equalsIgnoreCase("as")) {
            return new String[] {p[0], p[2]};
        }
        if (p.length == 2) {
            return new String[] {p[0], p[1]};
        }
        return new String[] {item.trim(), item.trim()};
    }

    static List<String> splitFields(String fields) {
        List<String> out = new ArrayList<>();
        if (fields == null) {
            return out;
        }
        for (String f : fields.split(",")) {
            if (!f.trim().isEmpty()) {
                out.add(f.trim());
            }
        }
        return out;
    }

    /** Rows of "path [as alias]" fields of the entity, filtered and ordered; top <= 0 means all. */
    public static DataSet query(String entityName, String fields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        SqlBuilder b = new SqlBuilder(type);
        Select s = select(b, fields);
        String where = b.where(filters);
        String order = b.orderBy(orderBy);
        String sql = "SELECT " + s.sql + b.from() + where + order;
        try (PreparedStatement ps = DB.prepare(sql, b.params())) {
            if (top > 0) {
                ps.setMaxRows(top);
            }
            try (ResultSet rs = ps.executeQuery()) {
                MemDataSet raw = DB.read(rs, top);
                List<Object[]> rows = raw.rows();
                for (Object[] r : rows) {
                    for (int i = 0; i < r.length; i++) {
                        r[i] = fromDb(s.props.get(i), r[i], false);
                    }
                }
                return new MemDataSet(s.names, rows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [SQL: " + sql + "]", e);
        }
    }

    /** The rows of a DataSet as plain objects whose properties are the DataSet's fields. */
    public static DynamicObjectCollection toPlain(DataSet ds) {
        DynamicObjectType t = new DynamicObjectType("PlainObject");
        String[] names = ds.getRowMeta().getFieldNames();
        for (String n : names) {
            t.addProperty(new DynamicSimpleProperty(n, Object.class, null));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(t, null);
        for (kd.bos.algo.Row r : ds) {
            DynamicObject o = new DynamicObject(t);
            for (int i = 0; i < names.length; i++) {
                o.set(i, r.get(i));
            }
            out.add(o);
        }
        return out;
    }

    /** Ids of the objects that match, in order, each once. */
    public static List<Object> queryIds(MainEntityType type, QFilter[] filters, String orderBy, int top) {
        SqlBuilder b = new SqlBuilder(type);
        String where = b.where(filters);
        String order = b.orderBy(orderBy);
        String sql = "SELECT T0." + SqlBuilder.pk(type) + b.from() + where + order;
        Set<Object> ids = new LinkedHashSet<>();
        try (PreparedStatement ps = DB.prepare(sql, b.params()); ResultSet rs = ps.executeQuery()) {
            while (rs.next() && (top <= 0 || ids.size() < top)) {
                ids.add(rs.getObject(1));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [SQL: " + sql + "]", e);
        }
        return new ArrayList<>(ids);
    }

    // ---------------------------------------------------------------- load

    public static DynamicObject loadOne(DynamicObjectType type, Object id) {
        if (!(type instanceof EntityType) || id == null) {
            return null;
        }
        List<DynamicObject> l = loadByIds((EntityType) type, Collections.singletonList(id));
        return l.isEmpty() ? null : l.get(0);
    }

    public static DynamicObject[] load(MainEntityType type, QFilter[] filters, String orderBy, int top) {
        return loadByIds(type, queryIds(type, filters, orderBy, top)).toArray(new DynamicObject[0]);
    }

    /** Whole objects (head, multi-language texts, entries) for the ids, in the ids' order. */
    public static List<DynamicObject> loadByIds(EntityType type, Collection<?> ids) {
        List<Object> keys = new ArrayList<>();
        for (Object id : ids) {
            if (id != null) {
                keys.add(id);
            }
        }
        if (keys.isEmpty()) {
            return new ArrayList<>();
        }
        Map<String, List<DynamicObject>> byId = readRows(type, SqlBuilder.pk(type), keys, false);
        List<DynamicObject> out = new ArrayList<>();
        for (Object id : keys) {
            List<DynamicObject> l = byId.get(String.valueOf(id));
            if (l != null && !l.isEmpty()) {
                out.add(l.get(0));
            }
        }
        return out;
    }

    private static String in(int n) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.append(')').toString();
    }

    /** Reads rows of a table whose keyCol is one of the keys, grouped by keyCol value. */
    private static Map<String, List<DynamicObject>> readRows(EntityType type, String keyCol, List<Object> keys, boolean entry) {
        String sql = "SELECT * FROM " + type.getAlias() + " WHERE " + keyCol + " IN " + in(keys.size())
                + (entry ? " ORDER BY fseq" : "");
        Map<String, List<DynamicObject>> grouped = new LinkedHashMap<>();
        Map<String, DynamicObject> byPk = new LinkedHashMap<>();
        try (PreparedStatement ps = DB.prepare(sql, keys.toArray()); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                DynamicObject o = new DynamicObject(type);
                for (IDataEntityProperty p : type.getProperties()) {
                    if (p.getAlias() == null || p instanceof DynamicCollectionProperty
                            || (p instanceof ISimpleProperty && ((ISimpleProperty) p).isLocalizable())) {
                        continue;
                    }
                    o.set(p, fromDb(p, rs.getObject(p.getAlias()), true));
                }
                o.setFromDatabase(true);
                grouped.computeIfAbsent(String.valueOf(rs.getObject(keyCol)), k -> new ArrayList<>()).add(o);
                byPk.put(String.valueOf(o.getPkValue()), o);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [SQL: " + sql + "]", e);
        }
        if (byPk.isEmpty()) {
            return grouped;
        }
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : byPk.values()) {
            pks.add(o.getPkValue());
        }
        if (type.hasLocaleFields()) {
            readLocale(type, byPk, pks);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntityType) {
                EntityType et = (EntityType) ((DynamicCollectionProperty) p).getItemType();
                Map<String, List<DynamicObject>> children = readRows(et, "fid", pks, true);
                for (Map.Entry<String, DynamicObject> e : byPk.entrySet()) {
                    DynamicObjectCollection col = e.getValue().getDynamicObjectCollection(p);
                    List<DynamicObject> rows = children.get(e.getKey());
                    if (rows != null) {
                        col.addAll(rows);
                    }
                }
            }
        }
        return grouped;
    }

    private static void readLocale(EntityType type, Map<String, DynamicObject> byPk, List<Object> pks) {
        String sql = "SELECT * FROM " + type.getLocaleTable() + " WHERE fid IN " + in(pks.size());
        try (PreparedStatement ps = DB.prepare(sql, pks.toArray()); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                DynamicObject o = byPk.get(String.valueOf(rs.getObject("fid")));
                if (o == null) {
                    continue;
                }
                String lang = rs.getString("flocaleid");
                for (IDataEntityProperty p : type.getProperties()) {
                    if (p instanceof ISimpleProperty && ((ISimpleProperty) p).isLocalizable() && rs.getString(p.getAlias()) != null) {
                        Object v = o.get(p);
                        if (!(v instanceof ILocaleString)) {
                            v = new OrmLocaleValue();
                            o.set(p, v);
                        }
                        ((ILocaleString) v).put(lang, rs.getString(p.getAlias()));
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [SQL: " + sql + "]", e);
        }
    }

    /** Turns a column value into the property's value type. */
    static Object fromDb(IDataEntityProperty p, Object v, boolean forObject) {
        if (!(p instanceof DynamicSimpleProperty) || ((DynamicSimpleProperty) p).getFieldType() == null) {
            if (p instanceof DynamicComplexProperty && v instanceof Number) {
                return ((Number) v).longValue();
            }
            return v;
        }
        switch (((DynamicSimpleProperty) p).getFieldType()) {
            case "long":
                return v == null ? (forObject ? 0L : null) : v instanceof Number ? ((Number) v).longValue() : v;
            case "int":
                return v == null ? (forObject ? 0 : null) : v instanceof Number ? ((Number) v).intValue() : v;
            case "decimal":
                if (v == null) {
                    return forObject ? BigDecimal.ZERO : null;
                }
                BigDecimal d = v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
                if (p instanceof kd.bos.entity.property.DecimalProp && ((kd.bos.entity.property.DecimalProp) p).hasScale()) {
                    return d.setScale(((kd.bos.entity.property.DecimalProp) p).getScale(), java.math.RoundingMode.HALF_UP);
                }
                d = d.stripTrailingZeros();
                return d.scale() < 0 ? d.setScale(0) : d;
            case "boolean":
                return v == null ? (forObject ? Boolean.FALSE : null)
                        : v instanceof Boolean ? v : "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
            case "date":
                if (v instanceof java.time.LocalDateTime) {
                    return Timestamp.valueOf((java.time.LocalDateTime) v);
                }
                if (v instanceof java.sql.Date) {
                    return new Timestamp(((java.sql.Date) v).getTime());
                }
                return v;
            case "string":
                return " ".equals(v) ? "" : v; // ' ' is how a blank string is stored
            default:
                if (v instanceof java.sql.Clob) {
                    try {
                        java.sql.Clob c = (java.sql.Clob) v;
                        return c.getSubString(1, (int) c.length());
                    } catch (SQLException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return v;
        }
    }

    // ---------------------------------------------------------------- save

    private static boolean emptyId(Object id) {
        return id == null || (id instanceof Number && ((Number) id).longValue() == 0L)
                || (id instanceof String && ((String) id).trim().isEmpty());
    }

    private static Object newId(EntityType type) {
        ISimpleProperty pk = type.getPrimaryKey();
        long id = ID.genLongId();
        if (pk instanceof DynamicSimpleProperty && "string".equals(((DynamicSimpleProperty) pk).getFieldType())) {
            return String.valueOf(id);
        }
        return id;
    }

    private static Object toDb(IDataEntityProperty p, DynamicObject o) {
        if (p instanceof DynamicComplexProperty) {
            Object id = o.get(p.getName() + "_id");
            return id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id;
        }
        Object v = o.get(p);
        if (v instanceof ILocaleString) {
            v = ((ILocaleString) v).getLocaleValue();
        }
        if (v == null && p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) p).getFieldType() != null) {
            // numbers and flags are stored as 0, strings as ' ', when they hold nothing, as their column defaults say
            switch (((DynamicSimpleProperty) p).getFieldType()) {
                case "long":
                    return 0L;
                case "int":
                    return 0;
                case "decimal":
                    return BigDecimal.ZERO;
                case "boolean":
                    return "0";
                case "string":
                    return " ";
                default:
                    return null;
            }
        }
        return SqlBuilder.toDb(p, v);
    }

    private static boolean exists(EntityType type, Object id) {
        String sql = "SELECT COUNT(*) FROM " + type.getAlias() + " WHERE " + SqlBuilder.pk(type) + " = ?";
        try (PreparedStatement ps = DB.prepare(sql, new Object[] {id}); ResultSet rs = ps.executeQuery()) {
            return rs.next() && rs.getLong(1) > 0;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [SQL: " + sql + "]", e);
        }
    }

    /** Saves the objects (insert or update) with their texts and entries; new ones get ids. */
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            if (o == null) {
                continue;
            }
            if (!(o.getDataEntityType() instanceof EntityType)) {
                throw new IllegalArgumentException("cannot save an object of type " + o.getDataEntityType().getName());
            }
            EntityType type = (EntityType) o.getDataEntityType();
            if (emptyId(o.getPkValue())) {
                o.setPkValue(newId(type));
            }
            boolean update = exists(type, o.getPkValue());
            // an object that was not loaded whole updates only what was set on it
            writeRow(type, o, null, 0, update, update && !o.isFromDatabase());
            o.setFromDatabase(true);
        }
        return objects;
    }

    private static void writeRow(EntityType type, DynamicObject o, Object parentId, int seq, boolean update,
            boolean partial) {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        ISimpleProperty pk = type.getPrimaryKey();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p == pk || p.getAlias() == null || p instanceof DynamicCollectionProperty
                    || (p instanceof ISimpleProperty && ((ISimpleProperty) p).isLocalizable())
                    || partial && !o.isSet(p.getName())) {
                continue;
            }
            cols.add(p.getAlias());
            vals.add(toDb(p, o));
        }
        if (parentId != null) {
            cols.add("fid");
            vals.add(parentId);
            cols.add("fseq");
            vals.add(seq);
        }
        String sql;
        if (update) {
            StringBuilder sb = new StringBuilder("UPDATE ").append(type.getAlias()).append(" SET ");
            for (int i = 0; i < cols.size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(cols.get(i)).append(" = ?");
            }
            sb.append(" WHERE ").append(SqlBuilder.pk(type)).append(" = ?");
            vals.add(o.getPkValue());
            sql = sb.toString();
            if (cols.isEmpty()) {
                sql = null;
            }
        } else {
            cols.add(0, SqlBuilder.pk(type));
            vals.add(0, o.getPkValue());
            sql = "INSERT INTO " + type.getAlias() + " (" + String.join(", ", cols) + ") VALUES " + in(cols.size());
        }
        if (sql != null) {
            DB.update(null, sql, vals.toArray());
        }
        if (type.hasLocaleFields() && (!partial || type.getProperties().stream().anyMatch(p -> p instanceof ISimpleProperty
                && ((ISimpleProperty) p).isLocalizable() && o.isSet(p.getName())))) {
            writeLocale(type, o);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntityType
                    && (!partial || o.isSet(p.getName()))) {
                EntityType et = (EntityType) ((DynamicCollectionProperty) p).getItemType();
                deleteChildren(et, Collections.singletonList(o.getPkValue()));
                int i = 0;
                for (DynamicObject row : o.getDynamicObjectCollection(p)) {
                    if (emptyId(row.getPkValue())) {
                        row.setPkValue(newId(et));
                    }
                    writeRow(et, row, o.getPkValue(), ++i, false, false);
                }
            }
        }
    }

    private static void writeLocale(EntityType type, DynamicObject o) {
        DB.update(null, "DELETE FROM " + type.getLocaleTable() + " WHERE fid = ?", new Object[] {o.getPkValue()});
        List<IDataEntityProperty> props = new ArrayList<>();
        Set<String> langs = new LinkedHashSet<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ISimpleProperty && ((ISimpleProperty) p).isLocalizable()) {
                props.add(p);
                Object v = o.get(p);
                if (v instanceof ILocaleString) {
                    langs.addAll(((ILocaleString) v).keySet());
                }
            }
        }
        for (String lang : langs) {
            List<String> cols = new ArrayList<>(List.of("fpkid", "fid", "flocaleid"));
            List<Object> vals = new ArrayList<>(List.of(ID.genStringId(), o.getPkValue(), lang));
            for (IDataEntityProperty p : props) {
                Object v = o.get(p);
                cols.add(p.getAlias());
                vals.add(v instanceof ILocaleString ? ((ILocaleString) v).get(lang) : null);
            }
            DB.update(null, "INSERT INTO " + type.getLocaleTable() + " (" + String.join(", ", cols) + ") VALUES "
                    + in(cols.size()), vals.toArray());
        }
    }

    // ---------------------------------------------------------------- delete

    private static void deleteChildren(EntityType type, List<Object> parentIds) {
        if (parentIds.isEmpty()) {
            return;
        }
        List<Object> ids = new ArrayList<>();
        String sql = "SELECT " + SqlBuilder.pk(type) + " FROM " + type.getAlias() + " WHERE fid IN " + in(parentIds.size());
        try (PreparedStatement ps = DB.prepare(sql, parentIds.toArray()); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ids.add(rs.getObject(1));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [SQL: " + sql + "]", e);
        }
        deleteRows(type, ids);
    }

    private static int deleteRows(EntityType type, List<Object> ids) {
        if (ids.isEmpty()) {
            return 0;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntityType) {
                deleteChildren((EntityType) ((DynamicCollectionProperty) p).getItemType(), ids);
            }
        }
        if (type.hasLocaleFields()) {
            DB.update(null, "DELETE FROM " + type.getLocaleTable() + " WHERE fid IN " + in(ids.size()), ids.toArray());
        }
        return DB.update(null, "DELETE FROM " + type.getAlias() + " WHERE " + SqlBuilder.pk(type) + " IN " + in(ids.size()),
                ids.toArray());
    }

    /** Deletes the objects with these ids, their texts and entries; gives the count of head rows removed. */
    public static int delete(MainEntityType type, Collection<?> ids) {
        return deleteRows(type, new ArrayList<>(ids));
    }

    public static int delete(MainEntityType type, QFilter[] filters) {
        return delete(type, queryIds(type, filters, null, 0));
    }
}
