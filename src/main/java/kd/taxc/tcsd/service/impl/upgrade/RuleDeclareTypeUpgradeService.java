/*
 * Fills in blank declare types on three rule tables with direct SQL. It runs only when the tax
 * main table and its ftaxationsys column exist. It then reads, once, the tax entries joined to tax
 * main rows with ftaxationsys = 1. For each table, blank rules are matched by organization and tax
 * item to a currently valid entry, and that entry's declare type is copied. Rows that are still
 * blank may then get an acsb default, all in one transaction per table. The outcome goes to the
 * inherited log buffer, and the result always reports success.
 */
package kd.taxc.tcsd.service.impl.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * 规则表增加征期字段默认值
 */
public class RuleDeclareTypeUpgradeService extends AbstractUpgradeFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(RuleDeclareTypeUpgradeService.class);

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    /**
     * A blank declare type is either a single space or an empty string; both forms are selected
     * here and updated later.
     */
    private final static String SQL_SELECT_RULES = "select fid,forgid,ftaxitemid from %s where fdeclaretype = ' ' or fdeclaretype='';";

    private final static String SQL_SELECT_YHS_ENTRY = "select t2.forgid,t1.fperiod,t1.fdeclaretype,t1.ftaxrateid,t1.feffectivedate,t1.fexpirydate from t_tctb_yhs_entry t1 inner join t_tctb_tax_main t2 on t1.fid=t2.fid where t2.ftaxationsys = 1;";

    private final static String SQL_UPDATE_RULE_DECLARETYPE = "update %s set fdeclaretype = ? where fid = ?";

    /**
     * Sets acsb on rows that are still blank and whose id appears in the rule entries of one fixed
     * table id with acsb in the condition JSON. The percent signs of the LIKE pattern would clash
     * with String.format, so the table name is inserted with replace.
     */
    private final static String SQL_UPDATE_ACSB = "update %s set fdeclaretype = 'acsb' where fid in (select fid from t_tcsd_rule_entry where ftable = 1783466544513174528 and ffconditionjson like '%acsb%') and (fdeclaretype = ' ' or fdeclaretype = '');";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        addLog(INFO, "DATA UPGRADE START");
        long startTime = System.currentTimeMillis();
        try {
            update();
        } catch (Throwable t) {
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.info(ERROR_INFO, t);
        }
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - startTime));
        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        // Success is set on every path; a failure shows only in the log text and in the error
        // info, which then holds currentData and the stack trace.
        result.setSuccess(true);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    private void update() {
        // 判断税制存在
        if (DB.exitsTable(DBRoute.of("taxc"), "t_tctb_tax_main") &&
                DB.getColumnNames(DBRoute.of("taxc"), "t_tctb_tax_main").contains("ftaxationsys")) {
            List<Map<String, Object>> yhsEntrys = DBUtils.query(SQL_SELECT_YHS_ENTRY);
            updateTable(yhsEntrys, "t_tcsd_rule_zjzb");
            updateTable(yhsEntrys, "t_tcsd_rule_cqzysj");
            updateTable(yhsEntrys, "t_tcsd_rule_yshtpz");
        }
    }

    private void updateTable(List<Map<String, Object>> yhsEntrys, String table) {
        //查询申报类型为空的规则数据
        List<Map<String, Object>> needUpdateDatas = DBUtils.query(String.format(SQL_SELECT_RULES, table));
        if (EmptyCheckUtils.isNotEmpty(needUpdateDatas)) {
            // Entries are grouped by organization id concatenated with tax rate id, and each rule
            // is looked up by organization id concatenated with its tax item id. A rule with org
            // 100 and tax item 7 therefore matches entries with org 100 and tax rate 7 under the
            // key "1007".
            Map<Object, List<Map<String, Object>>> taxrateidMap = yhsEntrys.stream().collect(Collectors.groupingBy(d -> d.get("FORGID") + "" + d.get("FTAXRATEID")));
            List<Object[]> paramList = new ArrayList<>(10);
            Date now = new Date();
            for (Map<String, Object> row : needUpdateDatas) {
                Object orgid = row.get("FORGID");
                Object ftaxitemid = row.get("FTAXITEMID");
                List<Map<String, Object>> mapList = taxrateidMap.get(orgid + "" + ftaxitemid);
                if (EmptyCheckUtils.isEmpty(mapList)) {
                    continue;
                }
                //获取当前有效的匹配数据
                Optional<Map<String, Object>> optional = mapList.stream().filter(d -> d.get("FEFFECTIVEDATE") != null && ((Date) d.get("FEFFECTIVEDATE")).compareTo(now) <= 0)
                        .filter(d -> d.get("FEXPIRYDATE") != null && ((Date) d.get("FEXPIRYDATE")).compareTo(now) >= 0)
                        .findFirst();
                // A match whose declare type is empty leaves the rule blank, so the rule can still
                // receive the acsb default.
                if (optional.isPresent() && EmptyCheckUtils.isNotEmpty(optional.get().get("FDECLARETYPE"))) {
                    Map<String, Object> map = optional.get();
                    Object fdeclaretype = map.get("FDECLARETYPE");
                    Object fid = row.get("FID");
                    paramList.add(new Object[]{fdeclaretype, fid});
                }

            }
            // The batch update and the acsb update commit or roll back together for this table.
            // A failure is rethrown after the rollback, so it is reported and the remaining tables do not run.
            TXHandle txHandle = TX.required();
            try {
                if (EmptyCheckUtils.isNotEmpty(paramList)) {
                    DBUtils.executeBatch("taxc", String.format(SQL_UPDATE_RULE_DECLARETYPE, table), paramList);
                }
                DBUtils.execute(SQL_UPDATE_ACSB.replace("%s", table));
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            } finally {
                txHandle.close();
            }
        }
    }
}
