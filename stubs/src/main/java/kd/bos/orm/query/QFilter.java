// Stand-in for the platform's query filter: conditions joined by "and", turned into SQL with parameters.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.OrmMapping;

public class QFilter {

    private final List<String[]> conditions = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new String[]{property, cp});
        values.add(value);
        return this;
    }

    /** A condition on "entry.field" holds for the headers that have a matching entry row. */
    public String toSql(String entity, List<Object> params) {
        List<String> sql = new ArrayList<>();
        for (String[] condition : conditions) {
            int dot = condition[0].indexOf('.');
            String test = OrmMapping.column(condition[0].substring(dot + 1)) + " " + condition[1] + " ?";
            sql.add(dot < 0 ? test : "fid in (select fid from "
                    + OrmMapping.entryTable(entity, condition[0].substring(0, dot)) + " where " + test + ")");
        }
        params.addAll(values);
        return String.join(" and ", sql);
    }
}
