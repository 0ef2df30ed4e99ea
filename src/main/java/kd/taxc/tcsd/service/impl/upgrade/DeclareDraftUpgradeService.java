/*
 * Migrates filed stamp-duty declarations into draft records during an upgrade.
 * beforeExecuteSqlWithResult calls update, which finds system-generated, audited, declared
 * declarations of type yhs that have no zlb header for the same org and period. For each one it
 * builds rows for four tables: a zlb header, zlb entries aggregated per tax item, a draft main
 * row, and one draft entry of totals. fillZlbFbData must run before fillDraftBillDecimalData,
 * because it fills the draftEntryData map the latter reads. All rows are held in memory and
 * inserted in one new transaction, and any failure is reported as an unsuccessful result.
 */
package kd.taxc.tcsd.service.impl.upgrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 升级服务
 */
public class DeclareDraftUpgradeService implements IUpgradeService {


    private static final Log LOGGER= LogFactory.getLog(DeclareDraftUpgradeService.class);
    /**
     * Its twelve placeholders match, in order, the arrays built by fillZlbDataArray.
     */
    private static final String ZLB_INSERT_STR="insert into t_tcsd_draft_zlb (FID, FBILLNO, FBILLSTATUS, FCREATORID, FCREATETIME,FMODIFIERID,FMODIFYTIME, FSTARTDATE, FENDDATE, FORGID, FSFXGMJZ, FJZBL) values (?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * These constants serve both as upper-case column keys read from query result maps and as keys
     * of the per-tax-item and total maps.
     */
    public static final String FDEDUAMOUNT = "FDEDUAMOUNT";
    public static final String FPAYTAXCOUNT = "FPAYTAXCOUNT";
    public static final String FTAXITEM = "FTAXITEM";
    public static final String BQXGMZJE = "BQXGMZJE";
    public static final String BQYBTSE = "BQYBTSE";
    public static final String YNSE = "YNSE";
    public static final String YJSE = "YJSE";
    public static final String JMSE = "JMSE";
    private static final String LOG_INFO="DRAFT_TCSD MIGRATED UPDATE SUCCESS!";
    /**
     * Converts the stored reduction percentage to a fraction in update and back to a percentage in
     * fillZlbDataArray.
     */
    private static final BigDecimal divisor = new BigDecimal(100);
    private static final String ZT_INSERT_STR="insert into t_tctb_draft_main(FID,FBILLNO,FBILLSTATUS,FCREATETIME,FCREATORID,FMODIFYTIME,FMODIFIERID,FORGID,FTEMPLATETYPE,FSTATUS,FSTARTDATE,FENDDATE,FTYPE) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Filled by fillDraftBillDecimalData with one totals row per draft main record.
     */
    private static final String ZT_SE_INSERT_STR="insert into t_tcsd_draft_entry (FID, FENTRYID, FSEQ, FBQYBTSE, FBQYNSE, FBQYJSE, FBQJMSE) values (?, ?, ?, ?, ?, ?, ?)";

    /**
     * Its nine placeholders match, in order, the arrays built in fillZlbFbData.
     */
    private static final String ZLB_FB_INSERT_STR="insert into t_tcsd_draft_zlb_entry (FID, FENTRYID, FSEQ, FTAXITEM, FYNSE, FYJSE, FJMSE, FZZSXGMJZE, FBQYBTSE) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The result defaults to success; any Throwable from update, including errors, switches it
        // to failure with the stack text in both log and error info.
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log=LOG_INFO;
        String info = LOG_INFO;
        try {
            update();
        } catch (Throwable t) {
            success = false;
            log = getStackTraceMessage(t);
            info = "TCSD DECLARE DRAFT UPDATE ERROR!!!" + '\n'+log;
            LOGGER.error("TCSD DECLARE DRAFT UPDATE ERROR!!!", t);
        }
        result.setLog(log);
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    /**
     * Builds the message followed by each frame of this throwable on its own line; frames of any
     * cause are not included.
     */
    private String getStackTraceMessage(Throwable e){
        StringBuilder sb = new StringBuilder();
        sb.append(e.getMessage());
        StackTraceElement[] stackArray = e.getStackTrace();
        for (int i = 0; i < stackArray.length; i++) {
            StackTraceElement element = stackArray[i];
            sb.append(element).append('\n');
        }
        return sb.toString();
    }

