/*
 * Checks the upgrade registered as RuleDeclareTypeUpgradeService: blank declare types on rule rows
 * of three tables must be filled, and a missing tax table must leave everything as it was. A
 * failing update must roll all rows back and be reported. createAndRun builds the shared rows,
 * applies a test's extra SQL, runs the service and requires success every time.
 */
package kd.taxc.tcsd.service.impl.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.tcsd.TestDatabase;
import kd.taxc.tcsd.servicehelper.ServiceFactory;

class RuleDeclareTypeUpgradeServiceTest {

    private static UpgradeResult createAndRun(String... extra) throws Exception {
        // fid 1 and 3 hold ' ', 2 holds '' and 4 'year'; 1's 200 matches a yhs row valid from a
        // year ago to a year ahead, and 2's 300 matches only one that ended a year ago. 3's 400
        // matches none, but its rule entry carries acsb.
        String[] statements = {"insert into t_tctb_tax_main values (1, 100, 1)",
                "insert into t_tctb_yhs_entry values (1, '2026', 'month', 200, dateadd('YEAR', -1, localtimestamp), dateadd('YEAR', 1, localtimestamp)), "
                        + "(1, '2026', 'quarter', 300, dateadd('YEAR', -2, localtimestamp), dateadd('YEAR', -1, localtimestamp))",
                "insert into t_tcsd_rule_zjzb values (1, 100, 200, ' '), (4, 100, 200, 'year')",
                "insert into t_tcsd_rule_cqzysj values (2, 100, 300, '')",
                "insert into t_tcsd_rule_yshtpz values (3, 100, 400, ' ')",
                "insert into t_tcsd_rule_entry values (3, 31, 1783466544513174528, '', '{\"value\":\"acsb\"}')"};
        TestDatabase.create(statements);
        for (String sql : extra) {
            DBUtils.execute(sql);
        }
        UpgradeResult result = ((IUpgradeService) ServiceFactory.getService("RuleDeclareTypeUpgradeService")).beforeExecuteSqlWithResult("", "", "taxc", "");
        assertTrue(result.isSuccess());
        return result;
    }

    private static List<Map<String, Object>> declareTypes() {
        return DBUtils.query("select fid, fdeclaretype from t_tcsd_rule_zjzb union all select fid, fdeclaretype from t_tcsd_rule_cqzysj "
                + "union all select fid, fdeclaretype from t_tcsd_rule_yshtpz order by fid");
    }

    private static List<Map<String, Object>> declareTypes(String one, String two, String three, String four) {
        return List.of(Map.of("FID", 1L, "FDECLARETYPE", one), Map.of("FID", 2L, "FDECLARETYPE", two),
                Map.of("FID", 3L, "FDECLARETYPE", three), Map.of("FID", 4L, "FDECLARETYPE", four));
    }

    @Test
    void blankDeclareTypesAreFilled() throws Exception {
        createAndRun();
        // fid 1 takes month, 3 takes acsb from its rule entry, 2 keeps '' and 4 keeps year.
        assertEquals(declareTypes("month", "", "acsb", "year"), declareTypes());
    }

    @Test
    void withoutTaxTableNothingChanges() throws Exception {
        createAndRun("drop table t_tctb_tax_main");
        // With the tax table gone, even fid 3, whose value would come from its rule entry, stays
        // blank.
        assertEquals(declareTypes(" ", "", " ", "year"), declareTypes());
    }

    @Test
    void failedUpdateIsRolledBackAndReported() throws Exception {
        UpgradeResult result = createAndRun("drop table t_tcsd_rule_entry");
        // Even fid 1 keeps ' ', so the changes share one transaction; the run still counts as
        // success, and H2 names the table in upper case.
        assertEquals(declareTypes(" ", "", " ", "year"), declareTypes());
        assertTrue(result.getErrorInfo().contains("T_TCSD_RULE_ENTRY"), result.getErrorInfo());
    }
}
