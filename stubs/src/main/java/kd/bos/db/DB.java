// Stand-in for the platform's database access: one H2 database whose JDBC URL is the system property db.url.
// Calls on a thread with an open TXHandle use its connection; others each open and close their own.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;

public class DB {

    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(System.getProperty("db.url", "jdbc:h2:./target/tcsd"));
    }

    /**
     * Any route passed to the public methods is dropped before this point, so every call reaches
     * the one database named by db.url, whereas the platform picks the database by route.
     */
    private static <T> T run(Work<T> work) {
        try {
            Connection open = TX.connection();
            if (open != null) {
                return work.run(open);
            }
            try (Connection connection = connect()) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        return bind(connection.prepareStatement(sql), params);
    }

    /** Each row maps the upper-case column label to the value as JDBC gives it. */
    public static List<Map<String, Object>> query(DBRoute route, String sql, Object... params) {
        return run(connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params); ResultSet rs = statement.executeQuery()) {
                List<Map<String, Object>> rows = new ArrayList<>();
                int columns = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= columns; i++) {
                        row.put(rs.getMetaData().getColumnLabel(i).toUpperCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
                return rows;
            }
        });
    }

    public static int update(DBRoute route, String sql, Object... params) {
        return run(connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params)) {
                return statement.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return run(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Object[] row : params) {
                    bind(statement, row).addBatch();
                }
                return statement.executeBatch();
            }
        });
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return !query(route, "select 1 from information_schema.tables where lower(table_name) = lower(?)", table).isEmpty();
    }

    /** The column names in lower case. */
    public static List<String> getColumnNames(DBRoute route, String table) {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> row : query(route, "select lower(column_name) name from information_schema.columns where lower(table_name) = lower(?)", table)) {
            names.add((String) row.get("NAME"));
        }
        return names;
    }
}
