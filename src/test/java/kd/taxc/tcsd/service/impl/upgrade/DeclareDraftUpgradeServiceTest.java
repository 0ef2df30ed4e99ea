/*
 * Checks the upgrade registered as DeclareDraftUpgradeServiceTcsd. From a declaration in status
 * declared and the contract and money-book summaries of its period, it must write one draft with a
 * zlb row per tax item and a summary entry. It applies the small-scale reduction only when the
 * applicable-small row enables it, and a rerun must add nothing. Each test builds a fresh
 * database, runs the service, then reads the tables back through DBUtils.
 */
package kd.taxc.tcsd.service.impl.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.tcsd.TestDatabase;
import kd.taxc.tcsd.servicehelper.ServiceFactory;

class DeclareDraftUpgradeServiceTest {

    private static final String DECLARATION = "insert into t_tctb_declare_main values (1, 10, timestamp '2026-04-02 10:00:00', 10, "
            + "timestamp '2026-04-02 10:00:00', timestamp '2026-01-01 00:00:00', timestamp '2026-03-31 00:00:00', 100, 'yhs', '1', 'C', 'declared')";
    /**
     * PERIOD repeats the declaration's 100 and period bounds in each summary row and also closes
     * that row's values list.
     */
    private static final String PERIOD = "100, timestamp '2026-01-01 00:00:00', timestamp '2026-03-31 00:00:00')";

    /**
     * Only the third argument, the route key taxc, is given.
     */
    private static UpgradeResult run() {
        return ((IUpgradeService) ServiceFactory.getService("DeclareDraftUpgradeServiceTcsd")).beforeExecuteSqlWithResult("", "", "taxc", "");
    }

    /**
     * BigDecimal.equals also compares scale, so amounts are written with two decimals: 50 would
     * not equal 50.00.
     */
    private static BigDecimal amount(String value) {
        return new BigDecimal(value);
    }

    @Test
    void declaredDeclarationBecomesDraftDataOnce() throws Exception {
        // Item 500 has a contract summary and a money-book summary, item 600 only a money-book
        // one; the applicable-small row ends in '1' and 50.
        TestDatabase.create(DECLARATION,
                "insert into t_tcsd_contract_summary values (500, 100.00, 20.00, " + PERIOD,
                "insert into t_tcsd_money_book_summary values (500, 100.00, 20.00, " + PERIOD,
                "insert into t_tcsd_money_book_summary values (600, 100.00, 20.00, " + PERIOD,
                "insert into t_tcsd_applicable_small values ('1', '1', '1', 50)");

        assertTrue(run().isSuccess());

        Map<String, Object> zlb = DBUtils.query("select * from t_tcsd_draft_zlb").get(0);
        assertEquals("1", zlb.get("FSFXGMJZ"));
        assertEquals(amount("50.00"), zlb.get("FJZBL"));
        List<Map<String, Object>> items = DBUtils.query("select ftaxitem, fynse, fjmse, fzzsxgmjze, fbqybtse from t_tcsd_draft_zlb_entry where fid = ? order by ftaxitem", new Object[]{zlb.get("FID")});
        // Each item sums both summaries, then the reduction is half of tax less relief: 500 gives
        // 200 tax, 40 relief, (200-40)×50%=80 reduction and 200-40-80=80 due; 600 gives 100, 20,
        // 40 and 40.
        assertEquals(List.of(
                Map.of("FTAXITEM", 500L, "FYNSE", amount("200.00"), "FJMSE", amount("40.00"), "FZZSXGMJZE", amount("80.00"), "FBQYBTSE", amount("80.00")),
                Map.of("FTAXITEM", 600L, "FYNSE", amount("100.00"), "FJMSE", amount("20.00"), "FZZSXGMJZE", amount("40.00"), "FBQYBTSE", amount("40.00"))), items);
        Map<String, Object> draft = DBUtils.query("select * from t_tctb_draft_main").get(0);
        assertTrue(((String) draft.get("FBILLNO")).matches("SD-WP01\\d+"), (String) draft.get("FBILLNO"));
        assertEquals(List.of("draft_yhs", "3", "WP01"), List.of(draft.get("FTEMPLATETYPE"), draft.get("FSTATUS"), draft.get("FTYPE")));
        // The draft entry adds up the items: 200+100=300, 40+20=60 and 80+40=120.
        assertEquals(List.of(Map.of("FBQYNSE", amount("300.00"), "FBQYJSE", amount("0.00"), "FBQJMSE", amount("60.00"), "FBQYBTSE", amount("120.00"))),
                DBUtils.query("select fbqynse, fbqyjse, fbqjmse, fbqybtse from t_tcsd_draft_entry where fid = ?", new Object[]{draft.get("FID")}));

        // A second run must add no draft and no item rows.
        assertTrue(run().isSuccess());
        assertEquals(List.of(Map.of("N", 1L)), DBUtils.query("select count(*) n from t_tctb_draft_main"));
        assertEquals(List.of(Map.of("N", 2L)), DBUtils.query("select count(*) n from t_tcsd_draft_zlb_entry"));
    }

    @Test
    void notSmallScaleGetsNoReduction() throws Exception {
        TestDatabase.create(DECLARATION,
                "insert into t_tcsd_contract_summary values (500, 100.00, 20.00, " + PERIOD,
                "insert into t_tcsd_applicable_small values ('1', '1', '0', 50)");

        assertTrue(run().isSuccess());

        assertEquals(List.of(Map.of("FSFXGMJZ", "0")), DBUtils.query("select fsfxgmjz from t_tcsd_draft_zlb"));
        // Without the reduction, the amount due is tax less relief: 100-20=80.
        assertEquals(List.of(Map.of("FZZSXGMJZE", amount("0.00"), "FBQYBTSE", amount("80.00"))),
                DBUtils.query("select fzzsxgmjze, fbqybtse from t_tcsd_draft_zlb_entry"));
    }
}
