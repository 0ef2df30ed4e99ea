// Stand-in for the platform's code rules: every number is "X" and a serial that does not repeat.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.IDService;

public class CodeRuleServiceHelper {

    public static String getNumber(String entity, DynamicObject data, String orgId) {
        return "X" + IDService.get().genLongId();
    }
}