    private void update(){

        // The left join with "b.fid is null" keeps only declarations without a zlb header of equal
        // start, end and org, so a committed rerun skips them. Ordering by creation time fixes the
        // order in which ids and bill numbers are assigned.
        List<Map<String, Object>> results = DBUtils.query("select a.fid,a.fcreatorid,a.fcreatetime,a.fmodifierid,a.fmodifytime,a.fskssqq,a.fskssqz,a.forgid," +
                "a.fnsrtype,a.fdatatype,a.fbillstatus,a.fdeclarestatus from t_tctb_declare_main a " +
                "left join t_tcsd_draft_zlb b on a.fskssqq=b.fstartdate " +
                "and  a.fskssqz=b.fenddate and a.forgid=b.forgid " +
                "where a.fdatatype='1' and a.fbillstatus='C' and a.fdeclarestatus='declared' " +
                "and a.fnsrtype='yhs' and b.fid is null order by a.fcreatetime asc");
        if(EmptyCheckUtils.isNotEmpty(results)){
            LOGGER.info(ResManager.loadKDString("查询到已申报，已审核的系统生成的一般纳税人申报数据：","DeclareDraftUpgradeService_0","taxc-tcsd-mservice")+results.size());
            List<Object[]> zlbZbList=new ArrayList<>(results.size());
            // The capacity assumes about eight tax-item entries per declaration.
            List<Object[]> zlbFbList=new ArrayList<>(results.size() * 8);
            List<Object[]> ztList=new ArrayList<>(results.size());
            List<Object[]> ztSeList=new ArrayList<>(results.size());
            for (Map<String, Object> result : results) {
                String sbbid = String.valueOf(result.get("FID"));
                // The id is taken before the entries are built so the header and all its entries
                // share it.
                long zlbId = DBUtils.getLongId("t_tcsd_draft_zlb");//获取资料表单据id
                String isxgm="0";
                BigDecimal jzbl=BigDecimal.ZERO;
                // Only the first row with ewblxh 1 is used; with no row, isxgm stays "0" and the
                // ratio stays zero.
                DynamicObjectCollection xgms = QueryServiceHelper.query("tcsd_applicable_small", "sfysxgmjzzzc,reductionratio", new QFilter[]{new QFilter("sbbid", "=", sbbid).and("ewblxh", "=", "1")});
                if(EmptyCheckUtils.isNotEmpty(xgms)){
                    String sfysxgmjzzzc = xgms.get(0).getString("sfysxgmjzzzc");
                    // Any value other than "0", including null, is treated as "1".
                    isxgm=StringUtil.equals("0",sfysxgmjzzzc) ? "0" : "1";
                    jzbl=xgms.get(0).getBigDecimal("reductionratio");
                }
                // The ratio is stored as a percentage, for example 50 becomes 0.50 and 12.345
                // becomes 0.12 at two places, HALF_UP.
                jzbl=jzbl.divide(divisor,2,RoundingMode.HALF_UP);
                fillZlbDataArray(zlbZbList, result, zlbId, isxgm, jzbl);
                // This map is filled with totals by fillZlbFbData and then read by
                // fillDraftBillDecimalData, so the call order below matters.
                HashMap<String,BigDecimal> draftEntryData=new HashMap<>(4);
                fillZlbFbData(zlbFbList, result, zlbId, isxgm, jzbl,draftEntryData);
                // The same id links the draft main row to its entry row.
                long statusId=DBUtils.getLongId("t_tctb_draft_main");
                fillDraftBillData(ztList, result,statusId);
                fillDraftBillDecimalData(ztSeList,statusId,draftEntryData);
            }

            // All four batches share one new transaction, with headers inserted before their
            // entries. The catch marks a rollback and rethrows so the caller reports failure.
            try (TXHandle h = TX.requiresNew()){
                try {
                    if (EmptyCheckUtils.isNotEmpty(zlbZbList)) {
                        DBUtils.executeBatch(ZLB_INSERT_STR, zlbZbList);
                    }
                    if (EmptyCheckUtils.isNotEmpty(zlbFbList)){
                        DBUtils.executeBatch(ZLB_FB_INSERT_STR,zlbFbList);
                    }
                    if(EmptyCheckUtils.isNotEmpty(ztList)){
                        DBUtils.executeBatch(ZT_INSERT_STR,ztList);
                    }
                    if(EmptyCheckUtils.isNotEmpty(ztSeList)){
                        DBUtils.executeBatch(ZT_SE_INSERT_STR,ztSeList);
                    }
                } catch (Throwable t) {
                    h.markRollback();
                    LOGGER.error("TCSD DECLARE DRAFT UPDATE ERROR!!!", t);
                    throw new RuntimeException(t);
                }
            }
        }else{
            // No rows means nothing is written and the upgrade still reports success.
            LOGGER.info(ResManager.loadKDString("查询到已申报，已审核的系统生成的印花税申报数据为空，跳出数据升级","DeclareDraftUpgradeService_1","taxc-tcsd-mservice"));
        }
    }


