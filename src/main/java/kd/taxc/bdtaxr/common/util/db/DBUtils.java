/*
 * Thin wrappers over the platform DB class that fix the route to taxc for queries, updates and
 * batches, plus a long id from IDService.
 */
package kd.taxc.bdtaxr.common.util.db;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.IDService;

/**
 * 税务云库（taxc）上的SQL执行；每行数据以大写列名为key
 */
public class DBUtils {

    private static final String ROUTE_KEY = "taxc";

    public static List<Map<String, Object>> query(String sql) {
        return query(sql, null);
    }

    public static List<Map<String, Object>> query(String sql, Object[] params) {
        return DB.query(DBRoute.of(ROUTE_KEY), sql, params);
    }

    /**
     * The count of changed rows that DB.update returns is dropped, so callers cannot tell how many
     * rows changed.
     */
    public static void execute(String sql) {
        DB.update(DBRoute.of(ROUTE_KEY), sql);
    }

    public static void executeBatch(String sql, List<Object[]> params) {
        executeBatch(ROUTE_KEY, sql, params);
    }

    /**
     * The only method here that can reach a route other than taxc.
     */
    public static void executeBatch(String routeKey, String sql, List<Object[]> params) {
        DB.executeBatch(DBRoute.of(routeKey), sql, params);
    }

    public static long getLongId(String table) {
        return IDService.get().genLongId();
    }
}
