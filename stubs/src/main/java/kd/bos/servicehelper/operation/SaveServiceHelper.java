// Stand-in for the platform's save service: writes the loaded header fields and entry rows back by id.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.OrmMapping;

public class SaveServiceHelper {

    /**
     * Only rows already stored are changed here, matched by id; entry rows are never inserted or
     * deleted, whereas the platform's save also writes new and removed entry rows.
     */
    public static void update(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            String entity = object.getDataEntityType().name();
            update(OrmMapping.table(entity), "fid", object);
            object.getValues().forEach((entry, value) -> {
                if (value instanceof DynamicObjectCollection rows) {
                    rows.forEach(row -> update(OrmMapping.entryTable(entity, entry), "fentryid", row));
                }
            });
        }
    }

    private static void update(String table, String idColumn, DynamicObject object) {
        List<String> sets = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        object.getValues().forEach((field, value) -> {
            if (!"id".equals(field) && !(value instanceof DynamicObjectCollection)) {
                sets.add(OrmMapping.column(field) + " = ?");
                params.add(value);
            }
        });
        if (!sets.isEmpty()) {
            params.add(object.get("id"));
            DB.update(DBRoute.of("taxc"), "update " + table + " set " + String.join(", ", sets) + " where " + idColumn + " = ?", params.toArray());
        }
    }
}
