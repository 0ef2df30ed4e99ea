// Stand-in for the platform's query service: reads header fields through the ORM mapping.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.OrmMapping;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return OrmMapping.select(entity, Arrays.asList(fields.split(",")), filters);
    }
}
