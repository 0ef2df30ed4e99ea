/*
 * Checks the upgrade registered as TcsdAppendPermItemUpgradeService, run through
 * afterExecuteSqlWithResult. Each role with any item on entity tcsd_edit_sharingplan must end with
 * item 47150e89000000ac there exactly once, other entities must stay as they were, and a failure
 * must be reported.
 */
package kd.taxc.tcsd.service.impl.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.tcsd.TestDatabase;
import kd.taxc.tcsd.servicehelper.ServiceFactory;

class TcsdAppendPermItemUpgradeServiceTest {

    private static UpgradeResult run() {
        return ((IUpgradeService) ServiceFactory.getService("TcsdAppendPermItemUpgradeService")).afterExecuteSqlWithResult("", "", "taxc", "");
    }

    @Test
    void rolesOnTheSharingPlanGetItsViewItem() throws Exception {
        TestDatabase.create("insert into t_perm_roleperm values ('A', 'tcsd_edit_sharingplan', '0=KX5+QVF5+R'), "
                + "('B', 'tcsd_edit_sharingplan', '4715a0df000000ac'), ('C', 'tcsd_edit_sharingplan', '47150e89000000ac'), "
                + "('D', 'tcsd_other', '4715a0df000000ac')");

        UpgradeResult result = run();

        assertTrue(result.isSuccess());
        // A successful run reports el as warning.
        assertEquals("warning", result.getEl());
        // C already held the item and still appears once; A and B gain it whatever item they held
        // before.
        assertEquals(List.of(Map.of("FROLEID", "A"), Map.of("FROLEID", "B"), Map.of("FROLEID", "C")), DBUtils.query(
                "select froleid from t_perm_roleperm where fentity = 'tcsd_edit_sharingplan' and fpermitem = '47150e89000000ac' order by froleid"));
        // D holds B's item on another entity and keeps its single row.
        assertEquals(List.of(Map.of("N", 1L)), DBUtils.query("select count(*) n from t_perm_roleperm where froleid = 'D'"));
    }

    @Test
    void failedAppendIsReportedWithTheHelpersText() throws Exception {
        TestDatabase.create("drop table t_perm_roleperm");

        UpgradeResult result = run();

        // Here a failure turns isSuccess false, and errorInfo carries H2's message naming the
        // table.
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("T_PERM_ROLEPERM"), result.getErrorInfo());
    }
}
