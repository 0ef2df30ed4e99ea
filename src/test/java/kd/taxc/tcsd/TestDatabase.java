package kd.taxc.tcsd;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import org.h2.tools.RunScript;

import kd.bos.db.DB;

/**
 * A new in-memory database for each test, made as the README makes one: schema.sql, the stand-in's
 * perm-schema.sql, then the test's own rows.
 */
public final class TestDatabase {

    public static void create(String... statements) throws SQLException {
        System.setProperty("db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        try (Connection connection = DB.connect(); Statement statement = connection.createStatement()) {
            for (String script : new String[]{"/schema.sql", "/perm-schema.sql"}) {
                RunScript.execute(connection, new InputStreamReader(TestDatabase.class.getResourceAsStream(script), StandardCharsets.UTF_8));
            }
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }
}