    /**
     * Builds a draft main row with status "3", bill status C and template draft_yhs. Null creator
     * or modifier ids become 0.
     */
    private void fillDraftBillData(List<Object[]> ztList,Map<String, Object> result,long statusId) {
        Date fskssqq = (Date) result.get("FSKSSQQ");
        Date fskssqz = (Date) result.get("FSKSSQZ");
        String forgid = String.valueOf(result.get("FORGID"));
        // The DynamicObject is never saved; it only supplies the fields the code rule may use to
        // produce the number.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("tctb_draft_main");
        DynamicObject dynamicObject = new DynamicObject(dataEntityType);
        dynamicObject.set("startdate",fskssqq);
        dynamicObject.set("enddate",fskssqz);
        dynamicObject.set("org",forgid);
        dynamicObject.set("status","3");
        dynamicObject.set("billstatus","C");
        dynamicObject.set("templatetype","draft_yhs");
        String fbillno = CodeRuleServiceHelper.getNumber("tctb_draft_main", dynamicObject, forgid);
        // Every "X" in the generated number is replaced with "SD-WP01".
        fbillno = fbillno.replaceAll("X", "SD-WP01");
        ztList.add(new Object[]{statusId,fbillno,"C",result.get("FCREATETIME")
                ,result.get("FCREATORID") == null ? 0 : result.get("FCREATORID"),
                result.get("FMODIFYTIME"),result.get("FMODIFIERID") == null ? 0 : result.get("FMODIFIERID"),
                result.get("FORGID"),"draft_yhs","3",result.get("FSKSSQQ"),result.get("FSKSSQZ"),"WP01"});
    }


    /**
     * Writes a single entry with sequence "1". The YJSE total is always zero, because
     * fillZlbFbData never adds to it.
     */
    private void fillDraftBillDecimalData(List<Object[]> ztSeList, long statusId,HashMap<String,BigDecimal> draftEntryData) {
        ztSeList.add(new Object[]{statusId,DBUtils.getLongId("t_tcsd_draft_entry"),"1",draftEntryData.get(BQYBTSE),draftEntryData.get(YNSE),draftEntryData.get(YJSE),draftEntryData.get(JMSE)});
    }

