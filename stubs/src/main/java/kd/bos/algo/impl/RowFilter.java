// Stand-in for the host platform: filters in-memory rows with an SQL condition, evaluated by the embedded database.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.DB;

/**
 * Each call copies the given rows into a new local temporary table on DB.connection(), with an
 * extra row index column, and runs the condition as a WHERE clause ordered by that index. Named
 * parameters become JDBC placeholders, and the table is dropped in finally. The platform filters
 * DataSet rows in its own engine instead.
 */
final class RowFilter {
    private static final AtomicLong SEQ = new AtomicLong();

    private RowFilter() {
    }

    private static String column(String name) {
        return name.matches("[A-Za-z_][A-Za-z0-9_]*") ? name : "\"" + name.toUpperCase() + "\"";
    }

    private static String sqlType(List<Object[]> rows, int i) {
        for (Object[] r : rows) {
            Object v = r[i];
            if (v == null) {
                continue;
            }
            if (v instanceof Long || v instanceof Integer || v instanceof Short) {
                return "BIGINT";
            }
            if (v instanceof BigDecimal || v instanceof Double || v instanceof Float) {
                return "DECIMAL(38,10)";
            }
            if (v instanceof java.util.Date) {
                return "TIMESTAMP";
            }
            if (v instanceof Boolean) {
                return "BOOLEAN";
            }
            return "VARCHAR";
        }
        return "VARCHAR";
    }

    /** Indexes of the rows that meet the condition; named parameters are words of the condition found in params. */
    static List<Integer> matching(List<String> names, List<Object[]> rows, String condition, Map<String, Object> params) {
        List<Object> values = new ArrayList<>();
        String cond = condition;
        if (params != null && !params.isEmpty()) {
            Pattern word = Pattern.compile("\\b[A-Za-z_][A-Za-z0-9_]*\\b");
            Matcher m = word.matcher(condition);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                if (params.containsKey(m.group())) {
                    m.appendReplacement(sb, "?");
                    Object v = params.get(m.group());
                    values.add(v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)
                            ? new java.sql.Timestamp(((java.util.Date) v).getTime()) : v);
                }
            }
            m.appendTail(sb);
            cond = sb.toString();
        }
        String table = "DS_FILTER_" + SEQ.incrementAndGet();
        StringBuilder create = new StringBuilder("CREATE LOCAL TEMPORARY TABLE ").append(table).append(" (ROW_IDX__ INT");
        StringBuilder insert = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (?");
        for (int i = 0; i < names.size(); i++) {
            create.append(", ").append(column(names.get(i))).append(' ').append(sqlType(rows, i));
            insert.append(", ?");
        }
        create.append(')');
        insert.append(')');
        Connection c = DB.connection();
        List<Integer> out = new ArrayList<>();
        try (Statement st = c.createStatement()) {
            st.execute(create.toString());
            try {
                try (PreparedStatement ps = c.prepareStatement(insert.toString())) {
                    for (int r = 0; r < rows.size(); r++) {
                        ps.setInt(1, r);
                        for (int i = 0; i < names.size(); i++) {
                            ps.setObject(i + 2, rows.get(r)[i]);
                        }
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
                String sql = "SELECT ROW_IDX__ FROM " + table + (cond.trim().isEmpty() ? "" : " WHERE " + cond) + " ORDER BY ROW_IDX__";
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    for (int i = 0; i < values.size(); i++) {
                        ps.setObject(i + 1, values.get(i));
                    }
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            out.add(rs.getInt(1));
                        }
                    }
                }
            } finally {
                st.execute("DROP TABLE IF EXISTS " + table);
            }
        } catch (SQLException e) {
            throw new IllegalArgumentException("bad condition [" + condition + "]: " + e.getMessage(), e);
        }
        return out;
    }
}
