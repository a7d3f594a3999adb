// Stand-in for the platform's raw SQL access: the given SQL is run as written on one in-memory H2
// database (all routes), whose tables are created when it is first opened: the platform's from
// stub-schema.sql, then the sales app's own from sm-schema.sql (src/main/resources).
// Inside a TX the statements use the transaction's connection. Ids come from the store's sequence.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.MemoryStore;

public final class DB {
    private static final String URL = "jdbc:h2:mem:kdstub;DB_CLOSE_DELAY=-1";
    private static boolean created;

    private DB() {
    }

    /** Stand-in's own: a new connection to the database, created with its schema on first use. */
    public static synchronized Connection openConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(URL, "sa", "");
        if (!created) {
            for (String schema : new String[] {"/stub-schema.sql", "/sm-schema.sql"}) {
                try (InputStream in = DB.class.getResourceAsStream(schema); Statement st = connection.createStatement()) {
                    for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                        if (!sql.trim().isEmpty()) {
                            st.execute(sql);
                        }
                    }
                } catch (IOException e) {
                    throw new SQLException("Cannot read " + schema, e);
                }
            }
            created = true;
        }
        return connection;
    }

    private interface Work<T> {
        T run(Connection connection) throws Exception;
    }

    private static <T> T run(String sql, Work<T> work) {
        TXHandle tx = TX.current();
        try {
            if (tx != null) {
                return work.run(tx.getConnection());
            }
            try (Connection connection = openConnection()) {
                return work.run(connection);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            if (p instanceof java.util.Date && !(p instanceof java.sql.Date) && !(p instanceof Timestamp)) {
                p = new Timestamp(((java.util.Date) p).getTime());
            }
            ps.setObject(i + 1, p);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /** The rows of the query, read at once. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            List<Row> rows = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    values.put(meta.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        });
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.execute();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(sql, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static long genLongId(String tableName) {
        return MemoryStore.nextId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.nextId();
        }
        return ids;
    }

    public static String genStringId(String tableName) {
        return String.valueOf(MemoryStore.nextId());
    }

    public static String[] genStringIds(String tableName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(MemoryStore.nextId());
        }
        return ids;
    }
}
