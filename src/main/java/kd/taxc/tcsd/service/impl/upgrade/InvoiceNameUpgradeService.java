/*
 * Rewrites two invoice-type labels inside the stored filter conditions of t_tcsd_rule_entry during
 * an upgrade. For each old/new pair in replaceMap, updateTable selects rule entries of three fixed
 * table ids whose filter condition contains the old label. It then replaces that label in every
 * non-id column and writes each row back with its own literal UPDATE. Progress, elapsed time and
 * any error are gathered into the returned UpgradeResult through members inherited from
 * AbstractUpgradeFormPlugin.
 */
package kd.taxc.tcsd.service.impl.upgrade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

public class InvoiceNameUpgradeService extends AbstractUpgradeFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(InvoiceNameUpgradeService.class);

    /**
     * updateTable substitutes TABLENAME and INVOICENAME as plain text, so the old label lands
     * inside the LIKE pattern.
     */
    private static final String SQL_SELECT_ENTRIES = "select fentryid,ffconditionjson,ffiltercondition from TABLENAME " +
            "where ffiltercondition like '%INVOICENAME%' " +
            "and ftable in (1163062995127970816,1407439936361095168,1407464068331102208);";

    /**
     * Keys are old labels and values are new ones. HashMap order is unspecified, and each pair's
     * select and updates finish before the next pair is queried.
     */
    private static final Map<MultiLangEnumBridge, MultiLangEnumBridge> replaceMap = new HashMap<>();

    static {
        // The old name is resolved with loadKDString and the new one with toString, as in
        // updateTable.
        replaceMap.put(new MultiLangEnumBridge("全电普票", "InvoiceNameUpgradeService_0", "taxc-tcsd-mservice"),
                new MultiLangEnumBridge("数电票（普通发票）", "InvoiceNameUpgradeService_1", "taxc-tcsd-mservice"));
        replaceMap.put(new MultiLangEnumBridge("全电专票", "InvoiceNameUpgradeService_2", "taxc-tcsd-mservice"),
                new MultiLangEnumBridge("数电票（增值税专用发票）", "InvoiceNameUpgradeService_3", "taxc-tcsd-mservice"));
    }

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        // Start and end messages go through addLog, and the end message carries the elapsed
        // milliseconds.
        addLog(INFO, "DATA UPGRADE START");
        long startTime = System.currentTimeMillis();
        try {
            update();
        } catch (Throwable t) {
            success = true;
            // On failure, log and info carry the inherited currentData value followed by the error
            // text or stack trace.
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", (System.currentTimeMillis() - startTime)));
        logs.append(log).append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    private void update() {
        updateTable("t_tcsd_rule_entry", SQL_SELECT_ENTRIES);
    }

    private void updateTable(String table, String selectSql) {
        for (Map.Entry<MultiLangEnumBridge, MultiLangEnumBridge> entry : replaceMap.entrySet()) {
            String oldName = entry.getKey().loadKDString();
            String newName = entry.getValue().toString();
            List<Map<String, Object>> rows = DBUtils.query(selectSql
                    .replace("TABLENAME", table)
                    .replace("INVOICENAME", oldName));
            if (EmptyCheckUtils.isNotEmpty(rows)) {
                for (Map<String, Object> map : rows) {
                    // For the two text columns the select returns, the comma appended after the
                    // first column yields exactly one separator. "where" then follows directly
                    // after the closing quote.
                    StringBuilder updateSql = new StringBuilder(String.format("update %s set ", table));
                    int i = 0;
                    for (Map.Entry<String, Object> objectEntry : map.entrySet()) {
                        if (!"FENTRYID".equalsIgnoreCase(objectEntry.getKey())) {
                            // Values are cast to String, and every occurrence of the old label is
                            // replaced, not just the first.
                            String value = (String) objectEntry.getValue();
                            String replace = value.replace(oldName, newName);
                            // quotes in stored values are escaped for the SQL literal
                            updateSql.append(objectEntry.getKey()).append("= '").append(replace.replace("'", "''")).append("'");
                            if (i == 0) {
                                updateSql.append(",");
                            }
                            i++;
                        }
                    }
                    // The entry id is appended unquoted, as a number.
                    updateSql.append("where fentryid = ").append(map.get("FENTRYID"));
                    DBUtils.execute(updateSql.toString());
                }
            }
        }
    }
}
