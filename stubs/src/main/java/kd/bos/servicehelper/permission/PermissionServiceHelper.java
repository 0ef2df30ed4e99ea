// Stand-in for the platform's permission service, on its own table t_perm_roleperm (perm-schema.sql).
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.PermResult;

public class PermissionServiceHelper {

    private static final String APPEND = "insert into t_perm_roleperm (froleid, fentity, fpermitem) "
            + "select distinct r.froleid, cast(? as varchar), cast(? as varchar) from t_perm_roleperm r where r.fentity = ? and r.fpermitem = ? "
            + "and not exists (select 1 from t_perm_roleperm x where x.froleid = r.froleid and x.fentity = ? and x.fpermitem = ?)";

    /**
     * Each row is {entity, item, entity to add, item to add, unused}: every role holding the item of the entity
     * also gets the item to add, unless it has it. What was added, or why it failed, goes into processInfo.
     */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> rows, StringBuilder processInfo) {
        try {
            for (Object[] row : rows) {
                int added = DB.update(DBRoute.of("sys"), APPEND, row[2], row[3], row[0], row[1], row[2], row[3]);
                processInfo.append(String.format("%s %s added to %d role(s) holding %s %s%n", row[2], row[3], added, row[0], row[1]));
            }
            return new PermResult(true);
        } catch (RuntimeException e) {
            processInfo.append(e.getMessage());
            return new PermResult(false);
        }
    }
}