    /**
     * Unions contract and money-book summaries for the declaration's org and period and groups
     * them by tax item. Rows with a null tax item are dropped and null amounts count as zero.
     * Example with isxgm "1" and jzbl 0.50: a row with payable 100 and deduction 20 gives relief
     * (100-20)*0.50 = 40.00 and tax due 100-20-40 = 40.00. A second row for the same item with
     * payable 50 and deduction 0 adds relief 25.00 and tax due 25.00. The item then totals payable
     * 150, deduction 20, relief 65.00 and tax due 65.00.
     */
    private void fillZlbFbData(List<Object[]> zlbFbList, Map<String, Object> result,long zlbId,String isxgm,BigDecimal jzbl,HashMap<String,BigDecimal> draftEntryData) {
        Date fskssqq = (Date) result.get("FSKSSQQ");
        Date fskssqz = (Date) result.get("FSKSSQZ");
        String forgid = String.valueOf(result.get("FORGID"));

        String querySql="select ftaxitem,fpaytaxcount,fdeduamount,forgid,fskssqq,fskssqz from t_tcsd_contract_summary where forgid=? and fskssqq=? and fskssqz=? union all select ftaxitem,fpaytaxcount,fdeduamount,forgid,fskssqq,fskssqz  from t_tcsd_money_book_summary where forgid=? and fskssqq=? and fskssqz=?";
        List<Map<String, Object>> querys = DBUtils.query(querySql, new Object[]{forgid, fskssqq, fskssqz,forgid,fskssqq,fskssqz});
        HashMap<Object, Map<String, Object>> taxitemMap = new HashMap<>(32);
        if(EmptyCheckUtils.isNotEmpty(querys)){
            for (Map<String, Object> query : querys) {
                if(query.get(FTAXITEM)!=null){
                    Map<String, Object> ftaxitem = taxitemMap.get(query.get(FTAXITEM));
                    if(ftaxitem==null){
                        ftaxitem=new HashMap<>(8);
                    }
                    BigDecimal fpaytaxcount=ftaxitem.get(FPAYTAXCOUNT)==null?BigDecimal.ZERO:(BigDecimal) ftaxitem.get(FPAYTAXCOUNT);
                    BigDecimal fdeduamount=ftaxitem.get(FDEDUAMOUNT)==null?BigDecimal.ZERO:(BigDecimal) ftaxitem.get(FDEDUAMOUNT);
                    BigDecimal bqxgmzje=ftaxitem.get(BQXGMZJE)==null?BigDecimal.ZERO:(BigDecimal) ftaxitem.get(BQXGMZJE);
                    BigDecimal bqybtse=ftaxitem.get(BQYBTSE)==null?BigDecimal.ZERO:(BigDecimal) ftaxitem.get(BQYBTSE);
                    BigDecimal fpaytaxcount1=query.get(FPAYTAXCOUNT)==null?BigDecimal.ZERO:(BigDecimal) query.get(FPAYTAXCOUNT);
                    BigDecimal fdeduamount1=query.get(FDEDUAMOUNT)==null?BigDecimal.ZERO:(BigDecimal) query.get(FDEDUAMOUNT);
                    // Relief is rounded on each source row before summing, so item totals are sums
                    // of rounded values.
                    BigDecimal bqxgmzje1=("0".equals(isxgm))? BigDecimal.ZERO :((fpaytaxcount1.subtract(fdeduamount1)).multiply(jzbl).setScale(2,RoundingMode.HALF_UP));
                    BigDecimal bqybtse1=(fpaytaxcount1.subtract(fdeduamount1).subtract(bqxgmzje1)).setScale(2,RoundingMode.HALF_UP);
                    BigDecimal fpaytaxamountSum=fpaytaxcount.add(fpaytaxcount1);
                    BigDecimal fdeduamountSum=fdeduamount.add(fdeduamount1);
                    BigDecimal bqxgmzjeSum=bqxgmzje.add(bqxgmzje1);
                    BigDecimal bqybtseSum=bqybtse.add(bqybtse1);
                    ftaxitem.put(FPAYTAXCOUNT,fpaytaxamountSum);
                    ftaxitem.put(FDEDUAMOUNT,fdeduamountSum);
                    ftaxitem.put(BQXGMZJE,bqxgmzjeSum);
                    ftaxitem.put(BQYBTSE,bqybtseSum);
                    ftaxitem.put(FTAXITEM,query.get(FTAXITEM));
                    taxitemMap.put(query.get(FTAXITEM),ftaxitem);
                }
            }
        }

        BigDecimal ynse=BigDecimal.ZERO;
        BigDecimal yjse=BigDecimal.ZERO;
        BigDecimal jmse=BigDecimal.ZERO;
        BigDecimal bqybtse=BigDecimal.ZERO;
        // Sequence numbers 1..n follow HashMap iteration order, not tax-item order.
        int i=0;
        for (Map.Entry<Object, Map<String, Object>> entry : taxitemMap.entrySet()) {
            i++;
            long entryid = DBUtils.getLongId("t_tcsd_draft_zlb_entry");
            Map<String, Object> value = entry.getValue();
            // Column order is payable into FYNSE, a constant zero into FYJSE, deduction into
            // FJMSE, relief into FZZSXGMJZE and tax due into FBQYBTSE.
            zlbFbList.add(new Object[]{zlbId,entryid,String.valueOf(i),value.get(FTAXITEM),value.get(FPAYTAXCOUNT),
                    BigDecimal.ZERO,value.get(FDEDUAMOUNT),value.get(BQXGMZJE),value.get(BQYBTSE)});
            // Relief is not carried into draftEntryData. With no summary rows, no entries are
            // added and every total is zero.
            ynse=ynse.add((BigDecimal) value.get(FPAYTAXCOUNT));
            jmse=jmse.add((BigDecimal) value.get(FDEDUAMOUNT));
            bqybtse=bqybtse.add((BigDecimal) value.get(BQYBTSE));
        }

        draftEntryData.put(YNSE,ynse.setScale(2, RoundingMode.HALF_UP));
        draftEntryData.put(YJSE,yjse.setScale(2, RoundingMode.HALF_UP));
        draftEntryData.put(JMSE,jmse.setScale(2, RoundingMode.HALF_UP));
        draftEntryData.put(BQYBTSE,bqybtse.setScale(2, RoundingMode.HALF_UP));
    }

    /**
     * The bill number is a single space and the status is "A". The fraction is turned back into a
     * percentage, so an input of 12.345 ends up stored as 12.00.
     */
    private static void fillZlbDataArray(List<Object[]> zlbZbList, Map<String, Object> result, long zlbId, String isxgm, BigDecimal jzbl) {
        zlbZbList.add(new Object[]{zlbId, " ", "A", result.get("FCREATORID") == null ? 0 : result.get("FCREATORID"), result.get("FCREATETIME"),
                result.get("FMODIFIERID") == null ? 0 : result.get("FMODIFIERID"), result.get("FMODIFYTIME"), result.get("FSKSSQQ"),
                result.get("FSKSSQZ"), result.get("FORGID"), isxgm, jzbl.multiply(divisor)});
    }

}
