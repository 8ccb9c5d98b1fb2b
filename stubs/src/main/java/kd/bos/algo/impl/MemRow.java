// Stand-in for the host platform: a row held in memory.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemRow implements Row {
    private final RowMeta meta;
    private final Object[] values;

    public MemRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object[] values() {
        return values;
    }

    private int idx(String field) {
        int i = meta.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("field " + field + " is not in " + meta.names());
        }
        return i;
    }

    @Override
    public boolean containsField(String field) {
        return meta.getFieldIndex(field) >= 0;
    }

    @Override
    public Object get(String field) {
        return values[idx(field)];
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public String getString(String field) {
        return str(get(field));
    }

    @Override
    public String getString(int index) {
        return str(values[index]);
    }

    static String str(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Clob) {
            try {
                Clob c = (Clob) v;
                return c.getSubString(1, (int) c.length());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return v.toString();
    }

    @Override
    public Long getLong(String field) {
        return lng(get(field));
    }

    @Override
    public Long getLong(int index) {
        return lng(values[index]);
    }

    static Long lng(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }

    @Override
    public Integer getInteger(String field) {
        Long l = getLong(field);
        return l == null ? null : l.intValue();
    }

    @Override
    public Integer getInteger(int index) {
        Long l = getLong(index);
        return l == null ? null : l.intValue();
    }

    @Override
    public Boolean getBoolean(String field) {
        return bool(get(field));
    }

    @Override
    public Boolean getBoolean(int index) {
        return bool(values[index]);
    }

    static Boolean bool(Object v) {
        if (v == null) {
            return null;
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

    @Override
    public Date getDate(String field) {
        return date(get(field));
    }

    @Override
    public Date getDate(int index) {
        return date(values[index]);
    }

    static Date date(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return Timestamp.valueOf(v.toString());
    }

    @Override
    public Timestamp getTimestamp(String field) {
        Date d = getDate(field);
        return d == null || d instanceof Timestamp ? (Timestamp) d : new Timestamp(d.getTime());
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return dec(get(field));
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        return dec(values[index]);
    }

    static BigDecimal dec(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString().trim());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(meta.getFieldName(i)).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}
