// Stand-in for the host platform: runs SQL on the one embedded H2 database (in memory, MSSQLServer mode).
package kd.bos.db;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.ILocaleString;

public class DB {
    // H2 would reuse a query's last result while it sees no change to the table, and may miss a row another
    // connection commits (the event log saved on a pool thread): each query reads the table.
    public static final String URL = "jdbc:h2:mem:host;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;CASE_INSENSITIVE_IDENTIFIERS=TRUE;LOCK_TIMEOUT=10000"
            + ";OPTIMIZE_REUSE_RESULTS=FALSE";
    private static final ThreadLocal<Connection> CONN = new ThreadLocal<>();

    /** The calling thread's connection to the embedded database. */
    public static Connection connection() {
        try {
            Connection c = CONN.get();
            if (c == null || c.isClosed()) {
                c = DriverManager.getConnection(URL, "sa", "");
                CONN.set(c);
            }
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open the embedded database", e);
        }
    }

    static Object toJdbc(Object v) {
        if (v instanceof SqlParameter) {
            v = ((SqlParameter) v).getValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        if (v instanceof java.util.Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date)) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    /** "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS …) ALTER TABLE t ADD (c …)" and its KSQL_INDEXES form. */
    private static final Pattern GUARD = Pattern.compile("(?is)\\s*IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_");
    private static final Pattern ADD_COLUMN = Pattern.compile(
            "(?is)IF\\s+NOT\\s+EXISTS\\s*\\(.*?KSQL_USERCOLUMNS.*?\\)\\s*ALTER\\s+TABLE\\s+(\\S+)\\s+ADD\\s*\\((.*)\\)\\s*");
    private static final Pattern ADD_INDEX = Pattern.compile(
            "(?is)IF\\s+NOT\\s+EXISTS\\s*\\(.*?KSQL_INDEXES.*?\\)\\s*CREATE\\s+INDEX\\s+(.*)");
    private static final Pattern NOT_NULL_DEFAULT = Pattern.compile("(?i)NOT\\s+NULL\\s+(DEFAULT\\s+\\S+)");

    private static String guarded(String statement) {
        Matcher m = ADD_COLUMN.matcher(statement);
        if (m.matches()) {
            String column = NOT_NULL_DEFAULT.matcher(m.group(2).trim()).replaceAll("$1 NOT NULL");
            return "ALTER TABLE " + m.group(1) + " ADD COLUMN IF NOT EXISTS " + column;
        }
        m = ADD_INDEX.matcher(statement);
        if (m.matches()) {
            return "CREATE INDEX IF NOT EXISTS " + m.group(1);
        }
        return statement;
    }

    /** H2 takes TOP before DISTINCT; SQL Server writes "select distinct top n". */
    private static final Pattern DISTINCT_TOP = Pattern.compile("(?i)\\bselect\\s+distinct\\s+top\\s+(\\d+|\\?)");

    private static String dialect(String sql) {
        return DISTINCT_TOP.matcher(sql).replaceAll("select top $1 distinct");
    }

    public static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(dialect(sql));
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, toJdbc(params[i]));
            }
        }
        return ps;
    }

    private static RuntimeException fail(String sql, SQLException e) {
        return new KDSqlException(sql, e);
    }

    /** Reads a result set into memory; CLOBs become strings. */
    public static MemDataSet read(ResultSet rs, int max) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            names.add(md.getColumnLabel(i));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next() && (max <= 0 || rows.size() < max)) {
            Object[] r = new Object[n];
            for (int i = 0; i < n; i++) {
                Object v = rs.getObject(i + 1);
                if (v instanceof Clob) {
                    Clob c = (Clob) v;
                    v = c.getSubString(1, (int) c.length());
                }
                r[i] = v;
            }
            rows.add(r);
        }
        return new MemDataSet(names, rows);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return read(rs, 0);
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (SQLException e) {
            throw fail(sql, e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        if (GUARD.matcher(sql).lookingAt()) {
            // the upgrade scripts' guarded statements, one by one, in H2's own "if not exists" form
            for (String statement : sql.split(";")) {
                if (!statement.trim().isEmpty()) {
                    execute(route, guarded(statement.trim()), params);
                }
            }
            return true;
        }
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = connection().prepareStatement(dialect(sql))) {
            for (Object[] params : paramsList) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, toJdbc(params[i]));
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        String sql = "select count(*) from INFORMATION_SCHEMA.TABLES where upper(TABLE_NAME) = upper(?)";
        try (PreparedStatement ps = prepare(sql, new Object[] {tableName}); ResultSet rs = ps.executeQuery()) {
            return rs.next() && rs.getInt(1) > 0;
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    /** Every route goes to the one embedded database. */
    public static boolean isUseTheSameDatabase(String[] routeKeys) {
        return true;
    }

    /** A failed statement, with its SQL. */
    public static class KDSqlException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        KDSqlException(String sql, SQLException e) {
            super(e.getMessage() + " [SQL: " + sql + "]", e);
        }
    }
}
