// Stand-in for the platform's metadata service: an entity exists when its table does.
package kd.bos.servicehelper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.OrmMapping;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entity) {
        if (!DB.exitsTable(DBRoute.of("taxc"), OrmMapping.table(entity))) {
            throw new IllegalArgumentException("entity not found: " + entity);
        }
        return new MainEntityType(entity);
    }
}
