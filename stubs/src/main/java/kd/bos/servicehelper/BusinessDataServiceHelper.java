// Stand-in for the platform's business data service: loads header fields, and for each "entry.field" the rows
// of that entry with their ids.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.OrmMapping;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        List<String> headerFields = new ArrayList<>();
        Map<String, List<String>> entryFields = new LinkedHashMap<>();
        for (String field : fields.split(",")) {
            int dot = field.indexOf('.');
            if (dot < 0) {
                headerFields.add(field);
            } else {
                entryFields.computeIfAbsent(field.substring(0, dot), entry -> new ArrayList<>(List.of("id")))
                        .add(field.substring(dot + 1));
            }
        }
        List<DynamicObject> headers = OrmMapping.select(entity, headerFields, filters);
        for (DynamicObject header : headers) {
            entryFields.forEach((entry, names) -> header.set(entry, OrmMapping.select(entry,
                    OrmMapping.entryTable(entity, entry), "fentryid", names, " where fid = ? order by fentryid", header.get("id"))));
        }
        return headers.toArray(new DynamicObject[0]);
    }
}
