// Stand-in for the host platform: turns entity paths and QFilters into parameterised SQL on the entity tables.
package kd.bos.orm.impl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;

public class SqlBuilder {
    private final EntityType root;
    private final StringBuilder joins = new StringBuilder();
    private final List<Object> joinParams = new ArrayList<>();
    private final List<Object> whereParams = new ArrayList<>();
    private final Map<String, String> aliases = new HashMap<>();
    private int next = 1;
    private boolean created;

    /** The field a resolved path ends on (null for a primary key or reference id). */
    public static final class Col {
        public final String sql;
        public final IDataEntityProperty prop;

        Col(String sql, IDataEntityProperty prop) {
            this.sql = sql;
            this.prop = prop;
        }
    }

    public SqlBuilder(EntityType root) {
        this.root = root;
    }

    static String pk(EntityType t) {
        ISimpleProperty p = t.getPrimaryKey();
        return p != null ? p.getAlias() : "fid";
    }

    private String join(String key, String table, String on) {
        String a = aliases.get(key);
        created = a == null;
        if (a == null) {
            a = "T" + next++;
            aliases.put(key, a);
            joins.append(" LEFT JOIN ").append(table).append(' ').append(a).append(" ON ").append(on.replace("$", a));
        }
        return a;
    }

    /** Resolves "field", "entry.field", "ref.field", "ref.id", "ref_id" to a column expression. */
    public Col resolve(String path) {
        String[] segs = path.trim().split("\\.");
        EntityType cur = root;
        String alias = "T0";
        String key = "";
        for (int i = 0; i < segs.length - 1; i++) {
            IDataEntityProperty p = cur.getProperty(segs[i]);
            key = key + "." + segs[i];
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntityType) {
                EntityType et = (EntityType) ((DynamicCollectionProperty) p).getItemType();
                alias = join(key, et.getAlias(), "$.fid = " + alias + "." + pk(cur));
                cur = et;
            } else if (p instanceof DynamicComplexProperty) {
                EntityType rt = (EntityType) ((DynamicComplexProperty) p).getComplexType();
                alias = join(key, rt.getAlias(), "$." + pk(rt) + " = " + alias + "." + p.getAlias());
                cur = rt;
            } else if (i == 0 && segs[i].equalsIgnoreCase(root.getName())) {
                key = "";
            } else {
                throw new IllegalArgumentException("path " + path + " is not valid in entity " + root.getName());
            }
        }
        String last = segs[segs.length - 1];
        IDataEntityProperty p = cur.getProperty(last);
        if (p == null) {
            if (last.equalsIgnoreCase("id") || last.equalsIgnoreCase("pkid")) {
                return new Col(alias + "." + pk(cur), cur.getPrimaryKey());
            }
            if (last.endsWith("_id") && cur.getProperty(last.substring(0, last.length() - 3)) instanceof DynamicComplexProperty) {
                return new Col(alias + "." + cur.getProperty(last.substring(0, last.length() - 3)).getAlias(), null);
            }
            if (last.equalsIgnoreCase("seq") && cur != root) {
                return new Col(alias + ".fseq", null);
            }
            throw new IllegalArgumentException("property " + last + " of " + path + " is not in entity " + cur.getName());
        }
        if (p instanceof ISimpleProperty && ((ISimpleProperty) p).isLocalizable()) {
            String la = join(key + "#l", cur.getLocaleTable(), "$.fid = " + alias + "." + pk(cur) + " AND $.flocaleid = ?");
            String lang = RequestContext.get().getLang().name();
            if (created) {
                joinParams.add(lang);
            }
            if ("zh_CN".equals(lang)) {
                return new Col(la + "." + p.getAlias(), p);
            }
            // a text missing in the user's language falls back to zh_CN
            String lz = join(key + "#lz", cur.getLocaleTable(), "$.fid = " + alias + "." + pk(cur) + " AND $.flocaleid = ?");
            if (created) {
                joinParams.add("zh_CN");
            }
            return new Col("COALESCE(" + la + "." + p.getAlias() + ", " + lz + "." + p.getAlias() + ")", p);
        }
        if (p instanceof DynamicCollectionProperty) {
            throw new IllegalArgumentException("entry " + last + " is not a column");
        }
        return new Col(alias + "." + p.getAlias(), p);
    }

    /** Turns a filter value into what the column stores. */
    static Object toDb(IDataEntityProperty p, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            v = ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        if (p instanceof DynamicSimpleProperty && "boolean".equals(((DynamicSimpleProperty) p).getFieldType()) && v instanceof String) {
            String s = (String) v;
            return "true".equalsIgnoreCase(s) || "1".equals(s) ? "1" : "0";
        }
        if (v instanceof java.util.Date && !(v instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        if (p instanceof DynamicSimpleProperty && "date".equals(((DynamicSimpleProperty) p).getFieldType()) && v instanceof Long) {
            return new Timestamp((Long) v);
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        if ("".equals(v) && p instanceof DynamicSimpleProperty && "string".equals(((DynamicSimpleProperty) p).getFieldType())) {
            return " "; // a blank string is ' ', the column default the product's SQL looks for
        }
        return v;
    }

    private static List<Object> many(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v instanceof Object[]) {
            out.addAll(java.util.Arrays.asList((Object[]) v));
        } else if (v != null && v.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(v);
            for (int i = 0; i < n; i++) {
                out.add(java.lang.reflect.Array.get(v, i));
            }
        } else if (v != null) {
            out.add(v);
        }
        return out;
    }

    /** SQL of one filter and its nests; values go to the parameters. */
    public String where(QFilter f) {
        String sql = one(f);
        for (QFilter.QFilterNest n : f.getNests(true)) {
            sql = "(" + sql + (n.isAnd() ? " AND " : " OR ") + where(n.getFilter()) + ")";
        }
        return sql;
    }

    private String one(QFilter f) {
        Col c = resolve(f.getProperty());
        String cp = f.getCP() == null ? "=" : f.getCP().trim().toLowerCase(Locale.ROOT);
        Object v = f.getValue();
        if (v instanceof QEmptyValue) {
            String empty = "(" + c.sql + " IS NULL OR " + c.sql + " = '' OR " + c.sql + " = ' ')";
            return cp.equals("=") || cp.equals("is null") ? empty : "NOT " + empty;
        }
        switch (cp) {
            case "is null":
                return c.sql + " IS NULL";
            case "is not null":
                return c.sql + " IS NOT NULL";
            case "in":
            case "not in": {
                List<Object> vs = many(v);
                if (vs.isEmpty()) {
                    return cp.equals("in") ? "1 = 0" : "1 = 1";
                }
                StringBuilder sb = new StringBuilder(c.sql).append(cp.equals("in") ? " IN (" : " NOT IN (");
                for (int i = 0; i < vs.size(); i++) {
                    sb.append(i == 0 ? "?" : ", ?");
                    whereParams.add(toDb(c.prop, vs.get(i)));
                }
                return sb.append(')').toString();
            }
            case "like":
            case "not like":
                whereParams.add(String.valueOf(v));
                return c.sql + (cp.equals("like") ? " LIKE ?" : " NOT LIKE ?");
            case "match":
            case "ftlike":
                whereParams.add("%" + v + "%");
                return c.sql + " LIKE ?";
            case "=":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
                if (v == null) {
                    return c.sql + (cp.equals("=") ? " IS NULL" : " IS NOT NULL");
                }
                whereParams.add(toDb(c.prop, v));
                return c.sql + " " + (cp.equals("!=") ? "<>" : cp) + " ?";
            default:
                throw new IllegalArgumentException("compare operator " + f.getCP() + " is not supported");
        }
    }

    /** WHERE clause (with leading " WHERE ") for the filters, or "". */
    public String where(QFilter[] filters) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(where(f));
                }
            }
        }
        return sb.toString();
    }

    /** ORDER BY clause for "a desc, b.c", or "". */
    public String orderBy(String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String item : orderBy.split(",")) {
            String[] p = item.trim().split("\\s+");
            sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(resolve(p[0]).sql);
            if (p.length > 1 && p[1].equalsIgnoreCase("desc")) {
                sb.append(" DESC");
            }
        }
        return sb.toString();
    }

    public String from() {
        return " FROM " + root.getAlias() + " T0" + joins;
    }

    /** Join parameters first, then filter parameters, as they stand in the SQL. */
    public Object[] params() {
        List<Object> all = new ArrayList<>(joinParams);
        all.addAll(whereParams);
        return all.toArray();
    }
}
