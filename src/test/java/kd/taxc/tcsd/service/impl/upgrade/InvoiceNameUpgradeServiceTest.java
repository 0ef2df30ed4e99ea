/*
 * Checks the upgrade registered as InvoiceNameUpgradeService: on the rule entries it picks, old
 * invoice-type names must be replaced in both the filter text and the condition JSON, and its log
 * must show start and end markers.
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

class InvoiceNameUpgradeServiceTest {

    @Test
    void oldInvoiceNamesAreRenamedInTheRuleTables() throws Exception {
        // '' is SQL for one quote, so entry 12 checks that a quote survives the rewrite; entry 21
        // has the same old text as 11 but another fid and third value.
        TestDatabase.create("insert into t_tcsd_rule_entry values "
                + "(1, 11, 1163062995127970816, '发票类型 等于 全电普票', '{\"v\":\"全电普票\"}'), "
                + "(1, 12, 1407439936361095168, '发票类型 等于 全电专票''s', '{\"v\":\"全电专票''s\"}'), "
                + "(2, 21, 1783466544513174528, '发票类型 等于 全电普票', '{\"v\":\"全电普票\"}')");

        UpgradeResult result = ((IUpgradeService) ServiceFactory.getService("InvoiceNameUpgradeService")).beforeExecuteSqlWithResult("", "", "taxc", "");

        assertTrue(result.isSuccess());
        assertTrue(result.getLog().contains("DATA UPGRADE START") && result.getLog().contains("DATA UPGRADE END"), result.getLog());
        // Entry 21 keeps the old name, so the text alone does not decide which rows are rewritten.
        assertEquals(List.of(
                        Map.of("FFILTERCONDITION", "发票类型 等于 数电票（普通发票）", "FFCONDITIONJSON", "{\"v\":\"数电票（普通发票）\"}"),
                        Map.of("FFILTERCONDITION", "发票类型 等于 数电票（增值税专用发票）'s", "FFCONDITIONJSON", "{\"v\":\"数电票（增值税专用发票）'s\"}"),
                        Map.of("FFILTERCONDITION", "发票类型 等于 全电普票", "FFCONDITIONJSON", "{\"v\":\"全电普票\"}")),
                DBUtils.query("select ffiltercondition, ffconditionjson from t_tcsd_rule_entry order by fentryid"));
    }
}
