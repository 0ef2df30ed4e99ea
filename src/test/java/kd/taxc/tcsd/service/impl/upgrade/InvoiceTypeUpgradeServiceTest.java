/*
 * Checks the upgrade registered as InvoiceTypeUpgradeServiceTcsd: rule conditions on invoice type
 * codes must become conditions on invoice type base data, with codes replaced by names in the text
 * and by base-data ids in the JSON. The @BeforeEach method builds the database and runs the
 * service before every test, so each test only reads the upgraded rows.
 */
package kd.taxc.tcsd.service.impl.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.IUpgradeService;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.tcsd.TestDatabase;
import kd.taxc.tcsd.servicehelper.ServiceFactory;

class InvoiceTypeUpgradeServiceTest {

    private static final String AMOUNT_JSON = "{\"FilterRow\":[{\"FieldName\":\"amount\",\"Value\":[{\"Value\":\"100\"}]}]}";

    @BeforeEach
    void run() throws Exception {
        // Codes 01 and 02 are base data 1001 专票 and 1002 普票; entry 11 filters on one code, 21 on
        // two, and 12 on an amount.
        TestDatabase.create("insert into t_bd_invoicetype values (1001, '01', '专票'), (1002, '02', '普票')",
                "insert into t_tcsd_rule_zjzb (fid) values (1)",
                "insert into t_tcsd_rule_cqzysj (fid) values (2)",
                "insert into t_tcsd_rule_entry values (1, 11, 0, '发票类型 等于 01', '{\"FilterRow\":[{\"FieldName\":\"type\",\"Value\":[{\"Value\":\"01\"}]}]}'), "
                        + "(1, 12, 0, '金额 大于 100', '" + AMOUNT_JSON + "'), "
                        + "(2, 21, 0, '发票类型 等于 01,02', '{\"FilterRow\":[{\"FieldName\":\"type\",\"Value\":[{\"Value\":\"01\"},{\"Value\":\"02\"}]}]}')");
        assertTrue(((IUpgradeService) ServiceFactory.getService("InvoiceTypeUpgradeServiceTcsd")).beforeExecuteSqlWithResult("", "", "taxc", "").isSuccess());
    }

    private static Map<String, Object> entry(long entryId) {
        return DBUtils.query("select ffiltercondition, ffconditionjson from t_tcsd_rule_entry where fentryid = ?", new Object[]{entryId}).get(0);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> filterRow(Map<String, Object> entry) {
        // Jackson reads JSON objects as maps and arrays as lists, so the first FilterRow comes
        // back as a map.
        return ((List<Map<String, Object>>) JsonUtil.fromJson((String) entry.get("FFCONDITIONJSON"), Map.class).get("FilterRow")).get(0);
    }

    @Test
    void invoiceTypeConditionsMoveOntoBaseData() {
        Map<String, Object> one = entry(11);
        assertEquals("发票类型名称 等于 专票", one.get("FFILTERCONDITION"));
        assertEquals("baseinvoicetype.number", filterRow(one).get("FieldName"));
        // The ids are JSON strings, so "1001" is expected, not a number.
        assertEquals(List.of("1001"), ((List<Map<String, Object>>) filterRow(one).get("BaseDataIds")).stream().map(id -> id.get("Value")).toList());

        Map<String, Object> two = entry(21);
        // Several codes give their names joined by ';'.
        assertEquals("发票类型名称 等于 专票;普票", two.get("FFILTERCONDITION"));
        List<Map<String, Object>> ids = (List<Map<String, Object>>) filterRow(two).get("BaseDataIds");
        assertEquals(List.of("1001", "1002"), ids.stream().map(id -> id.get("Value")).toList());
        // Each id object carries its own Id, and the two Ids must differ.
        assertNotEquals(ids.get(0).get("Id"), ids.get(1).get("Id"));
    }

    @Test
    void rowWithoutInvoiceTypeIsLeftAlone() {
        // Both columns must come back character for character as inserted.
        assertEquals(Map.of("FFILTERCONDITION", "金额 大于 100", "FFCONDITIONJSON", AMOUNT_JSON), entry(12));
    }
}
