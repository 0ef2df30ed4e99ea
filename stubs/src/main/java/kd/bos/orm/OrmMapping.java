// Stand-in for the platform's ORM: entity x is table t_x, field y column fy, id fid (fentryid in an entry); the exceptions are in
// orm-mapping.properties.
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class OrmMapping {

    private static final Properties mapping = new Properties();

    static {
        try (Reader in = new InputStreamReader(OrmMapping.class.getResourceAsStream("/orm-mapping.properties"), StandardCharsets.UTF_8)) {
            mapping.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String table(String entity) {
        return "t_" + entity;
    }

    public static String column(String field) {
        return mapping.getProperty(field, "f" + field);
    }

    public static String entryTable(String entity, String entry) {
        return mapping.getProperty(entity + "." + entry);
    }

    /** The header fields of the entity's rows that pass all filters. */
    public static DynamicObjectCollection select(String entity, List<String> fields, QFilter[] filters) {
        List<String> where = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (int i = 0; filters != null && i < filters.length; i++) {
            where.add(filters[i].toSql(entity, params));
        }
        return select(entity, table(entity), "fid", fields,
                where.isEmpty() ? "" : " where " + String.join(" and ", where), params.toArray());
    }

    /** The fields of a table's rows; the field "id" is the column idColumn. */
    public static DynamicObjectCollection select(String type, String table, String idColumn, List<String> fields, String where, Object... params) {
        List<String> columns = fields.stream().map(field -> "id".equals(field) ? idColumn : column(field)).toList();
        DynamicObjectCollection objects = new DynamicObjectCollection();
        for (Map<String, Object> row : DB.query(DBRoute.of("taxc"), "select " + String.join(",", columns) + " from " + table + where, params)) {
            DynamicObject object = new DynamicObject(new MainEntityType(type));
            for (int i = 0; i < fields.size(); i++) {
                object.set(fields.get(i), row.get(columns.get(i).toUpperCase()));
            }
            objects.add(object);
        }
        return objects;
    }
}
